/*
 * Checks the reading task screen against the stub server: the titles are listed, the tips dialog
 * decides whether a tap navigates, and both server refusals and network failures appear as toasts.
 */
package com.ralreza.prototype.readtask

import android.os.Looper
import android.support.v4.app.ListFragment
import android.view.View
import com.ralreza.news.hujingkx.R
import com.ralreza.prototype.AppTest
import com.ralreza.prototype.data.proto.RouteProtos
import com.ralreza.prototype.ui.hybrid.HybridActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ReadTaskTest : AppTest() {

    private fun open(): ListFragment {
        ReadTaskActivity.start(host, null)
        return started()
    }

    private fun tap(fragment: ListFragment, button: Int) {
        // Taps the second item; its dialog appears once the looper runs.
        fragment.listView.performItemClick(fragment.view, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(button).performClick()
        // Either button must dismiss the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun listsItemsAndTipsOpenTheTappedOne() {
        val fragment = open()
        await { fragment.listAdapter != null }
        assertEquals(listOf("Morning news", "Tech weekly"), (0..1).map { fragment.listAdapter.getItem(it) })

        // btn2 closes the dialog without routing.
        tap(fragment, R.id.btn2)
        assertNull(shadowOf(app).nextStartedActivity)
        tap(fragment, R.id.btn1)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(HybridActivity::class.java.name, intent.component!!.className)
        val route = RouteProtos.RouteRequest.parseFrom(intent.getByteArrayExtra("arg_base_route"))
        // The route carries the tapped item's url.
        assertEquals("https://page.example/read/2.html", route.url)
    }

    @Test
    fun serverErrorAndNetworkFailureAreShown() {
        // The server does not know this path, and its message becomes the toast.
        prefs.edit().putString("api_url", stub.url + "gone/").commit()
        open()
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unknown path: gone/reading/getItems", ShadowToast.getTextOfLatestToast())

        // With the server stopped, the connection fails and the exception message is shown.
        stub.stop()
        open()
        await { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Failed to connect"))
    }
}
