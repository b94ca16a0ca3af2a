/*
 * Splits a merged remote config JSON object into named FeatureConfig parts: the clik sub-object,
 * the game sub-object, a misc part and one part for each files key. A missing clik or game section
 * gives an empty config. The misc part needs the clik and game configs built first, because their
 * keys are excluded from it. File parts are downloaded concurrently in the caller's coroutine
 * scope and collected once all downloads finish.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

object RemoteConfigFactory {

    val TAG = "RemoteConfigFactory"

    fun createClikConfig(config: JSONObject): FeatureConfig {
        Log.d(TAG, "createClikConfig:")
        val clikConfig =
            if (config.has(RemoteConfigDataManager.CONFIG_KEY_CLIK)) {
                config.getJSONObject(RemoteConfigDataManager.CONFIG_KEY_CLIK)
            } else {
                JSONObject()
            }
        return FeatureConfig(clikConfig, RemoteConfigDataManager.CONFIG_KEY_CLIK)
    }

    fun createGameConfig(config: JSONObject): FeatureConfig {
        val gameConfig =
            if (config.has(RemoteConfigDataManager.CONFIG_KEY_GAME)) {
                config.getJSONObject(RemoteConfigDataManager.CONFIG_KEY_GAME)
            } else {
                JSONObject()
            }
        return FeatureConfig(gameConfig, RemoteConfigDataManager.CONFIG_KEY_GAME)
    }

    /**
     * A null clikConfig or gameConfig excludes nothing beyond the fixed section keys, because `!=
     * true` treats null as not contained.
     */
    fun createMiscConfig(config: JSONObject, clikConfig: FeatureConfig?, gameConfig: FeatureConfig?): FeatureConfig {
        Log.d(TAG, "createMiscConfig:")
        val miscConfig = JSONObject()
        config.keys().forEach { key ->
            // Keep only keys not owned by the clik, game or files configs
            if (clikConfig?.contains(key) != true
                && gameConfig?.contains(key) != true
                && key != RemoteConfigDataManager.CONFIG_KEY_GAME
                && key != RemoteConfigDataManager.CONFIG_KEY_CLIK
                && !key.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES)
            ) {
                miscConfig.put(key, config.get(key))
            }
        }
        return FeatureConfig(miscConfig, "configMisc")
    }

    suspend fun createFileConfigs(
        newConfig: JSONObject,
        context: Context,
        localStorage: TTPLocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory,
        downloaderCoroutineScope: CoroutineScope
    ): List<FeatureConfig> {
        Log.d(TAG, "createFileConfigs: start download")
        return newConfig.keys().asSequence()
            .filter { it.startsWith(RemoteConfigDataManager.CONFIG_KEY_FILES) }
            .mapNotNull { key ->
                newConfig.optJSONObject(key)?.let { filesPart ->
                    downloaderCoroutineScope.async {
                        // A failed Result gives null, so that key's config is dropped.
                        FilesConfigDownloader.downloadFeatureFiles(filesPart, context, localStorage, httpConnectorFactory).let { result ->
                            result.getOrNull()?.let {
                                if (result.isSuccess) {
                                    FeatureConfig(it, key)
                                } else null
                            }
                        }
                    }
                }
            }.toList()
            .awaitAll().filterNotNull()
    }
}
