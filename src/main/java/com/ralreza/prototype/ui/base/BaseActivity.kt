package com.ralreza.prototype.ui.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import com.ralreza.prototype.data.proto.RouteProtos

open class BaseActivity : FragmentActivity() {

    /**
     * The route this screen was started with: the "arg_base_route" extra's protobuf bytes, or null without them.
     */
    var baseRoute: RouteProtos.RouteRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before subclasses' own onCreate code runs after super, so they can use baseRoute.
        baseRoute = intent.getByteArrayExtra("arg_base_route")?.let { RouteProtos.RouteRequest.parseFrom(it) }
    }

    fun addFragment(fragment: Fragment) {
        // commit() is asynchronous: the fragment is added when the transaction runs, not when this
        // returns.
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
    }
}
