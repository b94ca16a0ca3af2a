/*
 * Keeps string user properties as key-value pairs in a private SharedPreferences file, reached
 * through one lazily created instance. Writes are queued with apply, and reads build a fresh map
 * holding only the string-valued entries.
 */
package com.caltavia.ttplugins.analytics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class LocalUserPropertyManager private constructor(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("LocalUserProperties", Context.MODE_PRIVATE)

    fun setUserProperty(key: String, value: String) {
        Log.v(TAG, "saving local user property $key:$value")
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        // apply returns at once and writes to disk in the background, while the new value is
        // already visible to the next read.
        editor.apply()
    }

    fun removeUserProperty(key: String) {
        Log.v(TAG, "removing local user property $key")
        val editor = sharedPreferences.edit()
        editor.remove(key)
        editor.apply()
    }

    /**
     * A new map is built on every access, so changing it never touches storage; e.g. stored
     * {a:"1", b:5} yields {a:"1"} and logs one warning for b.
     */
    val allUserProperties: HashMap<String, String>
        get() {
            val properties = HashMap<String, String>()
            val allEntries = sharedPreferences.all
            for ((key, value) in allEntries) {
                if (value is String) {
                    properties[key] = value
                } else {
                    Log.w(
                        TAG,
                        "User properties should not have non string values key:$key value:$value"
                    )
                }
            }
            return properties
        }

    companion object {
        private const val TAG = "LocalUserPropertyManager"

        @Volatile
        private var mInstance: LocalUserPropertyManager? = null
        fun getInstance(context: Context): LocalUserPropertyManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from each building one; the
            // context given on later calls is ignored.
            return mInstance ?: synchronized(this) {
                mInstance ?: LocalUserPropertyManager(context).also { mInstance = it }
            }
        }
    }
}
