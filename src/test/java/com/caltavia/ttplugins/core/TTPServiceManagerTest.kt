/*
 * Tests of TTPCommunicationInterface setup and TTPSessionMgr. The singleton facade builds its
 * service manager once, and a later setup() counts as a resume seen by life-cycle listeners and
 * Unity. Without a manager or a running activity, setup builds nothing. Sessions are numbered by
 * the length of the pause and persisted through TTPLocalStorage.
 */
package com.caltavia.ttplugins.core

import android.app.Activity
import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.core.TTPSessionMgr.SessionState
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTPServiceManagerTest {
    /**
     * The facade is a singleton shared by every test.
     */
    private val facade = TTPCommunicationInterface.getInstance()

    @Test
    fun setupBuildsTheManagerOnceAndEachCallIsAResume() {
        val map = TestHost.start()
        val manager = facade.serviceManager
        val states = mutableListOf<SessionState?>()
        var pauses = 0
        map.getService(TTPAppLifeCycleMgr::class.java).register(object : AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: SessionState?) { states.add(sessionState) }
            override fun onPaused() { pauses++ }
        })

        // A second setup keeps the same manager, tells listeners SAME_SESSION, and adds a second
        // resume message to Unity after the one from start.
        facade.setup()
        assertSame(manager, facade.serviceManager)
        assertEquals(listOf(SessionState.SAME_SESSION), states)
        assertEquals(2, TestHost.unityMessages().count { it == "OnNativeAndroidResume: " })
        // Pausing the activity reaches the registered listener exactly once.
        TestHost.controller.pause()
        assertEquals(1, pauses)

        // packageInfo is a JSON map from module name to version string.
        val info = JSONObject(facade.packageInfo)
        assertEquals("6.4.0.0", info.getString(TTPVersion.TT_VERSION_KEY))
        assertEquals("0.0.0.0.206", info.getString("Billing"))
        assertEquals("0.0.0.0.111", info.getString("ECPMService"))
    }

    @Test
    fun withoutARunningActivityNothingIsBuilt() {
        // Clears the private manager through reflection. With no TestHost.start here, setup has no
        // activity and reports "Service Manager Null" without any Unity message.
        val field = TTPCommunicationInterface::class.java.getDeclaredField("mServiceManager")
        field.isAccessible = true
        field.set(facade, null)
        facade.setup()
        assertEquals("Service Manager Null", facade.packageInfo)
        assertEquals(emptyList<String>(), TestHost.unityMessages())
    }

    @Test
    fun aNewSessionStartsAtLaunchAndAfterALongPause() {
        val storage = TTPLocalStorage(Robolectric.buildActivity(Activity::class.java).get())
        val sessions = TTPSessionMgr(storage)
        // The first resume is a new session. A gap exactly equal to SESSION_TIMEOUT_MS stays in
        // the same session, while one millisecond more starts a new one.
        assertEquals(SessionState.NEW_SESSION, sessions.onResume(1_000))
        sessions.onPause(2_000)
        assertEquals(SessionState.SAME_SESSION, sessions.onResume(2_000 + TTPSessionMgr.SESSION_TIMEOUT_MS))
        sessions.onPause(3_000)
        assertEquals(SessionState.NEW_SESSION, sessions.onResume(3_001 + TTPSessionMgr.SESSION_TIMEOUT_MS))
        assertEquals(2L, sessions.sessionNumber)
        // A new manager on the same storage reads session number 2, so the count is persisted.
        assertEquals(2L, TTPSessionMgr(storage).sessionNumber)
    }
}
