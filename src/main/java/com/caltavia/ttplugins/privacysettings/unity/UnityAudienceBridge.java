package com.caltavia.ttplugins.privacysettings.unity;

import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/**
 * What reaches Unity when the consent or the audience changes, and the request to show the game's
 * privacy settings form.
 */
public class UnityAudienceBridge {
    private final TTPUnityMessenger mUnityMessenger;

    public UnityAudienceBridge(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    public void onConsentChanged(ConsentType consent) {
        mUnityMessenger.unitySendMessage("OnConsentChanged", consent.toString());
    }

    public void onAudienceModeChanged(AudienceMode audienceMode) {
        mUnityMessenger.unitySendMessage("OnAudienceModeChanged", audienceMode.toString());
    }

    public void showPrivacySettings() {
        mUnityMessenger.unitySendMessage("OnShowPrivacySettings", "");
    }
}
