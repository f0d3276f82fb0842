/*
 * Holds the header names, server base URLs and endpoint paths the SDK's network code uses.
 * Top-level and ServerApi fields are static but not final, so they can be reassigned at run time,
 * while ServiceApi paths are constants. Paths begin with '/' and base URLs end without one, so
 * joining a base and a path gives a single separator.
 */
package com.quanetra.plugin.flowsdkoversea.tools;

public class NetConst {
  public static String HeadUserID = "X-User-ID";//用户id
  public static String HeadGameID = "X-Game-ID";//游戏id
  public static String HeadSign = "Sign";//签名
  public static String HeadXData = "Set-X-Data";
  public static String HeadXEnv = "X-ENV-FLAG";//x env flag

  public static final class ServerApi{
    /**
     * Of the SDK server bases, ServerDev alone uses plain http; Server and ServerPub hold the same
     * base.
     */
    public static String ServerDev  = "http://dev.service.example";
    public static String ServerPre  = "https://pre.service.example";
    public static String Server     = "https://api.service.example";
    public static String ServerPub  = "https://api.service.example";
    public static String ServerPub2 = "https://cdn.service.example";
    /** Base of the params file Flow reads at every init (ParamsServer + "/sdk_params.txt"). */
    public static String ParamsServer = "http://192.168.1.217:8001";
  }

  public static final class ServiceApi {

    public static final String CHECK_VERIFY_CODE = "/api/v1/check_verify_code";

    public static final String GetNotice = "/api/v1/notice";
    public static final String GetUserInfo = "/api/v1/userinfo";
    public static final String GetSignedOrder = "/api/v1/order";
    public static final String ChangePassword = "/api/v1/change_password";
    public static final String VERIFY_RECEIPT = "/api/v1/pay/verify_receipt";
    public static final String AccLogoff = "/api/v1/user/delete";
    public static final String CustomerService = "/api/v1/qidian";
    public static final String Logout = "/api/v1/logout";
    public static final String HeartBeat = "/api/v1/heartbeat";

    public static final String Upload = "/api/v1/roleinfo/upload";

    public static final String Config = "/api/v1/config";
    public static final String Event = "/api/v1/event";
    public static final String LoginToken = "/api/v1/login";

    public static final String MessageCode = "/api/v1/verify_code";

    public static final String LOG_UPLOAD = "/api/v1/log_upload";

    public static final String ResetPassword = "/api/v1/reset_password";
    public static final String SetRealName = "/api/v1/realname";

  }
}
