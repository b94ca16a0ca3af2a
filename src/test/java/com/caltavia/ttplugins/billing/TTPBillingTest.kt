/*
 * Tests of TTPBilling through the Billing interface. The no-ads flag is persisted, so a fresh
 * TTPBilling on the same map reads it back, and listeners hear it only when it changes. The
 * purchase validation parameters carry the advertising id, a stable customerUserId and MMP fields.
 * Which MMP fields appear depends on AppsFlyer.getMmpType, with the AppsFlyer and Adjust services
 * registered through the test's put extension.
 */
package com.caltavia.ttplugins.billing

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.core.interfaces.Adjust
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.put
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTPBillingTest {
    @Test
    fun noAdsFlagIsPersistedAndBroadcastOncePerChange() {
        val map = TestHost.start()
        val billing = map.getService(Billing::class.java)
        val heard = mutableListOf<Boolean>()
        billing.registerNoAdsItemPurchasedListener(object : TTPNoAdsItemPurchased {
            override fun noAdsPurchased(purchased: Boolean) { heard.add(purchased) }
        })
        billing.setNoAdsItemPurchased(true)
        // Setting the same value twice notifies once, so heard stays [true].
        billing.setNoAdsItemPurchased(true)
        assertEquals(listOf(true), heard)
        // A new instance on the same map reads the persisted flag.
        assertTrue(TTPBilling(map, null).isNoAdsItemPurchased)
        billing.setNoAdsItemPurchased(false)
        assertEquals(listOf(true, false), heard)
        assertFalse(TTPBilling(map, null).isNoAdsItemPurchased)
        assertFalse(billing.isSubscriptionActive)
        (billing as TTPBilling).setHasActiveSubscription(true)
        assertTrue(billing.isSubscriptionActive)
    }

    @Test
    fun validationParamsCarryTheAdvertisingAndClientIds() {
        // Robolectric's secure setting "advertising_id" is where googleAdvertisingId is read from.
        Settings.Secure.putString(
            RuntimeEnvironment.getApplication().contentResolver, "advertising_id", "ad-1")
        val billing = TestHost.start().getService(Billing::class.java)
        val params = JSONObject(billing.purchaseValidationParams)
        assertEquals("ad-1", params.getString("googleAdvertisingId"))
        // With no AppsFlyer service registered, there is no "mmp" key at all.
        assertFalse(params.has("mmp"))
        // Two calls give the same customerUserId.
        assertEquals(params.getString("customerUserId"), JSONObject(billing.purchaseValidationParams).getString("customerUserId"))
    }

    @Test
    fun theMmpTypeSelectsAppsflyerOrAdjustFields() {
        val map = TestHost.start()
        // The override reads this variable at call time, so changing it to "1" switches the next
        // instance from the Appsflyer fields to the Adjust fields.
        var mmpType = "0"
        map.put(object : AppsFlyer {
            override fun getMmpType() = mmpType
            override fun getAppsflyerId() = "af-1"
            override fun logEvent(eventName: String, params: JSONObject) {}
        }, AppsFlyer::class.java)
        map.put(object : Adjust { override fun getAdjustId() = "adj-1" }, Adjust::class.java)

        val appsflyer = JSONObject(TTPBilling(map, null).purchaseValidationParams)
        assertEquals("Appsflyer", appsflyer.getString("mmp"))
        assertEquals("af-1", appsflyer.getString("appsflyerUserId"))
        assertFalse(appsflyer.has("adjustUserID"))

        mmpType = "1"
        // "1" gives only the Adjust fields, with adjustAppToken as an empty string.
        val adjust = JSONObject(TTPBilling(map, null).purchaseValidationParams)
        assertEquals("Adjust", adjust.getString("mmp"))
        assertEquals("adj-1", adjust.getString("adjustUserID"))
        assertEquals("", adjust.getString("adjustAppToken"))
        assertFalse(adjust.has("appsflyerUserId"))
    }
}
