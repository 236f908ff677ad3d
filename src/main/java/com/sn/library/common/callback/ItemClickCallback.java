/*
 * Listener given the clicked item's view and its position in the list.
 */
package com.sn.library.common.callback;

import android.view.View;

/**
 * 列表item的点击回调，由adapter的子类在item被点击时调用
 */
public interface ItemClickCallback {

	void onItemClick(View view, int position);
}
