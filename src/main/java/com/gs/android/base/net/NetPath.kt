/*
 * Holds the request paths for the SDK's HTTP endpoints as compile-time constants, covering
 * heartbeat, login and account, purchase verification, customer service, mail, role and log
 * collection. Every member is a const val, so callers get the strings inlined and the object holds
 * no runtime state. A few constants, such as the *_PRE_PATH values, hold only a leading segment
 * rather than a full endpoint.
 */
package com.gs.android.base.net

object NetPath {
    const val HEART_BEAT = "/app/global/time/heartbeat"
    /**
     * Each *_BLANK value is the matching heartbeat path with the literal "/heartbeat" put in front
     * at compile time; for example, HEART_BEAT_BLANK becomes
     * "/heartbeat/app/global/time/heartbeat".
     */
    const val HEART_BEAT_BLANK = "/heartbeat$HEART_BEAT"
    const val HEART_CONFIG = "/app/time/conf"
    const val HEART_CONFIG_BLANK = "/heartbeat$HEART_CONFIG"
    const val HEART_PROBE = "/app/verify.channel"
    const val HEART_PROBE_BLANK = "/heartbeat$HEART_PROBE"

    /*获取/添加 history 订单*/
    const val HISTORY_ORDER = "/gapi/client/query.history.order"
    const val ADD_ORDER = "/gapi/client/add.order"

                /*统一 login 接口*/
    const val LOGIN = "/gapi/client/login"
    const val cache_LOGIN = "/gapi/client/cache.login"
    const val SNS_LOGIN = "/gapi/client/sns.login"
    const val LOG_OUT = "/gapi/client/logout"
    const val TOURIST_LOGIN = "/gapi/client/tourist.login"
    const val TOURIST_BIND_ACCOUNT = "/gapi/client/tour.bind.account"
    const val TOUR_BIND_SNS="/gapi/client/tour.bind.sns"  //游客绑定sns账号
    const val REVOKE_ACCOUNT = "/gapi/client/revoke.account"
    const val RESTORE_ACCOUNT = "/gapi/client/restore.account"

    const val NOTIFY_ZONE = "/gapi/client/notify.zone"
    const val RESET_EMAIL = "/gapi/client/reset.email"
    const val ACTIVATE = "/gapi/client/activate"
    const val CHANGE_PASSWORD = "/gapi/client/change.password"

    const val CONFIG = "/gapi/client/config"
    const val RSA = "/gapi/client/rsa"
    const val RSA_PUBLIC = "/gapi/client/rsa_public"

    /*内购*/
    const val GOOGLE_PAY_CHECK = "/gapi/client/google.pay.check" //漏单检查
    const val GOOGLE_PAY_VERIFY = "/gapi/client/google.pay.verify" //补单
    const val ONESTORE_PAY_VERIFY = "/gapi/client/onestore.pay.verify" //ONESTORE内购校验
    const val GOOGLE_OOAP_PAY_VERIFY = "/gapi/client/google.ooap.verify"
    const val MYCARD_PAY_VERIFY = "/gapi/client/mycard.pay.verify" //MYCARD内购校验
    const val HUA_WEI_VERIFY = "/gapi/client/huawei.pay.verify" // 华为内购校验
    const val PAY_INFOR_PATH = "/papi/client/pay/info"

    const val GCS_CONFIG = "/globalcs/api/client/tag_config"// 获取cs配置
    const val UPLOAD = "/api/common/file/upload"//上传文件

    /**
     * These prefixes are single segments with no trailing slash, so joining one with a path that
     * starts with "/" gives exactly one separator.
     */
    const val CS_PRE_PATH = "/cs"
    const val LOGIN_PRE_PATH = "/passport"
    const val PAY_PRE_PATH = "/pay"
    const val SUPPORT_PRE_PATH = "/support"

    const val URL_GK_MAIL_SEND = "/gapi/client/gk/mail.send"
    const val URL_GB_MAIL_SEND = "/gapi/client/gb/mail.send"
    const val URL_BLANK_MAIL_SEND = "/gapi/client/blank/mail.send";



    const val CREATE_ROLE = "/gapi/client/create.role"// 创建角色
    const val MAIL_CHECK = "/gapi/client/mail.check"//邮箱校验
    /**
     * Private, so code outside this object cannot read it. The *_BLANK constants spell out the
     * same segment as a literal rather than referring to it.
     */
    private const val HEART_PRE_PATH = "/heartbeat"
    const val INFOC_PRE_PATH = "/infoc"

    const val CAPTCHA = "/gapi/client/img/captcha" //图形校验
    const val USER_DETAIL = "/gapi/client/query.user.detail"//用户详情
    const val URL_NIGHT_PUSH_STATUS = "/gapi/client/sync_agreement_status"//用户夜间推送开关

    const val TRACK_APM_CONFIG = "/log/collector/admin/config"
    const val TRACK_APM_REPORT = "/log/collector/api/report"
    const val CLOUD_STORAGE = "/cloud-storage"//云端存档
}
