/*
 * Tracks whether an ad is ready and calls onReady or onNotReady only when the reported readiness
 * changes. Readiness is computeReadiness() while no ad is showing. A shown ad forces not-ready
 * until dismissal re-evaluates. Public methods synchronise on the instance, so the callbacks run
 * while that lock is held.
 */
package com.caltavia.ttplugins.core.common

import android.util.Log

internal class TTPAdReadinessStateMachine(
    private val tag: String,
    private val computeReadiness: () -> Boolean,
    private val onReady: () -> Unit,
    private val onNotReady: () -> Unit,
) {

    enum class State { UNKNOWN, READY, NOT_READY, SHOWING }

    /**
     * Null until the first report, which getState shows as UNKNOWN.
     */
    private var lastReported: Boolean? = null
    private var isShowing: Boolean = false

    @Synchronized
    fun getState(): State = when {
        isShowing -> State.SHOWING
        lastReported == null -> State.UNKNOWN
        lastReported == true -> State.READY
        else -> State.NOT_READY
    }

    @Synchronized
    fun evaluate() {
        report(computeReadiness() && !isShowing)
    }

    @Synchronized
    fun onAdShown() {
        isShowing = true
        evaluate()
    }

    @Synchronized
    fun onAdDismissed() {
        isShowing = false
        evaluate()
    }

    @Synchronized
    fun onDisabled() {
        // While an ad is showing, readiness is left to the dismissal
        if (isShowing) return
        // A later evaluate can still report ready if computeReadiness returns true.
        report(false)
    }

    private fun report(ready: Boolean) {
        // Duplicate results are dropped; for example, two evaluate calls that both compute true
        // call onReady once.
        if (lastReported == ready) return
        lastReported = ready
        // getState is also synchronized; re-entering is fine because the calling method already
        // holds this lock.
        Log.d(tag, "readiness: now ${getState()}, reporting ${if (ready) "ready" else "not ready"}")
        if (ready) onReady() else onNotReady()
    }
}
