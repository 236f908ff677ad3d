/*
 * Base fragment that wraps the layout from setContentViewId() in the shared LoadingLayout parent
 * and returns that parent as the fragment's view. If the parent has no usable first child, it
 * returns the bare content view instead. Show methods change the LoadingLayout status, and reload
 * taps are forwarded to onReloadClicked.
 */
package com.obradex.pie.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obradex.pie.R;
import com.sn.library.app.BaseFragment;
import com.sn.library.view.loading.LoadingLayout;

/**
 * 文件名：日常工作使用的基本Fargment
 * <p/>
 * 拥有加载状态封装；
 * <p/>
 * 底层封装 LoadingLayout；
 */

public abstract class LoadStatusFragment extends BaseFragment {

    private LoadingLayout loadingLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout_* attributes on this layout's root are not applied.
        View child = inflater.inflate(setContentViewId(), null);
        // attachToRoot is false because the fragment's returned view is attached by the fragment
        // framework, not here.
        loadingLayout = (LoadingLayout) inflater.inflate(R.layout.common_loading_parent, container, false);

        if (null != loadingLayout && loadingLayout.getChildCount() > 0) {
            ViewGroup parent = (ViewGroup) loadingLayout.getChildAt(0);
            if (parent != null) {
                // Subclass content goes into the parent's first child, matching how
                // LoadStatusActivity nests its content.
                parent.addView(child);
                loadingLayout.setOnReloadListener(new LoadingLayout.OnReloadListener() {
                    @Override
                    public void onReload(View v) {
                        onReloadClicked(v);
                    }
                });
            } else {
                // Fallback when the first child is null: the content is shown without any loading
                // states.
                return child;
            }
        } else {
            // Fallback when the parent has no children: the content is shown on its own.
            return child;
        }

        // Reached only after the content was nested, so the LoadingLayout becomes the fragment's
        // root view.
        return loadingLayout;
    }


    /**
     * Layout resource for the fragment's own content.
     */
    protected abstract
    int setContentViewId();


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
}
