/*
 * Coroutine exception handler that logs any exception escaping a coroutine it is attached to and
 * passes it on to the crash tool as a non-fatal report.
 */
package com.caltavia.ttplugins.banners.utils.house_ads;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class HouseAdsExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public HouseAdsExceptionHandler(CoroutineExceptionHandler.Key key) {
        super(key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable exception) {
        Log.e("HouseAdsFileUtils", "uncaught exception in house ads coroutine", exception);
        // This does nothing beyond the log until TTPBreadCrumbs.initCrashTool has set a tool.
        TTPBreadCrumbs.reportNonFatalException(exception);
    }
}
