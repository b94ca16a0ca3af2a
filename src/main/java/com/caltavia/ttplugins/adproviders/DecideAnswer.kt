/*
 * Holds one decide result: an optional CPM floor, an optional delay flag and a dashboard-floor
 * flag.
 */
package com.caltavia.ttplugins.adproviders

data class DecideAnswer(
    val adUnitCpm: Double?,
    val delay: Boolean?,
    val useDashboardFloor: Boolean
)
