package com.caltavia.ttplugins.privacysettings.consent;

import android.preference.PreferenceManager;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;
import com.caltavia.ttplugins.privacysettings.audience.AudienceState;
import com.caltavia.ttplugins.privacysettings.unity.UnityAudienceBridge;

import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player's consent and the privacy jurisdiction. The jurisdiction comes from the
 * "privacySettings" configuration ("jurisdiction": "gdpr", "ccpa", or none). The consent is kept in
 * local storage; until the player answers it is UA under GDPR and NE elsewhere. The TTID is a random
 * id kept in local storage until the user is forgotten.
 */
public class TTPConsent implements TTPIageSetListener {
    private static final String TAG = "TTPConsent";
    private static final String CONSENT_KEY = "ttpConsent";
    private static final String TTID_KEY = "ttpTTID";
    private static final String GDPR = "gdpr";
    private static final String CCPA = "ccpa";

    private final AudienceState mAudienceState;
    private final TTPLocalStorage mLocalStorage;
    private final TTPAppInfo mAppInfo;
    private final UnityAudienceBridge mUnityBridge;
    private final String mJurisdiction;
    private final String mVersion;
    private final boolean mDebugLogs;
    private final CopyOnWriteArrayList<PrivacySettings.Listener> mListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PrivacySettings.ConsentFormListener> mFormListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TTIDProvider.Listener> mTTIDListeners = new CopyOnWriteArrayList<>();
    private ConsentType mConsent;
    private boolean mFormShowing = false;

    public TTPConsent(TTPServiceManager.ServiceMap serviceMap, AudienceState audienceState,
                      JSONObject configuration, JSONObject dependencyParams, boolean debugLogs,
                      UnityAudienceBridge unityBridge) {
        mAudienceState = audienceState;
        mLocalStorage = audienceState.localStorage;
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mUnityBridge = unityBridge;
        mDebugLogs = debugLogs;
        if (configuration == null) {
            configuration = new JSONObject();
        }
        mJurisdiction = configuration.optString("jurisdiction", "");
        mVersion = configuration.optString("version", "");
        mConsent = storedConsent();
        audienceState.listeners.add(this);
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, mJurisdiction);
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_STATE, mConsent.toString());
    }

    private ConsentType storedConsent() {
        String stored = mLocalStorage.getString(CONSENT_KEY, null);
        if (stored != null) {
            return ConsentType.fromString(stored);
        }
        return isGdprJurisdiction() ? ConsentType.UA : ConsentType.NE;
    }

    public boolean isGdprJurisdiction() {
        return GDPR.equalsIgnoreCase(mJurisdiction);
    }

    public boolean isCcpaJurisdiction() {
        return CCPA.equalsIgnoreCase(mJurisdiction);
    }

    public ConsentType getConsent() {
        return mConsent;
    }

    public boolean hasUserConsentedToPersonalizedAds() {
        return mConsent == ConsentType.PA || mConsent == ConsentType.NE;
    }

    /**
     * Any answer, or no need to ask, grants the processing of personal data; only UA does not.
     */
    public boolean hasUserGrantedConsentToPersonalData() {
        return mConsent != ConsentType.UA;
    }

    /**
     * Children are never tracked.
     */
    public boolean canTrackUser() {
        return hasUserConsentedToPersonalizedAds() && !mAudienceState.isUnderAged();
    }

    /**
     * Ad providers need the consent handed to them inside a privacy jurisdiction.
     */
    public boolean getShouldSetProvidersConsent() {
        return isGdprJurisdiction() || isCcpaJurisdiction();
    }

    /**
     * Null while the user may not be tracked.
     */
    public String getAdvertisingId() {
        return canTrackUser() ? TTPUtils.getAdvertisingId() : null;
    }

    /**
     * The IAB TCF consent string that a consent platform leaves in the app's default preferences.
     */
    public String getConsentTCFStringFromSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mAppInfo.getActivity())
                .getString("IABTCF_TCString", "");
    }

    public String getVersion() {
        return mVersion;
    }

    public void setConsent(ConsentType consent) {
        if (mDebugLogs) {
            Log.d(TAG, "setConsent:: " + mConsent + " -> " + consent);
        }
        boolean changed = consent != mConsent;
        mConsent = consent;
        mLocalStorage.setString(CONSENT_KEY, consent.toString());
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_STATE, consent.toString());
        if (mFormShowing) {
            mFormShowing = false;
            for (PrivacySettings.ConsentFormListener listener : mFormListeners) {
                listener.onConsentFormClosed();
            }
        }
        if (changed) {
            notifyConsentChanged();
        }
    }

    private void notifyConsentChanged() {
        for (PrivacySettings.Listener listener : mListeners) {
            listener.onConsentChanged(mConsent);
        }
        if (mUnityBridge != null) {
            mUnityBridge.onConsentChanged(mConsent);
        }
    }

    /**
     * Asks the game to show its privacy settings form; the consent the player then gives through
     * setConsent closes it.
     */
    public void showPrivacySettings() {
        mFormShowing = true;
        for (PrivacySettings.ConsentFormListener listener : mFormListeners) {
            listener.onConsentFormShown();
        }
        if (mUnityBridge != null) {
            mUnityBridge.showPrivacySettings();
        }
    }

    public void registerToConsent(PrivacySettings.Listener listener) {
        mListeners.add(listener);
    }

    public void addConsentFormListener(PrivacySettings.ConsentFormListener listener) {
        mFormListeners.add(listener);
    }

    @Override
    public void ageWasSetInMixedMode() {
        if (mUnityBridge != null) {
            mUnityBridge.onAudienceModeChanged(mAudienceState.getAudienceMode());
        }
    }

    public synchronized String getTTID() {
        String ttid = mLocalStorage.getString(TTID_KEY, null);
        if (ttid == null) {
            ttid = UUID.randomUUID().toString();
            mLocalStorage.setString(TTID_KEY, ttid);
        }
        return ttid;
    }

    /**
     * The listener hears the TTID at once, and again each time forgetUser replaces it.
     */
    public void registerToTTID(TTIDProvider.Listener listener) {
        mTTIDListeners.add(listener);
        listener.onTTIDReady(getTTID());
    }

    /**
     * Drops the stored consent, age and TTID: the user is asked again as a new one.
     */
    public void forgetUser() {
        mLocalStorage.setString(CONSENT_KEY, null);
        mLocalStorage.setString(TTID_KEY, null);
        mLocalStorage.setLong("ttpAge", AudienceState.UNKNOWN_AGE);
        mAudienceState.age = AudienceState.UNKNOWN_AGE;
        ConsentType previous = mConsent;
        mConsent = storedConsent();
        if (previous != mConsent) {
            notifyConsentChanged();
        }
        String ttid = getTTID();
        for (TTIDProvider.Listener listener : mTTIDListeners) {
            listener.onTTIDReady(ttid);
        }
    }
}
