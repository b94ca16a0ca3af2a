/*
 * The two full-screen ad formats by which ad history rows and floor configurations are keyed.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public enum TTPAdType {
    INTERSTITIALS,
    REWARDED_ADS
}
