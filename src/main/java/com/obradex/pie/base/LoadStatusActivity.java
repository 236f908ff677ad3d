/*
 * Base activity that wraps a subclass layout in a LoadingLayout so the screen can switch between
 * loading, empty, no-network, error and success views. It overrides getContentViewID to supply the
 * shared parent layout. onCreate then finds the LoadingLayout in that layout and inflates the
 * subclass layout from getContentViewid() into the LoadingLayout's first child. Reload taps go to
 * onReloadClicked, and each show method does nothing when no LoadingLayout was found.
 */
package com.obradex.pie.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obradex.pie.R;
import com.sn.library.view.loading.LoadingLayout;

/**
 * 文件名：日常工作使用的基本Activity
 * <p/>
 * 拥有加载状态封装；
 * <p/>
 * 底层封装 LoadingLayout；
 */

public abstract class LoadStatusActivity extends TitleBarActivity {

    private LoadingLayout loadingLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate, so the parent layout must already be set. It is null
        // when the layout has no commonLoadingLayout.
        loadingLayout = findViewById(R.id.commonLoadingLayout);

        if (null != loadingLayout && loadingLayout.getChildCount() > 0) {
            // The first child must be a ViewGroup, or this cast throws.
            ViewGroup child = (ViewGroup) loadingLayout.getChildAt(0);
            if (child != null) {
                // Inflated with a null parent, so layout_* attributes on the subclass layout's
                // root are not applied.
                child.addView(View.inflate(this, getContentViewid(), null));
                loadingLayout.setOnReloadListener(new LoadingLayout.OnReloadListener() {
                    @Override
                    public void onReload(View v) {
                        onReloadClicked(v);
                    }
                });
            }
        }
    }

    @Override
    public int getContentViewID() {
        // Parent layout for the base class; the subclass's own content comes from the similarly
        // named getContentViewid().
        return R.layout.common_loading_parent;
    }

    /**
     * 展示加载状态
     */
    public void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setStatus(LoadingLayout.STATUS_LOADING);
        }
    }

    /**
     * 展示空状态
     */
    public void showEmpty() {
        if (loadingLayout != null) {
            loadingLayout.setStatus(LoadingLayout.STATUS_EMPTY);
        }
    }


    /**
     * 展示无网络
     */
    public void showNoNetwork() {
        if (loadingLayout != null) {
            loadingLayout.setStatus(LoadingLayout.STATUS_NO_NETWORK);
        }
    }

    /**
     * 展示请求错误
     */
    public void showError() {
        if (loadingLayout != null) {
            loadingLayout.setStatus(LoadingLayout.STATUS_ERROR);
        }
    }

    /**
     * 展示正常
     */
    public void showSuccess() {
        if (loadingLayout != null) {
            loadingLayout.setStatus(LoadingLayout.STATUS_SUCCESS);
        }
    }


    /**
     * 重新加载按钮点击回调，子类可重写以刷新数据
     */
    protected void onReloadClicked(View v) {

    }

    /**
     * Layout resource for the subclass content placed inside the LoadingLayout.
     */
    public abstract int getContentViewid();
}
