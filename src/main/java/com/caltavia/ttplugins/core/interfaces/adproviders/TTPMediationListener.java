package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Told once the primary mediation has initialized.
 */
public interface TTPMediationListener {
    void onMediationInit();
}
