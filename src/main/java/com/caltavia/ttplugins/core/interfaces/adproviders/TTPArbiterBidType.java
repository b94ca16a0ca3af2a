package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * How sure a mediation is of the revenue it bids with.
 */
public enum TTPArbiterBidType {
    EXACT,
    ESTIMATED
}
