package com.tordario.tvbox

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The start, not a test (surefire's normal run skips it): runs the app in Robolectric, playing
 * the part of Android's launcher and activity/service manager and nothing more. It taps the
 * launcher (or, with -Dtordario.boot=true, sends BOOT_COMPLETED to the manifest's receivers),
 * builds every activity and service the app asks for, types -Dtordario.terminal on the Terminal
 * ID screen and presses Continue, idles the main looper for -Dtordario.seconds, then prints the
 * notifications the app posted. See README.md for the command.
 */
@RunWith(AppTestRunner::class)
class AppStart {

    private val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @Test
    fun launch() {
        val terminalId = System.getProperty("tordario.terminal")
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("tordario.seconds", 30)
        if (java.lang.Boolean.getBoolean("tordario.boot")) {
            println("start: delivering ${Intent.ACTION_BOOT_COMPLETED}")
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        } else {
            println("start: tapping the launcher")
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        }
        var startId = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { intent ->
                val activity = startActivity(intent)
                if (activity is OnboardingActivity && terminalId != null && !activity.isFinishing) {
                    println("start: typing Terminal ID $terminalId and pressing Continue")
                    activity.findViewById<EditText>(R.id.terminalIdInput).setText(terminalId)
                    activity.findViewById<Button>(R.id.continueButton).performClick()
                }
            }
            shadowOf(app).nextStartedService?.let { intent ->
                val name = intent.component!!.className
                println("start: starting service $name")
                services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
                }.startCommand(0, ++startId)
            }
            shadowOf(app).nextStoppedService?.let { intent ->
                println("start: stopping service ${intent.component!!.className}")
                services.remove(intent.component!!.className)?.destroy()
            }
            activities.filter { it.get().isFinishing }.forEach {
                println("start: destroying finished ${it.get().javaClass.simpleName}")
                it.pause().stop().destroy()
                activities.remove(it)
            }
            Thread.sleep(50)
        }
        println("start: notifications shown")
        shownNotifications().forEach { println("  $it") }
        services.values.forEach { it.destroy() }
    }

    private fun startActivity(intent: Intent): Activity {
        val name = intent.component!!.className
        println("start: starting activity $name")
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
        activities += controller
        return controller.get()
    }
}
