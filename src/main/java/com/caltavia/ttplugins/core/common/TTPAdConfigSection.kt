package com.caltavia.ttplugins.core.common

import com.caltavia.ttplugins.core.TTPServiceManager
import org.json.JSONObject

/**
 * One full-screen format's section of the configuration ("enabled", its ad unit key and its
 * waterfall name). parse applies the same section of a remote config over it.
 */
open class TTPAdConfigSection(
    serviceMap: TTPServiceManager.ServiceMap,
    private val section: String,
    private val keyName: String,
    private val waterfallName: String
) {
    private val defaults = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(section) ?: JSONObject()
    protected var enabled = true
    protected var key = ""
    protected var waterfall = ""

    init {
        parse(null)
    }

    fun parse(remoteConfig: JSONObject?) {
        val remote = remoteConfig?.optJSONObject(section)
        fun value(name: String): Any? = remote?.opt(name) ?: defaults.opt(name)
        enabled = value("enabled") as? Boolean ?: true
        key = value(keyName) as? String ?: ""
        waterfall = value(waterfallName) as? String ?: ""
    }

    fun describe(): String = "$section: enabled=$enabled $keyName=$key $waterfallName=$waterfall"
}
