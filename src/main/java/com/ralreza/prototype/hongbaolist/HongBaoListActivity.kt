/*
 * Opens a screen for one group: start packs the group and an optional route into the intent as
 * protobuf byte arrays, and onCreate passes the group bytes on to a HongBaoListFragment.
 */
package com.ralreza.prototype.hongbaolist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.RouteProtos
import com.ralreza.prototype.ui.base.BaseActivity

class HongBaoListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, when the fragment manager restores the existing fragment, so no
        // duplicate is added.
        if (savedInstanceState == null) {
            addFragment(HongBaoListFragment.newInstance(baseRoute, intent.getSerializableExtra("arg_hongbao_group")))
        }
    }

    companion object {
        fun start(context: Context, route: RouteProtos.RouteRequest?, group: HongBaoProto.HongBaoGroup) {
            val intent = Intent(context, HongBaoListActivity::class.java)
            intent.putExtra("arg_hongbao_group", group.toByteArray())
            // A null route leaves this extra unset.
            if (route != null) intent.putExtra("arg_base_route", route.toByteArray())
            context.startActivity(intent)
        }
    }
}
