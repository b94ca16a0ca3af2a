/*
 * The constructor reads the privacy section, falling back to an empty object so that every default
 * applies, and loads the stored age. getAudienceMode maps the mode string and the age to an
 * AudienceMode, and isUnderAged is true only for CHILDREN and MIXED_CHILDREN. The age, local
 * storage, analytics and listener fields are public, and this class neither writes the age nor
 * calls the listeners.
 */
package com.caltavia.ttplugins.privacysettings.audience;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The game's audience from the "privacySettings" configuration ("audienceMode": "children",
 * "non-children" or "mixed") and, in a mixed audience, the player's age, kept in local storage
 * under "ttpAge". An age below "ageLimit" counts as a child; -1 means the age is not known yet.
 */
public class AudienceState {
    public static final int UNKNOWN_AGE = -1;
    private static final String MIXED = "mixed";
    private static final String CHILDREN = "children";

    public int age;
    public final String audienceModeStr;
    public final TTPLocalStorage localStorage;
    public final ArrayList<TTPIageSetListener> listeners = new ArrayList<>();
    public final Analytics analytics;
    private final int mAgeLimit;

    public AudienceState(TTPServiceManager.ServiceMap serviceMap, JSONObject dependencyParams) {
        JSONObject configuration = serviceMap.getService(TTPConfiguration.class).getConfiguration("privacySettings");
        if (configuration == null) {
            configuration = new JSONObject();
        }
        // Any string other than exactly "children" or "mixed", matched case-sensitively, gives
        // NON_CHILDREN.
        audienceModeStr = configuration.optString("audienceMode", "non-children");
        mAgeLimit = configuration.optInt("ageLimit", 13);
        localStorage = serviceMap.getService(TTPLocalStorage.class);
        analytics = serviceMap.getService(Analytics.class);
        // The age is stored as a long and cast to int here.
        age = (int) localStorage.getLong("ttpAge", UNKNOWN_AGE);
    }

    public AudienceMode getAudienceMode() {
        if (CHILDREN.equals(audienceModeStr)) {
            return AudienceMode.CHILDREN;
        }
        if (!MIXED.equals(audienceModeStr)) {
            return AudienceMode.NON_CHILDREN;
        }
        if (age == UNKNOWN_AGE) {
            return AudienceMode.MIXED_UNKNOWN;
        }
        // Example: with ageLimit 13, an age of 12 gives MIXED_CHILDREN and an age of 13 gives
        // MIXED_NON_CHILDREN.
        return age < mAgeLimit ? AudienceMode.MIXED_CHILDREN : AudienceMode.MIXED_NON_CHILDREN;
    }

    public boolean isUnderAged() {
        AudienceMode mode = getAudienceMode();
        return mode == AudienceMode.CHILDREN || mode == AudienceMode.MIXED_CHILDREN;
    }
}
