/*
 * Wraps the license service that the router resolves for "/license/licenseService". The service is
 * looked up again on each call, and the call is skipped when no service is found.
 */
package com.gs.android.base.service

import android.app.Activity

import com.base.router.launcher.Router

object LicenseService {

    private val service: ILicenseService?
        get() {
            return Router.getInstance().build("/license/licenseService")
                    .navigation() as ILicenseService?
        }

    /**
     * Returns true only when the route resolves to a non-null service at that moment. No license
     * check is run here.
     */
    fun shouldCheckLicense(): Boolean {
        return this.service != null
    }

    fun doCheck(activity: Activity?, callback: ILicenseCheckerCallback?) {
        this.service?.doCheck(activity, callback)
    }

    fun onDestroy() {
        this.service?.onDestroy()
    }
}
