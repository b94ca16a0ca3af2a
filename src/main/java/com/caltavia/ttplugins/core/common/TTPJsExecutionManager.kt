package com.caltavia.ttplugins.core.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

/**
 * Runs the functions of a JavaScript file from the assets (the floor algorithm) with Rhino. Like a
 * web view's script calls, each result reaches its callback later on the main thread.
 */
class TTPJsExecutionManager {
    private var scope: ScriptableObject? = null
    private val handler = Handler(Looper.getMainLooper())

    fun initialize(activity: Activity, algorithmPath: String, slot: Int) {
        Log.d(TAG, "initialize: $algorithmPath slot=$slot")
        try {
            val source = activity.assets.open(algorithmPath).bufferedReader().use { it.readText() }
            withContext { context ->
                scope = context.initStandardObjects().also {
                    context.evaluateString(it, source, algorithmPath, 1, null)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "initialize: failed to load $algorithmPath: $e")
        }
    }

    /**
     * Calls the function with the arguments (JSON objects arrive as script objects). The callback
     * gets the result as JSON, or "" when the script is missing, fails or returns nothing.
     */
    fun call(function: String, args: List<Any>, callback: (String) -> Unit) {
        val result = evaluate("JSON.stringify($function.apply(null, ${JSONArray(args)}))")
        handler.post { callback(result) }
    }

    @Synchronized
    private fun evaluate(script: String): String {
        val scope = scope ?: return ""
        return try {
            withContext { context -> context.evaluateString(scope, script, "call", 1, null) as? String ?: "" }
        } catch (e: Exception) {
            Log.e(TAG, "call: $script failed: $e")
            ""
        }
    }

    private fun <T> withContext(block: (Context) -> T): T {
        val context = Context.enter()
        try {
            context.optimizationLevel = -1
            return block(context)
        } finally {
            Context.exit()
        }
    }

    @Synchronized
    fun destroy() {
        scope = null
    }

    private companion object {
        const val TAG = "TTPJsExecutionManager"
    }
}
