/*
 * Runs the hongbao list's three requests through NetModel and delivers each result to the attached
 * view on the main thread. Each request pairs a message code with a parser in a Callback. The
 * network thread parses the answer, the YHandler posts the result or an exception, and
 * handleMessage uses the code to pick the view call and cast the result. attach must come before
 * results arrive, and detach releases the handler so later results are dropped.
 */
package com.ralreza.prototype.hongbaolist

import android.os.Message
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.network.NetCallback
import com.ralreza.prototype.network.NetModel

class HongBaoListPresenter(val netModel: NetModel,
                           val handler: YHandler) : HongBaoListContact.Presenter {

    private var view: HongBaoListContact.View? = null

    /**
     * The last page received; getList(refresh = false) asks for the one after it.
     */
    @Volatile
    private var page = 0

    companion object {

        private const val GetList = 1
        private const val GetMore = 2
        private const val GetLeast = 3
        private const val Qiang = 4
    }

    override fun attach(view: HongBaoListContact.View) {
        this.view = view
        handler.setCallback(this)
    }

    override fun getList(groupId: Int, refresh: Boolean): Int {
        val page = if (refresh) 1 else page + 1
        val request = HongBaoProto.HongBaoRequest.newBuilder().setGroupId(groupId).setPage(page).build()
        return netModel.request("hongbao/getList", request, Callback(if (refresh) GetList else GetMore) {
            // Set on the network thread, before parsing, and only for a code-1 answer, so a failed
            // or refused More asks for the same page again; hence the volatile field.
            this.page = page
            HongBaoProto.HongBao.HongBaoList.parseFrom(it).hongbaoList
        })
    }

    override fun getLeast(groupId: Int, leastId: Int): Int {
        val request = HongBaoProto.HongBaoRequest.newBuilder().setGroupId(groupId).setLeastId(leastId).build()
        // An empty answer means nothing newer.
        return netModel.request("hongbao/getLeast", request, Callback(GetLeast) {
            if (it == null || it.isEmpty()) null else HongBaoProto.HongBao.parseFrom(it)
        })
    }

    override fun qiang(hongbaoId: Int): Int {
        val request = HongBaoProto.HongBaoRequest.newBuilder().setHongbaoId(hongbaoId).build()
        return netModel.request("hongbao/qiang", request, Callback(Qiang) {
            HongBaoProto.QiangHongBaoResponse.parseFrom(it)
        })
    }

    override fun handleMessage(msg: Message) {
        // Without an attached view the result is dropped.
        val view = view ?: return
        val exception = msg.obj as? Exception
        // msg.obj holds either an Exception or the parsed result, so result is null on failure.
        val result = if (exception == null) msg.obj else null
        when (msg.what) {
            // GetMore sets append to true; GetList replaces the list.
            GetList, GetMore -> view.onGetList(msg.what == GetMore, result as List<HongBaoProto.HongBao>?, exception)
            GetLeast -> view.onGetLeastHongBao(result as HongBaoProto.HongBao?, exception)
            Qiang -> view.onQiangResult(result as HongBaoProto.QiangHongBaoResponse?, exception)
        }
    }

    override fun detach() {
        handler.release()
    }

    /**
     * Only code 1 counts as success: its data is parsed and sent as the message [what]; any other code is sent as
     * an ApiException carrying the server code and message.
     */
    inner class Callback(private val what: Int, private val parse: (ByteArray?) -> Any?) : NetCallback {

        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            if (code == 1) {
                handler.send(what, parse(data))
            } else {
                // A refused answer takes the failure path, so the view gets the server's message
                // as the exception message.
                onFailure(ApiException(code, msg))
            }
        }

        override fun onFailure(e: Exception) {
            handler.send(what, e)
        }
    }
}
