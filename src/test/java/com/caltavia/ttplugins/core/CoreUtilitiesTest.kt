/*
 * Tests of core helpers. They cover TTPBreadCrumbs forwarding to a CrashTool captured here into
 * keys and crumbs, and the build reference from TTPLaunchProfileReader. They also cover
 * LocalUserPropertyManager keeping only string values, TTPAdReadinessStateMachine reports, and
 * TTPEvents.allEvents. The crash tool is set through a static call, so @After clears it after each
 * test.
 */
package com.caltavia.ttplugins.core

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.analytics.LocalUserPropertyManager
import com.caltavia.ttplugins.core.common.TTPAdReadinessStateMachine
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.enums.TTPEvents
import com.caltavia.ttplugins.core.interfaces.CrashTool
import com.caltavia.ttplugins.core.launchprofile.TTPLaunchProfileReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreUtilitiesTest {
    /**
     * The fake CrashTool writes custom keys and breadcrumbs into these collections for the
     * assertions.
     */
    private val keys = mutableMapOf<String, Any?>()
    private val crumbs = mutableListOf<String>()
    private val crashTool = object : CrashTool {
        override fun addBreadCrumb(message: String) { crumbs.add(message) }
        override fun setCustomKey(key: String, value: Any?) { keys[key] = value }
        override fun sendNonFatalException(throwable: Throwable) {}
    }

    /**
     * Clears the static crash tool so later tests cannot write into this instance's lists.
     */
    @After
    fun removeCrashTool() = TTPBreadCrumbs.initCrashTool(null)

    @Test
    fun setupHandsTheBuildRefAndSessionToTheCrashTool() {
        TTPBreadCrumbs.initCrashTool(crashTool)
        TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        // Setup must store the same build reference the reader computes for the app's own package.
        assertEquals(TTPLaunchProfileReader(app.packageManager, app.packageName).buildRef(), keys[TTPBreadCrumbs.BUILD_REF])
        // The session is stored as a Long, so 1L is compared rather than 1.
        assertEquals(1L, keys[TTPBreadCrumbs.TTP_SESSION])
        // After the tool is removed, a breadcrumb never reaches the old tool.
        TTPBreadCrumbs.initCrashTool(null)
        TTPBreadCrumbs.writeBreadCrumb("dropped")
        assertEquals(emptyList<String>(), crumbs)
    }

    @Test
    fun buildRefIsTheSignersHashPrefixOrUnknown() {
        val app = RuntimeEnvironment.getApplication()
        val signed = PackageInfo().apply {
            packageName = "com.example.signed"
            // One signature of bytes 1, 2, 3. buildRef must be the first 12 characters of sha256
            // of exactly these bytes.
            signatures = arrayOf(Signature(byteArrayOf(1, 2, 3)))
        }
        shadowOf(app.packageManager).installPackage(signed)
        val ref = TTPLaunchProfileReader(app.packageManager, "com.example.signed", 27).buildRef()
        assertEquals(TTPLaunchProfileReader.sha256(byteArrayOf(1, 2, 3)).take(12), ref)
        // A package that is not installed yields UNKNOWN rather than an error.
        assertEquals(TTPLaunchProfileReader.UNKNOWN, TTPLaunchProfileReader(app.packageManager, "com.example.absent", 27).buildRef())
    }

    @Test
    fun localUserPropertiesKeepOnlyStrings() {
        val app = RuntimeEnvironment.getApplication()
        val properties = LocalUserPropertyManager.getInstance(app)
        properties.setUserProperty("level", "3")
        properties.setUserProperty("skin", "red")
        properties.removeUserProperty("skin")
        // An int written into the same preferences file is left out, and the removed "skin" is
        // gone, leaving only level.
        app.getSharedPreferences("LocalUserProperties", Context.MODE_PRIVATE).edit().putInt("count", 1).apply()
        assertEquals(mapOf("level" to "3"), properties.allUserProperties)
    }

    @Test
    fun readinessIsReportedOnChangeAndNeverWhileShowing() {
        var available = true
        val reports = mutableListOf<Boolean>()
        // Takes a name, an availability check, and callbacks for ready and not ready.
        val machine = TTPAdReadinessStateMachine("test", { available }, { reports.add(true) }, { reports.add(false) })
        machine.evaluate()
        // A second evaluate with unchanged availability reports nothing, so the list only ever
        // alternates between true and false.
        machine.evaluate()
        machine.onAdShown()
        assertEquals(TTPAdReadinessStateMachine.State.SHOWING, machine.getState())
        machine.onDisabled()
        machine.onAdDismissed()
        available = false
        machine.evaluate()
        assertEquals(listOf(true, false, true, false), reports)
        // allEvents includes AD_SHOW but not PURCHASE_REPORTED.
        assertTrue(TTPEvents.allEvents.contains(TTPEvents.AdEvents.AD_SHOW))
        assertFalse(TTPEvents.allEvents.contains(TTPEvents.Billing.PURCHASE_REPORTED))
    }
}
