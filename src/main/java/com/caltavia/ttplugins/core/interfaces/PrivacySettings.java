/*
 * Gathers the player's privacy state: consent as a ConsentType or a string, the GDPR and CCPA
 * jurisdictions, the advertising id, the stored TCF string, a map of privacy values, and the age
 * together with the audience mode. Setters for age and consent sit alongside listeners for consent
 * changes and for the consent form, and forgetUser.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;

import java.util.HashMap;

public interface PrivacySettings {
    interface Listener {
        void onConsentChanged(ConsentType consent);
    }

    interface ConsentFormListener {
        void onConsentFormShown();

        void onConsentFormClosed();
    }

    boolean canTrackUser();

    String getConsentTCFStringFromSharedPreferences();

    HashMap<String, Object> getPrivacyMap();

    String getAdvertisingId();

    ConsentType getConsent();

    String getConsentStr();

    int getAge();

    boolean isUnderAged();

    AudienceMode getAudienceMode();

    String getAudienceModeStr();

    boolean hasUserConsentedToPersonalizedAds();

    boolean hasUserGrantedConsentToPersonalData();

    boolean isCcpaDoNotSellMode();

    boolean isCcpaJurisdiction();

    boolean isGdprJurisdiction();

    boolean gotConsent(ConsentType consentType);

    boolean shouldShowAgeGate();

    boolean shouldShowPrivacySettings();

    void setAge(int age);

    void setConsent(ConsentType consent);

    void showPrivacySettings();

    void addListener(Listener listener);

    void addConsentFormListener(ConsentFormListener listener);

    String getVersion();

    /**
     * This overload of addListener takes the listener told when an age is set in mixed mode, not
     * the consent Listener.
     */
    void addListener(TTPIageSetListener listener);

    void forgetUser();
}
