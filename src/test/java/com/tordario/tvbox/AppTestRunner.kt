package com.tordario.tvbox

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Starts the app in each test as a device does: the manifest's content providers are installed,
 * so androidx.startup initialises WorkManager, and WorkManager's statics from an earlier test in
 * the same sandbox are cleared first.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = sandbox.robolectricClassLoader
        mapOf(
            "androidx.startup.AppInitializer" to listOf("sInstance"),
            "androidx.work.impl.WorkManagerImpl" to listOf("sDelegatedInstance", "sDefaultInstance")
        ).forEach { (className, fields) ->
            val type = loader.loadClass(className)
            fields.forEach { type.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        }
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * The backend for the tests. ApiClient reads its base URL once per sandbox, so one server serves
 * every test; each test sets its answer and drops the requests of earlier tests.
 */
object TestBackend {
    val server = MockWebServer().apply { start() }

    init {
        System.setProperty("tordario.api.url", server.url("/").toString())
        System.setProperty("tordario.register.url", server.url("/").toString().trimEnd('/'))
    }

    fun answer(code: Int, body: String) {
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code).setBody(body)
        }
    }
}

/** The notifications the app has posted, as "title: text", the way the shade shows them. */
fun shownNotifications(): List<String> {
    val app = RuntimeEnvironment.getApplication()
    return shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.map {
        "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }
}

/** Idles the main looper, where the app's coroutines post their view and notification work, until [done]. */
fun waitUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}
