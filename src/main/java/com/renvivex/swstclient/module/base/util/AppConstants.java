/*
 * Holds shared constants for the client. Nested interfaces group string keys and version strings,
 * and top-level byte and int fields give protocol and capability numbers. ClarityOption turns a
 * clarity option number into a render scale or a display name. Interface fields are implicitly
 * public, static and final, so fields with literal values are constant expressions inlined into
 * callers at compile time, and a changed value only reaches code that is recompiled. DEFAULT_SCALE
 * is the exception: it calls DeviceUtils.useReducedScale(), so it is computed once, when the
 * interface is first initialized, and every reader then sees that same value.
 */
package com.renvivex.swstclient.module.base.util;

/**
 * application constants
 */
public interface AppConstants {
    /**
     * The method call means this is not a constant expression, so reading it initializes
     * AppConstants and fixes the result for the process: 0.5 if useReducedScale() returns true at
     * that moment, 0.9 otherwise. Later changes in what useReducedScale() would return are not
     * picked up.
     */
    float DEFAULT_SCALE = DeviceUtils.useReducedScale() ? 0.5f : 0.9f;

    /**
     * functional keys
     */
    interface FunctionKeys {
        String MARK_SHARE = "MARK_SHARE";
        String OTA_UPDATE = "OTAUpdate";
        String FUN_CLARITY = "Fun_Clarity";
        String FUN_FEEDBACK = "Fun_Feedback";

    }

    /**
     * version information
     */
    interface VersionInfo {
        String VERSION_3_1_0 = "3.1.0";
        String VERSION_3_4_0 = "3.4.0";
    }

    interface Codes {
        int FIRST_CODE = 14;
        int SECOND_CODE = 15;
    }

    /**
     * 清晰度选项
     */
    class ClarityOption {
        /**
         * 清晰度设置保存
         */
        public static final String KEY_CLARITY_OPTION = "key_clarity_option";

        /**
         * 清晰度设置选项 -- 流畅
         */
        public static final int OPTION_ORDINARY = 1;

        /**
         * 清晰度设置选项 -- 清晰
         */
        public static final int OPTION_BETTER = 2;

        /**
         * 清晰度设置选项 -- 高清
         */
        public static final int OPTION_EXCELLENT = 3;

        /**
         * 清晰度设置选项 -- 自动
         */
        public static final int OPTION_AUTO = 4;

        /**
         * 流畅缩放比例
         */
        public static final float ORDINARY_SCALE = 0.75f;

        /**
         * 清晰缩放比例
         */
        public static final float BETTER_SCALE = 3.0f;

        /**
         * 高清缩放比例
         */
        public static final float EXCELLENT_SCALE = 6.0f;

        /**
         * 清晰度依据选项值得到对应的缩放比例
         */
        public static float getScale(int option) {
            // Maps option numbers to scale factors: 1 gives 0.75, 2 gives 3.0 and 3 gives 6.0.
            // OPTION_AUTO has no case of its own, so it takes the default branch like any
            // unrecognised number; getScale(4) and getScale(0) both return 3.0, the same as
            // OPTION_BETTER.
            switch (option) {
                case OPTION_ORDINARY:
                    return ORDINARY_SCALE;
                case OPTION_BETTER:
                    return BETTER_SCALE;
                case OPTION_EXCELLENT:
                    return EXCELLENT_SCALE;
                default:
                    // 清晰
                    return BETTER_SCALE;
            }
        }

        /**
         * Unlike getScale, this treats OPTION_AUTO as a separate value, so AUTO and BETTER share a
         * scale but still get different names.
         */
        public static String getName(int option) {
            if (OPTION_ORDINARY == option) {
                return "Ordinary";
            }
            if (OPTION_BETTER == option) {
                return "Better";
            }
            if (OPTION_EXCELLENT == option) {
                return "Excellent";
            }
            if (OPTION_AUTO == option) {
                return "Auto";
            }
            // Out-of-range input is not rejected but echoed in the text, e.g. getName(7) returns
            // "UNKNOWN OPTION: 7".
            return "UNKNOWN OPTION: " + option;
        }
    }

    /**
     * Every byte constant below must stay within -128..127, the range of byte; the largest here is
     * 118, and a literal of 128 or more would not compile without a cast, which would wrap it to a
     * negative number.
     */
    byte VERSION_REMOTE = 2;
    byte VERSION_SCREEN_RECORD = 5;
    byte VERSION_ZOOM = 11;
    byte VERSION_PEN_EFFECT = 75;

    int DEFAULT_ENCODE_ERROR = 0x10000;
    int CONFIG_RETURN_CODE = 0x0;
    int PLATFORM_ANDROID = 4;
    int PROTO_VERSION = 7;

    /**
     * Result codes split by sign: 1 is success and every failure value is negative, with the
     * specific errors numbered from -100 downward, so a value below zero marks any failure.
     */
    int PROTOCOL_SUCCESS = 1;
    int PROTOCOL_FAIL = -1;
    int PROTOCOL_ERROR_VERSION = -100;
    int PROTOCOL_ERROR_PLATFORM = -101;
    int PROTOCOL_ERROR_VERSION_INFO = -102;
    int PROTOCOL_ERROR_RESOLUTION = -103;
    int PROTOCOL_ERROR_DECODE = -104;
    int PROTOCOL_ERROR_CONNECT_INFO = -105;
    int PROTOCOL_ERROR_NET_FLOW = -120;

    byte VERSION_ADAPTIVE_RESOLUTION = 0;
    byte VERSION_PAGE_SCROLL = 1;
    byte VERSION_WINDOW_DISPLAY = 3;
    byte VERSION_SHARED_MARK = 4;
    byte VERSION_SCREEN_MARK = 5;
    byte VERSION_MULTI_SCREEN = 6;
    byte VERSION_FILE_TRANSFER = 7;
    byte VERSION_TOUCH_PASS_THROUGH = 8;
    byte VERSION_UNION_CHANNEL = 9;
    byte VERSION_PASS_THROUGH_CONTROL = 10;
    byte VERSION_NOTE_BRUSH = 11;
    byte VERSION_PROXY_NOTE = 12;
    byte VERSION_CURSOR_ANIMATION = 13;
    /**
     * Shares the value 14 with VERSION_MEDIA_PREVIEW, so a comparison against either constant
     * matches the same number, and the two cannot both appear as case labels in one switch.
     */
    @Deprecated
    byte VERSION_MEDIA_UPLOAD = 14;
    byte VERSION_MEDIA_PREVIEW = 14;
    byte VERSION_MEDIA_SHARE = 15;
    byte VERSION_MULTI_WINDOW_WALLPAPER = 16;
    byte VERSION_MULTI_WINDOW_AWAKE = 22;

    /**
     * Numbers repeat across groups. For example, VERSION_FIXED and VERSION_ADAPTIVE_RESOLUTION are
     * both 0, and VERSION_ROTATE_SCREEN and VERSION_PAGE_SCROLL are both 1. A raw value alone
     * therefore does not identify which constant produced it.
     */
    byte VERSION_FIXED = 0;
    byte VERSION_ROTATE_SCREEN = 1;
    byte VERSION_QUICK_MODE = 5;

    byte VERSION_RECOMMEND_CONFIG = 101;
    byte VERSION_USER_PERMISSION = 102;
    byte VERSION_COCKPIT_CONFIG = 105;
    byte VERSION_STYLUS_CONTROL = 106;
    byte VERSION_MULTI_TOUCH = 109;
    byte VERSION_IMPORT_MEDIA = 110;
    byte VERSION_CONVERSATION = 111;
    byte VERSION_APPLICATION = 112;
    byte VERSION_CONVERSATION_UPGRADE = 13;
    byte VERSION_CONVERSATION_EXTENDED = 114;
    byte VERSION_WPS_SINGLE_PAGE = 15;
    byte VERSION_UNION_SCREEN_NOTE = 118;
    byte VERSION_BACKGROUND_COLOR = 18;
    byte VERSION_WHITEBOARD_SAVE = 66;
    byte VERSION_TEMPLATE_BACKGROUND = 67;

    byte TYPE_1 = 1;
    byte TYPE_2 = 2;
    byte TYPE_3 = 3;
    byte TYPE_4 = 4;
    byte TYPE_5 = 5;
    byte TYPE_6 = 6;
    byte TYPE_7 = 7;
    byte TYPE_8 = 8;
    byte TYPE_9 = 9;
    byte TYPE_10 = 10;
    byte TYPE_11 = 11;
    byte TYPE_12 = 12;
    byte TYPE_13 = 13;
    byte TYPE_15 = 15;

    byte KIND_1 = 1;
    byte KIND_101 = 101;
    byte KIND_102 = 102;

    byte ACTION_2 = 2;
    byte ACTION_21 = 21;
    byte ACTION_22 = 22;
    byte ACTION_23 = 23;
    byte ACTION_24 = 24;
    byte ACTION_25 = 25;
    byte ACTION_26 = 26;
    byte ACTION_27 = 27;
    byte ACTION_28 = 28;
    byte ACTION_29 = 29;
    byte ACTION_3 = 3;
    byte ACTION_4 = 4;
    byte ACTION_61 = 61;
    byte ACTION_62 = 62;
    byte ACTION_63 = 63;
    byte ACTION_101 = 101;

    byte EVENT_1 = 1;
    byte EVENT_2 = 2;
    byte EVENT_3 = 3;
    byte EVENT_4 = 4;
    byte EVENT_102 = 102;
    byte EVENT_103 = 103;
    byte EVENT_105 = 105;
    byte EVENT_111 = 111;
    byte EVENT_112 = 112;
    byte EVENT_10 = 10;
    byte EVENT_113 = 113;
    byte EVENT_12 = 12;

    byte STATE_1 = 1;
    byte STATE_3 = 3;
    byte STATE_4 = 4;
    byte STATE_6 = 6;
    byte STATE_7 = 7;
    byte STATE_8 = 8;

    byte CAPABILITY_14 = 14;
    byte CAPABILITY_102 = 102;
    byte CAPABILITY_109 = 109;
    byte CAPABILITY_110 = 110;
    byte CAPABILITY_111 = 111;
    byte CAPABILITY_112 = 112;
    byte CAPABILITY_113 = 113;
    byte CAPABILITY_15 = 15;
    byte CAPABILITY_115 = 115;

    byte OPTION_1 = 1;
    byte OPTION_2 = 2;
    byte OPTION_4 = 4;

    byte REQUEST_101 = 101;
    byte REQUEST_102 = 102;
    byte REQUEST_103 = 103;
    byte REQUEST_104 = 104;
    byte REQUEST_5 = 5;
    byte REQUEST_105 = 105;
    byte REQUEST_6 = 6;
    byte REQUEST_106 = 106;

    byte RESPONSE_1 = 1;
    byte RESPONSE_2 = 2;
    byte RESPONSE_3 = 3;
    byte RESPONSE_5 = 5;
    byte RESPONSE_6 = 6;
    byte RESPONSE_101 = 101;
    byte RESPONSE_103 = 103;

    byte COMMAND_1 = 1;
    byte COMMAND_2 = 2;
    byte COMMAND_101 = 101;
    byte COMMAND_103 = 103;
    byte COMMAND_4 = 4;
    byte COMMAND_104 = 104;
    byte COMMAND_105 = 105;
    byte COMMAND_5 = 5;

    byte SIGNAL_1 = 1;
    byte SIGNAL_101 = 101;

    byte OPERATION_1 = 1;
    byte OPERATION_101 = 101;
    byte OPERATION_2 = 2;
    byte OPERATION_102 = 102;
    byte OPERATION_103 = 103;
    byte OPERATION_4 = 4;
    byte OPERATION_5 = 5;
    byte OPERATION_105 = 105;

    byte STEP_0 = 0;
    byte STEP_1 = 1;
    byte STEP_2 = 2;
    byte STEP_3 = 3;
    byte STEP_4 = 4;
    byte STEP_5 = 5;
    byte STEP_6 = 6;
    byte STEP_7 = 7;
    byte STEP_8 = 8;
    byte STEP_9 = 9;
    byte STEP_16 = 16;
    byte STEP_17 = 17;
    byte STEP_18 = 18;
    byte STEP_19 = 19;
    byte STEP_20 = 20;

    /**
     * SHARE_DEFAULT and SHARE_MODE_1 are both 1, so a share value equal to the default cannot be
     * told apart from mode 1.
     */
    int SHARE_DEFAULT = 1;
    String KEY_SHARE = "key_share";
    int SHARE_MODE_1 = 1;
    int SHARE_MODE_2 = 2;

    int REMOTE_DEFAULT = 1;

    /**
     * remote screen
     */
    String REMOTE_SCREEN = "remote_screen";

    /**
     * sender id
     */
    String ANDROID_SENDER_ID = "android_sender_id";

    int PRIORITY_1 = 1;
    int PRIORITY_2 = 2;
    int PRIORITY_3 = 3;
    int PRIORITY_5 = 5;

    int SINGLE_COUNT = 1;

    /**
     * LEVEL_NONE is -1, below every numbered level, so a check such as level >= LEVEL_1 excludes
     * it.
     */
    int LEVEL_NONE = -1;
    int LEVEL_1 = 1;
    int LEVEL_2 = 2;
    int LEVEL_3 = 3;
    int LEVEL_4 = 4;
    int LEVEL_5 = 5;

    int MESSAGE_273 = 273;
    int MESSAGE_274 = 274;
    int MESSAGE_275 = 275;
    int MESSAGE_276 = 276;
    int MESSAGE_277 = 277;
    int MESSAGE_278 = 278;

    int ROLE_1 = 1;
    int ROLE_2 = 2;
    int ROLE_3 = 3;

    int LIMIT_10 = 10;

    String KEY_MODIFY_DEVICE_NAME = "key_modify_device_name";

    String DEVICE_NAME = "device_name";

    String KEY_IS_LOGIN = "key_is_login";

    String KEY_IS_HANDLE_UEP = "key_is_handle_uep";

    String KEY_IS_PRIVACY_POLICY_ON = "key_is_privacy_policy_on";

    String KEY_IS_UEP_ON = "key_is_uep_on";

    String KEY_RELAY_PERFORMANCE_MONITORING = "key_relay_performance_monitoring";

    String DESKTOP_DEBUG_MODE = "desktop_debug_mode";

    String KEY_PRIVACY_POLICY_VERSION = "key_privacy_policy_version";

    String KEY_USER_AGREEMENT_VERSION = "key_user_agreement_version";

    String KEY_UEP_VERSION = "key_uep_version";

    String LOCATION_NOTICE_SHOW = "location_notice_show";

    String LOCATION_NOTICE_TURN_ON = "location_notice_turn_on";

    String AUDIO_NOTICE_SHOW = "audio_notice_show";

    /**
     * reserved key values
     */
    String KEY_TEST1 = "key_test1";
    String KEY_TEST2 = "key_test2";
    String KEY_TEST3 = "key_test3";

    int CHANNEL_1 = 1;
    int CHANNEL_2 = 2;
    int CHANNEL_3 = 3;

    int LIMIT_11 = 11;
    int LIMIT_40 = 40;

    String ADVANCED_CODE = "advanced_code";

    int SWITCH_ON = 1;

    /**
     * FLAG_1 to FLAG_16 are distinct powers of two, so they can be combined with | and tested with
     * &; FLAG_1 | FLAG_4 gives 5, and (5 & FLAG_4) != 0 holds. Combining byte flags with | yields
     * an int, so storing a combination back in a byte needs a cast.
     */
    byte FLAG_1 = 1;
    byte FLAG_2 = 2;
    byte FLAG_4 = 4;
    byte FLAG_8 = 8;
    int FLAG_16 = 16;

    int LIMIT_9 = 9;
    int LIMIT_6 = 6;
    int LIMIT_5000 = 5000;

    int INDEX_0 = 0;
    int INDEX_1 = 1;
    int INDEX_2 = 2;
    int INDEX_3 = 3;
    int INDEX_4 = 4;
    int INDEX_5 = 5;
    int INDEX_6 = 6;
    int INDEX_7 = 7;

    int SIDE_0 = 0;
    int SIDE_1 = 1;

    int TIER_1 = 1;
    int TIER_2 = 2;
    int TIER_3 = 3;
    int TIER_4 = 4;

}
