/*
 * Forwards each app resume, with its session state, to TTPEcpmService.onResume, which starts a
 * fresh eCPM fetch.
 */
package com.caltavia.ttplugins.ecpm;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class EcpmLifeCycleListener extends AppLifeCycleOptionalListener {
    public final TTPEcpmService service;

    public EcpmLifeCycleListener(TTPEcpmService service) {
        this.service = service;
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState state) {
        this.service.onResume(state);
    }
}
