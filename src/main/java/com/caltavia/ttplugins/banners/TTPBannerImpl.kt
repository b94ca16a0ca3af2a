/*
 * Connects banner ads to the service framework, to Unity and to a BannersController. The
 * constructor takes services from a ServiceMap and registers for lifecycle, no-ads purchase and
 * remote config events. It then fills BannersConfigManager, builds the controller, sets itself as
 * both of the controller's listeners and tells Unity the banners are ready. After that, show, hide
 * and requestBannerAction calls are forwarded to the controller, lifecycle events become
 * controller events and config events update the config manager. Height changes and ILRD payloads
 * from the controller go to Unity through the delegate when a messenger exists.
 */
package com.caltavia.ttplugins.banners

import android.util.Log

import com.caltavia.ttplugins.banners.control.BannersController
import com.caltavia.ttplugins.banners.control.interfaces.BannerControl
import com.caltavia.ttplugins.banners.control.interfaces.BannerLifecycleEvent
import com.caltavia.ttplugins.banners.control.interfaces.BannerVisibilityAction
import com.caltavia.ttplugins.banners.interfaces.BannerAdApi
import com.caltavia.ttplugins.banners.interfaces.BannerCallbacks
import com.caltavia.ttplugins.banners.unity.UnityBannerDelegate
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.Banners
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.Elephant
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

import org.json.JSONObject

class TTPBannerImpl : AppLifeCycleOptionalListener, BannersUnityBridge, Banners,
    TTPNoAdsItemPurchased, RemoteConfig.Listener, BannerCallbacks, BannerAdApi{

    /**
     * Declared as the interface, but every use casts it to BannersController, so the constructor
     * has to assign that concrete class.
     */
    private val bannersController: BannerControl
    private var bannersConfigManager = BannersConfigManager()
    private val unityDelegate : UnityBannerDelegate?
    private val sessionManager : TTPSessionMgr?

    constructor(
        serviceMap: TTPServiceManager.ServiceMap,
        globalConfig: JSONObject
    ) : super() {
        this.sessionManager = serviceMap.getService(TTPSessionMgr::class.java)
        Log.d(TAG, "init::")

        serviceMap.getService(TTPAppLifeCycleMgr::class.java)?.let {
            it.register(this)
        }

        serviceMap.getService(Billing::class.java)?.let {
            it.registerNoAdsItemPurchasedListener(this)
            // The current purchase state is checked as well as registering the listener, so a
            // purchase made before this point still sets the no-ads flag.
            if (it.isNoAdsItemPurchased) {
                this.noAdsPurchased(true)
            }
        }

        serviceMap.getService(RemoteConfig::class.java)?.let {
            it.addListener(this)
        }

        // The banners section is required, because the !! throws NullPointerException when it is
        // absent; the manager gets its config, cache dir and app id before it is passed to the
        // controller.
        val configuration = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("banners")
        bannersConfigManager.setConfig(configuration!!, globalConfig)

        val appInfo = serviceMap.getService(TTPAppInfo::class.java)
        bannersConfigManager.cacheDir = appInfo.cacheDir
        val activity = appInfo.activity
        bannersConfigManager.appId = appInfo.appId

        val adProvider = serviceMap.getService(TTPAdProvider::class.java)
        val elephant = serviceMap.getService(Elephant::class.java)
        val httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory::class.java)
        val analytics = serviceMap.getService(Analytics::class.java)
        // Elephant, the HTTP connector factory and the ad provider are required here (each !!
        // throws when one is missing), while analytics may be null.
        bannersController = BannersController(elephant!!, httpConnectorFactory!!, activity, analytics, adProvider!!, bannersConfigManager)

        // This is null when no TTPUnityMessenger service exists, and every message to Unity below
        // is then skipped without notice.
        unityDelegate = serviceMap.getService(TTPUnityMessenger::class.java)
            ?.let { UnityBannerDelegate(it) }
        (bannersController as BannersController).listener = this
        (bannersController as BannersController).secondaryListener = this

        // The ready message is sent only after both controller listeners are attached.
        unityDelegate?.let {
            it.messenger.unitySendMessage("OnBannersReady", "")
        }


    }

    /**
     * Returns whatever the controller reports for applying the SHOW action.
     */
    override fun show(): Boolean {
        Log.d(TAG, "show:: called from unity")
        return (bannersController as BannersController).applyVisibility(BannerVisibilityAction.SHOW)
    }

    override fun hide(): Boolean {
        Log.d(TAG, "hide:: called from unity")
        return (bannersController as BannersController).applyVisibility(BannerVisibilityAction.HIDE)
    }

    /**
     * The session number falls back to 0 when no session manager was provided.
     */
    override fun onPaused() {
        Log.d(TAG, "onPaused")
        (bannersController as BannersController).onLifecycleEvent(BannerLifecycleEvent.PAUSE, sessionManager?.sessionNumber ?: 0L)
    }

    override fun onResume(sessionState: TTPSessionMgr.SessionState?) {
        Log.d(TAG, "onResume:: sessionState = " + sessionState)
        (bannersController as BannersController).onLifecycleEvent(BannerLifecycleEvent.RESUME, sessionManager?.sessionNumber ?: 0L)
        // RESUME is always forwarded first, and NEW_SESSION follows only when the state marks a
        // new session, so the controller sees them in that order.
        if (TTPSessionMgr.isNewSession(sessionState)) {
            (bannersController as BannersController).onLifecycleEvent(BannerLifecycleEvent.NEW_SESSION, sessionManager?.sessionNumber ?: 0L)
        }
    }

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady:: parameters = $parameters")
        // The parameters, possibly null, are only stored on the config manager and nothing is
        // pushed to the controller here.
        bannersConfigManager.remoteConfig = parameters
    }

    override fun onHeightChange(height: Int) {
        Log.d(TAG, "onHeightChange:: height = $height")
        this.unityDelegate?.sendHeight(height)
    }

    /**
     * The height is recomputed by the controller's size provider on each call rather than cached
     * here.
     */
    override fun getAdHeight(): Int {
        return (bannersController as BannersController).adSizeProvider.calculateHeight()
    }

    override fun noAdsPurchased(value: Boolean) {
        Log.d(TAG, "noAdsPurchased:: value = $value")
        this.bannersConfigManager.setNoAdsPurchased(value)
    }

    override fun onIlrd(ilrd: JSONObject?) {
        Log.d(TAG, "onIlrd:: ilrd = $ilrd")
        unityDelegate?.let{
            // A null payload is sent as "{}" so that Unity always receives a JSON object string.
            it.messenger.unitySendMessage("OnBannersILRD", ilrd?.toString() ?: "{}")
        }
    }

    override fun requestBannerAction(action: Banners.Action, actionSource: String) {
        Log.d(TAG, "requestBannerAction:: action = $action, actionSource = $actionSource")
        (bannersController as BannersController).requestAction(action, actionSource)
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("0.0.0.0.458")
    }

    companion object {
        private const val TAG = "TTPBannerImpl"
    }
}
