/*
 * Registry of analytics event names, grouped by feature into static nested classes, plus
 * allEvents, one HashSet that gathers the listed names for exact-string membership checks. The
 * names follow several styles: camelCase, snake_case and capitalised phrases with spaces. A lookup
 * must match the stored text exactly, including case and spaces. Each constant is a compile-time
 * String constant, so code using one gets the value copied in when it is compiled and must be
 * rebuilt if a value changes. Field names such as AD_REQUEST and AD_IMPRESSION recur across groups
 * with different values, so refer to them through their group.
 */
package com.caltavia.ttplugins.core.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TTPEvents {
    /**
     * Values here are camelCase except AD_IMPRESSION. Its value "ad_impression" is snake_case and
     * differs from Interstitial.AD_IMPRESSION, OpenAds.AD_IMPRESSION and
     * CrossPromotion.AD_IMPRESSION.
     */
    public static class AdEvents {
        public static final String AD_SHOW = "adShow";
        /**
         * Banners, CrossPromotion and Interstitial each have their own AD_REQUEST with a different
         * value. A static on-demand import of more than one of these groups makes the simple name
         * AD_REQUEST ambiguous where it is used.
         */
        public static final String AD_REQUEST = "adRequest";
        public static final String AD_CLOSED = "adClosed";
        public static final String AD_IS_READY = "adIsReady";
        public static final String AD_DISPLAY_TIME = "adDisplayTime";
        public static final String GAME_AD_LOCATION = "gameAdLocation";
        public static final String AD_LOADED_RESPONSE_INFO = "adLoadedResponseInfo";
        public static final String FORWARD_CONSENT_MODE = "forwardConsentMode";
        public static final String UI_INTERACTION = "uiInteraction";
        public static final String AD_SHOW_FAILED = "adShowFailed";
        public static final String AD_IMPRESSION = "ad_impression";
        public static final String DEBUG_CURRENT_AD_SHOW = "debugCurrentAdShow";
        public static final String FLOOR_KEY_MISMATCHED = "floorKeyMismatched";
    }
    /**
     * This class shares its simple name with the AppsFlyer interface in core.interfaces. A class
     * importing that interface, as TTPBilling does, must write TTPEvents.AppsFlyer for these
     * constants.
     */
    public static class AppsFlyer {

        public static final String ATTRIBUTION = "appsFlyerAttribution";
        /**
         * The two DEBUG values carry a "ttpDebug" prefix, and MMP_SERVER_ATTRIBUTION_NOT_FOUND has
         * no AppsFlyer prefix, so the values share no common stem.
         */
        public static final String DEBUG_FAILED_INIT_TRACKING = "ttpDebugFailedToInitTracking";
        public static final String DEBUG_LOG_EVENT_FAILED = "ttpDebugAFLogEventFailed";
        public static final String MMP_SERVER_ATTRIBUTION_NOT_FOUND = "serverAttributionNotFound";
    }

    /**
     * Values are phrases with spaces and capitals, unlike the camelCase values in AdEvents, and
     * allEvents lookups must use them verbatim.
     */
    public static class Banners {
        public static final String AD_REQUEST = "Banner Ad Request";
        public static final String DEBUG_VIEW_NULL = "debugViewNull";
    }

    /**
     * This class also shares its simple name with the Billing interface, so write
     * TTPEvents.Billing where both are in scope.
     */
    public static class Billing {

        /**
         * The bare word "transaction" is distinct from Unity.IAP_TRANSACTION and
         * Unity.VIRTUAL_CURRENCY_TRANSACTION.
         */
        public static final String TRANSACTION = "transaction";
        public static final String RECEIPT_STATUS = "receiptStatus";

        public static final String REPORT_VALID_PURCHASE = "reportValidPurchase";
        /**
         * This constant is not added to allEvents, so allEvents.contains("purchaseReported")
         * returns false.
         */
        public static final String PURCHASE_REPORTED = "purchaseReported";
    }

    /**
     * All four values share the "Cross Promotion " prefix, space included, which keeps them
     * distinct from the similarly named Interstitial and AdEvents values.
     */
    public static class CrossPromotion {
        public static final String AD_REQUEST = "Cross Promotion Ad Request";
        public static final String AD_IMPRESSION = "Cross Promotion Ad Impression";
        public static final String AD_IS_READY = "Cross Promotion Ad Is Ready";
        public static final String AD_CLICK = "Cross Promotion Ad Click";
    }

    /**
     * Most values start with "firebase", but FIREBASE_CUSTOM_AD_IMPRESSION is
     * "custom_ad_impression" and FIREBASE_CONSENT_TCFS_STRING starts with "ttp". A prefix test on
     * the values therefore does not find the whole group.
     */
    public static class Firebase {

        public static final String RECEIVED_CONFIG_EMPTY = "firebaseReceivedConfigEmpty";
        public static final String INSTALLATION = "firebaseInstallation";
        public static final String REMOTE_CONFIG_TIMING = "firebaseRemoteConfigTiming";
        public static final String TIMEOUT_REACHED = "firebaseTimeoutReached";
        public static final String RECEIVED_CONFIG_DIFF = "firebaseReceivedConfigDiff";
        public static final String RECEIVED_CONFIG_LOCAL = "firebaseReceivedConfigLocal";
        public static final String RECEIVED_CONFIG_FIREBASE = "firebaseReceivedConfigFirebase";
        public static final String REMOTE_CONFIG_REQUEST = "firebaseRemoteConfigRequest";
        public static final String REMOTE_CONFIG_ERROR = "firebaseRemoteConfigError";
        public static final String FIREBASE_CUSTOM_AD_IMPRESSION = "custom_ad_impression";
        public static final String FIREBASE_CONSENT_TCFS_STRING = "ttpConsentTcfString";
        /**
         * This differs from REMOTE_CONFIG_TIMING only by the trailing s, and the two are separate
         * entries in allEvents.
         */
        public static final String REMOTE_CONFIG_TIMINGS = "firebaseRemoteConfigTimings";
        public static final String SIGNALS_SET_IN_SESSION = "signalsSetInSession";
    }

    /**
     * Values here mix snake_case, camelCase and one capitalised value, "ApplicationInstalled". The
     * three FIREBASE_REMOTE_CONFIG values sit here rather than in Firebase.
     */
    public static class General {
        public static final String AB_TEST = "abTest";

        public static final String TTP_INITIALIZED = "ttplugins_initialized";
        public static final String ON_STOP = "onStop";
        public static final String APPLICATION_INSTALLED = "ApplicationInstalled";
        public static final String GAME_STARTED = "game_started";
        public static final String FIREBASE_REMOTE_CONFIG = "firebaseRemoteConfig";
        public static final String FIREBASE_REMOTE_CONFIG_CLOK = "firebaseRemoteConfig_clok";
        public static final String FIREBASE_REMOTE_CONFIG_DEBUG = "firebaseRemoteConfig_debug";
        public static final String USER_AD_REVENUE = "user_ad_revenue";
        public static final String PUSH_NOTIFICATION_ENTRY = "ttpPushNotificationEntry";
        /**
         * The two session-start values share a stem and differ only in their suffix, so each is
         * its own set entry.
         */
        public static final String SESSION_STARTED_INITIAL = "session_started_initial";
        public static final String SESSION_STARTED_2ND_TRY = "session_started_2nd_try";
    }

    /**
     * Values are capitalised phrases, except FAKE_IMPRESSION and AD_TIMING, which are camelCase.
     */
    public static class Interstitial {


        public static final String AD_REQUEST = "Interstitial Ad Request";
        public static final String AD_IS_READY = "Interstitial Ad Is Ready";
        public static final String AD_IMPRESSION = "Interstitial Ad Impression";
        public static final String AD_CLICK = "Interstitial Ad Click";
        public static final String FAKE_IMPRESSION = "fakeImpression";
        public static final String AD_TIMING = "interstitialAdTiming";
    }

    /**
     * This group has a single constant, and its value starts with an upper-case P, so a lower-case
     * lookup misses it.
     */
    public static class PopupMgr {
        public static final String BUILD_CONFIG = "PopUpManagerBuildConfig";
    }

    /**
     * This class shares its simple name with the PrivacySettings interface that TTPBilling
     * imports, so qualify it as TTPEvents.PrivacySettings when both are in scope. The value of
     * UMP_CONSENT_LOAD_FORM_ERROR does not follow its field name, so search for the constant
     * rather than its text.
     */
    public static class PrivacySettings {

        public static final String AGE_GATE = "ageGate";
        public static final String CONSENT_URL_IS_NULL = "consentUrlIsNull";
        public static final String DISPLAY_CONSENT_FORM = "displayConsentForm";
        public static final String SET_CONSENT = "setConsent";
        public static final String UMP_CONSENT = "ttpUmpConsentForm";
        public static final String UMP_CONSENT_LOAD_FORM_ERROR = "clDumpLoadConsentFormFailure";
    }
    /**
     * This is the largest group, with 31 constants, all of them listed in allEvents.
     * RV_AVAILABLE's value is "rvOffer" rather than one derived from the field name, and
     * UNITY_SERVICES_FAILED's value carries a "ttpDebug" prefix.
     */
    public static class Unity{

        public static final String LOADING_TIME = "loadingTime";
        public static final String GAME_POPUP = "gamePopup";
        public static final String SAVE_STATE = "saveState";
        public static final String SAVE_STATE_ERROR = "saveStateError";
        public static final String FORCE_UPDATE_RESPONSE = "forceUpdateResponse";
        public static final String FORCE_UPDATE_POPUP = "forceUpdatePopup";
        public static final String GAME_SESSION_STARTED = "gameSessionStarted";
        public static final String VIRTUAL_CURRENCY_TRANSACTION = "virtualCurrencyTransaction";
        public static final String VIRTUAL_CURRENCY_DELTA = "virtualCurrencyDelta";
        public static final String MAIN_SCREEN = "mainScreen";
        public static final String EXCLUDE_FROM_AB_TEST = "excludeFromABTest";
        public static final String LEVEL_UP = "levelUp";
        public static final String MISSION_STARTED = "missionStarted";
        public static final String MISSION_COMPLETED = "missionCompleted";
        public static final String MISSION_ABANDONED = "missionAbandoned";
        public static final String MISSION_FAILED = "missionFailed";
        public static final String MINI_LEVEL_STARTED = "miniLevelStarted";
        public static final String MINI_LEVEL_COMPLETED = "miniLevelCompleted";
        public static final String MINI_LEVEL_FAILED = "miniLevelFailed";
        public static final String BLENDED_OBJECT_ON_SCREEN = "blendedObjectOnScreen";
        public static final String BLENDED_OBJECT_OFF_SCREEN = "blendedObjectOffScreen";
        public static final String SUBSCRIPTION_STARTED = "subscriptionStarted";
        public static final String RATE_US_BUTTON = "rateUsButton";
        public static final String RATE_US_POPUP = "rateUsPopup";
        public static final String UNITY_SERVICES_FAILED = "ttpDebugUnityServicesFailed";
        public static final String SHOP_ENTERED = "shopEntered";
        public static final String RV_AVAILABLE = "rvOffer";
        public static final String IAP_TRANSACTION = "iapTransaction";
        public static final String TUTORIAL_STEP = "tutorialStep";
        public static final String USER_RESTORED_FROM_GAME = "userRestoredFromGame";
        /**
         * This is the only snake_case value in Unity, and it is separate from General.AB_TEST,
         * whose value is "abTest".
         */
        public static final String AB_TEST_PRODUCT = "ab_test_product";
    }

    /**
     * Values are capitalised phrases; PAGE_USAGE's value contains a slash and spaces and must be
     * matched exactly.
     */
    public static class Promotion {

        public static final String AD_UNIT_CLICK = "Promotion Page Ad Unit Click";
        public static final String AD_UNIT_VIEW = "Promotion Page Ad Unit View";
        public static final String PAGE_USAGE = "TT Stand Usage / Duration";
    }

    /**
     * AD_TIMING is camelCase; the other four values are capitalised phrases starting with
     * "Rewarded Ads".
     */
    public static class RewardedAd {
        public static final String AD_TIMING = "rvAdTiming";
        public static final String AD_IS_READY = "Rewarded Ads Ad Is Ready";
        public static final String VIEW = "Rewarded Ads View";
        public static final String REWARD_ACHIEVED = "Rewarded Ads Reward Achieved";
        public static final String COMPLETE_VIEW = "Rewarded Ads Complete View";


    }

    /**
     * Values are camelCase except AD_IMPRESSION, which is a capitalised phrase.
     * HANDLE_CACHING_CALLED and CACHE_AD_CALLED lack the "openAds" prefix that the other camelCase
     * values carry.
     */
    public static class OpenAds {
        public static final String ON_START = "openAdsOnStart";
        public static final String ON_RESUME = "openAdsOnResume";
        public static final String LOAD_AD = "openAdsLoadAd";
        public static final String REACHED_TIMEOUT = "openAdsReachedTimeout";
        public static final String HANDLE_CACHING_CALLED = "handleCachingCalled";
        public static final String CACHE_AD_CALLED = "cacheAdCalled";
        public static final String WILL_NOT_SHOW = "openAdsWillNotShow";
        public static final String AD_IMPRESSION = "OpenAds Ad Impression";

    }

    /**
     * The set is built once, when TTPEvents is first initialised, from 111 listed names; no two
     * listed values are equal, so it holds 111 entries. The final modifier fixes only the
     * reference, so the HashSet can still be changed at run time. A new nested constant is not
     * included unless it is also added to this list.
     */
    public static final Set<String> allEvents = new HashSet<>(Arrays.asList(
            // General
            General.AB_TEST,
            General.APPLICATION_INSTALLED,
            General.GAME_STARTED,
            General.FIREBASE_REMOTE_CONFIG,
            General.FIREBASE_REMOTE_CONFIG_CLOK,
            General.FIREBASE_REMOTE_CONFIG_DEBUG,
            General.ON_STOP,
            General.TTP_INITIALIZED,
            General.USER_AD_REVENUE,
            General.PUSH_NOTIFICATION_ENTRY,
            General.SESSION_STARTED_INITIAL,
            General.SESSION_STARTED_2ND_TRY,

            // Ads
            AdEvents.AD_CLOSED,
            AdEvents.AD_SHOW,
            AdEvents.AD_REQUEST,
            AdEvents.AD_IS_READY,
            AdEvents.AD_DISPLAY_TIME,
            AdEvents.GAME_AD_LOCATION,
            AdEvents.AD_LOADED_RESPONSE_INFO,
            AdEvents.FORWARD_CONSENT_MODE,
            AdEvents.UI_INTERACTION,
            AdEvents.AD_SHOW_FAILED,
            AdEvents.AD_IMPRESSION,
            AdEvents.DEBUG_CURRENT_AD_SHOW,
            AdEvents.FLOOR_KEY_MISMATCHED,

            Interstitial.FAKE_IMPRESSION,
            Interstitial.AD_REQUEST,
            Interstitial.AD_IS_READY,
            Interstitial.AD_IMPRESSION,
            Interstitial.AD_CLICK,
            Interstitial.AD_TIMING,

            RewardedAd.AD_TIMING,
            RewardedAd.AD_IS_READY,
            RewardedAd.VIEW,
            RewardedAd.REWARD_ACHIEVED,
            RewardedAd.COMPLETE_VIEW,

            OpenAds.ON_START,
            OpenAds.ON_RESUME,
            OpenAds.LOAD_AD,
            OpenAds.AD_IMPRESSION,
            OpenAds.REACHED_TIMEOUT,
            OpenAds.HANDLE_CACHING_CALLED,
            OpenAds.CACHE_AD_CALLED,
            OpenAds.WILL_NOT_SHOW,

            AppsFlyer.ATTRIBUTION,
            AppsFlyer.DEBUG_FAILED_INIT_TRACKING,
            AppsFlyer.DEBUG_LOG_EVENT_FAILED,
            AppsFlyer.MMP_SERVER_ATTRIBUTION_NOT_FOUND,

            Banners.AD_REQUEST,
            Banners.DEBUG_VIEW_NULL,

            Billing.TRANSACTION,
            Billing.RECEIPT_STATUS,
            Billing.REPORT_VALID_PURCHASE,

            CrossPromotion.AD_REQUEST,
            CrossPromotion.AD_IMPRESSION,
            CrossPromotion.AD_IS_READY,
            CrossPromotion.AD_CLICK,

            Firebase.RECEIVED_CONFIG_EMPTY,
            Firebase.RECEIVED_CONFIG_FIREBASE,
            Firebase.RECEIVED_CONFIG_DIFF,
            Firebase.RECEIVED_CONFIG_LOCAL,
            Firebase.REMOTE_CONFIG_TIMING,
            Firebase.TIMEOUT_REACHED,
            Firebase.INSTALLATION,
            Firebase.REMOTE_CONFIG_REQUEST,
            Firebase.REMOTE_CONFIG_ERROR,
            Firebase.FIREBASE_CUSTOM_AD_IMPRESSION,
            Firebase.FIREBASE_CONSENT_TCFS_STRING,
            Firebase.REMOTE_CONFIG_TIMINGS,
            Firebase.SIGNALS_SET_IN_SESSION,

            PopupMgr.BUILD_CONFIG,

            PrivacySettings.AGE_GATE,
            PrivacySettings.CONSENT_URL_IS_NULL,
            PrivacySettings.DISPLAY_CONSENT_FORM,
            PrivacySettings.SET_CONSENT,
            PrivacySettings.UMP_CONSENT,
            PrivacySettings.UMP_CONSENT_LOAD_FORM_ERROR,

            Promotion.PAGE_USAGE,
            Promotion.AD_UNIT_VIEW,
            Promotion.AD_UNIT_CLICK,

            Unity.LOADING_TIME,
            Unity.GAME_POPUP,
            Unity.SAVE_STATE,
            Unity.SAVE_STATE_ERROR,
            Unity.FORCE_UPDATE_RESPONSE,
            Unity.FORCE_UPDATE_POPUP,
            Unity.GAME_SESSION_STARTED,
            Unity.VIRTUAL_CURRENCY_TRANSACTION,
            Unity.VIRTUAL_CURRENCY_DELTA,
            Unity.MAIN_SCREEN,
            Unity.EXCLUDE_FROM_AB_TEST,
            Unity.LEVEL_UP,
            Unity.MISSION_STARTED,
            Unity.MISSION_COMPLETED,
            Unity.MISSION_ABANDONED,
            Unity.MISSION_FAILED,
            Unity.MINI_LEVEL_STARTED,
            Unity.MINI_LEVEL_COMPLETED,
            Unity.MINI_LEVEL_FAILED,
            Unity.BLENDED_OBJECT_ON_SCREEN,
            Unity.BLENDED_OBJECT_OFF_SCREEN,
            Unity.SUBSCRIPTION_STARTED,
            Unity.RATE_US_BUTTON,
            Unity.RATE_US_POPUP,
            Unity.UNITY_SERVICES_FAILED,
            Unity.SHOP_ENTERED,
            Unity.RV_AVAILABLE,
            Unity.IAP_TRANSACTION,
            Unity.TUTORIAL_STEP,
            Unity.USER_RESTORED_FROM_GAME,
            Unity.AB_TEST_PRODUCT));
}
