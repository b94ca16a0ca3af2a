/*
 * Answers privacy, consent, audience and TTID queries by delegating to an AudienceState, which
 * holds age and audience mode, and to a TTPConsent built over it. The constructor creates a
 * UnityAudienceBridge only when a Unity messenger service is present; otherwise TTPConsent
 * receives null. Several answers are derived here from the consent type, such as gotConsent,
 * isCcpaDoNotSellMode, shouldShowPrivacySettings and getPrivacyMap. setAge writes the audience
 * state's fields directly, persists the age, notifies age listeners and logs an analytics event.
 */
package com.caltavia.ttplugins.privacysettings;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.privacysettings.audience.AudienceState;
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent;
import com.caltavia.ttplugins.privacysettings.unity.UnityAudienceBridge;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TTPPrivacySettings implements PrivacySettings, TTIDProvider, TTPService {
    public final AudienceState audienceState;
    public final TTPConsent consent;

    public TTPPrivacySettings(TTPServiceManager.ServiceMap serviceMap, JSONObject dependencyParams) {
        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);

        UnityAudienceBridge unityAudienceBridge = null;
        if (unityMessenger != null) {
            unityAudienceBridge = new UnityAudienceBridge(unityMessenger);
        }

        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject configurationJson = configuration.getConfiguration("privacySettings");

        // The audience state is created first because TTPConsent takes it as a constructor
        // argument.
        this.audienceState = new AudienceState(serviceMap, dependencyParams);

        this.consent = new TTPConsent(serviceMap, this.audienceState, configurationJson, dependencyParams, false, unityAudienceBridge);
    }


    @Override
    public boolean canTrackUser() {
        return this.consent.canTrackUser();
    }

    @Override
    public String getConsentTCFStringFromSharedPreferences() {
        return this.consent.getConsentTCFStringFromSharedPreferences();
    }

    @Override
    public HashMap<String, Object> getPrivacyMap() {
        HashMap<String, Object> cacheMap = new HashMap();
        // Child-directed treatment is flagged for both CHILDREN and MIXED_CHILDREN. For example, a
        // MIXED_CHILDREN audience with NPA consent gives tagForChildDirectedTreatment true, isUA
        // false, gotConsent false and isInEU true.
        cacheMap.put("tagForChildDirectedTreatment", this.getAudienceMode() == AudienceMode.CHILDREN || this.getAudienceMode() == AudienceMode.MIXED_CHILDREN);
        cacheMap.put("isUA", ConsentType.UA == this.getConsent());
        cacheMap.put("gotConsent", this.gotConsent(this.getConsent()));
        cacheMap.put("version", this.getVersion());
        // isInEU is inferred from the consent type alone: every type except NE counts as inside
        // the EU.
        cacheMap.put("isInEU", ConsentType.NE != this.getConsent());
        cacheMap.put("isCcpaJurisdiction", this.isCcpaJurisdiction());
        cacheMap.put("shouldSetProvidersConsent", this.consent.getShouldSetProvidersConsent());
        return cacheMap;
    }

    @Override
    public String getAdvertisingId() {
        return this.consent.getAdvertisingId();
    }

    @Override
    public ConsentType getConsent() {
        return this.consent.getConsent();
    }

    @Override
    public String getConsentStr() {
        // The string form is the enum constant's toString of the current consent.
        return this.consent.getConsent().toString();
    }

    @Override
    public int getAge() {
        // Read straight from the state field, so this returns whatever the last setAge or
        // AudienceState's own setup left there.
        return this.audienceState.age;
    }

    @Override
    public boolean isUnderAged() {
        return this.audienceState.isUnderAged();
    }

    @Override
    public AudienceMode getAudienceMode() {
        return this.audienceState.getAudienceMode();
    }

    @Override
    public String getAudienceModeStr() {
        return this.audienceState.audienceModeStr;
    }

    @Override
    public boolean hasUserConsentedToPersonalizedAds() {
        return this.consent.hasUserConsentedToPersonalizedAds();
    }

    @Override
    public boolean hasUserGrantedConsentToPersonalData() {
        return this.consent.hasUserGrantedConsentToPersonalData();
    }

    @Override
    public boolean isCcpaDoNotSellMode() {
        // Both conditions must hold. Within CCPA jurisdiction, NPA or UA gives true and PA gives
        // false; outside the jurisdiction the result is always false.
        return this.isCcpaJurisdiction() && (this.consent.getConsent() == ConsentType.NPA || this.consent.getConsent() == ConsentType.UA);
    }

    @Override
    public boolean isCcpaJurisdiction() {
        return this.consent.isCcpaJurisdiction();
    }

    @Override
    public boolean isGdprJurisdiction() {
        return this.consent.isGdprJurisdiction();
    }

    @Override
    public boolean gotConsent(ConsentType consentType) {
        // Only NE and PA count as consent; every other type, including NPA and UA, does not.
        return consentType == ConsentType.NE || consentType == ConsentType.PA;
    }

    @Override
    public boolean shouldShowAgeGate() {
        // The age gate is needed only while the audience mode is undecided (MIXED_UNKNOWN).
        return this.audienceState.getAudienceMode() == AudienceMode.MIXED_UNKNOWN;
    }

    @Override
    public boolean shouldShowPrivacySettings() {
        // The settings screen is offered only to users with an explicit NPA or PA choice, not to
        // NE or UA.
        return this.consent.getConsent() == ConsentType.NPA || this.consent.getConsent() == ConsentType.PA;
    }

    @Override
    public void setAge(int age) {
        AudienceState state = this.audienceState;
        // Age listeners are only notified when the age is set while the audience mode is still undecided.
        boolean wasMixedUnknown = state.getAudienceMode() == AudienceMode.MIXED_UNKNOWN;
        state.age = age;
        // Persisted under "ttpAge" as a long, so the age survives restarts independently of the
        // in-memory field.
        state.localStorage.setLong("ttpAge", age);
        if (wasMixedUnknown) {
            // These are the listeners added through addListener(TTPIageSetListener); each is
            // called in list order on the caller's thread.
            ArrayList<?> listeners = state.listeners;
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                ((TTPIageSetListener) listeners.get(i)).ageWasSetInMixedMode();
            }
        }
        // The ageGate event is logged on every setAge, whatever the previous mode was, and skipped
        // when no analytics service is available.
        Analytics analytics = state.analytics;
        if (analytics != null) {
            analytics.logEvent(3L, "ageGate", null, false, true);
        }
    }

    @Override
    public void setConsent(ConsentType consent) {
        this.consent.setConsent(consent);
    }

    public void setConsent(String consent) {
        // The string is converted with ConsentType.fromString before being passed to the same
        // TTPConsent setter as the enum overload.
        this.consent.setConsent(ConsentType.fromString(consent));
    }

    @Override
    public void showPrivacySettings() {
        this.consent.showPrivacySettings();
    }

    @Override
    public void addListener(PrivacySettings.Listener listener) {
        this.consent.registerToConsent(listener);
    }

    @Override
    public void addConsentFormListener(PrivacySettings.ConsentFormListener listener) {
        this.consent.addConsentFormListener(listener);
    }

    @Override
    public String getVersion() {
        return this.consent.getVersion();
    }

    @Override
    public void addListener(TTPIageSetListener listener) {
        // Listeners added here are the ones setAge notifies when an age is set while the mode is
        // MIXED_UNKNOWN.
        this.audienceState.listeners.add(listener);
    }

    @Override
    public void forgetUser() {
        this.consent.forgetUser();
    }

    @Override
    public String getTTID() {
        return this.consent.getTTID();
    }

    @Override
    public void registerToTTID(TTIDProvider.Listener listener) {
        this.consent.registerToTTID(listener);
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("6.4.0.97.1");
    }
}
