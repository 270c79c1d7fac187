/*
 * Fetches reading items over the network and hands them to the attached view. getItems starts a
 * request whose callback parses the response. It then sends either the item list or an exception
 * through the handler under the single GetItems code. handleMessage, which attach registers as the
 * handler callback, unwraps that payload into onItems. Results reaching handleMessage while no
 * view is set are discarded.
 */
package com.ralreza.prototype.readtask

import android.os.Message
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.ReadTaskProto
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.network.NetCallback
import com.ralreza.prototype.network.NetModel

class ReadTaskPresenter(val netModel: NetModel,
                        val handler: YHandler) : ReadTaskContact.Presenter {

    private var view: ReadTaskContact.View? = null

    companion object {

        private const val GetItems = 1
    }

    override fun attach(view: ReadTaskContact.View) {
        this.view = view
        handler.setCallback(this)
    }

    override fun getItems() {
        netModel.request("reading/getItems", null, GetItemsCallback())
    }

    override fun handleMessage(msg: Message) {
        val view = view ?: return
        if (msg.what == GetItems) {
            // The branch follows the payload type: an Exception is reported as an error, a List as
            // items, and any other object is ignored.
            if (msg.obj is Exception) {
                view.onItems(null, msg.obj as Exception)
            } else if (msg.obj is List<*>) {
                view.onItems(msg.obj as List<ReadTaskProto.ReadingItem>, null)
            }
        }
    }

    override fun detach() {
        handler.release()
    }

    inner class GetItemsCallback : NetCallback {

        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            // Code 1 means success. Any other code becomes an ApiException carrying the code and
            // message, routed through onFailure so the view sees a single error path.
            if (code == 1) {
                val response = ReadTaskProto.ReadingItem.ReadingItemList.parseFrom(data)
                handler.send(GetItems, response.itemsList)
            } else {
                onFailure(ApiException(code, msg))
            }
        }

        override fun onFailure(e: Exception) {
            handler.send(GetItems, e)
        }
    }
}
