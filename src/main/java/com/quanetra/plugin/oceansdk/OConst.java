/*
 * Holds the shared string and integer constants for the plugin: platform tags, a receiver name and
 * separator for messages to the engine side, event and role-progress names, channel tags with
 * their numeric pay codes, server base addresses with relative API paths, protocol document kinds,
 * and the keys used to build and read key-value payloads. Each nested class only groups static
 * fields and has no methods, so callers read them directly as OConst.Group.FIELD. Nearly every
 * field is a static final literal, which the Java compiler copies into each class that uses it.
 * Only FlowServerApi holds values that can be reassigned at runtime.
 */
package com.quanetra.plugin.oceansdk;

/**
 * Declares no constructor, so Java supplies a public no-argument one, but the class has no
 * instance fields and every member is static.
 */
public class OConst {

	// plat
	public static final  String PLAT_ANDROID  = "android";
	public static final String PLAT_IOS = "ios";

	/**
	 * Fixed receiver name for messages sent to the engine side. As a compile-time constant it is
	 * copied into each caller, so a new value only takes effect once those callers are recompiled
	 * as well.
	 */
	public static final String UNITY_RECEIVER = "TypeSDK";
	/**
	 * Separator between fields of one message. If a caller splits on it with String.split, which
	 * takes a regular expression, the bar must be quoted, for example with Pattern.quote. A bare
	 * "|" is an empty alternation and splits between every character.
	 */
	public static final String UNITY_SPLITTER_0 = "|";
	/**
	 * Unlike the two fields above it, this value is a snake_case attribute name in the same form
	 * as the keys in AttName.
	 */
	public static final String UNITY_START_ACTIVI_ATT = "real_start_activi";

	/**
	 * 统计事件
	 */
	public static final class FlowEventType{
		/**
		 * Two naming styles coexist here. The first two events are lowercase words, while the role
		 * milestones below are numeric strings.
		 */
		public static final String ShowLogin = "showlogin";
		public static final String InitSDK = "initsdk";
		/**
		 * The milestones are the strings "1", "2" and "3", not ints, so they must be compared with
		 * equals. They are also different strings from RoleInfoType.CREATE_ROLE ("createRole") and
		 * RoleInfoType.ENTER_GAME ("enterGame"), so values from the two classes never match each
		 * other.
		 */
		public static final String CREATE_ROLE = "1";
		public static final String ENTER_GAME = "2";
		public static final String EXIT_GAME = "3";
	}

	/**
	 * 获取平台标识
	 */
	public static final class SDKChannel {

		//华为
		public static final String HUAWEI = "huawei";
		//小米
		public static final String XIAOMI = "xiaomi";
		//OPPO
		public static final String OPPO = "oppo";
		//VIVO
		public static final String VIVO = "vivo";
		//VIVOAD
		public static final String VIVOAD = "vivoad";
		//MuMu模拟器平台
		public static final String MUMU = "mumu";
		/**
		 * Channel tags are lowercase strings matched exactly. Of the twenty tags here, ten share a
		 * field name with a pay code in FlowPayChannel. The other ten (BILI, XY, ALI, FLOW,
		 * GOOGLE, APPLE, DEVICECODE, HYKB, RELAYCODE, TAPTAP) have no same-named field there, so
		 * mapping a tag to a pay code cannot rely on field names alone.
		 */
		public static final String TENCENT = "tencent";
		// 哔哩平台
		public static final String BILI = "bili";
		//九游
		public static final String XY = "xy";
		// uc
		public static final String ALI = "uc";
		/**
		 * This value is the same word that prefixes the Flow* classes in this file, and it has no
		 * entry of the same name in FlowPayChannel.
		 */
		public static final String FLOW = "flow";
		// 谷歌
		public static final String GOOGLE = "google";
		// 苹果
		public static final String APPLE = "apple";
		// 荣耀
		public static final String HONOR = "honor";

		/**
		 * Pairs by field name with FlowPayChannel.XXGAME, whose code is "17".
		 */
		public static final String XXGAME = "xxgame";

		// 应用代码
		public static final String DEVICECODE = "devicecode";

		// 好游快爆
		public static final String HYKB = "haoyoukuaibao";

		//4399
		public static final String M4399 = "4399";

		// 应用代码
		public static final String RELAYCODE = "relaycode";

		// Taptap
		public static final String TAPTAP = "taptap";
	}

	/**
	 * 获取平台对应支付标识
	 */
	public static final  class FlowPayChannel {
		//小米
		public static final String XIAOMI = "4";
		//OPPO
		public static final String OPPO = "5";
		//VIVO
		public static final String VIVO = "6";
		//VIVOAD
		public static final String VIVOAD = "15";
		//uc
		public static final String UC = "7";
		//华为
		public static final String HUAWEI = "9";
		//荣耀
		public static final String HONOR = "18";
		//MuMu模拟器平台
		public static final String MUMU = "10";
		/**
		 * Pay codes are numeric strings, not ints, so compare them with equals. Sorting them as
		 * text puts "10" before "4". All twelve values in this class differ from one another, so
		 * each code leads back to exactly one field.
		 */
		public static final String TENCENT = "8";
		/**
		 * BIZHAN has no same-named tag in SDKChannel, so any link between the two classes for this
		 * entry has to be kept by hand.
		 */
		public static final String BIZHAN = "11";
		//4399
		public static final String M4399 = "12";
		public static final String XXGAME = "17";
	}

	/**
	 * Relative request paths. Each begins with "/" and has no trailing slash, and the
	 * FlowServerApi bases end without a slash, so plain concatenation gives exactly one separator:
	 * Server + LOGIN yields the base followed by /api/v1/login. Adding a trailing slash to a base
	 * would put "//" into every request path built this way.
	 */
	public static final class FlowUrlInfo {

		/**
		 * Every path repeats the /api/v1 prefix literally, and no shared prefix constant exists,
		 * so changing the version means editing each entry.
		 */
		public static final String AccLogoff = "/api/v1/user/delete";
		public static final String Config = "/api/v1/config";
		public static final String LOGIN = "/api/v1/login";
		public static final String VERIFY_RECEIPT = "/api/v1/pay/verify_receipt";
		public static final String ORDER = "/api/v1/order";
		public static final String UPLOAD = "/api/v1/roleinfo/upload";
		public static final String Event = "/api/v1/event";
		public static final String LOGOUT = "/api/v1/logout";
		public static final String HEARTBEAT = "/api/v1/heartbeat";
		public static final String CustomerService = "/api/v1/qidian";

	}

	/**
	 * Document kinds are the ints 1 to 4, all distinct. Being primitive constants, they can be
	 * compared with == and used as case labels in a switch.
	 */
	public static final class ProtocolType {
		public static final int UserAgreement = 1;
		public static final int Privacy = 2;
		public static final int ChildPrivacy = 3;
		/**
		 * Adding a kind means picking an int not already used here, because two equal values would
		 * make their switch cases collide at compile time.
		 */
		public static final int LogoffAgreement = 4;

	}


	/**
	 * server、pre
	 */
	public static final class FlowServerApi {
		/**
		 * Unlike every other field in OConst, Server and ServerPre are not final, so any code can
		 * reassign them at runtime. Because they are not compile-time constants, callers read the
		 * current value on each access instead of a copy fixed when they were compiled.
		 */
		public static String Server = "https://sdk.vendor.example";
		/**
		 * Second base with the same form as Server and no trailing slash, so the FlowUrlInfo paths
		 * attach to it in the same way.
		 */
		public static String ServerPre = "https://sdk.gateway.pre.vendor.example";
	}

	/**
	 * Lowercase pay type tags, compared exactly as written.
	 */
	public static final class PayType {
		public static final String WNPAY = "wnpay";
		public static final String ABPAY = "abpay";
	}

	/**
	 * Names for role and progress reports. Values mix camelCase ("enterGame", "levelUp") and
	 * snake_case ("first_pay", "patch_start"), so match a receiver by the value, not by the field
	 * name.
	 */
	public static final class RoleInfoType {
		public static final String SDK_FIRST_LOGIN = "sdk_first_login";
		public static final String SDK_LOGIN_FAIL = "sdk_login_fail";
		public static final String ENTER_GAME = "enterGame";
		public static final String CREATE_ROLE = "createRole";
		public static final String CREATE_NAME = "createName";
		public static final String PAY = "pay";
		/**
		 * The numeric suffixes are part of the literal strings. Nothing here builds them from a
		 * number, so a new tier needs its own constant.
		 */
		public static final String PAY_6 = "pay_6";
		public static final String PAY_30 = "pay_30";
		public static final String PAY_98 = "pay_98";
		public static final String PAY_12 = "pay_12";
		public static final String MONTH_CARD_98 = "monthcard_98";
		public static final String MONTH_CARD_6 = "monthcard_6";
		public static final String FIRST_PAY = "first_pay";
		/**
		 * The field name and the value differ here: STAGE_1_4 holds "endguide".
		 */
		public static final String STAGE_1_4 = "endguide";
		public static final String LEVEL_UP = "levelUp";
		public static final String FORCE_UPDATE = "force_update";
		public static final String PATCH_FINISH = "patch_finish";
		public static final String PATCH_START = "patch_start";
		/**
		 * EXIT_GAME holds "showExit", a value that does not follow from the field name.
		 */
		public static final String EXIT_GAME = "showExit";
		public static final String PATCH_DOWNLOAD_CONFIRMBTN = "patch_download_confirmBtn";
		public static final String PATCH_DOWNLOAD_CANCELBTN = "patch_download_cancelBtn";
		public static final String PATCH_SIZE = "patch_size";
		public static final String RENAME = "rename";

		/**
		 * Stage and guide markers follow the same pattern: each literal is fixed, and its
		 * underscore-separated numbers are only text.
		 */
		public static final String STAGE_4_1 = "stage4_1";
		public static final String STAGE_4_15 = "stage4_15";
		public static final String GUIDE_1_12 = "guide1_12";
		public static final String STAGE_1_12 = "stage1_12";
		public static final String STAGE_11_1 = "stage11_1";
		public static final String GUIDE_1_1 = "guide1_1";
		public static final String BEGINNERSETTINGDLG = "beginnerSettingDlg";
		public static final String START_FIRST = "start_first";
		public static final String STAGE_3_24 = "stage3_24";
	}

	/**
	 * Sits outside the nested groups, so it is read as OConst.DO_ANY_FUNCTION_ERROR. Its value
	 * starts with an underscore, so appending it to another string such as "login" would give
	 * "login_error".
	 */
	public static final String DO_ANY_FUNCTION_ERROR = "_error";

	/**
	 * Keys for key-value payloads. Many values are the lowercased field name, but several are not,
	 * and a few entries hold header names or result codes rather than attribute keys. String
	 * lookups are case-sensitive, so each key must be used exactly as written.
	 */
	public static final class AttName {
		/**
		 * PRODUCE_KEY holds "product_key". The field name and value differ, so search by the value
		 * when tracing where this key is read.
		 */
		public static final String PRODUCE_KEY = "product_key";
		public static final String PRODUCT_ID = "product_id";

		public static final String SDK_NAME = "sdk_name";
		public static final String PAY_RESULT_SIGNATURE = "pay_result_signature";
		public static final String PAY_RESULT_DATA = "pay_result_data";
		public static final String CPU_TYPE = "cpu_type";
		public static final String ENGINE_VERSION = "engine_version";
		public static final String GLES_VERSION = "gles_version";
		public static final String APP_KEY = "app_key";
		public static final String SECRET_KEY = "secret_key";
		public static final String AGE_ENUM = "age_enum";
		public static final String USER_STATIC_KEY = "user_static_key";
		public static final String USER_STATIC_CURRENT = "user_static_current";
		public static final String USER_STATIC_TIMER = "user_static_timer";
		public static final String BUNDLE_DISPLAY_NAME = "bundle_display_name";
		public static final String BUNDLE_INDENTIFLER = "bundle_indentifler";
		public static final String EXTRA_FUNCTION_VALUE_2 = "extra_function_value_2";
		public static final String EXTRA_FUNCTION_VALUE = "extra_function_value";
		public static final String EXTRA_FUNCTION_KEY = "extra_function_key";
		public static final String POWER = "power";
		public static final String WHITE_ID = "white_id";
		public static final String BUNDLE_NAME = "bundle_name";
		public static final String PARTY_NAME = "party_name";
		public static final String PARTY_ID = "party_id";
		public static final String PARTY_ROLE_ID = "party_role_id";
		public static final String PARTY_ROLE_NAME = "party_role_name";
		public static final String PROFESSION_ID = "profession_id";
		public static final String PROFESSION_NAME = "profession_name";
		public static final String PAY_BASE_VALUE = "pay_base_value";
		public static final String ID_CARD = "id_card";
		public static final String REAL_NAME = "real_name";
		public static final String IS_VERIFY = "is_verify";
		public static final String REAL_NAME_INFO = "real_name_info";
		public static final String REASON = "common_reason";
		public static final String RESULT = "common_result";
		public static final String PF = "pf";
		public static final String PLATFORM = "platform";
		public static final String ANDROID_GID = "android_gid";
		public static final String IMEI = "imei";
		public static final String SIM_OPERATOR_NAME = "sim_operator_name";
		public static final String USER_NAME = "user_name";
		public static final String SIM_SERIAL_NUMBER = "sim_serial_number";
		public static final String IMSI = "imsi";
		public static final String SIM_OPERATOR_ID = "sim_operator_id";
		public static final String MAC_ADDRESS = "mac_address";
		public static final String ANDROID_ID = "android_id";
		public static final String CATCH_TAG = "catch_tag";
		public static final String BUGLY_KEY = "bugly_key";
		public static final String USE_BUGLY = "use_bugly";
		public static final String LONGITUDE = "longitude";
		public static final String LATITUDE = "latitude";
		public static final String IP = "ip";
		public static final String ACTIVE_CALL = "active_call";
		public static final String PASSIVE_NOTIFY = "passive_notify";
		public static final String IS_CUSTOM_PRICE = "is_custom_price";
		public static final String PAY_BASE_RATE = "pay_base_rate";
		public static final String PAY_CALL_BACK_URL = "pay_call_back_url";
		public static final String OPEN_PAY = "open_pay";

		public static final String MEMORY_TOTAL_MB = "memory_total_mb";
		public static final String APP_CURRENT_USED_MEMORY = "app_current_used_memory";
		public static final String APP_CURRENT_USED_CPU = "app_current_used_cpu";
		public static final String LOGIN_AUTH = "login_auth";
		public static final String OPEN_LOG = "open_log";
		public static final String REPORT_KEY_EVENT_UDP = "report_key_event_udp";
		public static final String REPORT_KEY_EVENT_HTTP = "report_key_event_http";
		public static final String USE_GCLOUDVOICE = "use_gcloudvoice";
		public static final String IS_SHOW_LOG = "is_show_log";
		public static final String PAY_MODE = "pay_mode";
		public static final String VERSION = "version";
		public static final String GCLOUDVOICE_KEY = "gcloudvoice_key";
		public static final String IS_LONG_COMET = "is_long_comet";
		public static final String COLLECT_SDK_REGULAR = "collect_sdk_regular";
		public static final String COLLECT_SDK = "collect_sdk";
		public static final String COLLECT_MODEL_REGULAR = "collect_model_regular";
		public static final String COLLECT_MODEL = "collect_model";
		public static final String OTHER_MSG_TYPE = "other_msg_type";
		public static final String EXTRA_MSG_TYPE = "extra_msg_type";
		/**
		 * These three values are PascalCase and identical to their field names, unlike the
		 * snake_case keys around them.
		 */
		public static final String FlowLocalData = "FlowLocalData";
		public static final String IsFirstLaunch = "IsFirstLaunch";
		public static final String PermissionAgreed = "PermissionAgreed";
		public static final String CURRENT_VOLUME = "current_volume";
		public static final String NATIVE_DEVICE_ID = "native_device_id";
		public static final String UNITY_DEVICE_ID = "unity_device_id";
		public static final String CURRENT_TIMEZONE = "current_timezone";
		public static final String CURRENT_LANGUAGE = "current_language";
		public static final String CURRENT_TIME = "current_time";
		public static final String SCREEN_HEIGHT = "screen_height";
		public static final String SCREEN_WIDTH = "screen_width";
		public static final String DEVICE_ID = "device_id";
		public static final String ROOT_AHTH = "root_ahth";
		public static final String PHONE_IP = "phone_ip";
		public static final String NETWORK_TYPE = "network_type";
		public static final String PHONE_MODEL = "phone_model";
		public static final String PHONE_PRODUCTOR = "phone_productor";
		public static final String SYSTEM_VERSION = "system_version";
		public static final String CURRENCY_NAME = "currency_name";
		public static final String CURRENCY_CODE = "currency_code";
		public static final String EVENT_ID = "event_id";
		public static final String EXTRA = "extra";
		public static final String ROLE_LEVELUP_TIME = "role_levelup_time";
		public static final String ROLE_CREATE_TIME = "role_create_time";
		public static final String VIP_LEVEL = "vip_level";
		public static final String FRIEND_LIST = "friend_list";
		public static final String RANKING = "ranking";
		public static final String OTHER = "other";
		public static final String ROLE_TYPE = "role_type";
		public static final String ROLE_GENDER = "role_gender";
		public static final String ROLE_LEVEL = "role_level";
		public static final String ROLE_NAME = "role_name";
		public static final String ROLE_ID = "role_id";
		public static final String CITY_NAME = "city_name";
		public static final String ZONE_ID = "zone_id";
		public static final String SERVER_NAME = "server_name";
		public static final String SERVER_ID = "server_id";
		public static final String PAY_CHANNEL_TYPE = "pay_channel_type";
		public static final String PROFILE_VERSION = "profile_verison";
		public static final String IS_SUPPORT_ROATED = "is_support_roated";
		public static final String USE_START_SPLASH = "use_start_splash";
		public static final String ITEM_PLATFORM = "item_platform";
		public static final String OPEN_ID = "open_id";
		public static final String ITEM_INFO = "item_info";
		public static final String ITEM_LOCAL_ID = "item_local_id";
		public static final String START_SPLASH_IMAGE = "start_splash_image";
		public static final String PAYMENT_PROFILE = "payment_profile";
		public static final String SDK_DEVICE_ID = "sdk_device_id";
		public static final String NOTIFY_URL = "notify_url";
		public static final String APP_NAME = "app_name";
		public static final String DISABLE_HIDE_SPLASH_BY_SDK = "disable_hide_splash_by_sdk";
		public static final String REQUEST_INIT_WITH_SEVER = "request_init_with_sever";
		public static final String TIME_STAMP = "time_stamp";
		public static final String USER_TOKEN = "user_token";
		public static final String USER_ID = "user_id";
		public static final String REAL_PRICE = "real_price";
		public static final String ITEM_COUNT = "item_count";
		public static final String ITEM_DESC = "item_desc";
		public static final String ITEM_NAME = "item_name";
		public static final String WEB_ORIENTATION = "web_orientation";
		public static final String WEB_TITLE = "web_title";
		public static final String IS_DEBUG_MODEL = "is_debug_model";
		public static final String WEB_URL = "web_url";
		public static final String APP_VERSION_NAME = "app_version_name";
		public static final String APP_VERSION_CODE = "app_version_code";
		public static final String CHANNEL_ID = "channel_id";
		public static final String SUB_CHANNEL_ID = "sub_channel_id";
		public static final String APP_ID = "app_id";
		public static final String CP_ID = "cp_id";
		public static final String PRODUCT_PACKAGE_NAME = "product_package_name";
		public static final String JP_ROLE_LIST = "jp_role_list";
		public static final String JP_EXIT_WEBVIEW = "jp_exit_webview";
		public static final String JP_SERVER_LIST = "jp_server_list";
		public static final String SESSION_ID = "session_id";
		public static final String JP_USER_ID = "jp_user_id";
		public static final String JP_SHARE_PANEL_ID = "jp_share_panel_id";
		public static final String JP_NOTICE_RESULT = "jp_notice_result";
		/**
		 * JP_ERROR_MSG and JP_ERROR_CODE are the bare keys "message" and "code". Several lines
		 * below use camelCase values such as "getUserPayInfo" and "querySdkOpenId" instead of the
		 * snake_case pattern of the rest.
		 */
		public static final String JP_ERROR_MSG = "message";
		public static final String JP_ERROR_CODE = "code";
		/**
		 * "Login" starts with a capital letter, so a lookup using "login" would not find it.
		 */
		public static final String JP_LOGIN_MSG = "Login";
		public static final String JP_GET_AGE_LIMIT = "getUserPayInfo";
		public static final String JP_SET_AGE_LIMIT = "setUserPayInfo";
		public static final String JP_GET_SESSION_CODE = "getSuccessionCode";
		public static final String JP_BIND_GUEST = "jp_bind_guest";
		public static final String JP_FORCE_BIND = "jp_force_bind";
		public static final String JP_SDK_OPEN_ID = "querySdkOpenId";
		public static final String JP_PERMISSION = "jp_permission";
		public static final String JP_IS_NEED_UPGRADE = "jp_is_need_upgrade";

		public static final String JP_EMULATOR = "jp_emluator";

		public static final String JP_CHANGE_SESSION_CODE = "jp_change_session_code";
		public static final String JP_SUCCESSION_CODE = "succession_code";
		public static final String JP_CREATE_SESSION_CODE = "jp_create_session_code";
		public static final String JP_SUCCESSION_ID = "succession_id";
		public static final String JP_NOTICE_SCENE = "jp_notice_scene";
		public static final String JP_NOTICE_GAME_LANGUAGE = "jp_notice_game_language";
		public static final String JP_NOTICE_GAME_REGION = "jp_notice_game_region";
		public static final String JP_SERVER_ROLE_LIST = "jp_server_role_list";
		public static final String JP_HISTORY_ACCOUNT = "jp_history_account";
		public static final String JP_DEL_ACCOUNT = "jp_del_account";
		public static final String JP_UNBIND = "jp_unbind";
		/**
		 * JP_CDK_EXCHANGE holds "giftpack", a value unrelated to its field name.
		 */
		public static final String JP_CDK_EXCHANGE = "giftpack";
		public static final String JP_GET_PACKET_TEXT = "jp_get_packet_text";
		public static final String JP_UPLOAD_PACKET_TEXT = "jp_upload_packet_text";
		public static final String JP_UPLOAD_FILE = "jp_upload_file";
		public static final String JP_RECIVED_PUSH = "jp_recived_push";
		public static final String JP_EXTRA_ERROR_CODE = "extraErrorCode";
		public static final String SUPPORT_PERSON_CENTER = "support_person_center";
		public static final String SUPPORT_SHARE = "support_share";
		public static final String NOT_ALLOW_PUSH_NOTIFY = "not_allow_push_notify";
		public static final String PUSHSERVICE = "pushservice";
		public static final String PUSH_ALERT_DATE = "push_alert_date";
		public static final String PUSH_TITLE = "push_title";
		public static final String PUSH_ID = "push_id";
		public static final String PUSH_REPEAT_INTERVAL = "push_repeat_interval";
		public static final String PUSH_TICKER = "push_ticker";
		public static final String PUSH_INFO = "push_info";
		public static final String PAY_RESULT = "pay_result";
		public static final String PAY_RESULT_CODE = "pay_result_code";
		public static final String PAY_TYPE = "pay_type";
		public static final String PAY_RESULT_REASON = "pay_result_reason";
		public static final String CLOSE_RECHARGE_MSG = "close_recharge_msg";

		public static final String IS_OPEN_RECHARGE = "is_open_recharge";
		public static final String CUSTOM_TEXT = "custom_text";
		public static final String VERIFYURL = "verifyurl";
		public static final String OPENKEY = "openkey";
		public static final String IS_OPEN = "is_open";
		public static final String PFKEY = "pfkey";
		public static final String CDKEY = "cdkey";
		public static final String IS_ADULT = "is_adult";
		public static final String REDIRECT_URI = "redirect_uri";
		public static final String GET_IP = "getip";
		public static final String SWITCHCONFIG_URL = "switchconfig_url";
		public static final String TECENT_TYPE = "tencent_type";
		public static final String USER_HEAD_ID = "user_head_id";
		public static final String USER_HEAD_URL = "user_head_url";
		public static final String PAY_SIGN_TYPE = "pay_sign_type";
		public static final String PAY_SIGN = "pay_sign";
		public static final String PAY_TOKEN = "pay_token";
		public static final String SHARE_ID = "share_id";
		public static final String SHARE_TYPE = "share_type";
		public static final String SHARE_RESULT = "share_result";
		public static final String SHARE_TARGET_URL = "share_target_url";
		public static final String SHARE_IMG_URL = "share_img_url";
		public static final String SHARE_INFO_TITLE = "share_info_title";
		public static final String SHARE_INFO_CONTENT = "share_info_content";
		public static final String USER_PASS_WORD = "user_pass_word";
		public static final String SHARE_SENDER_ID = "share_sender_id";
		public static final String SHARE_SENDER_NAME = "share_sender_name";
		public static final String SHARE_RECEIVER_ID = "share_receiver_id";
		public static final String SHARE_RECEIVER_NAME = "share_receiver_name";
		public static final String SHARE_PLATFORM = "share_platform";
		public static final String OPEN_ORDER_ID = "open_order_id";
		public static final String SAVED_BALANCE = "saved_balance";
		public static final String BALANCE_NAME = "balance_name";
		public static final String BALANCE_ID = "balance_id";
		public static final String USER_SESSION_ID = "user_session_id";
		public static final String PAY_ZONE_ID = "pay_zone_id";
		public static final String IS_LANDSPACE_GAME = "is_landspace_game";
		public static final String BILL_NUMBER = "bill_number";
		public static final String PAY_URL = "pay_url";
		public static final String PAY_CALLBACK_INFO = "pay_callback_info";
		public static final String PAY_KEYSTORE = "pay_keystore";
		public static final String PAY_PASSWORD = "pay_password";
		/**
		 * These two are numeric result codes kept as strings, not attribute keys. A code must be
		 * read as text before comparing it with equals, because an Integer never equals a String.
		 */
		public static final String PayOrderDuplicate = "20011";
		public static final String PayOrderIgnoreVerify = "20016";
		public static final String SESSION_TYPE = "session_type";
		public static final String LOGIN_KEY = "login_key";
		public static final String GAME_ID = "game_id";
		public static final String RANDOM_STR = "random_str";
		public static final String TENCENT_OPEN_ID = "tencent_open_id";
		public static final String LOGIN_SWITCH_ACCOUNT_WITH_UID = "login_switch_account_with_uid";
		public static final String LOGIN_NEW_GUEST = "login_new_guest";
		public static final String LOGIN_ERROR_CODE = "login_error_code";
		public static final String PATCH_VERSION = "patch_version";
		public static final String IS_GUEST = "is_guest_account";
		/**
		 * LEVE_UP holds "leveUp", and RoleInfoType.LEVEL_UP holds "levelUp". They are distinct
		 * strings and do not match each other.
		 */
		public static final String LEVE_UP = "leveUp";
		/**
		 * ENTER_GAME has the same value as RoleInfoType.ENTER_GAME, so a string comparison cannot
		 * tell which class it came from. CREATE_ROLE below, "create_role", differs from
		 * RoleInfoType.CREATE_ROLE, "createRole".
		 */
		public static final String ENTER_GAME = "enterGame";
		public static final String CREATE_ROLE = "create_role";

		public static final String IMAGE_PICK_SOURCE = "image_pick_source";
		public static final String IMAGE_FILE_PATH = "image_file_path";
		public static final String IMAGE_FILE_NAME = "image_file_name";
		public static final String IMAGE_FILE_FORMAT = "image_file_format";
		public static final String IMAGE_ASPECT_RATIO_X = "image_aspect_ratio_x";
		public static final String IMAGE_ASPECT_RATIO_Y = "image_aspect_ratio_y";
		public static final String IMAGE_RES_WIDTH = "image_res_width";
		public static final String IMAGE_RES_HEIGHT = "image_res_height";
		public static final String SDK_LEVEL = "sdk_level";
		public static final String DOWNLOAD_APP_URL = "download_app_url";
		public static final String DISCOUNT = "discount";
		public static final String ORIGIN_PRICE = "origin_price";
		public static final String OPEN_TOKEN = "open_token";
		public static final String GAME = "game";
		public static final String SHARE_VIDEO_LOCAL_URL = "share_video_local_url";
		public static final String SHARE_IMG_LOCAL_URL = "share_img_local_url";
		public static final String SHARE_VIDEO_URL = "share_video_url";
		public static final String SDK_ACCTYPE = "sdk_acctype";
		public static final String FLOW_UUID = "flow_uuid";
		public static final String FLOW_APP_KEY = "flow_app_key";
		public static final String SDK_USER_ID = "sdk_user_id";
		public static final String PUSH_TYPE = "push_type";
		public static final String PUSH_TYPE_APNS = "push_type_apns";
		public static final String PUSH_TYPE_GGP = "push_type_ggp";
		public static final String PUSH_TYPE_DATA = "push_type_data";
		public static final String PUSH_NEED_NOTIFY = "push_need_notify";
		public static final String PUSH_RECEIVE_INFO = "push_receive_info";
		public static final String PUSH_RECEIVE_TYPE = "push_receive_type";

		/**
		 * Like the keys above, this is only a name under which a flag is stored. The boolean
		 * itself is not held here.
		 */
		public static final String IS_LOGOUT_AUTO_LOGIN = "is_logout_auto_login";

		public static final String SDK_CP_ID = "sdk_cp_id";

		public static final String SDK_ORDER_ID = "sdk_order_id";

		public static final String SDK_OPEN_ID = "sdk_open_id";
		public static final String SDK_OPEN_LIST = "sdk_open_list";
		public static final String SDK_OPEN_REGULAR = "sdk_open_regular";
		public static final String SDK_NAME_QQ = "sdk_name_qq";
		public static final String SDK_NAME_WX = "sdk_name_wx";
		public static final String OPENSERVER_RESPONSE_OPENID_JSON = "openserver_response_openid_json";
		public static final String SDK_USER_TOKEN = "sdk_user_token";
		public static final String SDK_SERVER = "sdk_server";
		public static final String AGE = "age";
		public static final String SDK_REQUEST_AND_SUPPORT = "sdk_request_and_support";

		public static final String FLOW_SPEC_PARAM = "flow_spec_param";

		// 请求头
		public static final String HeadGameID = "X-Game-ID";
		/**
		 * These are HTTP header names, per the comment above. HTTP treats header names
		 * case-insensitively, so their mixed case does not matter to a standard server, unlike
		 * every other key in this class.
		 */
		public static final String HeadSign = "Sign";
		public static final String HeadUserID = "X-User-ID";
		public static final String HeadXData = "Set-X-Data";

		public static final String CRASH_PROFILE = "crash_profile";
		public static final String CRASH_URL = "crash_url";
		public static final String CRASH_PORT = "crash_port";
	};
	/**
	 * Keys for friend entries. INTIMACY's value carries a "friend_" prefix that the other two keys
	 * lack.
	 */
	public static final class FriendAtt {
		public static final String NEXUS_ID = "nexus_id";
		public static final String NEXUS_NAME = "nexus_name";
		public static final String INTIMACY = "friend_intimacy";//亲密度
	}

	/**
	 * Startup milestones come first, then TYPE_-prefixed category strings. PATCH_FINISH here
	 * equals RoleInfoType.PATCH_FINISH ("patch_finish"), so the two cannot be told apart in any
	 * string comparison.
	 */
	public static final class KeyEventLog{
		public static final String START_UP = "start_up";
		public static final String LOGIN_ACCOUNT_FINISH = "login_account_finish";
		public static final String LOGIN_ROLE_FINISH = "login_role_finish";
		public static final String PATCH_FINISH = "patch_finish";
		public static final String LUA_BIND_FINISH = "lua_bind_finish";
		public static final String HEADCODE_FINISH = "headcode_finish";
		public static final String PATCH_VERSION_FINISH = "patch_version_finish";

		/**
		 * The TYPE_ entries form two groups: the error and warning levels, then the download,
		 * conversion and recharge kinds. All are lowercase words compared exactly.
		 */
		public static final String TYPE_CLIENT_ERROR = "client_error";
		public static final String TYPE_CLIENT_WARNING = "client_warning";

		public static final String TYPE_DOWNLOAD = "download";
		public static final String TYPE_CONVERSION = "conversion";
		public static final String TYPE_RECHARGE = "recharge";

	}


}
