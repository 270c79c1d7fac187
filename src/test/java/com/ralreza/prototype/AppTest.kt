package com.ralreza.prototype

import android.app.Activity
import android.os.Looper
import android.support.v4.app.FragmentActivity
import com.ralreza.prototype.network.NetModel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

/**
 * Runs the app against the stub server, started on a copy of its data file, that the app's api_url points at.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences(NetModel.PREFS, 0)
    /** What the app's screens are started from. */
    val host: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * A fresh copy per test, so tests that change the data leave stubs/data.json as it is.
     */
    val data: File = File.createTempFile("data", ".json").apply { writeText(File("stubs/data.json").readText()) }
    val stub = StubServer(data)

    @Before
    fun pointAtStub() {
        // commit writes synchronously, so the stub address is stored before the app reads it.
        prefs.edit().putString("api_url", stub.url).commit()
    }

    @After
    fun stopStub() {
        stub.stop()
    }

    /** Runs the main looper until [done]: the network answers on its own threads. */
    fun await(done: () -> Boolean) {
        // Gives up after 10 s, checking every 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs the posted messages, where YHandler results arrive, before checking.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    lateinit var controller: ActivityController<out FragmentActivity>

    /** Creates the activity that the app started last, as [controller], and gives the fragment it shows. */
    inline fun <reified F> started(): F {
        val intent = shadowOf(app).nextStartedActivity
        // Throws if nothing has been started since the last call, because nextStartedActivity is
        // then null.
        val type = Class.forName(intent.component!!.className).asSubclass(FragmentActivity::class.java)
        controller = Robolectric.buildActivity(type, intent).setup()
        // Finds only fragments added to android.R.id.content, as addFragment adds them.
        return controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as F
    }
}
