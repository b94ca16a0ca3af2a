/*
 * Holds the latest eCPM value for each ad format and serves it through getECPM. The constructor
 * gathers app info, local storage, an HTTP connector factory and the server domain from the
 * service map and configuration, and registers a lifecycle listener. Every app resume then starts
 * a new thread running EcpmConfigFetcher, which refreshes the four public fields in place. Until
 * the first fetch finishes, each value reads 0.
 */
package com.caltavia.ttplugins.ecpm;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.TTPMonetizationType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import org.json.JSONObject;

public class TTPEcpmService implements ECPMService, TTPService {

    public final TTPHttpConnectorFactory httpConnectorFactory;
    /**
     * Public and non-final because EcpmConfigFetcher assigns these four values directly from its
     * own thread.
     */
    public double bannersEcpm = 0;
    public double interstitialEcpm = 0;
    public double rewardedEcpm = 0;
    public double openAdsEcpm = 0;

    public final String serverDomain;
    public final TTPAppInfo appInfo;
    public final TTPLocalStorage localStorage;

    public TTPEcpmService(TTPServiceManager.ServiceMap serviceMap, JSONObject pluginDep) {
        Log.d("TTPEcpmService", "Ecpm start.");

        appInfo = serviceMap.getService(TTPAppInfo.class);
        localStorage = new TTPLocalStorage(appInfo.getActivity());

        serviceMap.getService(Analytics.class);
        httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        serviceMap.getService(TTPAppLifeCycleMgr.class).register(new EcpmLifeCycleListener(this));

        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject ecpmConfiguration = configuration.getConfiguration("ecpm");
        // When the "ecpm" configuration has no serverDomain key, the built-in default domain is
        // used.
        serverDomain = ecpmConfiguration.optString("serverDomain", "https://ttplugins.ttpsdk.info/");
    }

    @Override
    public double getECPM(TTPMonetizationType monetizationType) {
        switch (monetizationType) {
            case TTP_INTERSTITIAL:
                return interstitialEcpm;
            case TTP_RV:
                return rewardedEcpm;
            case TTP_BANNERS:
                return bannersEcpm;
            case TTP_OPEN_ADS:
                return openAdsEcpm;
            // Any other monetization type reads 0, the same as a format whose value was never
            // fetched.
            default:
                return 0;
        }
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("0.0.0.0.111");
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        // A new thread on each resume keeps the network call off the caller's thread; two fetches
        // started close together can finish in either order, and whichever writes last wins.
        Thread thread = new Thread(new EcpmConfigFetcher(this));
        thread.start();
    }

}
