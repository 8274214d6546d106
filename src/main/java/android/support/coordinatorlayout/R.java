package android.support.coordinatorlayout;

public final class R {

    public static final class styleable {

        public static final int[] CoordinatorLayout;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int[] CoordinatorLayout_Layout;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;

        static {
            CoordinatorLayout_Layout = new int[]{android.R.attr.layout_gravity, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};
            CoordinatorLayout = new int[]{R.attr.keylines, R.attr.statusBarBackground};
            FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
            FontFamilyFont = new int[]{android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755261;
        public static final int TextAppearance_Compat_Notification_Info = 2131755262;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755264;
        public static final int TextAppearance_Compat_Notification_Time = 2131755267;
        public static final int TextAppearance_Compat_Notification_Title = 2131755269;
        public static final int Widget_Compat_NotificationActionContainer = 2131755391;
        public static final int Widget_Compat_NotificationActionText = 2131755392;
        public static final int Widget_Support_CoordinatorLayout = 2131755412;
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968682;
        public static final int font = 2130968725;
        public static final int fontProviderAuthority = 2130968727;
        public static final int fontProviderCerts = 2130968728;
        public static final int fontProviderFetchStrategy = 2130968729;
        public static final int fontProviderFetchTimeout = 2130968730;
        public static final int fontProviderPackage = 2130968731;
        public static final int fontProviderQuery = 2130968732;
        public static final int fontStyle = 2130968733;
        public static final int fontWeight = 2130968734;
        public static final int keylines = 2130968760;
        public static final int layout_anchor = 2130968763;
        public static final int layout_anchorGravity = 2130968764;
        public static final int layout_behavior = 2130968765;
        public static final int layout_dodgeInsetEdges = 2130968768;
        public static final int layout_insetEdge = 2130968769;
        public static final int layout_keyline = 2130968770;
        public static final int statusBarBackground = 2130968891;
    }
}
