/*
 * Shows a live fetal-monitor session for the Bluetooth device passed in the launching intent, and
 * records it on request. The monitor manager delivers connection states and readings through
 * callbacks, possibly off the main thread. A Handler relays them to the UI, and readings are also
 * queued in a list. A 500 ms timer feeds the chart with the queued reading closest to the current
 * time. While recording, the chart's refresh callback drives the elapsed-time counter, which stops
 * the recording at 30 minutes. The upload result then arrives as an EventBus event, which opens
 * the playback screen or reports failure.
 */
package com.obradex.pie.view.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obradex.pie.R;
import com.obradex.pie.base.TitleBarActivity;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.app.healthDevice.HealthDeviceMsgBody;
import com.obradex.pie.model.business.BabyMonitorRecordOperator;
import com.obradex.pie.model.device.blueTooth.BabyMonitorManager;
import com.obradex.pie.utill.DateUtils;
import com.obradex.pie.view.custome.pop.AlertPopWindow;
import com.obradex.pie.view.start.MyApplication;
import com.sn.library.util.ActivityUtils;
import com.sn.library.util.PxDpUtils;
import com.sn.library.util.StringUtils;
import com.sn.library.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the monitor manager, the confirm pop-ups and the chart's refresh
 * hook, so all of that state lives in this one activity.
 */
@SuppressLint("HandlerLeak")
public class MonitorDataActivity extends TitleBarActivity implements View.OnClickListener, BabyMonitorManager.MontiorCallback, AlertPopWindow.ConfirmListener ,FhrView.DataRefreshCallback{
    private static final String TAG = "MonitorDataActivity";
    private static final String DEVICE = "DEVICE";
    private static final String KEY_STATUS="KEY_STATUS";
    private static final String KEY_STATUS_CONTENT="KEY_STATUS_CONTENT";
    private static final String KEY_TIP="KEY_TIP";
    /**
     * Message codes for mHandler; each callback picks one so the matching UI update runs on the
     * main thread.
     */
    private static final int MSG_TYPE_DATA=1;
    private static final int MSG_TYPE_TIP=2;
    private static final int MSG_TYPE_COUNT_TIME = 3;
    /**
     * Divided by the 500 ms step in refresh(), giving 2 refresh ticks per displayed second.
     */
    private static final int COUNT_TIME_PERIOD=1000;
    private static final int MSG_TYPE_ADD_POINT=4;
    private BabyMonitorManager monitorManager;
    private BabyMonitorRecordOperator operator;
    private ScanResult scanResult;
    private FhrView fhrView;
    private TextView textDeviceName,textDeviceStatus;
    private TextView textTaidong,textRate,textGongSuo,textTips,textTime,textAction,textReset;
    private boolean isConnected=false;
    /**
     * Filled by dispData and read by findRecentlyRecord; entries are only appended, never removed.
     */
    private LinkedList<Listener.TimeData> dataList;
    /**
     * Index where the next findRecentlyRecord scan starts, so earlier entries are skipped.
     */
    private int lastIndex;
    /**
     * Elapsed recording seconds; onClick compares it to 900 and the handler stops recording at
     * 1800.
     */
    private int secondsCount;
    /**
     * Latest values from dispData; refreshData shows them, and findRecentlyRecord uses them when
     * no queued entry is closer.
     */
    private int status=0,heartRate,tocoWave,afmWave;
    private int devicePower,deviceSignal;
    private ImageView imgPowerFlag,imgSignalFlag;
    private LinearLayout readyLayout,tipLayout;
    private AlertPopWindow alertPopWindow,tipsPopWindow;
    /**
     * Created on the main thread with the no-argument constructor, so every message below is
     * handled on the main looper.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_TYPE_COUNT_TIME:
                    // recording stops automatically after 30 minutes
                    if(secondsCount==1800){
                        // Fires only on the tick after secondsCount was set to 1800, so the
                        // displayed time reaches 30:00 before recording ends.
                        finishRecord();
                    }
                    // Once the limit is hit, late ticks still queued cannot overwrite the counter
                    // or the time text.
                    if(secondsCount>=1800){
                        return;
                    }
                    // arg1 holds whole seconds computed in refresh().
                    secondsCount=msg.arg1;
                    textTime.setText(DateUtils.secToMS(secondsCount));
                    break;
                case MSG_TYPE_DATA:
                    refreshData();
                    break;
                case MSG_TYPE_TIP:
                    // This local shadows the status field; it carries the connection state packed
                    // by sendMessageToUIThread.
                    int status=msg.getData().getInt(KEY_STATUS,0);
                    if(status==STATUS_CONNECTED){
                        textDeviceStatus.setText(msg.getData().getString(KEY_STATUS_CONTENT));
                        readyLayout.setVisibility(View.INVISIBLE);
                    }
                    ToastUtils.showShortToast(MonitorDataActivity.this, msg.getData().getString(KEY_TIP));
                    break;
            }
        }
    };

    /**
     * Passes the scanned device as a Parcelable extra, which onCreate reads back under the same
     * key.
     */
    public static void start(Activity activity,ScanResult device){
        Intent intent=new Intent(activity,MonitorDataActivity.class);
        intent.putExtra(DEVICE,device);
        ActivityUtils.start(activity,intent);
    }

    @Override
    protected int getContentViewID() {
        return R.layout.activity_monitor_data;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitle("胎心监测");
        EventBus.getDefault().register(this);
        scanResult=getIntent().getParcelableExtra(DEVICE);
        monitorManager=BabyMonitorManager.getInstance(MyApplication.getInstance());
        // The callback is registered before connectDevice runs, so the first state change already
        // reaches this activity.
        monitorManager.setMontiorCallback(this);
        operator=new BabyMonitorRecordOperator();
        // initView must come first: connectDevice writes the device name view, and the draw task
        // uses fhrView and dataList from its first run.
        initView();
        connectDevice();
        initDrawLineTask();
    }

    private void initView(){
        textAction=findViewById(R.id.text_action);
        textReset=findViewById(R.id.text_reset);
        textGongSuo=findViewById(R.id.text_gongsuo);
        textRate=findViewById(R.id.text_rate);
        textTime=findViewById(R.id.text_time);
        textTips=findViewById(R.id.text_status);
        imgPowerFlag=findViewById(R.id.img_battery_flag);
        imgSignalFlag=findViewById(R.id.img_signal_flag);
        textTaidong=findViewById(R.id.text_taidong);
        readyLayout=findViewById(R.id.ready_layout);
        tipLayout=findViewById(R.id.tips_layout);
        textDeviceName=findViewById(R.id.text_device_name);
        textDeviceStatus=findViewById(R.id.text_device_status);
        fhrView=findViewById(R.id.fhrview);
        dataList=new LinkedList<>();

        fhrView.setRefreshCallback(this);

        textAction.setOnClickListener(this);
        textReset.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tipLayout.setVisibility(View.INVISIBLE);
    }

    private void connectDevice(){
        // Without a device the connection is skipped, but the draw timer still starts and plots
        // the default zero readings.
        if(scanResult==null){
            ToastUtils.showShortToast(this,"未获取到有效设备");
            return;
        }
        String name="当前设备：";
        if(scanResult.getDevice()!=null){
            name+=scanResult.getDevice().getName();
        }
        textDeviceName.setText(name);
        // Runs the blocking connect on the IO scheduler and ignores its result; the outcome
        // arrives later through onStateChanged.
        Observable.just(0)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        monitorManager.connectDevice(scanResult);
                        return "";
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_action:
                // Clicks before a connection is reported do nothing.
                if(!isConnected){
                    return;
                }
                // A click is ignored unless the manager reports it is reading data; otherwise it
                // toggles recording.
                if(monitorManager.isReading()){
                    if(monitorManager.isRecording()){
                        // recordings shorter than 15 minutes need confirmation before stopping
                        if(secondsCount>=900){
                            finishRecord();
                        }else{
                            // Short recordings stop only through the dialog, whose confirm() ends
                            // the recording.
                            showAlert();
                        }
                    }else{
                        startRecord();
                    }
                }
                break;
            case R.id.text_reset:
                // Marks the reset on the chart and sends reset value 1 to the device in the same
                // click.
                fhrView.addTocoReset();
                monitorManager.setTocoReset(1);
                break;
        }
    }

    /**
     * 开始记录
     */
    private void startRecord(){
        // The next chart sample scans dataList from its start again, and the timer counter
        // restarts from zero.
        lastIndex=0;
        secondsCount=0;
        fhrView.clear();
        long startTime= DateUtils.getCurrentMillis();
        monitorManager.startRecord(startTime);
        startCountTime(startTime);
        textAction.setText("结束录制");
    }

    /**
     * 结束记录，上传数据
     */
    private void finishRecord(){
        // The tip layout stays visible until onResume hides it or a failed upload sets it to GONE.
        tipLayout.setVisibility(View.VISIBLE);
        monitorManager.finishRecord();
        stopCountTime();
        textAction.setText("开始录制");
    }
    private void showAlert(){
        // The dialog is built once on first use and reused on later short-stop attempts.
        if(alertPopWindow==null){
            AlertPopWindow.AlertBuilder builder=new AlertPopWindow.AlertBuilder(this);
            builder.setContentViewId(R.layout.pop_alert)
            .setAnimaResource(R.style.popupwindow_from_top)
            .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
            .setWidth(PxDpUtils.dipToPx(this,320))
            .setCanOutsideTouchable(false)
            .setTextContent("时长大于15分钟，数据有效性更高，是否停止录制")
            .setConfirmListener(this);
            alertPopWindow=builder.build();
        }
        alertPopWindow.showAtLocation(fhrView, Gravity.CENTER,0,0);
    }

    @Override
    public void confirm(View v) {
        //结束监测时
        finishRecord();
        // The dialog is dismissed only after the recording has been finished.
        alertPopWindow.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HealthDeviceMsgBody.ResponseForUploadReport response){
        // A null event or a non-zero status counts as a failed save; the screen stays open, so the
        // user can keep monitoring.
        if(response==null||response.status!=0){
            tipLayout.setVisibility(View.GONE);
            ToastUtils.showLongToast(this,"监测数据保存失败");
            return;
        }
        JSONObject params=new JSONObject();
        try{
            params.put("reportId",response.reportId);
            params.put("userId",response.userId);
            params.put("deviceName",response.deviceName);
            params.put("createTime",response.createTime);
            params.put("startTime",response.startTime);
            params.put("duration",response.duration);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Passes the report fields as a JSON string; if put failed, only the fields added before
        // the failure are sent.
        PlayMonitorRecordActivity.start(this, params.toString(), "localRecord");
        releaseResource();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving during a recording is blocked; the dialog's confirm finishes the recording
        // instead of leaving.
        if(monitorManager.isRecording()){
            showTipsAlert();
        }else{
            releaseResource();
            super.onBackPressed();
        }
    }

    private void showTipsAlert(){
        // Built lazily like alertPopWindow; unlike it, a touch outside can dismiss this one.
        if(tipsPopWindow==null){
            AlertPopWindow.AlertBuilder builder=new AlertPopWindow.AlertBuilder(this);
            builder.setContentViewId(R.layout.pop_alert)
                    .setAnimaResource(R.style.popupwindow_from_top)
                    .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
                    .setWidth(PxDpUtils.dipToPx(this,320))
                    .setTextContent("监测中，切换页面请先停止监测")
                    .setTextConfirm("结束录制")
                    .setCanOutsideTouchable(true)
                    .setConfirmListener(new AlertPopWindow.ConfirmListener() {
                        @Override
                        public void confirm(View v) {
                            finishRecord();
                            tipsPopWindow.dismiss();
                        }
                    });
            tipsPopWindow=builder.build();
        }
        tipsPopWindow.showAtLocation(fhrView,Gravity.CENTER,0,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // releaseResource may already have run from onEvent or onBackPressed; the null checks make
        // the timer cleanup repeatable, while the manager calls run again.
        releaseResource();
    }
    private void releaseResource(){
        if(mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
        // Pending handler messages are dropped first, so no UI update runs after the manager is
        // released.
        monitorManager.cancel();
        monitorManager.release();
        // The task and timer are nulled after cancelling, so a second call skips them.
        if(drawDataTask!=null){
            drawDataTask.cancel();
            drawDataTask=null;
        }
        if(timer!=null){
            timer.purge();
            timer.cancel();
            timer=null;
        }
    }
    @Override
    public synchronized void dispData(BabyMonitorRecord babyMonitorRecord) {
        status=babyMonitorRecord.getStatus1();
        heartRate=babyMonitorRecord.getHeartRate();
        tocoWave=babyMonitorRecord.getTocoWave();
        afmWave=babyMonitorRecord.getAfmWave();
        devicePower=babyMonitorRecord.getDevicePower();
        deviceSignal=babyMonitorRecord.getFhrSignal();

        Message msg=mHandler.obtainMessage();
        if(msg==null){
            msg=new Message();
        }
        msg.what=MSG_TYPE_DATA;
        mHandler.sendMessage(msg);

        // The reading is stamped with the arrival time, which findRecentlyRecord compares against
        // the current time.
        Listener.TimeData timeData=new Listener.TimeData(babyMonitorRecord.getHeartRate(),babyMonitorRecord.getTocoWave(),
                babyMonitorRecord.getAfmWave(),status, 0, 0,DateUtils.getCurrentMillis());
        dataList.add(timeData);
    }

    @Override
    public void onStateChanged(int status) {
        String tip="";
        // Only connected and disconnected produce a tip; any other state leaves tip empty, and
        // sendMessageToUIThread then sends nothing.
        switch (status){
            case STATUS_CONNECTED:
                tip="连接成功";
                isConnected=true;
                break;
            case STATUS_DISCONNECT:
                tip="断开连接";
                isConnected=false;
                break;
        }
        // The status text follows isConnected, so a state other than these two keeps the previous
        // connection text.
        sendMessageToUIThread(status,tip,isConnected?"已连接":"连接中...");
    }

    private void sendMessageToUIThread(int status,String tip,String statusTip){
        // Empty tips are dropped before a message is built, so unhandled states never toast.
        if(StringUtils.isEmpty(tip)){
            return;
        }
        Message msg=mHandler.obtainMessage();
        if(msg==null){
            msg=new Message();
        }
        msg.what=MSG_TYPE_TIP;
        Bundle bundle=new Bundle();
        bundle.putString(KEY_TIP,tip);
        bundle.putInt(KEY_STATUS,status);
        // The status text is stored only when non-empty; the handler reads it only for the
        // connected state.
        if(!StringUtils.isEmpty(statusTip)) {
            bundle.putString(KEY_STATUS_CONTENT, statusTip);
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onError(int errorCode) {

    }


    private void refreshData(){
        textTaidong.setText(afmWave+"");
        textRate.setText(heartRate+"");
        textGongSuo.setText(tocoWave+"");
        // Power levels 0 to 4 map to battery icons, and levels 0 and 1 also show a charging
        // warning; other values leave the icon unchanged.
        switch (devicePower){
            case 0:
                imgPowerFlag.setImageResource(R.mipmap.ic_battery0);
                showTips("设备电量即将耗尽，请连接充电器");
                break;
            case 1:
                imgPowerFlag.setImageResource(R.mipmap.ic_battery1);
                showTips("设备电量低，请连接充电器");
                break;
            case 2:
                imgPowerFlag.setImageResource(R.mipmap.ic_battery2);
                break;
            case 3:
                imgPowerFlag.setImageResource(R.mipmap.ic_battery3);
                break;
            case 4:
                imgPowerFlag.setImageResource(R.mipmap.ic_battery4);
                break;
        }
        // Signal levels 0 to 3 map to bar icons, and only level 0 shows the move-closer warning.
        switch (deviceSignal){
            case 0:
                showTips("设备信号弱，手机请靠近设备");
                imgSignalFlag.setImageResource(R.mipmap.ic_signal_bar_null);
                break;
            case 1:
                imgSignalFlag.setImageResource(R.mipmap.ic_signal_bar2);
                break;
            case 2:
                imgSignalFlag.setImageResource(R.mipmap.ic_signal_bar3);
                break;
            case 3:
                imgSignalFlag.setImageResource(R.mipmap.ic_signal_bar4);
                break;
        }

    }

    private void showTips(String text){
        textTips.setVisibility(View.VISIBLE);
        textTips.setText(text);
    }

    TimerTask drawDataTask;
    Timer timer;
    /**
     * 初始化绘制任务
     */
    private void initDrawLineTask(){
        // The task runs on the Timer's own thread at a fixed 500 ms rate from time zero, so
        // fhrView.addBeat is called off the main thread.
        timer=new Timer();
        drawDataTask=new TimerTask() {
            @Override
            public void run() {
                fhrView.addBeat(findRecentlyRecord());
            }
        };
        timer.scheduleAtFixedRate(drawDataTask,0,500);
    }

    boolean isStartRecord;
    long mStartTime;
    int count;
    /**
     * Only sets the flag and start time; refresh() does the actual counting.
     */
    private void startCountTime(long initTime){
        mStartTime=initTime;
        isStartRecord=true;
    }
    private void stopCountTime(){
        count=0;
        isStartRecord=false;
        // Pending data-refresh messages are removed; any count-time messages already queued are
        // still delivered.
        mHandler.removeMessages(MSG_TYPE_DATA);
    }
    @Override
    public void refresh() {
        if(isStartRecord){
            count++;
            Message msg=mHandler.obtainMessage();
            if(msg==null){
                msg=new Message();
            }
            msg.what=MSG_TYPE_COUNT_TIME;
            msg.arg1=count/(COUNT_TIME_PERIOD/500);
            mHandler.sendMessage(msg);
        }
    }
    /**
     * Scans entries from lastIndex and returns the one stamped closest to now, defaulting to a
     * snapshot of the latest fields. Example: lastIndex 5, entries 5 to 7 stamped 900, 400 and 100
     * ms ago: gap 900 sets interval, 400 then 100 are smaller, so entry 7 wins and lastIndex
     * becomes 7. The entry at lastIndex itself only sets the first interval and is never returned,
     * so with no new entries the default snapshot is drawn.
     */
    private synchronized Listener.TimeData findRecentlyRecord(){
        long currentTime=DateUtils.getCurrentMillis();
        long interval=0;
        Listener.TimeData result=new Listener.TimeData(heartRate,tocoWave,afmWave,status,0,0,currentTime);
        for(int i=lastIndex;i<dataList.size();i++){
            long gap=Math.abs(currentTime-dataList.get(i).recordTime);
            if(interval==0){
                interval=gap;
            }
            if(gap<interval){
                interval=gap;
                result=dataList.get(i);
            }
            lastIndex=i;
        }
        return result;
    }
}
