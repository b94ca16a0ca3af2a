package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * Impression-level revenue of one shown ad, in USD.
 */
class TTPILRDData(val revenue: Double)
