/*
 * Wraps Firebase Remote Config and reports its values to a listener as JSON. Construction applies
 * fetch settings; if that succeeds a load runs, otherwise the listener only receives the current
 * values. A load sets the bundled defaults, hands the listener a pre-fetch snapshot, then fetches
 * and activates. It finishes with an update snapshot and a fetch-finished call carrying elapsed
 * seconds, a success flag and any fetch exception. Snapshots drop statically sourced values and
 * turn each string into a typed object.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import org.json.JSONException
import org.json.JSONObject

class FirebaseRemoteConfigFetcher(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val appInfo: TTPAppInfo,
    private val listener: FirebaseRemoteConfigFetcherListener,
) {
    /**
     * getInstance returns the instance of the default Firebase app, so the settings and defaults
     * applied here reach every user of that instance.
     */
    private val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        // When applying the settings fails, onConfigFetchFinished is never called, because only
        // loadConfig calls it.
        setConfigSettings { if (it) loadConfig() else sendConfigToListener() }
    }

    /**
     * Settings are not applied again here, so the fetch keeps the configured minimum interval and
     * may be answered from Firebase's cache.
     */
    fun forceReload() = loadConfig()

    private fun sendConfigToListener() {
        listener.onConfigUpdate(getFirebaseConfigAsJson())
    }

    private fun getFirebaseConfigAsJson(): JSONObject =
        JSONObject().apply {
            // `all` lists keys from the defaults and the active values; a static key maps to null,
            // and org.json's put with null removes the key, so it is left out.
            firebaseRemoteConfig.all.forEach { entry ->
                put(entry.key, getValueNotStatic(entry.key)?.asCorrectObject())
            }
        }

    // Values coming from the static source are Firebase's built-in fallbacks and are treated as absent.
    private fun getValueNotStatic(key: String): FirebaseRemoteConfigValue? {
        return firebaseRemoteConfig[key].let {
            if (it.source != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) it else null
        }
    }

    private fun loadConfig() {
        // The pre-fetch snapshot is taken once the bundled defaults are in place, and the fetch
        // starts after it.
        val defaultsSet = setDefaultConfig()
            .addOnCompleteListener { listener.configPreFetch(getFirebaseConfigAsJson()) }
        // Elapsed time is reported in seconds, for example 2350 ms becomes 2.35.
        val beginTime = TTPUtils.nowInMillis()
        TTPBreadCrumbs.writeBreadCrumb("remoteConfigStartDownload:")
        Stopwatch.stopwatchInstance.start("RCFetch")
        Stopwatch.stopwatchInstance.start("RCTotal")
        // continueWithTask runs the fetch once the defaults task completes, whether or not setting
        // the defaults succeeded.
        defaultsSet.continueWithTask { firebaseRemoteConfig.fetch() }
            .addOnCompleteListener { fetchTask ->
                synchronized(this) {
                    if (fetchTask.isSuccessful) {
                        // The activation callback runs later, after the synchronized block has
                        // ended.
                        firebaseRemoteConfig.activate().addOnCompleteListener { activateTask ->
                            Stopwatch.stopwatchInstance.stop("RCFetch")
                            // A successful fetch with a failed activation still sends a snapshot
                            // and reports success false with a null exception.
                            val message = if (activateTask.isSuccessful) {
                                "remoteConfigDownloaded"
                            } else { "remoteConfigActivationFailed" }
                            TTPBreadCrumbs.writeBreadCrumb(message)
                            sendConfigToListener()
                            val loadTime =
                                (TTPUtils.nowInMillis() - beginTime).toDouble() / 1000
                            listener.onConfigFetchFinished(loadTime, activateTask.isSuccessful, null)
                        }
                    } else {
                        TTPBreadCrumbs.writeBreadCrumb("remoteConfigFetchFailed")
                        // After a failed fetch the snapshot holds whatever is active: the defaults
                        // or earlier activated values.
                        sendConfigToListener()
                        val loadTime =
                            (TTPUtils.nowInMillis() - beginTime).toDouble() / 1000
                        listener.onConfigFetchFinished(loadTime, false, fetchTask.exception)
                    }
                }
            }
    }

    private fun setDefaultConfig(): Task<Void> {
        val fileUtils: TTPFileUtils = serviceMap.getService(TTPFileUtils::class.java)
        val rawDefaults = fileUtils.getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo)
        // If the defaults JSON cannot be parsed, no defaults are set, so keys without fetched
        // values come out static and are dropped.
        val defaultMap = try {
            TTPUtils.jsonKeyValueToMap(rawDefaults)
        } catch (e: JSONException) {
            e.printStackTrace()
            mapOf()
        }
        return firebaseRemoteConfig.setDefaultsAsync(defaultMap)
    }

    private fun setConfigSettings(callback: (Boolean) -> Unit) {
        val configSettings = remoteConfigSettings {
            // Debug builds use 0, so every fetch goes to the backend; otherwise 10 * 60 = 600
            // seconds.
            minimumFetchIntervalInSeconds = if (TTPUtils.isDebugMode()) {
                0L
            } else {
                MINIMUM_FETCH_INTERVAL_IN_SECONDS
            }
            // A fetch that takes longer than this fails and goes through the failure branch.
            fetchTimeoutInSeconds = FETCH_TIMEOUT_IN_SECONDS
        }
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            .addOnCompleteListener { callback(it.isSuccessful) }
    }

    // Tries JSON object, boolean, long and double in turn, falling back to the raw string.
    private fun FirebaseRemoteConfigValue.asCorrectObject(): Any {
        val stringValue = this.asString()

        runCatching { return JSONObject(stringValue) }
        // asBoolean accepts more spellings than true and false, so the guard keeps "1" from
        // becoming a boolean; "1" then becomes Long 1.
        if (stringValue.equals("true", ignoreCase = true)
            || stringValue.equals("false", ignoreCase = true)
        ) {
            runCatching { return this.asBoolean() }
        }
        runCatching { return this.asLong() }
        // For example, "3.5" fails asLong and becomes Double 3.5, while "[1,2]" fails every parse
        // and stays a String.
        runCatching { return this.asDouble() }
        return this.asString()
    }

    companion object {
        private const val MINIMUM_FETCH_INTERVAL_IN_SECONDS = 10L * 60
        private const val FETCH_TIMEOUT_IN_SECONDS = 10L
    }
}
