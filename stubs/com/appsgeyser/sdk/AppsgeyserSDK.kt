// A plain stand-in for the AppsGeyser ad and statistics SDK, which no registry here serves:
// it has only the members MainActivity calls, sends nothing and shows no ad.
package com.appsgeyser.sdk

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

object AppsgeyserSDK {
    interface OnAboutDialogEnableListener {
        fun onDialogEnableReceived(value: Boolean)
    }

    class FastTrackAdsController {
        fun setBannerViewContainer(container: ViewGroup, placement: String) {}
        fun showFullscreen(event: String, activity: Activity, placement: String) {}
    }

    fun takeOff(activity: Activity, widgetId: String, startEvent: String, templateVersion: String) {}

    /** Without the service there is no about dialog. */
    fun isAboutDialogEnabled(context: Context, listener: OnAboutDialogEnableListener) = listener.onDialogEnableReceived(false)

    fun onPause(context: Context) {}

    fun onResume(context: Context) {}

    fun getFastTrackAdsController() = FastTrackAdsController()
}
