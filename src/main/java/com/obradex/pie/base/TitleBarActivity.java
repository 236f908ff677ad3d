/*
 * Title-bar helpers on top of ActionBarActivity: back buttons that call onBackPressed, plus a
 * quick action button added through addButton.
 */
package com.obradex.pie.base;

import android.view.View;

import com.obradex.pie.R;
import com.sn.library.app.ActionBarActivity;

/**
 * 文件名：日常工作使用的基本Activity
 * <p/>
 * 标准标题栏；
 */

public abstract class TitleBarActivity extends ActionBarActivity {


    public void showBack() {
        // Uses empty text and the default back selector drawable.
        showBack("", R.drawable.btn_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Takes the drawable first and the text second, the reverse of the base showBack(text, idRes,
     * listener) call it wraps.
     */
    public void showBack(int idRes, String text) {
        showBack(text, idRes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * 设置标题
     */
    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
    }


    /**
     * 添加快捷按钮
     */
    public void showQuicklyButton(CharSequence text, View.OnClickListener listener) {
        addButton(text, listener);
    }


    public void showPersonalBar() {

    }
}
