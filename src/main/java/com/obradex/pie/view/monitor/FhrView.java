/*
 * Draws a chart of heart-rate and toco values from Listener.TimeData records over a background
 * bitmap, with minute labels and marker bitmaps for two status bits. In live use, addBeat appends
 * one record at a time and keeps at most 360 points in dataList. Dropped points are counted in
 * dataListRemoveCount, which onDraw turns into a horizontal shift of the background and labels.
 * For review, setAllData loads a whole recording, which nextToLeft and nextToRight then show in
 * pages of 360, and drawAllReport paints all of it into a caller's bitmap. onLayout computes every
 * scale, and the methods that change dataList are synchronized with onDraw.
 */
package com.obradex.pie.view.monitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obradex.pie.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FhrView extends View {
    /**
     * DataListener屏幕刷新时触发事件
     */
    private DataRefreshCallback refreshCallback;

    private Paint mAfmPaint;
    private Paint mTocoPaint;
    private Paint mFhr1Paint;
    private Paint mTimePaint;

    private final int num = 17;
    private int wNum = 9;

    private float fhrTop;
    private float fhrBottom;
    private float fhrVer;
    private float tocoTop;
    private float tocoBottom;
    private float tocoVer;

    /**
     * Two consecutive heart-rate values that differ by more than 30 are not joined. For example,
     * 140 followed by 175 draws only a point at 175.
     */
    private final int breakValue = 30;//断裂判断的阈值,大于30会断裂

    private final static int fhrMax = 210;
    private final static int fhrMin = 50;
    private final static int tocoMax = 100;
    private final static int tocoMin = 0;


    private Context context;
    private Listener.TimeData currData;
    private LinkedList<Listener.TimeData> dataList;
    private int dataListRemoveCount = 0;//已移除数据数量，下次加入数据时x坐标需要减去这个值
    private int screenWidth;
    private int screenHeight;
    private float oneWidth;//一格的宽度
    private float wide = 2;//一次增加的宽度
    /**
     * One screen width holds 360 points; onLayout sets wide so that 360 * wide equals the width.
     */
    private final int maxSize = 60 * 6;//一屏最多保留的数据个数
    private final int removeLimit = maxSize * 4 / 6;//大约为屏幕的2/3,达到此长度后新加的数据，两数在此点时移除数据
    private float mLastTouchX;//移动时最后一次的点击x轴
    private Bitmap beatZdbmp;
    private Bitmap tocoResetBmp;
    private Bitmap bgBitmap;

    private List<Listener.TimeData> allData;

    public FhrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initBitmap();
    }

    public FhrView(Context context) {
        this(context, null, 0);
        this.context = context;
        initBitmap();
    }

    public FhrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        initBitmap();
    }


    private void initBitmap() {


        dataList = new LinkedList<>();

        float lineWidth = context.getResources().getDimension(R.dimen.line_width);

        mAfmPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAfmPaint.setColor(context.getResources().getColor(R.color.purple));
        mAfmPaint.setStrokeWidth(lineWidth);

        mFhr1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFhr1Paint.setColor(context.getResources().getColor(R.color.black));
        mFhr1Paint.setStrokeWidth(lineWidth);

        mTocoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTocoPaint.setColor(context.getResources().getColor(R.color.green));
        mTocoPaint.setStrokeWidth(lineWidth);

        mTimePaint = new Paint();
        mTimePaint.setTextSize(30);
        mTimePaint.setColor(Color.BLACK);
        mTimePaint.setTextAlign(Paint.Align.CENTER);
        mTimePaint.setStrokeWidth(2);

        //自宫脉冲
        beatZdbmp = BitmapFactory.decodeResource(getResources(), R.mipmap.beat_zd);
        //宫缩复位标记
        tocoResetBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.toco_reset_mark);
        //背景
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.fhr_monitor_toco);

    }


    public void setDataList(LinkedList<Listener.TimeData> dataList) {
        this.dataList = dataList;
    }

    /**
     * 其实并不需要移动的功能，当前只是隐藏此功能
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press position is recorded, and false is returned, so the view does not take
        // the gesture and touch never slides the chart.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mLastTouchX = event.getX();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                break;
            }
        }
        return false;
    }

    /**
     * A horizontal move of more than 50 px shifts the data by twice that distance and then loads
     * the neighbouring page. The reference point moves only once the threshold is passed.
     */
    private void handleSlide(float x) {
        final float dx = x - mLastTouchX;
        if (Math.abs(dx) > 50) {
            mLastTouchX = x;

            if (dx > 0) {
//                滑向右边
                slideToRight(Math.abs(dx) * 2);

                nextToRight();
            } else {
//                滑向左边
                slideToLeft(Math.abs(dx) * 2);


                nextToLeft();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Geometry is recomputed only when the bounds change. All drawing depends on these values,
        // so nothing is drawn correctly before the first layout.
        if (changed) {
            screenHeight = b - t;//单位是px
            screenWidth = r - l;
            oneWidth = 1f * screenWidth / wNum;
            wide = 1f * screenWidth / maxSize;

            // The bands are fixed fractions of the height, computed in integer arithmetic. For a
            // height of 760, the heart-rate band runs from 18 to 488, so fhrVer = 470 / 160 =
            // 2.9375 px per unit. The toco band runs from 530 to 743, giving 2.13 px per unit.
            fhrTop = (screenHeight * 18 / 760);

            fhrBottom = (screenHeight * 488 / 760);
            fhrVer = 1f * (fhrBottom - fhrTop) / (fhrMax - fhrMin);

            tocoTop = (screenHeight * 530 / 760);
            tocoBottom = (screenHeight * 743 / 760);
            tocoVer = 1f * (tocoBottom - tocoTop) / (tocoMax - tocoMin);
        }
    }

    /**
     * 添加心率数据，当前数据超过屏幕尺寸是，画最新的数据，
     */
    public synchronized void addBeat(Listener.TimeData timeData) {
        // The latest record is kept so that addSelfBeat and addTocoReset can flag it after it has
        // been added.
        this.currData = timeData;
        try {
            // Once 360 points are held, the oldest is dropped and counted. For example, the 361st
            // record removes one point, and onDraw then shifts everything left by one wide step.
            if (dataList.size() != 0 && dataList.size() >= maxSize) {
                dataList.pollFirst();
                dataListRemoveCount++;
            }
            dataList.add(timeData);
        } catch (Exception e) {
        }
        // postInvalidate schedules a redraw from any thread. The refresh callback then runs on the
        // calling thread, once per added record.
        postInvalidate();


        if (refreshCallback != null) {
            refreshCallback.refresh();
        }

    }

    public synchronized void addBeat(List<Listener.TimeData> datas) {
        // Replaces the whole list without touching dataListRemoveCount or the callback; the paging
        // methods set the count before calling this.
        if (dataList.size() != 0) {
            dataList.clear();
        }
        dataList.addAll(datas);
        postInvalidate();
    }

    public void addSelfBeat() {
        // Bit 0x08 of status1 makes onDraw draw the beatZdbmp marker at this point. No redraw is
        // requested here, so the marker appears with the next redraw.
        if (currData != null) {
            currData.beatZd = 1;
            currData.status1 |= 8;
        }
    }

    public void addTocoReset() {
        if (currData != null) {
            //添加"已复零:1"标记
            currData.status1 |= 0x10;
        }
    }

    /**
     * Resetting the count puts the background and labels back at 0 min. The invalidate only queues
     * a redraw, and onDraw is synchronized with this method, so the redraw sees the reset value.
     */
    public synchronized void clear() {
        dataList.clear();
        invalidate();//刷新UI
        dataListRemoveCount = 0;

    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        {
            // offset is the scroll in pixels. Two background copies sit side by side, shifted left
            // by offset modulo the width. For example, a width of 1080, wide 3 and 400 removed
            // records give an offset of 1200, so the tiles cover -120..960 and 960..2040.
            int offset = (int) (wide * dataListRemoveCount);
            Rect dst1 = new Rect(0 - (offset % screenWidth), 0, screenWidth - (offset % screenWidth), screenHeight);
            canvas.drawBitmap(bgBitmap, null, dst1, null);
            Rect dst2 = new Rect(screenWidth - (offset % screenWidth), 0, 2 * screenWidth - (offset % screenWidth), screenHeight);
            canvas.drawBitmap(bgBitmap, null, dst2, null);
        }

        //时间轴

        {
            int offset = (int) (wide * dataListRemoveCount);
            // Each screen holds three labels a third of the width apart, so min is 3 times the
            // number of whole screens scrolled and min % 3 is always 0. With an offset of 1200 and
            // a width of 1080, min is 3, and the labels 3 to 8 min land at -120, 240, 600, 960,
            // 1320 and 1680. The last three add screenWidth so they follow the second tile.
            int min = offset / screenWidth * 3;
            float timeWidth = 1f * screenWidth / 3;
            canvas.drawText(String.valueOf(min) + "min", ((min % 3) * timeWidth) - (offset % screenWidth), tocoTop - 8, mTimePaint);


            int time = min + 1;
            canvas.drawText(String.valueOf(time) + "min", (time % 3 * timeWidth) - (offset % screenWidth), tocoTop - 8, mTimePaint);
            time++;
            canvas.drawText(String.valueOf(time) + "min", (time % 3 * timeWidth) - (offset % screenWidth), tocoTop - 8, mTimePaint);
            time++;
            canvas.drawText(String.valueOf(time) + "min", (time % 3 * timeWidth) + screenWidth - (offset % screenWidth), tocoTop - 8, mTimePaint);
            time++;
            canvas.drawText(String.valueOf(time) + "min", (time % 3 * timeWidth) + screenWidth - (offset % screenWidth), tocoTop - 8, mTimePaint);
            time++;
            canvas.drawText(String.valueOf(time) + "min", (time % 3 * timeWidth) + screenWidth - (offset % screenWidth), tocoTop - 8, mTimePaint);
        }


        //FHR部分
        int sizeHR = dataList.size();
        for (int i = 1; i < sizeHR; i++) {
            int previousValue1 = dataList.get(i - 1).heartRate;
            int currentValue1 = dataList.get(i).heartRate;

            int previousValue2 = dataList.get(i - 1).tocoWave;
            int currentValue2 = dataList.get(i).tocoWave;


            int stutue1 = dataList.get(i).status1;


            // x comes from the position in dataList, not from the record's time, so once the list
            // is full the newest point sits at 359 * wide.
            float pv1x = wide * (i - 1);
            float cv1x = wide * i;


            float pv1y = fhrToValue(previousValue1);
            float cv1y = fhrToValue(currentValue1);
            float pv2y = tocoToValue(previousValue2);
            float cv2y = tocoToValue(currentValue2);


            boolean isConnecet = new BigDecimal(previousValue1 - currentValue1).abs().intValue() <= breakValue;


            //FHR部分,断裂的线不画
            if ((previousValue1 >= fhrMin && previousValue1 <= fhrMax) && (currentValue1 >= fhrMin && currentValue1 <= fhrMax)) {

                if (isConnecet) {
                    canvas.drawLine(pv1x, pv1y, cv1x, cv1y, mFhr1Paint);
                } else {
                    canvas.drawPoint(cv1x, cv1y, mFhr1Paint);//未连接的线画点（异常值不画）
                }

            }


            //toco部分
            canvas.drawLine(pv1x, pv2y, cv1x, cv2y, mTocoPaint);

            //自宫脉冲
            if ((dataList.get(i).status1 & 0x08) != 0) {
                // Markers are drawn half a step left of the point. Bit 0x08 is drawn at
                // fhrToValue(211), just above the heart-rate band, and bit 0x10 at
                // fhrToValue(200).
                canvas.drawBitmap(beatZdbmp, cv1x - wide / 2, fhrToValue(fhrMax + 1), null);
            }
            if ((stutue1 & 0x10) != 0) {
                canvas.drawBitmap(tocoResetBmp, cv1x - wide / 2, fhrToValue(fhrMax - 10), null);
            }
        }


    }

    /**
     * Paints allData without any scrolling, so setAllData must have been called first. The page
     * background tiles sit side by side from x = 0, label n min is at n * width / 3 (for example,
     * 4 min at 1440 for a width of 1080), and record i is at i * wide, so record 360 starts the
     * second tile. The same bitmap is returned.
     */
    public Bitmap drawAllReport(int page, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);

        {
            for (int i = 0; i < page; i++) {
                Rect dst = new Rect(screenWidth * i, 0, screenWidth * (i + 1), screenHeight);
                canvas.drawBitmap(bgBitmap, null, dst, null);
            }
        }

        //时间轴
        {
            float timeWidth = 1f * screenWidth / 3;
            int min = 0;
            for (int i = 0; i < page; i++) {
                min = i * 3;
                for (int j = 0; j < 3; j++) {
                    canvas.drawText(String.valueOf(min) + "min", min * timeWidth,
                            tocoTop - 8, mTimePaint);
                    min++;
                }
            }
        }
        //FHR部分

        int sizeHr = allData.size();
        for (int i = 1; i < sizeHr; i++) {
            int previousValue1 = allData.get(i - 1).heartRate;
            int currentValue1 = allData.get(i).heartRate;

            int previousValue2 = allData.get(i - 1).tocoWave;
            int currentValue2 = allData.get(i).tocoWave;

            int stutue1 = allData.get(i).status1;


            float pv1x = wide * (i - 1);
            float cv1x = wide * i;

            float pv1y = fhrToValue(previousValue1);
            float cv1y = fhrToValue(currentValue1);
            float pv2y = tocoToValue(previousValue2);
            float cv2y = tocoToValue(currentValue2);

            boolean isConnecet = new BigDecimal(previousValue1 - currentValue1).abs().intValue() <= breakValue;


            //FHR部分,断裂的线不画
            if ((previousValue1 >= fhrMin && previousValue1 <= fhrMax) && (currentValue1 >= fhrMin && currentValue1 <= fhrMax)) {

                if (isConnecet) {
                    canvas.drawLine(pv1x, pv1y, cv1x, cv1y, mFhr1Paint);
                } else {
                    canvas.drawPoint(cv1x, cv1y, mFhr1Paint);//未连接的线画点（异常值不画）
                }

            }


            //toco部分
            canvas.drawLine(pv1x, pv2y, cv1x, cv2y, mTocoPaint);

            //自宫脉冲
            if ((allData.get(i).status1 & 0x08) != 0) {
                canvas.drawBitmap(beatZdbmp, cv1x - wide / 2, fhrToValue(fhrMax + 1), null);
            }
            if ((stutue1 & 0x10) != 0) {
                canvas.drawBitmap(tocoResetBmp, cv1x - wide / 2, fhrToValue(fhrMax - 10), null);
            }
        }

        return bitmap;
    }

    /***
     * 根据心率数值计算Y轴坐标
     * @param value
     * @return
     */
    private float fhrToValue(int value) {
        // Maps 210 to fhrTop and 50 to fhrBottom. With the 760 px example, 130 gives 18 + 2.9375 *
        // 80 = 253.
        return fhrTop + fhrVer * (fhrMax - value);
    }

    /***
     * 根据宫缩数值计算Y轴坐标
     * @param value
     * @return
     */
    private float tocoToValue(int value) {
        return tocoTop + tocoVer * (tocoMax - value);
    }

    /**
     * 设置所有数据
     *
     * @param allData
     */
    public void setAllData(List<Listener.TimeData> allData) {
        this.allData = allData;
        // maxScrens is size / 360 + 1, so both 800 and exactly 720 records give 3.
        maxScrens = allData.size() / maxSize + 1;
        //第一次进入，启动画目前数据的前3分钟
        List<Listener.TimeData> first = new ArrayList<>();
        int size = maxSize;
        // size takes the record count here, and only the first min(count, 360) records become the
        // first page.
        if ((size = allData.size()) > maxSize) {
            for (int i = 0; i < maxSize; i++) {
                first.add(allData.get(i));
            }
        } else {
            for (int i = 0; i < size; i++) {
                first.add(allData.get(i));
            }
        }
        // currentIndex is added to rather than reset. Starting from its initial 0, it becomes 359
        // for 800 records, or -1 for an empty list.
        currentIndex += first.size() - 1;
        totalCount = currentIndex;

        dataListRemoveCount = 0;
        screenIndex = 1;
        addBeat(first);
    }

    private int maxScrens = 1;//最大屏数
    private int screenIndex = 1;
    private int currentIndex = 0;
    private int totalCount = 0;//向左移动完成后的currentIndex位置

    private synchronized void slideToLeft(float dx) {
        // dx becomes a count of records. Records from currentIndex up to totalCount + offset
        // (capped at the data size) are appended, dropping the oldest once 360 are held. The
        // scroll count and totalCount then advance by the same amount.
        int offset = (int) (dx / wide);
        int toIndex = totalCount + offset;
        if (toIndex > allData.size()) {
            toIndex = allData.size();
        }

        for (int i = currentIndex; i < toIndex; i++) {
            if (dataList.size() != 0 && dataList.size() >= maxSize) {
                dataList.pollFirst();
            }
            dataList.add(allData.get(i));
            currentIndex++;
        }
        if (dataList.size() > 0) {
            for (int i = 0; i < totalCount - currentIndex; i++) {
                dataList.pollFirst();
            }
        }
        dataListRemoveCount += offset;
        totalCount += offset;
        postInvalidate();
    }

    private synchronized void slideToRight(float dx) {
        // Nothing happens while nothing has been scrolled. Otherwise, records are prepended
        // walking back from currentIndex, and the last is dropped once 360 are held; this is done
        // only when currentIndex is past the first screen.
        if (dataListRemoveCount <= 0) {
            return;
        }
        int offset = (int) (dx / wide);
        int toIndex = totalCount - offset;
        int fIndex = currentIndex - toIndex;
        if (fIndex < 0) {
            fIndex = 0;
        }
        if (toIndex < currentIndex) {
            if (currentIndex > maxSize) {
                for (int i = currentIndex; i > fIndex; i--) {
                    if (dataList.size() != 0 && dataList.size() >= maxSize) {
                        dataList.pollLast();
                    }
                    dataList.addFirst(allData.get(i));
                    currentIndex--;
                }

            }

        }
        dataListRemoveCount -= offset;
        postInvalidate();
    }

    /**
     * 滑动到下一页
     */
    public void nextToLeft() {
        if (allData == null) {
            return;
        }
        // Stops on the last page. With 800 records and screenIndex 1, a call loads records
        // 360..719 and moves to page 2. The next call loads 720..799 and moves to page 3, after
        // which 3 * 360 >= 800 ends paging.
        if (screenIndex * maxSize >= allData.size()) {
            return;
        }
        List<Listener.TimeData> page = new ArrayList<>();
        int size = (screenIndex + 1) * maxSize;
        if ((screenIndex + 1) * maxSize > allData.size()) {
            size = allData.size();
        }
        for (int i = screenIndex * maxSize; i < size; i++) {
            page.add(allData.get(i));
        }
        // Adding 360 to the count shifts onDraw by exactly one screen width, so the labels advance
        // by 3 min.
        dataListRemoveCount += maxSize;
        screenIndex++;
        addBeat(page);
    }

    public void nextToRight() {
        if (allData == null) {
            return;
        }
        // screenIndex is decremented first and set back to 1 when it would reach 0, so page 1 is
        // never reloaded. Going from page 3 to page 2 loads records 360..719.
        screenIndex--;
        if (screenIndex - 1 < 0) {
            screenIndex = 1;
            return;
        }
        List<Listener.TimeData> page = new ArrayList<>();
        for (int i = (screenIndex - 1) * maxSize; i < screenIndex * maxSize; i++) {
            page.add(allData.get(i));
        }
        dataListRemoveCount -= maxSize;
        addBeat(page);
    }

    public void setRefreshCallback(DataRefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public interface DataRefreshCallback {
        void refresh();
    }


}
