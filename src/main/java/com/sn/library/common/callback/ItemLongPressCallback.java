/*
 * Listener given the long-pressed item's view and its position in the list.
 */
package com.sn.library.common.callback;

import android.view.View;

/**
 * 列表item的长按回调，由adapter的子类在item被长按时调用
 */
public interface ItemLongPressCallback {

	void onItemLongPress(View view, int position);
}
