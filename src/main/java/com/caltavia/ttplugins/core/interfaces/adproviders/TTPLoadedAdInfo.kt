package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * What a mediation knows of the ad it holds: its revenue per impression in USD, the network that
 * filled it, its ad unit and where the revenue figure comes from.
 */
data class TTPLoadedAdInfo(
    val revenueUsd: Double,
    val networkName: String,
    val adUnitId: String,
    val revenueSource: String?
)
