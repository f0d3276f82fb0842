/*
 * Holds constants shared across the SDK: preference keys, login type codes, channel names,
 * response codes and messages, log names, pay values and agreement types. Screens compare ints
 * from FlowLogin against these nested classes. They build per-user preference keys by appending a
 * user id to the FlowLocalData strings. Each nested class only groups values; none holds instances
 * or behavior.
 */
package com.quanetra.plugin.flowsdkoversea;

public class FlowConst {
    /**
     * Email domain suffixes, each starting with "@", in a fixed order.
     */
    public static final String[] emailData = {"@gmail.com", "@hotmail.com", "@msn.com", "@outlook.com", "@yahoo.com", "@icloud.com", "@qq.com", "@163.com", "@126.com"};

    public static final int CaptchaActivityResultRegister = 6373;
    public static final int CaptchaActivityResultResetPSW = 1771;

    /**
     * A static flag that is not final, so it can be switched at run time; it starts false.
     */
    public static boolean useTestLog = false;

    /**
     * The preference file name and key prefixes. FlowAgeGate appends the user id to AgeGate1,
     * AgeGate2 and AgeGateCountDown, so each account has its own entries in the file named by
     * SharedPreferences. These fields are static but not final, so they are read at each use
     * rather than inlined at compile time.
     */
    public static final class FlowLocalData{
        public static String SharedPreferences = "flowLocalData";

        public static String AccountList = "flowAccountList";

        public static String LastLoginAccount = "flowLastLoginAccount";
        public static String LastLoginEmail = "flowLastLoginEmail";
        public static String LastLoginUID = "flowLastLoginUID";
        public static String LastLoginWay = "flowLastLoginWay";
        public static String LastLoginPassword = "flowLastLoginPassword";
        public static String LastLoginToken = "flowLastLoginToken";
        public static String LastLoginTime = "flowLastLoginTime";

        public static String RememberPassword = "flowRememberPassword";

        public static String DeviceID = "flowDeviceId";
        public static String LoginedDeviceID = "flowLoginedDeviceID";

        public static String AgreePloicy = "flowAgreePolicy";

        public static String AgeGate1 = "flowAgeGate1";
        public static String AgeGate2 = "flowAgeGate2";

        public static String AgeGateCountDown = "flowAgeGateCountDown";
    }


    /**
     * Codes compared against FlowLogin.getLoginWay. FlowAccountSettings shows labels only for
     * Email, Twitter, Google, Apple and Device, and only Email may change its password there. The
     * values are not contiguous, so they are compared one by one rather than used as indexes.
     */
    public static final class FlowLoginType{
        public static final int Email = 1;
        public static final int Apple = 3;
        public static final int Google = 102;
        public static final int Twitter = 133;
        public static final int Device = 52;

        public static final int Esprit = 155;
        public static final int Ourpalm = 136;
        public static final int Qipa = 137;
        public static final int Samsung = 138;
    }

    /**
     * Default and ChangePassword are ints, while Action, Register and ResetPSW are strings, kept
     * in the same class.
     */
    public static final class FlowLoginAction{
        public static final int Default = 0;
        public static final int ChangePassword = 1;

        public static final String Action = "action";
        public static final String Register = "register";
        public static final String ResetPSW = "reset_password";
    }


    /**
     * A request code kept under the class named Googele.
     */
    public static final class Googele{
        public static final int RC_GET_TOKEN = 9002;
    }

    /**
     * Channel names are lowercase strings. Being Strings, they must be compared with equals rather
     * than ==.
     */
    public static final class ChannelType{
        public static final String GOOGLE = "google";
        public static final String HUAWEI = "huawei";
        public static final String VIVO = "vivo";
        public static final String XIAOMI = "xiaomi";
        public static final String OPPO = "oppo";
        public static final String RELAYCODE = "relaycode";
        public static final String TENCENT = "tencent";
        public static final String ALI = "ali";
        public static final String BILI = "bili";
        public static final String XY = "xy";
        public static final String M4399 = "4399";
        public static final String HYKB = "haoyoukuaibao";
        public static final String DEVICECODE = "devicecode";
        public static final String APPLE = "apple";
        public static final String FLOW = "flow";
        public static final String TAPTAP = "taptap";

        public static final String Douyin = "douyin";
    }

    public static final class PayError{
        public static final int GoogleDisConnected = 1001;
    }

    /**
     * Pay steps numbered 0 to 2, in the order Begin, Query, Buy.
     */
    public static final class PayStatus{
        public static final int Begin = 0;
        public static final int Query = 1;
        public static final int Buy = 2;
    }

    /**
     * Response codes are held as strings, not ints, so "0" and "00" differ and comparisons need
     * equals; Unknown is "-1".
     */
    public static final class RespCode{
        public static final String OK = "0";
        public static final String NOREGISTED = "10001";
        public static final String TOKENIVALIED = "11002";
        public static final String NOTREALNAMEED = "12014";
        public static final String PRODUCTUSED = "20016";
        public static final String Unknown = "-1";

        public static final String AntiAddictionExit = "12018";
        public static final String AntiAddictionLougout = "12017";

    }

    /**
     * ConfigError0 is "done", and ConfigError1 to ConfigError6 each name one config item that is
     * missing or could not be read.
     */
    public static final class RespMsg{
        public static final String OK = "OK";

        public static final String Unknown = "unknown error";

        public static final String ConfigError0 = "done";
        public static final String ConfigError1 = "client id or redirect url not in strings.xml";
        public static final String ConfigError2 = "channel_cfg not found or params missing";
        public static final String ConfigError3 = "get agreement url error";
        public static final String ConfigError4 = "get heartbeat interval error";
        public static final String ConfigError5 = "get channel id error";
        public static final String ConfigError6 = "get anti addition text error";
    }

    public static final class LogEvent{
        public static final String ErrorEvent = "error_event";

        public static final String PayEvent = "pay_event";
    }

    public static final class LogLevel{
        public static final String Info = "info";
        public static final String Warn = "warn";
        public static final String Error = "error";
    }

    /**
     * Actions on the stored account list: 1 adds, 2 removes, 3 leaves it as is.
     */
    public static final class AccountListAction{
        public static final int Add = 1;
        public static final int Remove = 2;
        public static final int DoNothing = 3;
    }

    public static final class PayChannel{
        public static final int Google = 19;
        public static final int OneStore = 20;
    }

    public static final int PayProductTypeSubs = 2;

    /**
     * Codes passed to Flow.showAgreement and CustomClickableSpan. FlowAccountSettings uses
     * Privacy, and FlowAgeGate uses UserAgreement and Privacy. NoJump is 0, so a zero or unset int
     * matches it.
     */
    public static final class ProtocolType{
        public static final int NoJump = 0;
        public static final int UserAgreement = 1;
        public static final int Privacy = 2;
        public static final int ChildPrivacy = 3;
        public static final int LogoffAgreement = 4;
        public static final int ThirdParty = 5;
    }

    /**
     * String names for agreement texts. Five of them share names with the five non-zero
     * ProtocolType entries, but no mapping between the two sets is defined here.
     */
    public static final class Agreement{
        public static final String UserProtocol = "userProtocol";
        public static final String PrivacyProtocol = "privacyProtocol";
        public static final String ChildPrivacy = "childPrivacy";
        public static final String LogoffProtocol = "logoffProtocol";
        public static final String ThirdInfoSharing = "thirdInfoSharing";
        public static final String AntiAddictionText = "antiAddictionText";
    }
}
