package com.caltavia.ttplugins.adproviders

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Loads the interstitial and rewarded ad-unit configs concurrently, then provides the combined floor and hard-floor id list. */
class AdUnitConfigsLoader(
    private val impl: TTPAdProviderImpl,
    private val callback: (List<String>) -> Unit,
    private val interAdUnitKey: String,
    private val rvAdUnitKey: String
) {
    /**
     * Both fetches start before either is awaited, so the two configs load concurrently; the ids
     * are combined only after both finish.
     */
    suspend fun load() = coroutineScope {
        val interAsync = async { fetchInterAdUnitConfig(impl, interAdUnitKey) }
        val rvAsync = async { fetchRvAdUnitConfig(impl, rvAdUnitKey) }
        impl.interAdUnitConfig = interAsync.await()
        impl.rvAdUnitConfig = rvAsync.await()
        // A null config is dropped by listOfNotNull, so the callback still runs, possibly with an
        // empty list.
        val callbackList = listOfNotNull(impl.interAdUnitConfig, impl.rvAdUnitConfig)
            .flatMap { it.floorAdUnits + it.hardFloorAdUnits }
        callback(callbackList)
    }
}
