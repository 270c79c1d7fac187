/*
 * Launches a screen that hosts a ReadTaskFragment, optionally carrying a route serialized as
 * protobuf bytes under the "arg_base_route" extra.
 */
package com.ralreza.prototype.readtask

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralreza.prototype.data.proto.RouteProtos
import com.ralreza.prototype.ui.base.BaseActivity

class ReadTaskActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            addFragment(ReadTaskFragment.newInstance(baseRoute))
        }
    }

    companion object {

        @JvmStatic
        fun start(context: Context?, route: RouteProtos.RouteRequest?) {
            // A null context makes the call a no-op.
            context ?: return
            val intent = Intent(context, ReadTaskActivity::class.java)
            if (route != null) {
                // With a null route the extra is omitted entirely.
                intent.putExtra("arg_base_route", route.toByteArray())
            }
            context.startActivity(intent)
        }
    }
}
