package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * One ad object of a mediation, as its listeners see it.
 */
public interface TTPAd {
    String getAdNetwork();
}
