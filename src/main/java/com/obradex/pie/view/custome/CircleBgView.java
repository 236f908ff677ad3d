/*
 * Draws a filled, anti-aliased circle centred in the view. Its colour comes from the circleBgColor
 * XML attribute, or from theme_color when that attribute is absent. Every constructor calls init,
 * which reads the colour before creating the paint, so the paint colour is fixed once the view is
 * constructed.
 */
package com.obradex.pie.view.custome;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.obradex.pie.R;

public class CircleBgView extends View {
    private Paint mPaint;
    private int bgColor;

    public CircleBgView(Context context) {
        super(context);
        init(null);
    }

    public CircleBgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CircleBgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        initAttributeSet(attrs);
        //画画笔
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(bgColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    private void initAttributeSet(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleBgView);
        try {
            // circleBgColor is the first attribute of the CircleBgView styleable. theme_color is used
            // when that attribute is absent or attrs is null.
            bgColor = a.getInt(R.styleable.CircleBgView_circleBgColor, getContext().getResources().getColor(R.color.theme_color));
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is half the larger side, so the circle spans the longer axis. For a 100x60
        // view, r = 50 and the centre is (50, 30), so the top and bottom of the circle fall
        // outside the 60 px height.
        int r = getWidth() > getHeight() ? getWidth() : getHeight();

        r = r / 2;
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        //画圆点
        canvas.drawCircle(centerX, centerY, r, mPaint);
    }
}
