package com.quanetra.plugin.flowsdkoversea;

/**
 * Implemented by the host and passed to Flow.init; Flow reports init results through it.
 */
public interface FlowCallback {
    // <editor-fold desc="登录回调">
    void InitSuccess();

    /**
     * Negative codes -2 to -6 are config stages from Flow. Other codes come from the server or the
     * network layer.
     */
    void InitFail(int code, String msg);

    void LoginSuccess(String uid, String token);

    void LoginFail(int code, String msg);

    void LogoutSucc();

    // </editor-fold>

    // <editor-fold desc="支付回调">
    void PaySuccess(String productId, String extInfo);

    void PayFail(int code, String productId, String msg);
    // </editor-fold>

    // <editor-fold desc="用户信息回调">
    /**
     * 获取用户信息回调
     *
     * @param isLogin 是否登录
     * @param isAdult 是否成年
     * @param extInfo 其他信息
     */
    void OnUserInfo(boolean isLogin, boolean isAdult, String extInfo);

    /**
     * 隐私政策结果回传
     */
    void OnPrivacyAgreed();


    /*
     * 创建订单结果回调
     * @param isSucceed: 是否成功
     * @param productId: 产品ID
     * @param reason: 失败原因
     */
    void OnCreateOrder(boolean isSucceed, String productId, String reason);
    // </editor-fold>

}
