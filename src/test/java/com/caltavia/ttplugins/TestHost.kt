package com.caltavia.ttplugins

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPCommunicationInterface
import com.caltavia.ttplugins.core.TTPServiceManager
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Unity host's part in tests: a running activity, TTPCommunicationInterface.setup() on it, the
 * messages that reached Unity, and the servers that the configuration points at on 127.0.0.1.
 */
object TestHost {
    lateinit var controller: ActivityController<Activity>

    fun start(): TTPServiceManager.ServiceMap {
        val field = TTPCommunicationInterface::class.java.getDeclaredField("mServiceManager")
        field.isAccessible = true
        field.set(TTPCommunicationInterface.getInstance(), null)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        TTPCommunicationInterface.getInstance().setup()
        return TTPCommunicationInterface.getInstance().serviceManager.serviceMap
    }

    /** Starts the program and waits for the primary mediation's init. */
    fun startAds(): TTPAdProviderImpl {
        val provider = start().getService(TTPAdProviderImpl::class.java)
        runUntil("MAX init") { provider.isMediationInitiated }
        return provider
    }

    /** The banner container, which the banners controller adds last to the activity's content. */
    fun bannerContainer(): ViewGroup {
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
        return content.getChildAt(content.childCount - 1) as ViewGroup
    }

    /** "method: message" of each message sent to Unity so far. */
    fun unityMessages(): List<String> =
        ShadowLog.getLogsForTag(UnityPlayer.TAG).map { it.msg.substringAfter('.') }

    /** Runs the main looper's work, 50 ms of its time at a step, until the condition holds. */
    fun runUntil(what: String, condition: () -> Boolean) = waitFor(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}

/** A server on 127.0.0.1:18080, the address that the configuration names; answers by path. */
class LocalServer : AutoCloseable {
    val answers = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18080), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.toString()
            requests.add(path)
            val (status, body) = answers[exchange.requestURI.path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun answer(path: String, body: String, status: Int = 200) {
        answers[path] = status to body.toByteArray()
    }

    override fun close() = server.stop(0)
}
