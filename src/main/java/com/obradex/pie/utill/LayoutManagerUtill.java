/*
 * Gives a RecyclerView a vertical LinearLayoutManager; the false argument keeps items in normal,
 * non-reversed order.
 */
package com.obradex.pie.utill;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView 布局管理工具
 */
public class LayoutManagerUtill {

    /**
     * 设置为纵向列表
     */
    public static void setVerticalLayout(Context context, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }
}
