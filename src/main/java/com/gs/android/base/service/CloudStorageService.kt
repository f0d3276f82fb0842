/*
 * Forwards cloud-storage calls to the service that the router resolves for
 * "/cloudStorage/cloudStorageService". The service is looked up again on every call, and the call
 * is skipped when the lookup returns null.
 */
package com.gs.android.base.service

import com.base.router.launcher.Router

object CloudStorageService {

    private val service: ICloudStorageService?
        get() {
            return Router.getInstance().build("/cloudStorage/cloudStorageService")
                    .navigation() as ICloudStorageService?
        }

    private fun resetRegisterInfo(uid: String?, token: String?, ext: Map<String, String>?) {
        this.service?.resetRegisterInfo(uid, token, ext)
    }


    /**
     * Clears the user info by resetting the registration info with a null uid, token and ext.
     */
    fun clearUserInfor() {
        resetRegisterInfo(null, null,null)
    }

}
