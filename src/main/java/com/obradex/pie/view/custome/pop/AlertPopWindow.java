/*
 * Shows a confirm/cancel dialog as a popup window. AlertBuilder collects the layout id, size,
 * animation, texts and listeners, and build() passes the builder to the constructor, which
 * inflates the layout and applies every setting at once. The layout must contain the text_title,
 * text_content, text_cancel and text_confirm views. Button clicks go to onClick, which forwards
 * them to the builder's listeners. Texts and sizes are copied into the views at construction,
 * while the listeners are read from the builder only when a button is clicked.
 */
package com.obradex.pie.view.custome.pop;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obradex.pie.R;
import com.sn.library.util.StringUtils;

/**
 * PopWindow的封装类
 **/
public class AlertPopWindow extends SpecialPopupWindow implements
        View.OnClickListener {

    private static final String TAG = "AlertPopWindow";
    private TextView textContent;
    private Activity mContext;
    private AlertBuilder builder;

    /**
     * 弹窗构造函数
     */
    public AlertPopWindow(Activity mContext, AlertBuilder builder) {
        this.mContext = mContext;
        this.builder = builder;
        // The implicit no-argument superclass constructor leaves the window without content, so
        // initView must run here before the window can be shown.
        initView(builder.contentViewId);
    }

    /**
     * 加载布局并根据构建参数设置文字、按钮和弹窗属性
     */
    private void initView(int layoutId) {

        View mView = LayoutInflater.from(mContext).inflate(layoutId, null,
                false);
        TextView textTitle = mView.findViewById(R.id.text_title);
        textContent = mView.findViewById(R.id.text_content);
        TextView textCancel = mView.findViewById(R.id.text_cancel);
        TextView textConfirm = mView.findViewById(R.id.text_confirm);
        if (builder.hideCancelBtn) {
            textCancel.setVisibility(View.GONE);
        }
        // Each text is applied only when it is non-empty; for a null or empty value the layout's
        // own text stays. The title is made visible only when it has text.
        if (!StringUtils.isEmpty(builder.textTitle)) {
            textTitle.setVisibility(View.VISIBLE);
            textTitle.setText(builder.textTitle);
        }
        if (!StringUtils.isEmpty(builder.textContent)) {
            textContent.setText(builder.textContent);
        }
        if (!StringUtils.isEmpty(builder.textConfirm)) {
            textConfirm.setText(builder.textConfirm);
        }
        if (!StringUtils.isEmpty(builder.textCancel)) {
            textCancel.setText(builder.textCancel);
        }
        textCancel.setOnClickListener(this);
        textConfirm.setOnClickListener(this);
        setContentView(mView);
        // Width, height and animation style are 0 unless the builder set them, and they are passed
        // to PopupWindow unchanged.
        setHeight(builder.height);
        setWidth(builder.width);
        setTouchable(true);
        setOutsideTouchable(builder.canOutsideTouchable);
        setAnimationStyle(builder.animaResource);
    }

    /**
     * 设置窗口的透明度
     *
     */
    public void backgroundAlpha(float bgAlpha) {
        // Fades the host activity's window rather than the popup itself: 1.0 is opaque and smaller
        // values are more transparent. This class does not remove the dim flag it adds here.
        WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        mContext.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mContext.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_cancel:
                // Cancel dismisses the window before notifying its listener. Confirm does not
                // dismiss, so the confirm listener must call dismiss() to close the popup.
                dismiss();
                if (builder.cancelListener != null) {
                    builder.cancelListener.cancel(v);
                }
                break;
            case R.id.text_confirm:
                if (builder.confirmListener != null) {
                    builder.confirmListener.confirm(v);
                }
                break;
        }
    }

    /**
     * Replaces the body text after construction, for example to refresh the message while the
     * popup is shown.
     */
    public void updateText(String str) {
        textContent.setText(str);
    }

    public interface ConfirmListener {
        void confirm(View v);
    }

    public interface CancelListener {
        void cancel(View v);
    }

    public static class AlertBuilder {

        private Activity mContext;
        private int contentViewId;
        private int animaResource;
        private int width;
        private int height;
        private boolean canOutsideTouchable;

        private String textTitle;
        private String textCancel;
        private String textConfirm;
        private String textContent;
        private boolean hideCancelBtn;
        private ConfirmListener confirmListener;
        private CancelListener cancelListener;

        public AlertBuilder(Activity context) {
            this.mContext = context;
        }


        public AlertBuilder setContentViewId(int contentViewId) {
            this.contentViewId = contentViewId;
            return this;
        }

        public AlertBuilder setAnimaResource(int animaResource) {
            this.animaResource = animaResource;
            return this;
        }

        public AlertBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public AlertBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public AlertBuilder setCanOutsideTouchable(boolean canOutsideTouchable) {
            this.canOutsideTouchable = canOutsideTouchable;
            return this;
        }

        /**
         * Unlike the other setters, this one returns nothing, so it cannot be chained and must be
         * called as a separate statement before build().
         */
        public void setHideCancelBtn(boolean hideCancelBtn) {
            this.hideCancelBtn = hideCancelBtn;
        }

        public AlertBuilder setTextTitle(String textTitle) {
            this.textTitle = textTitle;
            return this;
        }

        public AlertBuilder setTextCancel(String textCancel) {
            this.textCancel = textCancel;
            return this;
        }

        public AlertBuilder setTextConfirm(String textConfirm) {
            this.textConfirm = textConfirm;
            return this;
        }

        public AlertBuilder setTextContent(String textContent) {
            this.textContent = textContent;
            return this;
        }

        public AlertBuilder setConfirmListener(ConfirmListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public AlertBuilder setCancelListener(CancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }


        /**
         * Each call creates a new window that keeps a reference to this same builder, so all such
         * windows share its listeners.
         */
        public AlertPopWindow build() {
            return new AlertPopWindow(mContext, this);
        }
    }
}
