package androidx.viewpager;

/**
 * Resource ID constants for this package. Each value must match the ID in the built resource
 * table; a mismatched value makes a lookup fail or return a different resource.
 */
public final class R {
    /**
     * Attribute IDs. The same values reappear inside the styleable arrays below; for example,
     * alpha 2130968642 sits at index 3 of ColorStateListItem.
     */
    public static final class attr {
        public static final int alpha = 2130968642;
        public static final int font = 2130969139;
        public static final int fontProviderAuthority = 2130969141;
        public static final int fontProviderCerts = 2130969142;
        public static final int fontProviderFetchStrategy = 2130969144;
        public static final int fontProviderFetchTimeout = 2130969145;
        public static final int fontProviderPackage = 2130969146;
        public static final int fontProviderQuery = 2130969147;
        public static final int fontStyle = 2130969149;
        public static final int fontVariationSettings = 2130969150;
        public static final int fontWeight = 2130969151;
        public static final int ttcIndex = 2130970014;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100968;
        public static final int notification_icon_bg_color = 2131100970;
        public static final int ripple_material_light = 2131100994;
        public static final int secondary_text_default_material_light = 2131100997;

        private color() {
        }
    }

    /**
     * These are resource IDs, not sizes. Resolve them through Resources to get the actual
     * dimension.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165292;
        public static final int compat_button_inset_vertical_material = 2131165293;
        public static final int compat_button_padding_horizontal_material = 2131165294;
        public static final int compat_button_padding_vertical_material = 2131165295;
        public static final int compat_control_corner_material = 2131165296;
        public static final int compat_notification_large_icon_max_height = 2131165297;
        public static final int compat_notification_large_icon_max_width = 2131165298;
        public static final int notification_action_icon_size = 2131166041;
        public static final int notification_action_text_size = 2131166042;
        public static final int notification_big_circle_margin = 2131166043;
        public static final int notification_content_margin_start = 2131166044;
        public static final int notification_large_icon_height = 2131166045;
        public static final int notification_large_icon_width = 2131166046;
        public static final int notification_main_column_padding_top = 2131166047;
        public static final int notification_media_narrow_margin = 2131166048;
        public static final int notification_right_icon_size = 2131166049;
        public static final int notification_right_side_padding_top = 2131166050;
        public static final int notification_small_icon_background_padding = 2131166051;
        public static final int notification_small_icon_size_as_large = 2131166052;
        public static final int notification_subtext_size = 2131166053;
        public static final int notification_top_pad = 2131166054;
        public static final int notification_top_pad_large_text = 2131166055;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231280;
        public static final int notification_bg = 2131231281;
        public static final int notification_bg_low = 2131231282;
        public static final int notification_bg_low_normal = 2131231283;
        public static final int notification_bg_low_pressed = 2131231284;
        public static final int notification_bg_normal = 2131231285;
        public static final int notification_bg_normal_pressed = 2131231286;
        public static final int notification_icon_background = 2131231287;
        public static final int notification_template_icon_bg = 2131231289;
        public static final int notification_template_icon_low_bg = 2131231290;
        public static final int notification_tile_bg = 2131231291;
        public static final int notify_panel_notification_icon_bg = 2131231292;

        private drawable() {
        }
    }

    /**
     * View IDs used for finding views and for view tags. All values in this class are distinct.
     */
    public static final class id {
        public static final int action_container = 2131296321;
        public static final int action_divider = 2131296323;
        public static final int action_image = 2131296324;
        public static final int action_text = 2131296330;
        public static final int actions = 2131296331;
        public static final int async = 2131296366;
        public static final int blocking = 2131296383;
        public static final int chronometer = 2131296424;
        public static final int forever = 2131296633;
        public static final int icon = 2131296676;
        public static final int icon_group = 2131296678;
        public static final int info = 2131296772;
        public static final int italic = 2131296779;
        public static final int line1 = 2131296808;
        public static final int line3 = 2131296809;
        public static final int normal = 2131296913;
        public static final int notification_background = 2131296918;
        public static final int notification_main_column = 2131296919;
        public static final int notification_main_column_container = 2131296920;
        public static final int right_icon = 2131296992;
        public static final int right_side = 2131296994;
        public static final int tag_transition_group = 2131297107;
        public static final int tag_unhandled_key_event_manager = 2131297108;
        public static final int tag_unhandled_key_listeners = 2131297109;
        public static final int text = 2131297112;
        public static final int text2 = 2131297113;
        public static final int time = 2131297131;
        public static final int title = 2131297132;

        private id() {
        }
    }

    /**
     * This is the ID of an integer resource; read it through Resources to get the number itself.
     */
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361870;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131493036;
        public static final int notification_action_tombstone = 2131493037;
        public static final int notification_template_custom_big = 2131493044;
        public static final int notification_template_icon_group = 2131493045;
        public static final int notification_template_part_chronometer = 2131493049;
        public static final int notification_template_part_time = 2131493050;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131821083;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886576;
        public static final int TextAppearance_Compat_Notification_Info = 2131886577;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886579;
        public static final int TextAppearance_Compat_Notification_Time = 2131886582;
        public static final int TextAppearance_Compat_Notification_Title = 2131886584;
        public static final int Widget_Compat_NotificationActionContainer = 2131886945;
        public static final int Widget_Compat_NotificationActionText = 2131886946;

        private style() {
        }
    }

    /**
     * Each int[] lists attribute IDs in ascending order, as obtainStyledAttributes expects. Each
     * int constant is a position in that array, not an attribute ID. The android_ attributes have
     * smaller IDs than this package's, so they always come first.
     */
    public static final class styleable {
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        /**
         * Index 3 holds 2130968642, which is attr.alpha, so ColorStateListItem_alpha = 3 reads it.
         * Reordering the array without renumbering the constants reads the wrong attribute.
         */
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968642, 2130969284};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * Indices 0 to 4 are android_ attributes and 5 to 9 are this package's.
         * FontFamilyFont_font = 5 points at 2130969139, which is attr.font.
         */
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969139, 2130969149, 2130969150, 2130969151, 2130970014};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        /**
         * Indices 2 and 7 hold IDs that have no field in attr above. They are still read through
         * FontFamily_fontProviderFallbackQuery and FontFamily_fontProviderSystemFontFamily.
         */
        public static final int[] FontFamily = new int[]{2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        /**
         * The constants are listed by name, not by index; only the index value decides which entry
         * is read.
         */
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        /**
         * Twelve entries, matching indices 0 through 11. For example, GradientColor_android_endX =
         * 10 reads 16844050.
         */
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

        private styleable() {
        }
    }

    /**
     * Private constructors here and in each nested class keep these constant holders from being
     * instantiated.
     */
    private R() {
    }
}
