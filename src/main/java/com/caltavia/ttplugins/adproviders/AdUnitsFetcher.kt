/*
 * Runs a script's getAdUnits function through a new JS execution manager and turns its JSON reply
 * into a TTPDynamicModeAdUnitConfiguration, which is passed to the callback. An empty reply or
 * unparsable JSON gives an empty configuration with a null no-floor unit. The manager is destroyed
 * as soon as the reply arrives, before parsing.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPJsExecutionManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import org.json.JSONObject

internal abstract class AdUnitsFetcher {
    companion object {
        /** Parses `getAdUnits()` top-level arrays into non-empty id strings. */
        private fun optStringList(json: JSONObject, key: String): List<String> {
            // A missing key, or a value that is not an array, gives an empty list.
            val arr = json.optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                // Non-string and empty entries are skipped, so ["a", 3, "", "b"] becomes ["a",
                // "b"].
                val v = arr.opt(i)
                (v as? String)?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
            }
            return out
        }

        /** Fetches and parses the algorithm's ad units via JS execution. */
        fun fetchAdUnits(
            activity: Activity,
            algorithmPath: String,
            callback: AdUnitsCallback
        ) {
            Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits algorithmPath=$algorithmPath")
            // A manager is created and initialized for each fetch with the algorithm path.
            val js = TTPJsExecutionManager().apply { initialize(activity, algorithmPath, 1) }
            js.call(
                "getAdUnits",
                emptyList<Any>()
            ) { raw ->
                js.destroy()
                val config = if (raw.isEmpty())
                    // An empty reply gives empty floor lists and no no-floor unit.
                    TTPDynamicModeAdUnitConfiguration(emptyList(), null)
                else
                    runCatching { JSONObject(raw) }.getOrNull()?.let { json ->
                        val noFloorAdUnit =
                            if (json.isNull("noFloorAdUnit")) null else
                                json.optString("noFloorAdUnit").takeIf { it.isNotEmpty() }
                        // noFloorAdUnit is null when the key is absent, is JSON null or holds an
                        // empty string.
                        TTPDynamicModeAdUnitConfiguration(
                            floorAdUnits = optStringList(json, "floorAdUnits"),
                            noFloorAdUnit = noFloorAdUnit,
                            hardFloorAdUnits = optStringList(json, "hardFloorAdUnits")
                        )
                    } ?: TTPDynamicModeAdUnitConfiguration(emptyList(), null)
                Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits: $config")
                // The callback runs once per fetch, inside the JS reply handler.
                callback.invoke(config)
            }
        }
    }
}
