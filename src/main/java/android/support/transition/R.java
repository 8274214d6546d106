package android.support.transition;

public final class R {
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
        public static final int ghost_view = 2131296508;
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
        public static final int parent_matrix = 2131296705;
        public static final int right_icon = 2131296724;
        public static final int right_side = 2131296725;
        public static final int save_image_matrix = 2131296726;
        public static final int save_non_transition_alpha = 2131296727;
        public static final int save_scale_type = 2131296728;
        public static final int tag_transition_group = 2131296778;
        public static final int text = 2131296779;
        public static final int text2 = 2131296780;
        public static final int time = 2131296843;
        public static final int title = 2131296845;
        public static final int transition_current_scene = 2131296858;
        public static final int transition_layout_save = 2131296859;
        public static final int transition_position = 2131296860;
        public static final int transition_scene_layoutid_cache = 2131296861;
        public static final int transition_transform = 2131296862;
    }
}
