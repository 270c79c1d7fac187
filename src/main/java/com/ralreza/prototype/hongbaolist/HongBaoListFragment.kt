/*
 * Shows a group's hongbao as a list whose row 0 is a Refresh header and whose last row is a More
 * footer, with the entries between them. Taps and lifecycle events go to a HongBaoListPresenter.
 * Its results return on the main thread through the View callbacks, which update hongBaoList and
 * rebuild the adapter. Loads start here: a refresh on creation, a check for a newer entry on each
 * resume, and a grab or a next page on taps.
 */
package com.ralreza.prototype.hongbaolist

import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.ralreza.library.base.YHandler
import com.ralreza.news.hujingkx.R
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.RouteProtos
import com.ralreza.prototype.network.NetModel
import java.io.Serializable

/**
 * A group's hongbao, newest first, between a Refresh header and a More footer; tapping one grabs it.
 */
class HongBaoListFragment : ListFragment(), HongBaoListContact.View {

    /**
     * Lazy, so activity is set by the first use in onActivityCreated; the presenter gets its own
     * YHandler, released on detach.
     */
    private val presenter: HongBaoListContact.Presenter by lazy {
        HongBaoListPresenter(NetModel(activity), YHandler())
    }

    /**
     * Parsed once, on first use, from the group's protobuf bytes in the arguments.
     */
    private val groupId by lazy { HongBaoProto.HongBaoGroup.parseFrom(arguments.getByteArray("arg_hongbao_group")).id }

    private val hongBaoList = ArrayList<HongBaoProto.HongBao>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The header shifts positions: it is 0, the entries are 1..size, and the footer is size +
        // 1.
        listView.addHeaderView(TextView(activity).apply { setText(R.string.refresh) })
        listView.addFooterView(TextView(activity).apply { setText(R.string.more) })
        presenter.attach(this)
        presenter.getList(groupId, true)
    }

    override fun onResume() {
        super.onResume()
        // The first entry is the newest, so only later ids are asked for; this is skipped while
        // the list is still empty.
        if (hongBaoList.isNotEmpty()) presenter.getLeast(groupId, hongBaoList[0].id)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // With 2 entries, 0 refreshes, 1 and 2 grab entries 0 and 1, and 3 (the footer) loads the
        // next page.
        when (position) {
            0 -> presenter.getList(groupId, true)
            in 1..hongBaoList.size -> presenter.qiang(hongBaoList[position - 1].id)
            else -> presenter.getList(groupId, false)
        }
    }

    override fun onGetList(append: Boolean, hongBaoList: List<HongBaoProto.HongBao>?, exception: Exception?) {
        // A failed refresh (null list) keeps the old entries; only a refresh that returns a list
        // clears them first.
        if (!append && hongBaoList != null) this.hongBaoList.clear()
        this.hongBaoList.addAll(hongBaoList ?: emptyList())
        show(exception?.message)
    }

    override fun onGetLeastHongBao(hongbao: HongBaoProto.HongBao?, exception: Exception?) {
        // A newer entry goes on top; null means there is none or the request failed.
        if (hongbao != null) hongBaoList.add(0, hongbao)
        show(exception?.message)
    }

    override fun onQiangResult(response: HongBaoProto.QiangHongBaoResponse?, exception: Exception?) {
        show(if (response != null) getString(R.string.qiang_amount, response.amount) else exception?.message)
    }

    private fun show(message: String?) {
        if (message != null) Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        // Rebuilt from the titles after every result, so the rows follow hongBaoList.
        listAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, hongBaoList.map { it.title })
    }

    override fun onDestroy() {
        // Releases the presenter's handler, so results arriving later are dropped.
        presenter.detach()
        super.onDestroy()
    }

    companion object {

        fun newInstance(route: RouteProtos.RouteRequest?, group: Serializable?) = HongBaoListFragment().apply {
            arguments = Bundle().apply {
                putByteArray("arg_base_route", route?.toByteArray())
                // group must be the group's protobuf bytes; any other non-null type makes this
                // cast throw.
                putByteArray("arg_hongbao_group", group as ByteArray?)
            }
        }
    }
}
