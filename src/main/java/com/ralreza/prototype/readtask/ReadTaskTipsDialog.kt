/*
 * Shows a tips dialog with two buttons. A tap on either one passes the clicked view to a
 * caller-supplied lambda and then closes the dialog.
 */
package com.ralreza.prototype.readtask

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import com.ralreza.news.hujingkx.R
import com.ralreza.prototype.ui.base.BaseDialog

class ReadTaskTipsDialog : BaseDialog(), View.OnClickListener {

    private var listener: ((View) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.btn1).setOnClickListener(this)
        view.findViewById<View>(R.id.btn2).setOnClickListener(this)
    }

    override fun getLayoutId() = R.layout.dialog_read_task_tips

    override fun onClick(v: View) {
        listener?.invoke(v)
        dismiss()
    }

    companion object {

        @JvmStatic
        fun show(fragmentManager: FragmentManager, listener: (View) -> Unit) {
            // The listener is kept only in a field. If the fragment manager recreates the dialog,
            // the new instance has no listener, so taps just dismiss it.
            ReadTaskTipsDialog().apply {
                this.listener = listener
                show(fragmentManager, "ReadTaskTipsDialog")
            }
        }
    }
}
