package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * Impression-level revenue of one shown ad: its revenue in USD and its ad unit.
 */
class TTPILRDData(val revenue: Double, val adUnitId: String?)
