package com.ralreza.prototype.ui.hybrid

import android.os.Bundle
import com.ralreza.prototype.ui.base.BaseActivity

/**
 * The page that the Router opens: a [HybridFragmentX] of its route.
 */
class HybridActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the saved fragment is restored, so a second one is not added.
        if (savedInstanceState == null) {
            addFragment(HybridFragmentX.newInstance(baseRoute))
        }
    }
}
