/*
 * Billing service that keeps a no-ads purchase flag and an active-subscription flag, and builds
 * the JSON parameters used to validate a purchase. The constructor reads configuration,
 * attribution, privacy and storage services from the service map once, and later calls only use
 * those references. The no-ads flag is restored from local storage at setup, written back on each
 * change and pushed to the registered listeners. The subscription flag lives only in memory.
 */
package com.caltavia.ttplugins.billing;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Adjust;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPBilling implements Billing,TTPService {
    private static final String TAG = "TTPBilling";
    private JSONObject mAdjustConfiguration;
    private TTIDProvider mTtidProvider;
    private AppsFlyer mAppsFlyer;
    private Adjust mAdjust;
    private TTPLocalStorage mLocalStorage;
    private String mStore;
    private boolean mNoAdsWasPurchased;
    /**
     * Because this is a set, registering the same listener object twice still gives one callback
     * per change.
     */
    private HashSet<TTPNoAdsItemPurchased> mListeners = new HashSet<>();
    /**
     * The subscription flag is not persisted, so it reads false after construction until
     * setHasActiveSubscription is called.
     */
    private boolean mHasActiveSubscriptions = false;

    public TTPBilling(TTPServiceManager.ServiceMap pMap,
                      JSONObject pExtraPluginConfigurations) {
        setup(pMap, pExtraPluginConfigurations);
    }

    private void setup(TTPServiceManager.ServiceMap pMap,
                       JSONObject pExtraPluginConfigurations) {
        TTPConfiguration configuration = (TTPConfiguration)
                pMap.getService(TTPConfiguration.class);

        mAdjust = (Adjust) pMap.getService(Adjust.class);
        mAppsFlyer = (AppsFlyer) pMap.getService(AppsFlyer.class);
        // The service stored under the PrivacySettings key is used as the TTID provider.
        mTtidProvider = (TTIDProvider) pMap.getService(PrivacySettings.class);

        mLocalStorage = (TTPLocalStorage) pMap.getService(TTPLocalStorage.class);
        if (mLocalStorage != null) {
            // Restores the persisted no-ads flag. Without storage the flag starts as false, and
            // later changes are not saved.
            mNoAdsWasPurchased = mLocalStorage.getBoolean("noAdsWasPurchased", false);
        }
        else {
            mNoAdsWasPurchased = false;
        }

        mAdjustConfiguration = configuration.getConfiguration("adjust");
        JSONObject globalConf = configuration.getConfiguration("global");
        // A missing store key defaults to google, which selects the googleAdvertisingId key in
        // getPurchaseValidationParams.
        mStore = globalConf.optString("store", "google");
    }


    /**
     * Example: with store amazon, an mmp type of "0" and a TTID provider, the result holds
     * amazonAdvertisingId, mmp Appsflyer, appsflyerUserId, ttid and customerUserId. Any other mmp
     * type reports Adjust and adds the Adjust fields only when the Adjust service exists. A
     * JSONException returns an empty string rather than partial JSON.
     */
    @Override
    public String getPurchaseValidationParams() {
        JSONObject retVal = new JSONObject();
        try {
            String advIdKey = mStore.equals("amazon") ?
                    "amazonAdvertisingId" :
                    "googleAdvertisingId";
            retVal.put(advIdKey, TTPUtils.getAdvertisingId());

            if (mAppsFlyer != null) {
                retVal.put("mmp", mAppsFlyer.getMmpType().equals("0") ?
                        "Appsflyer" : "Adjust");

                if (mAppsFlyer.getMmpType().equals("0")) {
                    retVal.put("appsflyerUserId", mAppsFlyer.getAppsflyerId());
                }
                else {
                    if (mAdjust != null) {
                        retVal.put("adjustUserID", mAdjust.getAdjustId());
                        if (mAdjustConfiguration != null) {
                            // Missing tokens are sent as empty strings.
                            retVal.put("adjustAppToken", mAdjustConfiguration.optString("adjustToken", ""));
                            retVal.put("adjustEventToken", mAdjustConfiguration.optString("adjustPurchaseEventToken", ""));
                        }
                    }
                }
            }

            if (mTtidProvider != null) {
                retVal.put("ttid", mTtidProvider.getTTID());
            }

            // This is added whichever optional services are present.
            retVal.put( "customerUserId",
                    TTPUtils.getTTClientId(mLocalStorage));

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return retVal.toString();
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("0.0.0.0.206");
    }

    @Override
    public boolean isNoAdsItemPurchased() {
        return mNoAdsWasPurchased;
    }

    @Override
    public boolean isSubscriptionActive() {
        return mHasActiveSubscriptions;
    }

    @Override
    public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased pListener) {
        mListeners.add(pListener);
    }

    public void setHasActiveSubscription(boolean hasActiveSubscription) {
        Log.d(TAG, "setHasActiveSubscription:: " + hasActiveSubscription);
        mHasActiveSubscriptions = hasActiveSubscription;
    }

    @Override
    public void setNoAdsItemPurchased(boolean pNoAdsWasPurchased) {
        // Setting the current value again does nothing, so listeners hear about a change only when
        // the flag flips.
        if (mNoAdsWasPurchased != pNoAdsWasPurchased) {
            mNoAdsWasPurchased = pNoAdsWasPurchased;
            if (mLocalStorage != null) {
                // Storage is written before listeners run, so a listener that reads storage sees
                // the new value.
                mLocalStorage.setBoolean("noAdsWasPurchased", pNoAdsWasPurchased);
            }
            for (TTPNoAdsItemPurchased listener : mListeners) {
                listener.noAdsPurchased(mNoAdsWasPurchased);
            }
        }
    }
}
