/*
 * A PopupWindow that records when it was last dismissed, so callers can ask through isHide whether
 * a short interval has passed since then. Every constructor installs an internal dismiss listener
 * on the superclass. setOnDismissListener is overridden to store the caller's listener, and the
 * internal listener forwards to it after stamping the time.
 */
package com.obradex.pie.view.custome.pop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Calendar;

public class SpecialPopupWindow extends PopupWindow {
    private SpecialPopupWindowListener specialPopupWindowListener;
    private PopupWindow.OnDismissListener onDismissListener;

    public SpecialPopupWindow(Context context) {
        super(context);
        initDismissListener();
    }

    public SpecialPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDismissListener();
    }

    public SpecialPopupWindow(Context context, AttributeSet attrs, int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDismissListener();
    }

    public SpecialPopupWindow(Context context, AttributeSet attrs, int
            defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDismissListener();
    }

    public SpecialPopupWindow() {
        super();
        initDismissListener();
    }

    public SpecialPopupWindow(View contentView) {
        super(contentView);
        initDismissListener();
    }

    public SpecialPopupWindow(int width, int height) {
        super(width, height);
        initDismissListener();
    }

    public SpecialPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        initDismissListener();
    }

    public SpecialPopupWindow(View contentView, int width, int height,
                              boolean focusable) {
        super(contentView, width, height, focusable);
        initDismissListener();
    }



    /**
     * Returns false within 300 ms of the last dismissal and true otherwise. It is also true before
     * any dismissal, because the stamp starts at 0.
     */
    public boolean isHide() {
        return specialPopupWindowListener.isHide();
    }

    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
    private void initDismissListener() {
        specialPopupWindowListener = new SpecialPopupWindowListener();
        super.setOnDismissListener(specialPopupWindowListener);
    }
    class SpecialPopupWindowListener implements PopupWindow.OnDismissListener {
        private long DISSMISS_THRESHHOLD = 300;
        long lastDissmissTimeCatlog = 0;

        @Override
        public void onDismiss() {
            // The time is stamped before forwarding, so a caller's listener that queries isHide
            // already gets false.
            lastDissmissTimeCatlog = Calendar.getInstance().getTimeInMillis();
            if(onDismissListener != null){
                onDismissListener.onDismiss();
            }

        }

        public boolean isHide() {
            return (Calendar.getInstance().getTimeInMillis() -
                    lastDissmissTimeCatlog) > DISSMISS_THRESHHOLD;
        }

    }
}
