/*
 * Drives the hongbao list against the stub server's data: opening group 1, paging, pulling the
 * newest entry on resume, and grabbing. Results come back on network threads, so each step waits
 * on the main looper for the adapter or a toast.
 */
package com.ralreza.prototype.hongbaolist

import android.support.v4.app.ListFragment
import com.ralreza.prototype.AppTest
import com.ralreza.prototype.data.proto.HongBaoProto
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class HongBaoListTest : AppTest() {

    /**
     * Opens group 1 and waits for the first page's adapter.
     */
    private fun open(): ListFragment {
        HongBaoListActivity.start(host, null, HongBaoProto.HongBaoGroup.newBuilder().setId(1).build())
        val fragment = started<ListFragment>()
        await { fragment.listAdapter != null }
        return fragment
    }

    /**
     * listAdapter holds only the entry titles; the header and footer are not counted.
     */
    private fun titles(fragment: ListFragment) = (0 until fragment.listAdapter.count).map { fragment.listAdapter.getItem(it) }

    /** Position 0 is the Refresh header, then the hongbao, then the More footer. */
    private fun tap(fragment: ListFragment, position: Int) = fragment.listView.performItemClick(fragment.view, position, 0)

    @Test
    fun refreshThenMoreGivesFirstPageThenBoth() {
        val fragment = open()
        assertEquals(listOf("Lunch", "Weekend"), titles(fragment))
        // With two entries, position 3 is the footer, which loads page 2 and appends it.
        tap(fragment, 3)
        await { fragment.listAdapter.count == 4 }
        assertEquals(listOf("Lunch", "Weekend", "Good luck", "Welcome"), titles(fragment))
        // A refresh replaces the list with page 1, leaving two entries.
        tap(fragment, 0)
        await { fragment.listAdapter.count == 2 }
    }

    @Test
    fun theLatestComesToTheTopAndNoneAddsNothing() {
        val fragment = open()
        val json = JSONObject(data.readText())
        // Edits the data file so the server has a newer entry in group 1.
        json.getJSONArray("hongbao").put(JSONObject("""{"id": 6, "group": 1, "title": "New", "left": 5, "shares": 1}"""))
        data.writeText(json.toString())
        // Resuming asks for entries newer than the top one.
        controller.pause().resume()
        await { fragment.listAdapter.count == 3 }
        assertEquals(listOf("New", "Lunch", "Weekend"), titles(fragment))
        controller.pause().resume()
        // Nothing changes to wait for, so the sleep lets the empty answer arrive before the count
        // is checked.
        Thread.sleep(500)
        await { true }
        assertEquals(3, fragment.listAdapter.count)
    }

    @Test
    fun grabShowsItsAmountThenTheRefusal() {
        val fragment = open()
        // Position 2 grabs the second entry.
        tap(fragment, 2)
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You got 20", ShadowToast.getTextOfLatestToast())
        // Grabbing the same hongbao again is refused, and the server's message is shown.
        tap(fragment, 2)
        await { ShadowToast.shownToastCount() == 2 }
        assertEquals("This hongbao is empty", ShadowToast.getTextOfLatestToast())
    }
}
