/*
 * Builds the plug-in in a single setup pass. Shared infrastructure (configuration, storage,
 * session counting, lifecycle, connectivity, messaging) is created and registered in the
 * ServiceMap first. Each feature service is then constructed with that map, so it can look up
 * anything registered before it. Feature services are also recorded by name, in order, for
 * getPackageInfo. The ad provider is registered early but initialized last. getAppLifeCycleMgr and
 * getUnityMessenger return null until setup has run.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl;
import com.caltavia.ttplugins.banners.TTPBannerImpl;
import com.caltavia.ttplugins.billing.TTPBilling;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPElephant;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUnityMessengerImpl;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.launchprofile.TTPLaunchProfileReader;
import com.caltavia.ttplugins.ecpm.TTPEcpmService;
import com.caltavia.ttplugins.interstitials.TTPInterstitialImpl;
import com.caltavia.ttplugins.popupmgr.TTPPopupMgr;
import com.caltavia.ttplugins.privacysettings.TTPPrivacySettings;
import com.caltavia.ttplugins.rewardedads.TTPRewardedAdsServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the infrastructure and every service, and registers each under the types its callers
 * look it up by.
 */
public class TTPServiceManager {
    private static final String TAG = "TTPServiceManager";

    /**
     * The services by the type they are looked up by. getService gives null for a type that
     * nothing registered, such as the optional modules' services.
     */
    public static class ServiceMap {
        /**
         * A concurrent map, so lookups from other threads need no lock. One instance may sit under
         * several keys, and a later register for the same key replaces the earlier entry.
         */
        private final Map<Class<?>, Object> mServices = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <T> T getService(Class<T> serviceClass) {
            // Unchecked cast: it holds only if register was given classes that the object really
            // is. A wrong pairing shows up as a ClassCastException at the caller.
            return (T) mServices.get(serviceClass);
        }

        /**
         * Package-private, so only code in core can add entries.
         */
        void register(Object service, Class<?>... serviceClasses) {
            for (Class<?> serviceClass : serviceClasses) {
                mServices.put(serviceClass, service);
            }
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();
    /**
     * Insertion order is kept, so getPackageInfo lists services in setup order. Only services
     * added through addService appear here, not the infrastructure.
     */
    private final Map<String, TTPService> mServices = new LinkedHashMap<>();
    private TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private TTPUnityMessenger mUnityMessenger;

    public void setup(Activity activity, boolean testMode, int secondOrientation) {
        Log.d(TAG, "setup:: testMode=" + testMode + ", secondOrientation=" + secondOrientation);
        TTPUtils.init(activity);
        // The build reference is read from this package's launch profile at the current SDK level
        // and set as a breadcrumb key before any service exists.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.BUILD_REF,
                new TTPLaunchProfileReader(activity.getPackageManager(), activity.getPackageName(),
                        Build.VERSION.SDK_INT).buildRef());

        TTPConfiguration configuration = new TTPConfiguration(activity);
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        // The constructor reads the stored session count, so local storage must be created first.
        TTPSessionMgr sessionMgr = new TTPSessionMgr(localStorage);
        // Registers for activity callbacks at once; resumes still need an explicit onResume call.
        mAppLifeCycleMgr = new TTPAppLifeCycleMgr(sessionMgr, activity);
        mUnityMessenger = new TTPUnityMessengerImpl();

        mServiceMap.register(new TTPAppInfo(activity), TTPAppInfo.class);
        mServiceMap.register(configuration, TTPConfiguration.class);
        mServiceMap.register(localStorage, TTPLocalStorage.class);
        mServiceMap.register(new TTPHttpConnectorFactory(), TTPHttpConnectorFactory.class);
        mServiceMap.register(sessionMgr, TTPSessionMgr.class);
        mServiceMap.register(mAppLifeCycleMgr, TTPAppLifeCycleMgr.class);
        mServiceMap.register(new TTPConnectivityManager(activity), TTPConnectivityManager.class);
        mServiceMap.register(mUnityMessenger, TTPUnityMessenger.class);
        mServiceMap.register(new TTPElephant(activity), Elephant.class);
        // Constructed with the map now, but initialize waits until every service below is
        // registered.
        TTPAdProviderImpl adProvider = new TTPAdProviderImpl(mServiceMap);
        mServiceMap.register(adProvider, TTPAdProvider.class, TTPAdProviderImpl.class);
        // getConfiguration gives null when the popupMgr section is missing, and that null is
        // passed on as is.
        mServiceMap.register(new TTPPopupMgr(configuration.getConfiguration("popupMgr")), PopupMgr.class);

        // Null when the file has no global section; each service below receives it unchanged.
        JSONObject globalConfig = configuration.getConfiguration("global");
        addService(new TTPPrivacySettings(mServiceMap, globalConfig),
                PrivacySettings.class, TTIDProvider.class, TTPPrivacySettings.class);
        addService(new TTPBilling(mServiceMap, globalConfig), Billing.class, TTPBilling.class);
        addService(new TTPEcpmService(mServiceMap, globalConfig), ECPMService.class, TTPEcpmService.class);
        // The interstitial service looks up the rewarded one as its backfill listener, so the
        // rewarded service comes first and is handed the interstitial service afterwards.
        TTPRewardedAdsServiceImpl rewardedAds = new TTPRewardedAdsServiceImpl(mServiceMap, globalConfig);
        addService(rewardedAds, RewardedAds.class, TTPInterBackfillAdListener.class, TTPRewardedAdsServiceImpl.class);
        TTPInterstitialImpl interstitials = new TTPInterstitialImpl(mServiceMap, globalConfig);
        addService(interstitials, Interstitials.class, TTPInterstitialImpl.class);
        rewardedAds.setInterstitialService(interstitials);
        addService(new TTPBannerImpl(mServiceMap, globalConfig), Banners.class, BannersUnityBridge.class, TTPBannerImpl.class);
        // Called last, so every service is in the map by the time it runs.
        adProvider.initialize();
    }

    private void addService(TTPService service, Class<?>... serviceClasses) {
        mServiceMap.register(service, serviceClasses);
        // The first class's simple name becomes the package-info key, for example
        // "PrivacySettings" for the privacy service. A later service with the same first class
        // would replace the earlier one here.
        mServices.put(serviceClasses[0].getSimpleName(), service);
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    public TTPAppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }

    public TTPUnityMessenger getUnityMessenger() {
        return mUnityMessenger;
    }

    /**
     * A JSON object with the plug-in's version under TTPVersion.TT_VERSION_KEY and each service's
     * version under the name it is registered by.
     */
    public String getPackageInfo() {
        JSONObject info = new JSONObject();
        try {
            // The plug-in version is written first, then one entry per addService call, for
            // example "Billing" mapped to the billing service's version.
            info.put(TTPVersion.TT_VERSION_KEY, TTPVersion.TT_VERSION_VAL);
            for (Map.Entry<String, TTPService> entry : mServices.entrySet()) {
                info.put(entry.getKey(), entry.getValue().getServiceVersion());
            }
        } catch (JSONException e) {
            Log.e(TAG, "getPackageInfo:: " + e);
        }
        return info.toString();
    }
}
