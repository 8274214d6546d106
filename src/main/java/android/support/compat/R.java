package android.support.compat;

public final class R {

    public static final class styleable {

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
            FontFamily = new int[]{2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732};
            FontFamilyFont = new int[]{android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, 2130968725, 2130968733, 2130968734};
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131690166;
    }

    public static final class layout {
        public static final int notification_action = 2131427422;
        public static final int notification_action_tombstone = 2131427423;
        public static final int notification_template_custom_big = 2131427430;
        public static final int notification_template_icon_group = 2131427431;
        public static final int notification_template_part_chronometer = 2131427435;
        public static final int notification_template_part_time = 2131427436;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361801;
    }

    public static final class id {
        public static final int action_container = 2131296273;
        public static final int action_divider = 2131296275;
        public static final int action_image = 2131296276;
        public static final int action_text = 2131296282;
        public static final int actions = 2131296283;
        public static final int async = 2131296303;
        public static final int blocking = 2131296306;
        public static final int chronometer = 2131296455;
        public static final int forever = 2131296507;
        public static final int icon = 2131296516;
        public static final int icon_group = 2131296517;
        public static final int info = 2131296563;
        public static final int italic = 2131296577;
        public static final int line1 = 2131296631;
        public static final int line3 = 2131296632;
        public static final int normal = 2131296698;
        public static final int notification_background = 2131296699;
        public static final int notification_main_column = 2131296700;
        public static final int notification_main_column_container = 2131296701;
        public static final int right_icon = 2131296724;
        public static final int right_side = 2131296725;
        public static final int tag_transition_group = 2131296778;
        public static final int text = 2131296779;
        public static final int text2 = 2131296780;
        public static final int time = 2131296843;
        public static final int title = 2131296845;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231040;
        public static final int notification_bg = 2131231041;
        public static final int notification_bg_low = 2131231042;
        public static final int notification_bg_low_normal = 2131231043;
        public static final int notification_bg_low_pressed = 2131231044;
        public static final int notification_bg_normal = 2131231045;
        public static final int notification_bg_normal_pressed = 2131231046;
        public static final int notification_icon_background = 2131231047;
        public static final int notification_template_icon_bg = 2131231048;
        public static final int notification_template_icon_low_bg = 2131231049;
        public static final int notification_tile_bg = 2131231050;
        public static final int notify_panel_notification_icon_bg = 2131231051;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165264;
        public static final int compat_button_inset_vertical_material = 2131165265;
        public static final int compat_button_padding_horizontal_material = 2131165266;
        public static final int compat_button_padding_vertical_material = 2131165267;
        public static final int compat_control_corner_material = 2131165268;
        public static final int notification_action_icon_size = 2131165371;
        public static final int notification_action_text_size = 2131165372;
        public static final int notification_big_circle_margin = 2131165373;
        public static final int notification_content_margin_start = 2131165374;
        public static final int notification_large_icon_height = 2131165375;
        public static final int notification_large_icon_width = 2131165376;
        public static final int notification_main_column_padding_top = 2131165377;
        public static final int notification_media_narrow_margin = 2131165378;
        public static final int notification_right_icon_size = 2131165379;
        public static final int notification_right_side_padding_top = 2131165380;
        public static final int notification_small_icon_background_padding = 2131165381;
        public static final int notification_small_icon_size_as_large = 2131165382;
        public static final int notification_subtext_size = 2131165383;
        public static final int notification_top_pad = 2131165384;
        public static final int notification_top_pad_large_text = 2131165385;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099767;
        public static final int notification_icon_bg_color = 2131099768;
        public static final int ripple_material_light = 2131099779;
        public static final int secondary_text_default_material_light = 2131099781;
    }
}
