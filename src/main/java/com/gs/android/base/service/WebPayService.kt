/*
 * Delegates web-pay data calls to the service that the router resolves for
 * "/webPay/webPayService". When the lookup returns null, the call does nothing, so the callback
 * passed to getPayData is never called.
 */
package com.gs.android.base.service

import com.base.router.launcher.Router
import com.gs.android.base.common.GameSdkCallbackListener

object WebPayService {

    private val service: IWebPayPayService?
        get() {
            return Router.getInstance().build("/webPay/webPayService")
                    .navigation() as IWebPayPayService?
        }

    /**
     * Passes null as the only argument to the service's initPayData.
     */
    fun initPayData(){
        this.service?.initPayData(null)
    }

    fun getPayData(callback:GameSdkCallbackListener){
        this.service?.getPayData(callback)
    }
}
