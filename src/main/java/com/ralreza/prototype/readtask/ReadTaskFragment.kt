/*
 * Lists reading tasks by title from a ReadTaskPresenter. Results arrive on the main thread through
 * onItems, which replaces both the items and the adapter. Tapping a task shows a tips dialog, and
 * only its btn1 opens the task's url as a hybrid page through Router.
 */
package com.ralreza.prototype.readtask

import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.ralreza.library.base.YHandler
import com.ralreza.news.hujingkx.R
import com.ralreza.prototype.base.Router
import com.ralreza.prototype.data.proto.ReadTaskProto
import com.ralreza.prototype.data.proto.RouteProtos
import com.ralreza.prototype.network.NetModel

class ReadTaskFragment : ListFragment(), ReadTaskContact.View {

    /**
     * Lazy, so activity is available; the presenter owns its own YHandler.
     */
    private val presenter: ReadTaskContact.Presenter by lazy { ReadTaskPresenter(NetModel(activity), YHandler()) }

    private var items: List<ReadTaskProto.ReadingItem> = emptyList()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.attach(this)
        presenter.getItems()
    }

    override fun onItems(items: List<ReadTaskProto.ReadingItem>?, exception: Exception?) {
        if (exception != null) Toast.makeText(activity, exception.message, Toast.LENGTH_LONG).show()
        // On failure the list becomes empty, because items is replaced rather than kept.
        this.items = items ?: emptyList()
        listAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, this.items.map { it.title })
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // There is no header, so position indexes items directly; the url is captured before the
        // dialog opens.
        val url = items[position].url
        ReadTaskTipsDialog.show(fragmentManager) { if (it.id == R.id.btn1) Router().route(activity, url) }
    }

    override fun onDestroy() {
        // Detaching releases the handler, so results arriving later are dropped.
        presenter.detach()
        super.onDestroy()
    }

    companion object {

        fun newInstance(route: RouteProtos.RouteRequest?) = ReadTaskFragment().apply {
            arguments = Bundle().apply { putByteArray("arg_base_route", route?.toByteArray()) }
        }
    }
}
