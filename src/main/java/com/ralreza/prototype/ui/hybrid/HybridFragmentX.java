/*
 * Builds a hybrid page in code: a FrameLayout holds an HLBridgeWebView, with a cover view on top
 * whose background alternates white and light gray. The url and category come from newInstance's
 * arguments. A HybridWebViewClientX given this fragment is set as the web view's client before the
 * url loads, and onDestroy passes teardown to it. The fields are package-visible, and the tests
 * read mClient, mBridgeView and mCoverView.
 */
package com.ralreza.prototype.ui.hybrid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralreza.jsbridge.HLBridgeWebView;
import com.ralreza.prototype.base.HLCache;
import com.ralreza.prototype.base.Router;
import com.ralreza.prototype.data.proto.RouteProtos;

/**
 * A hybrid page: the route's url in an {@link HLBridgeWebView}, under a cover view until its first resource.
 */
public class HybridFragmentX extends Fragment {
    HLBridgeWebView mBridgeView;
    HLCache mHLCache;
    Router mHLRouter;
    View mCoverView;
    Animatable mRefreshAnim;
    /*
     * The page that the Router opened, when this fragment is it
     */
    HybridActivity detailCtrler;
    String articleCateIdentify;
    HybridWebViewClientX mClient;

    public static HybridFragmentX newInstance(RouteProtos.RouteRequest route) {
        Bundle args = new Bundle();
        // route must not be null; its url and category are copied into the arguments.
        args.putString("url", route.getUrl());
        args.putString("cate_identify", route.getCateIdentify());
        HybridFragmentX fragment = new HybridFragmentX();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        mHLCache = new HLCache(context);
        mHLRouter = new Router();
        articleCateIdentify = getArguments().getString("cate_identify");
        // Set only when the host is HybridActivity, otherwise left null.
        if (getActivity() instanceof HybridActivity) {
            detailCtrler = (HybridActivity) getActivity();
        }
        AnimationDrawable anim = new AnimationDrawable();
        // Two frames of 300 ms each, white then light gray.
        anim.addFrame(new ColorDrawable(Color.WHITE), 300);
        anim.addFrame(new ColorDrawable(Color.LTGRAY), 300);
        mRefreshAnim = anim;
        mCoverView = new View(context);
        mCoverView.setBackground(anim);
        mBridgeView = new HLBridgeWebView(context);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(mBridgeView);
        // Added after the web view, so it draws on top and hides the page while visible.
        layout.addView(mCoverView);
        // The client is set before loadUrl, so it sees the first load.
        mClient = new HybridWebViewClientX(this);
        mBridgeView.setWebViewClient(mClient);
        mBridgeView.loadUrl(getArguments().getString("url"));
        return layout;
    }

    @Override
    public void onDestroy() {
        // mClient is created in onCreateView, so this assumes the view was built.
        mClient.onDestroy();
        super.onDestroy();
    }
}
