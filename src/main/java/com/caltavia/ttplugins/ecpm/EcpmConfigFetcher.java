/*
 * Runs on a background thread to download eCPM values for the app and write them straight into the
 * shared TTPEcpmService fields, persisting each value to local storage. If the download returns
 * null or the body is not valid JSON, it falls back to the last persisted values, with 0 for any
 * that were never stored. A key missing from a valid response leaves both that field and its
 * stored value unchanged.
 */
package com.caltavia.ttplugins.ecpm;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class EcpmConfigFetcher implements Runnable {
    public final TTPEcpmService service;

    public EcpmConfigFetcher(TTPEcpmService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        TTPEcpmService ecpm = this.service;
        // The path is appended with no separator, so serverDomain must supply the trailing slash.
        String url = ecpm.serverDomain + "ecpms/google/" + ecpm.appInfo.getAppId();
        String data = ecpm.httpConnectorFactory.createHttpConnector().startDownload(url);
        if (data == null) {
            ecpm.bannersEcpm = ecpm.localStorage.getFloat("bannersEcpmValue", 0.0f);
            ecpm.interstitialEcpm = ecpm.localStorage.getFloat("interstitialEcpmValue", 0.0f);
            ecpm.rewardedEcpm = ecpm.localStorage.getFloat("rewardedAdsEcpmValue", 0.0f);
            ecpm.openAdsEcpm = ecpm.localStorage.getFloat("openAdsEcpmValue", 0.0f);
            return;
        }
        Log.d("TTPEcpmService", "onResume:data=".concat(data));
        // ecpms stays null when parsing throws, so the check below handles a malformed body the
        // same way as a failed download.
        JSONObject ecpms = null;
        try {
            ecpms = new JSONObject(data);
        } catch (JSONException e) {
            Log.e("TTPEcpmService", "failed to parse json, exception: " + e.getMessage());
        }
        if (ecpms == null) {
            Log.e("TTPEcpmService", "Failed to parse ECPM config");
            ecpm.bannersEcpm = ecpm.localStorage.getFloat("bannersEcpmValue", 0.0f);
            ecpm.interstitialEcpm = ecpm.localStorage.getFloat("interstitialEcpmValue", 0.0f);
            ecpm.rewardedEcpm = ecpm.localStorage.getFloat("rewardedAdsEcpmValue", 0.0f);
            ecpm.openAdsEcpm = ecpm.localStorage.getFloat("openAdsEcpmValue", 0.0f);
            return;
        }

        if (ecpms.has("bannersEcpmValue")) {
            // optDouble yields 0.0 when the key exists but its value is not numeric, and that 0.0
            // is then persisted like any real value.
            ecpm.bannersEcpm = ecpms.optDouble("bannersEcpmValue", 0.0);
            // Values are stored as float, so a later fallback reloads the float-rounded form of
            // what the server sent.
            ecpm.localStorage.setFloat("bannersEcpmValue", (float) ecpm.bannersEcpm);
        }

        if (ecpms.has("interstitialEcpmValue")) {
            ecpm.interstitialEcpm = ecpms.optDouble("interstitialEcpmValue", 0.0);
            ecpm.localStorage.setFloat("interstitialEcpmValue", (float) ecpm.interstitialEcpm);
        }

        if (ecpms.has("rewardedAdsEcpmValue")) {
            ecpm.rewardedEcpm = ecpms.optDouble("rewardedAdsEcpmValue", 0.0);
            ecpm.localStorage.setFloat("rewardedAdsEcpmValue", (float) ecpm.rewardedEcpm);
        }

        if (ecpms.has("openAdsEcpmValue")) {
            ecpm.openAdsEcpm = ecpms.optDouble("openAdsEcpmValue", 0.0);
            ecpm.localStorage.setFloat("openAdsEcpmValue", (float) ecpm.openAdsEcpm);
        }
    }
}
