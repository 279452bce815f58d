/*
 * Holds the strings used when reporting analytics events: ReportEventKeys names events,
 * ReportParamKeys names the parameters attached to them, and CommonConstants holds fixed plain
 * values. Classes nested in an interface are implicitly public and static, so callers reach a key
 * as ReportConstants.ReportEventKeys.NAME without any instance. Each field is a compile-time
 * constant, so its string is copied into the calling code, and a changed value reaches callers
 * only after they are recompiled. Most event names are built from CLIENT_PREFIX; a few event keys
 * and all parameter names have no such prefix.
 */
package com.renvivex.swstclient.module.base.util;

public interface ReportConstants {

    /**
     * Extends the report library's event key class, so static keys declared there can also be
     * reached through the name ReportEventKeys. A key added here with a name the parent already
     * uses hides the parent's key for callers of this class.
     */
    class ReportEventKeys extends com.renvivex.fridayreport.ReportKeys.EventKeys {

        /**
         * Joining this constant with a literal still gives a constant: CLIENT_PREFIX + "use" is
         * the literal "client_use" at compile time and can be used in switch labels or
         * annotations.
         */
        public static final String CLIENT_PREFIX = "client_";

        /**
         * Like most event keys here, its value is the prefix plus the name's words in lower case,
         * here "client_first_use_function".
         */
        public static final String CLIENT_FIRST_USE_FUNCTION = CLIENT_PREFIX + "first_use_function";   //首次使用

        //投屏
        public static final String CLIENT_USE = CLIENT_PREFIX + "use";
        /**
         * FILE_TYPE through SCREEN_COPY_TYPE, and DESKTOP_MIRRORING_TYPE further down, are bare
         * words with no "client_" prefix. Code that picks out event names by that prefix will not
         * see them.
         */
        public static final String FILE_TYPE = "file";
        public static final String PHOTO_TYPE = "photo";
        public static final String WEBCAST_TYPE = "webcast";
        public static final String MEDIA_TYPE = "media";
        public static final String SCREEN_MIRRORING_TYPE = "screen_mirroring";
        public static final String CONTROL_TYPE = "control";
        public static final String CAMERA_TYPE = "camera";
        public static final String SCREEN_COPY_TYPE = "screen_copy";
        /**
         * The three OPTION_ values start with a capital letter, unlike the keys around them.
         * String comparison is case-sensitive, so "agree" would not match OPTION_AGREE.
         */
        public static final String OPTION_AGREE = "Agree";
        public static final String OPTION_REJECT = "Reject";
        public static final String OPTION_CLOSE = "Close";
        public static final String CLIENT_CANCEL_DEVICE_MANAGER = CLIENT_PREFIX + "cancel_device_manager";   //投屏设备管理取消
        /**
         * These three timing keys end in "_time", the same suffix as the search, input and
         * running-time keys further down. Filtering on that suffix collects all of them.
         */
        public static final String CLIENT_CONNECT_STARTING_TIME = CLIENT_PREFIX + "connect_starting_time";   //投屏开始连接的耗时
        public static final String CLIENT_CONNECT_CONNECTING_TIME = CLIENT_PREFIX + "connect_connecting_time";   //TV连接过程中耗时
        public static final String CLIENT_PUSH_SCREEN_RUNNING_TIME = CLIENT_PREFIX + "push_screen_running_time";   //推屏中耗时
        /**
         * CLIENT_CONNECT_SEARCH and CLIENT_CONNECT_SEARCH_TIME differ only by "_time", so a prefix
         * match on "client_connect_search" catches both.
         */
        public static final String CLIENT_CONNECT_SEARCH = CLIENT_PREFIX + "connect_search";   //连接搜索
        public static final String CLIENT_CONNECT_SEARCH_TIME = CLIENT_PREFIX + "connect_search_time";   //连接搜索时间
        public static final String CLIENT_CONNECT_SUCCESS = CLIENT_PREFIX + "connect_success";   //连接成功
        public static final String CLIENT_CONNECT_RECONNECT = CLIENT_PREFIX + "connect_reconnect";   //连接重连
        public static final String CLIENT_CONNECT_DISCONNECT = CLIENT_PREFIX + "connect_disconnect";   //连接断开
        public static final String CLIENT_CONNECT_CANCEL = CLIENT_PREFIX + "connect_cancel";   //连接取消
        public static final String CLIENT_CONNECT_INPUT = CLIENT_PREFIX + "connect_input";   //输入连接码
        public static final String CLIENT_CONNECT_INPUT_TIME = CLIENT_PREFIX + "connect_input_time";   //输入连接码时间
        /**
         * The failure, restart and cancel keys here have no inline note. Their values follow the
         * same pattern, for example "client_push_screen_restart".
         */
        public static final String CLIENT_CONNECT_FAILURE = CLIENT_PREFIX + "connect_failure";
        public static final String CLIENT_PUSH_SCREEN_FAILURE = CLIENT_PREFIX + "push_screen_failure";
        public static final String CLIENT_PUSH_SCREEN_RESTART = CLIENT_PREFIX + "push_screen_restart";
        public static final String CLIENT_PUSH_SCREEN_CANCEL = CLIENT_PREFIX + "push_screen_cancel";
        public static final String CLIENT_SHOW_CLIENT_SCREEN = CLIENT_PREFIX + "show_client_screen";   //显示本机屏幕
        public static final String CLIENT_ENTER_DEVICE_LIST = CLIENT_PREFIX + "enter_device_list";   //打开设备列表
        public static final String CLIENT_CLOSE_DEVICE_REQUEST_ALERT = CLIENT_PREFIX + "close_device_request_alert";
        //关闭设备权限弹窗
        public static final String CLIENT_POPUP_AUTHORITY_START = CLIENT_PREFIX + "popup_authority_start";   //弹出权限请求
        /**
         * Its value contains "screen" ("client_popup_screen_authority_cancel") while the start key
         * above is "client_popup_authority_start". The two share only the stem "client_popup_".
         */
        public static final String CLIENT_POPUP_SCREEN_AUTHORITY_CANCEL = CLIENT_PREFIX + "popup_screen_authority_cancel";
        public static final String CLIENT_EXIT_DEVICE_LIST = CLIENT_PREFIX + "exit_device_list";   //离开投屏
        public static final String CLIENT_DEVICES_DISCONNECT = CLIENT_PREFIX + "devices_disconnect";   //断开投屏
        /**
         * The value of CLIENT_DEVICES_DISCONNECT begins this one, so a prefix match on
         * "client_devices_disconnect" also catches the disconnect-all event.
         */
        public static final String CLIENT_DEVICES_DISCONNECT_ALL = CLIENT_PREFIX + "devices_disconnect_all";
        //断开所有设备的投屏连接
        public static final String CLIENT_LOCK_MODE_SWITCH = CLIENT_PREFIX + "lock_mode_switch";
        /**
         * The four about keys share the stem "client_about", and the bare CLIENT_ABOUT value is a
         * prefix of the other three.
         */
        public static final String CLIENT_ABOUT = CLIENT_PREFIX + "about";   //关于
        public static final String CLIENT_ABOUT_PRIVACY = CLIENT_PREFIX + "about_privacy";
        public static final String CLIENT_ABOUT_SERVICE = CLIENT_PREFIX + "about_service";
        public static final String CLIENT_ABOUT_VERSION = CLIENT_PREFIX + "about_version";
        //文件投屏
        public static final String CLIENT_DOCUMENT_USE = CLIENT_PREFIX + "document_use";   //文档点击
        public static final String CLIENT_DOCUMENT_CANCEL = CLIENT_PREFIX + "document_cancel";   //取消
        /**
         * Split over two literals, but the compiler joins them into the single constant
         * "client_document_cancel_request".
         */
        public static final String CLIENT_DOCUMENT_CANCEL_REQUEST = CLIENT_PREFIX + "document_cancel_" +
                "request";   //取消请求
        public static final String CLIENT_DOCUMENT_FAILURE = CLIENT_PREFIX + "document_failure";   //投屏文件失败
        public static final String CLIENT_MIRROR_DOCUMENT = CLIENT_PREFIX + "mirror_document";   //投屏文件
        public static final String CLIENT_DOCUMENT_BACK = CLIENT_PREFIX + "document_back";   //返回
        //照片投屏
        public static final String CLIENT_PHOTO_USE = CLIENT_PREFIX + "photo_use";   //照片点击
        public static final String CLIENT_PHOTO_CANCEL_REQUEST = CLIENT_PREFIX + "photo_cancel_request";   //照片取消投屏
        public static final String CLIENT_PHOTO_FAILURE = CLIENT_PREFIX + "photo_failure";   //投屏照片失败
        public static final String CLIENT_MIRROR_PHOTO = CLIENT_PREFIX + "mirror_photo";   //投屏照片
        /**
         * The digit 2 is part of the value, "client_photo_switch2list", and must be matched as
         * written. CLIENT_MEDIA_SWITCH2LIST uses the same form.
         */
        public static final String CLIENT_PHOTO_SWITCH2LIST = CLIENT_PREFIX + "photo_switch2list";   //切换列表
        public static final String CLIENT_PHOTO_SWITCH2PREVIEW = CLIENT_PREFIX + "photo_switch2preview";
        //照片从列表切换成预览
        public static final String CLIENT_PHOTO_ZOOM = CLIENT_PREFIX + "photo_mirror_zoom";   //预览照片缩放
        public static final String CLIENT_PHOTO_BACK = CLIENT_PREFIX + "photo_back";   //照片预览点击返回
        public static final String CLIENT_PHOTO_CHANGE_ALBUM = CLIENT_PREFIX + "photo_change_album";
        //点击更换相册按钮
        public static final String CLIENT_PHOTO_MIRROR_CHANGE_PHOTO = CLIENT_PREFIX + "photo_mirror_change_photo";
        public static final String CLIENT_PHOTO_RUNNING_TIME = CLIENT_PREFIX + "photo_running_time";
        /**
         * The value is "client_account_help", so it sorts and filters with the account keys, not
         * as a top-level help event.
         */
        public static final String CLIENT_HELP = CLIENT_PREFIX + "account_help";   // 帮助
        public static final String CLIENT_ACCOUNT_LOGIN = CLIENT_PREFIX + "account_login";   // 已经登录
        public static final String CLIENT_ACCOUNT_CLEAR = CLIENT_PREFIX + "account_clear";
        public static final String CLIENT_ACCOUNT_INPUT_NEXT = CLIENT_PREFIX + "account_input_next";
        public static final String CLIENT_ACCOUNT_SHOW_PASSWORD = CLIENT_PREFIX + "account_show_password";
        public static final String CLIENT_ACCOUNT_BIND = CLIENT_PREFIX + "account_bind";
        public static final String CLIENT_ACCOUNT_SET_USERINFO = CLIENT_PREFIX + "account_set_userinfo";
        public static final String CLIENT_ACCOUNT_FORGET = CLIENT_PREFIX + "account_forget";
        public static final String CLIENT_PIN_ADVANCE_CONFIRM = CLIENT_PREFIX + "pin_advance_confirm";
        public static final String CLIENT_PIN_ADVANCE_CANCEL = CLIENT_PREFIX + "pin_advance_cancel";
        //升级
        public static final String CLIENT_APP_UPDATE = CLIENT_PREFIX + "app_update";   // 客户端升级
        public static final String CLIENT_OTA_UPDATE = CLIENT_PREFIX + "ota_update";
        public static final String CLIENT_VERSION_UPDATE = CLIENT_PREFIX + "version_update";
        public static final String CLIENT_SETTINGS_USE = CLIENT_PREFIX + "settings_use";
        public static final String CLIENT_SETTINGS_CHANGE_NAME = CLIENT_PREFIX + "settings_change_name";
        public static final String CLIENT_SETTINGS_SAVE_NAME = CLIENT_PREFIX + "settings_save_name";
        public static final String CLIENT_SETTINGS_CANCEL_CHANGE_NAME = CLIENT_PREFIX + "settings_cancel_change_name";
        public static final String CLIENT_SETTINGS_BACK = CLIENT_PREFIX + "settings_back";
        /**
         * "advancecode" is written as one word here, while the PIN keys above use "pin_advance_".
         * The two spellings do not match each other.
         */
        public static final String CLIENT_SETTINGS_ADVANCECODE = CLIENT_PREFIX + "settings_advancecode";
        public static final String CLIENT_SETTINGS_USERPLAN = CLIENT_PREFIX + "settings_userplan";
        public static final String CLIENT_SETTINGS_USERPLAN_PROTOCOL = CLIENT_PREFIX + "settings_userplan_protocol";
        public static final String CLIENT_SETTINGS_LOG_FEEDBACK = CLIENT_PREFIX + "settings_log_feedback";
        // 客户端个人设置 - 问题反馈
        public static final String CLIENT_SETTINGS_FEEDBACK_SUBMIT = CLIENT_PREFIX + "settings_submit_feedback";
        // 客户端个人设置 - 问题反馈提交
        public static final String CLIENT_SETTINGS_LOG_CANCEL = CLIENT_PREFIX + "settings_log_cancel";
        public static final String CLIENT_SETTINGS_LOG_RESULT = CLIENT_PREFIX + "settings_log_result";
        public static final String CLIENT_SETTINGS_LOG_RE_UPLOAD = CLIENT_PREFIX + "settings_log_re_upload";
        public static final String CLIENT_SETTINGS_LOG_COPY_CODE = CLIENT_PREFIX + "settings_log_copy_code";
        public static final String CLIENT_SETTINGS_LOG_GET = CLIENT_PREFIX + "settings_log_get";
        public static final String CLIENT_SETTINGS_LOG_BACK = CLIENT_PREFIX + "settings_log_back";
        /**
         * Begins with the full value of CLIENT_SETTINGS_LOG_BACK, so a prefix match on that key
         * catches this one too.
         */
        public static final String CLIENT_SETTINGS_LOG_BACK_NOTICE = CLIENT_PREFIX + "settings_log_back_notice";
        public static final String CLIENT_SETTINGS_ABOUT_BACK = CLIENT_PREFIX + "settings_about_back";
        public static final String CLIENT_SETTINGS_ABOUT_DOWNLOAD_PAUSE = CLIENT_PREFIX + "settings_about_download_pause";
        public static final String CLIENT_SETTINGS_ABOUT_DOWNLOAD_RESUME = CLIENT_PREFIX + "settings_about_download_resume";
        public static final String CLIENT_SETTINGS_ABOUT_DOWNLOAD_AGAIN = CLIENT_PREFIX + "settings_about_download_again";
        public static final String CLIENT_SETTINGS_ABOUT_UPDATE = CLIENT_PREFIX + "settings_about_update";
        public static final String CLIENT_TOUCH_AUTHORITY = CLIENT_PREFIX + "touch_authority";
        public static final String CLIENT_CAMERA_USE = CLIENT_PREFIX + "camera_use";
        public static final String CLIENT_CAMERA_LIGHT_OPEN = CLIENT_PREFIX + "camera_light_open";
        public static final String CLIENT_CAMERA_LIGHT_CLOSE = CLIENT_PREFIX + "camera_light_close";
        public static final String CLIENT_CAMERA_START = CLIENT_PREFIX + "camera_start";   // 摄像头开启成功
        public static final String CLIENT_CAMERA_CANCEL = CLIENT_PREFIX + "camera_cancel";
        public static final String CLIENT_CAMERA_CANCEL_REQUEST = CLIENT_PREFIX + "camera_cancel_request";
        public static final String CLIENT_CAMERA_FAILURE = CLIENT_PREFIX + "camera_failure";
        public static final String CLIENT_CAMERA_PAUSE = CLIENT_PREFIX + "camera_pause";
        public static final String CLIENT_CAMERA_MODE = CLIENT_PREFIX + "camera_mode";
        /**
         * Holds the same string as CLIENT_CAMERA_MODE, "client_camera_mode". An event sent under
         * either name arrives as the same event, and the two cannot be told apart.
         */
        public static final String CLIENT_CAMERA_MODE_ALT = CLIENT_PREFIX + "camera_mode";   // 摄像头成像模式
        public static final String CLIENT_CAMERA_SWITCH_HD = CLIENT_PREFIX + "camera_switch_hd";
        public static final String CLIENT_CAMERA_RUNNING_TIME = CLIENT_PREFIX + "camera_running_time";
        public static final String CLIENT_REMOTE_USE = CLIENT_PREFIX + "remote_use";   // 遥控点击
        public static final String CLIENT_REMOTE_CANCEL_REQUEST = CLIENT_PREFIX + "remote_cancel_request";
        public static final String CLIENT_REMOTE_BACK = CLIENT_PREFIX + "remote_back";
        public static final String CLIENT_REMOTE_MODE_MOTION = CLIENT_PREFIX + "remote_mode_motion";
        // 遥控点击体感模式
        public static final String CLIENT_REMOTE_MODE_TOUCHPAD = CLIENT_PREFIX + "remote_mode_touchpad";
        // 遥控点击触控板模式
        public static final String CLIENT_REMOTE_MORE = CLIENT_PREFIX + "remote_more";
        // 遥控打开更多菜单
        public static final String CLIENT_REMOTE_DESKTOP = CLIENT_PREFIX + "remote_desktop";
        public static final String CLIENT_REMOTE_CONTROL_FAILURE = CLIENT_PREFIX + "remote_control_failure";
        public static final String CLIENT_DESKTOP_SYNC_USE = CLIENT_PREFIX + "desktop_sync_use";
        // 桌面同步开启成功
        public static final String CLIENT_DESKTOP_SYNC_STOP = CLIENT_PREFIX + "desktop_sync_stop";
        // 桌面同步关闭
        public static final String CLIENT_DESKTOP_SYNC_FAILURE = CLIENT_PREFIX + "desktop_sync_failure";
        // 桌面同步断开或开启失败
        public static final String CLIENT_DESKTOP_SYNC_RUNNING_TIME = CLIENT_PREFIX + "desktop_sync_running_time";
        public static final String CLIENT_MEDIA_USE = CLIENT_PREFIX + "media_use";   // 媒体点击
        /**
         * CLIENT_MEDIA_SWITCH2LIST through CLIENT_MEDIA_STOP leave "video" out of their names but
         * include it in their values, such as "client_media_video_play". The audio keys further
         * down have "audio" in both name and value.
         */
        public static final String CLIENT_MEDIA_SWITCH2LIST = CLIENT_PREFIX + "media_video_switch2list";   // 视频切换列表
        public static final String CLIENT_MEDIA_SWITCH2PREVIEW = CLIENT_PREFIX + "media_video_switch2preview";   // 视频切换预览
        public static final String CLIENT_MEDIA_PLAY = CLIENT_PREFIX + "media_video_play";   // 视频播放
        public static final String CLIENT_MEDIA_PAUSE = CLIENT_PREFIX + "media_video_pause";   // 视频暂停
        public static final String CLIENT_MEDIA_PROGRESSBAR = CLIENT_PREFIX + "media_video_progressbar";
        // 视频窗进度条拖动
        public static final String CLIENT_MEDIA_VOLUP = CLIENT_PREFIX + "media_video_volup";   // 视频窗音量+
        public static final String CLIENT_MEDIA_VOLDN = CLIENT_PREFIX + "media_video_voldn";   // 视频窗音量−
        public static final String CLIENT_MEDIA_STOP = CLIENT_PREFIX + "media_video_stop";   // 视频窗停止
        /**
         * The value is "client_media_back", without "video", unlike CLIENT_MEDIA_VIDEO_BACK just
         * below.
         */
        public static final String CLIENT_MEDIA_BACK = CLIENT_PREFIX + "media_back";
        public static final String CLIENT_MEDIA_VIDEO_BACK = CLIENT_PREFIX + "media_video_back";
        /**
         * The value includes "video", "client_media_video_cancel_request", and matches
         * CLIENT_MEDIA_AUDIO_CANCEL_REQUEST for audio.
         */
        public static final String CLIENT_MEDIA_CANCEL_REQUEST = CLIENT_PREFIX + "media_video_cancel_request";
        public static final String CLIENT_MEDIA_AUDIO_PROGRESSBAR = CLIENT_PREFIX + "media_audio_progressbar";
        public static final String CLIENT_MEDIA_AUDIO_PAUSE = CLIENT_PREFIX + "media_audio_pause";
        public static final String CLIENT_MEDIA_AUDIO_PLAY = CLIENT_PREFIX + "media_audio_play";
        public static final String CLIENT_MEDIA_AUDIO_VOLUP = CLIENT_PREFIX + "media_audio_volup";
        public static final String CLIENT_MEDIA_AUDIO_VOLDN = CLIENT_PREFIX + "media_audio_voldn";
        public static final String CLIENT_MEDIA_AUDIO_STOP = CLIENT_PREFIX + "media_audio_stop";
        public static final String CLIENT_MEDIA_AUDIO_BACK = CLIENT_PREFIX + "media_audio_back";
        public static final String CLIENT_MEDIA_AUDIO_CANCEL_REQUEST = CLIENT_PREFIX + "media_audio_cancel_request";
        /**
         * A prefix match on "client_mirror_" catches these two, the photo and document mirror
         * keys, and the mirror start, cancel and running-time keys. It does not catch the
         * "client_mirroring_" keys, which have no underscore right after "mirror".
         */
        public static final String CLIENT_MIRROR_MEDIA_VIDEO = CLIENT_PREFIX + "mirror_media_video";
        public static final String CLIENT_MIRROR_MEDIA_AUDIO = CLIENT_PREFIX + "mirror_media_audio";
        public static final String CLIENT_MEDIA_CLOSE = CLIENT_PREFIX + "media_close";
        public static final String CLIENT_MEDIA_FAILURE = CLIENT_PREFIX + "media_failure";
        public static final String CLIENT_MEDIA_RUNNING_TIME = CLIENT_PREFIX + "media_running_time";
        public static final String CLIENT_MIRROR_START = CLIENT_PREFIX + "mirror_start";   // 屏幕镜像成功
        public static final String CLIENT_MIRROR_REQUEST_CANCEL = CLIENT_PREFIX + "mirror_request_cancel";
        // 屏幕镜像取消
        public static final String CLIENT_MIRROR_REQUEST_CANCEL_ALT = CLIENT_PREFIX + "mirror_request_cancel"; // 同上
        public static final String CLIENT_MIRROR_RUNNING_TIME = CLIENT_PREFIX + "mirror_running_time";
        public static final String CLIENT_DESKTOP_MIRROR_CANCEL = CLIENT_PREFIX + "desktop_mirror_cancel";
        /**
         * Wrapped over two lines only for length; it is still a single constant,
         * "client_desktop_mirror_cancel_request".
         */
        public static final String CLIENT_DESKTOP_MIRROR_CANCEL_REQUEST =
                CLIENT_PREFIX + "desktop_mirror_cancel_request";
        public static final String CLIENT_DESKTOP_MIRROR_KEYBOARD = CLIENT_PREFIX + "desktop_mirror_keyboard";
        // 桌面镜像键盘
        public static final String CLIENT_DESKTOP_MIRROR_SEND_MESSAGE =
                CLIENT_PREFIX + "desktop_mirror_send_message";
        public static final String CLIENT_DESKTOP_MARK_PEN = CLIENT_PREFIX + "desktop_mark_pen";
        // 桌面镜像画笔
        public static final String CLIENT_DESKTOP_MARK_ERASER = CLIENT_PREFIX + "desktop_mark_eraser";
        // 桌面镜像橡皮
        public static final String CLIENT_DESKTOP_MARK_CLEAN = CLIENT_PREFIX + "desktop_mark_clean";
        // 桌面镜像清除
        public static final String CLIENT_DESKTOP_MARK_EXIT = CLIENT_PREFIX + "desktop_mark_exit";   // 桌面镜像退出
        public static final String CLIENT_MIRRORING_CLARITY = CLIENT_PREFIX + "mirroring_clarity";
        // 镜像清晰度开启成功
        public static final String CLIENT_MIRRORING_CLOSE = CLIENT_PREFIX + "mirroring_close";   // 镜像关闭
        public static final String CLIENT_MIRRORING_DOMINATION = CLIENT_PREFIX + "mirroring_domination";
        // 镜像私有权限开启成功
        public static final String CLIENT_FULL_SCREEN_SWITCH = CLIENT_PREFIX + "full_screen_switch";
        /**
         * These values leave out the "mirroring_" part of the field names. They are
         * "client_full_screen_confirm" and, for CLIENT_MIRRORING_FULL_SCREEN_CLOSE,
         * "client_full_screen_cancel", so they share the stem of CLIENT_FULL_SCREEN_SWITCH.
         */
        public static final String CLIENT_MIRRORING_FULL_SCREEN_CONFIRM =
                CLIENT_PREFIX + "full_screen_confirm";
        // 镜像全屏确定
        public static final String CLIENT_MIRRORING_FULL_SCREEN_CLOSE =
                CLIENT_PREFIX + "full_screen_cancel";
        // 镜像全屏取消
        public static final String CLIENT_ACCOUNT_REGISTER_NOW = CLIENT_PREFIX + "account_register_now";
        // 立即注册
        public static final String CLIENT_ACCOUNT_REGISTER = CLIENT_PREFIX + "account_register";
        // 已注册跳转
        public static final String CLIENT_ACCOUNT_REGISTER_DYNAMICCODE_CANCEL =
                CLIENT_PREFIX + "account_register_dynamicCode_cancel";
        // 动态码输入界面-取消
        public static final String CLIENT_ACCOUNT_LOGOUT = CLIENT_PREFIX + "account_logout";   // 账号退出登录
        // 快速投屏强占
        public static final String CLIENT_QUIZ_PREEMPT = CLIENT_PREFIX + "quiz_preempt";
        // 快速投屏确认
        public static final String CLIENT_QUIZ_COMMIT = CLIENT_PREFIX + "quiz_commit";
        // 快速投屏重选
        public static final String CLIENT_QUIZ_RESELECT = CLIENT_PREFIX + "quiz_reselect";
        public static final String CLIENT_QUIZ_QUESTION_SELECT = CLIENT_PREFIX + "quiz_question_select";
        // 桌面同步标识
        public static final String DESKTOP_MIRRORING_TYPE = "desktop_mirroring";
        // 注册
        public static final String CLIENT_ACCOUNT_CODE_BACK = CLIENT_PREFIX + "account_code_back";
        // 注册
        public static final String CLIENT_ACCOUNT_REGISTER_PROTOCOL =
                CLIENT_PREFIX + "account_register_protocol";
        public static final String CLIENT_ACCOUNT_CLICK_CODE = CLIENT_PREFIX + "account_click_code";
        // 注册点击发送验证码
        public static final String CLIENT_ACCOUNT_REFRESH_CODE = CLIENT_PREFIX + "account_refresh_code";
        // 注册倒计时等待
        public static final String CLIENT_ACCOUNT_CODE_WAIT = CLIENT_PREFIX + "account_code_wait";
        // 注册电子邮箱重置
        public static final String CLIENT_ACCOUNT_EMAIL_RESET = CLIENT_PREFIX + "account_email_reset";
        // 注册发送验证码
        public static final String CLIENT_ACCOUNT_SEND_DYNAMICCODE = CLIENT_PREFIX + "account_send_dynamicCode";
        // 注册重发验证码
        public static final String CLIENT_ACCOUNT_RESEND_DYNAMICCODE =
                CLIENT_PREFIX + "account_resend_dynamicCode";
        // 新用户电子邮箱重置
        public static final String CLIENT_ACCOUNT_RESET_PREPARE = CLIENT_PREFIX + "account_reset_prepare";
        /**
         * The determine and cancel keys share "client_account_reset_" with
         * CLIENT_ACCOUNT_RESET_PREPARE but not with CLIENT_ACCOUNT_EMAIL_RESET, whose value is
         * "client_account_email_reset".
         */
        public static final String CLIENT_ACCOUNT_RESET_DETERMINE = CLIENT_PREFIX + "account_reset_determine";
        public static final String CLIENT_ACCOUNT_RESET_CANCEL = CLIENT_PREFIX + "account_reset_cancel";
        public static final String CLIENT_ACCOUNT_USERINFO_WAIT = CLIENT_PREFIX + "account_userInfo_wait";
        /**
         * The three fast-mirror keys start with "app_" instead of CLIENT_PREFIX. The last two end
         * with the same words as KEY_APP_STATE and KEY_FILE_FORMAT in ReportParamKeys.
         */
        public static final String APP_FAST_MIRROR_RESULT = "app_fast_mirror_result";
        public static final String APP_FAST_MIRROR_APP_STATE = "app_fast_mirror_app_state";
        public static final String APP_FAST_MIRROR_FILE_FORMAT = "app_fast_mirror_file_format";
        public static final String CLIENT_QUALITY_SHOW_FRAME_TIME = CLIENT_PREFIX + "quality_show_frame_time";
    }

    /**
     * Extends the report library's parameter key class, so its static keys can also be reached
     * through ReportParamKeys. None of the names here use CLIENT_PREFIX.
     */
    class ReportParamKeys extends com.renvivex.fridayreport.ReportKeys.ParamKeys {

        /**
         * The value is "result_str", so a receiver expecting a plain "result" key will not find
         * it.
         */
        public static final String KEY_RESULT_STR = "result_str";
        // 应用运行状态
        public static final String KEY_APP_STATE = "app_state";
        // 文件格式
        public static final String KEY_FILE_FORMAT = "file_format";
        // 服务端版本
        public static final String KEY_SERVER_VERSION = "server_version";
        // 设备版本
        public static final String KEY_SERVER_DEVICE_VERSION = "server_device_version";
        // 设备厂商
        public static final String KEY_SERVER_DEVICE_CUSTOMER = "server_device_customer";
        // 设备型号
        public static final String KEY_SERVER_DEVICE_BOARD = "server_device_board";
        // 总时长
        public static final String KEY_TOTAL_TIME = "total_time";
        // 服务端消息处理耗时
        public static final String KEY_SERVER_HANDLE_TIME = "server_handle_time";
        // 切屏后第一帧数据耗时
        public static final String KEY_FIRST_FRAME_RENDERED_TIME = "first_frame_rendered_time";
        // 投屏入口到文件传输开始之前的耗时
        public static final String KEY_CLIENT_WAIT_TIME = "client_wait_time";
        // 上报平台标识
        public static final String KEY_PLATFORM = "platform";
        // 上报平台类型
        public static final String KEY_PLATFORM_TYPE = "platform_type";
        // 系统位数
        public static final String KEY_OS_BIT = "os_bit";
        // 物理内存
        public static final String KEY_MEM = "mem";
        // 设备宽高
        public static final String KEY_SCREEN_SIZE = "screen_size";
        // 客户端版本
        public static final String KEY_APP_VERSION = "app_version";
        /**
         * These three device and OS keys have no note. Each value is the lower-case words of its
         * name, such as "device_brand".
         */
        public static final String KEY_DEVICE_BRAND = "device_brand";
        public static final String KEY_DEVICE_MODEL = "device_model";
        public static final String KEY_OS_VERSION = "os_version";

        // 接收状态
        public static final String KEY_RES = "res";
        // 连接通道
        public static final String KEY_CHANNEL_BAND = "channel_band";
        // 登录步骤
        public static final String KEY_LOGIN_STEP = "login_step";
        // 帮助类型
        public static final String KEY_HELP_TYPE = "help_type";
        // 开关状态
        public static final String KEY_SWITCH_STATE = "switch_state";
        // 投屏模式
        public static final String KEY_CONNECT_MODE = "connect_mode";
        // 时长
        public static final String KEY_DURATION = "duration";
        // 弹窗选择
        public static final String KEY_POPUP_SELECTION = "popup_selection";
        //清晰度模式
        public static final String KEY_CLARITY_MODE = "clarity_mode";
        //颜色选择
        public static final String KEY_COLOR = "color";
        // 业务
        public static final String KEY_FUNC = "func";
    }

    /**
     * Extends nothing. It holds plain values such as states, functions, buttons and results, not
     * event or parameter keys.
     */
    class CommonConstants {
        /**
         * The three states are distinct lower-case strings. "activated_connected" and
         * "activated_not_connected" share the "activated_" stem, so a prefix test on it cannot
         * separate them.
         */
        public static final String STATE_NOT_ACTIVATED = "not_activated";
        public static final String STATE_ACTIVATED_CONNECTED = "activated_connected";
        public static final String STATE_ACTIVATED_NOT_CONNECTED = "activated_not_connected";
        /**
         * Both values start with a capital letter, unlike the lower-case function names that
         * follow.
         */
        public static final String PLATFORM_ANDROID = "Android";  // 操作系统
        public static final String SOURCE_CLIENT = "Client";  // 来源客户端
        /**
         * FUNC_MEDIA, FUNC_PHOTO and FUNC_CAMERA hold the same strings as MEDIA_TYPE, PHOTO_TYPE
         * and CAMERA_TYPE. FUNC_DOCUMENT is "document" where FILE_TYPE is "file", and FUNC_REMOTE
         * is "remote" where CONTROL_TYPE is "control", so the two sets cannot be swapped for each
         * other.
         */
        public static final String FUNC_SCREEN = "screen";
        public static final String FUNC_MEDIA = "media";
        public static final String FUNC_PHOTO = "photo";
        public static final String FUNC_DOCUMENT = "document";
        public static final String FUNC_CAMERA = "camera";
        public static final String FUNC_REMOTE = "remote";
        public static final String FUNC_DESKTOP = "desktop";

        /**
         * ACTION_RESET and ACTION_BIND are lower case, while ACTION_UPDATE at the end of the class
         * is "UPDATE". Comparisons are case-sensitive.
         */
        public static final String ACTION_RESET = "reset";   // 操作动作
        public static final String ACTION_BIND = "bind";   // 操作动作

        public static final String STATE_ON = "on";   // 操作打开
        public static final String STATE_OFF = "off";   // 操作关闭

        // 选项
        public static final String PIN_TYPE_SIX_DIGIT = "6-digit";
        public static final String PIN_TYPE_ADVANCE = "advance";

        // 选项按钮
        public static final String BUTTON_RECONNECT = "Reconnect";
        /**
         * BUTTON_CANCEL_RECONNECT, BUTTON_CANCEL_CHANGE and BUTTON_CANCEL_CONFIRM all hold
         * "Cancel", so a received value cannot show which of the three buttons was meant.
         */
        public static final String BUTTON_CANCEL_RECONNECT = "Cancel";
        public static final String BUTTON_CANCEL_CHANGE = "Cancel";
        public static final String BUTTON_CANCEL_CONFIRM = "Cancel";
        public static final String BUTTON_CONFIRM = "Confirm";

        public static final String QUALITY_HD = "HD";  //高清
        public static final String QUALITY_SMOOTH = "Smooth";  //流畅

        // 其他选项
        public static final String RESULT_SUCCESS = "Success";
        public static final String RESULT_CHANGE_SUCCESS = "Change Success";
        public static final String RESULT_FAILURE = "Failure";

        public static final String ACTION_UPDATE = "UPDATE";
    }

}
