/*
 * Shows one stored monitoring session and replays it as a chart with sound. getDataSource chooses
 * the source of the readings: a server report by id, or the locally stored rows of a recording.
 * Either way the readings reach onEvent(ResponseForReportDetail), which fills dataList, hands it
 * to fhrView and resets the playback state. The play button schedules two TimerTasks on one Timer:
 * one counts the remaining seconds down, the other adds the next reading to the chart, and both
 * send messages to mHandler on the main thread. Score responses set the star row, and sharing
 * saves a screen crop joined to the whole chart as a PNG and passes it to the WeChat share call.
 */
package com.obradex.pie.view.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavel.lmtpdecorder.help.Utils;
import com.obradex.pie.R;
import com.obradex.pie.base.AppConfig;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.base.LoadStatusActivity;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.app.healthDevice.HealthDeviceMsgBody;
import com.obradex.pie.model.business.BabyMonitorRecordOperator;
import com.obradex.pie.utill.DateUtils;
import com.obradex.pie.utill.DevicesUtill;
import com.obradex.pie.utill.LogUtils;
import com.obradex.pie.view.pay.wechatpay.WeChatOperation;
import com.sn.library.app.AppManager;
import com.sn.library.util.ActivityUtils;
import com.sn.library.util.CollectionUtill;
import com.sn.library.util.ImageUtils;
import com.sn.library.util.PxDpUtils;
import com.sn.library.util.ShotScreenUtill;
import com.sn.library.util.StringUtils;
import com.sn.library.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayMonitorRecordActivity extends LoadStatusActivity implements View.OnClickListener
{
    private static final String TAG = PlayMonitorRecordActivity.class.getSimpleName();
    /**
     * Intent extra keys: a serialized record, a report JSON string, and the screen the activity
     * was opened from.
     */
    private static final String RECORD_DETAIL = "RECORD_DETAIL";
    private static final String REPORT_INFO = "REPORT_INFO";
    private static final String FROM_SOURCE = "FROM_SOURCE";
    /**
     * Supplies the duration used by restoreState and sharing. Once report data arrives it is
     * replaced by a new record that carries only that duration.
     */
    private BabyMonitorRecord currentRecord;
    /**
     * Parsed REPORT_INFO. It stays null when the extra is missing or is not valid JSON, and
     * inquiryDoctor relies on it being non-null.
     */
    private JSONObject currentReport;
    /**
     * Zero means there is no server report; otherwise it holds the report's reportId or the
     * record's recordId.
     */
    private int currentReportId = 0;
    public static final int MSG_TYPE_COMBINE_NEXT = 10;
    /**
     * Sent by the share thread once the combined picture has been written to
     * REPORT_TEMP_CACHE_PATH.
     */
    public static final int MSG_TYPE_COMBINE_FINISHED = 20;
    private FhrView fhrView;
    private ImageView imgPagePre;
    private ImageView imageAction;
    private ImageView imgPageNext;
    private TextView textTaidong;
    private TextView textGongSuo;
    private TextView textUneffective;
    private TextView textSocerUnit;
    private TextView textSocer;
    private TextView textSocerTitle;
    private TextView textPregDuration;
    private TextView textSocerResult;
    private LinearLayout tipLayout;
    private LinearLayout socerLayout;
    private LinearLayout topLayout;
    private LinearLayout socerStarContainer;
    private TextView textRate;
    private TextView textTime;
    private TextView textInquiry;
    private TextView textReportDetail;
    private TextView textTips;
    private BabyMonitorRecordOperator recordOperator;

    private MediaPlayer mediaPlayer;
    /**
     * True from palyRecord until restoreState, so the play button can tell a fresh start from
     * pause or resume.
     */
    private boolean isPlaying;
    /**
     * Volatile because the timer thread polls it in both tasks' pause loops while the main thread
     * sets it.
     */
    private volatile boolean isPause;

    /**
     * The countdown runs every 1000 ms and the chart every 500 ms, which matches the 500 ms
     * spacing that filterData produces.
     */
    private static final int COUNT_TIME_PERIOD = 1000;
    private static final String REPORT_TEMP_CACHE_PATH = AppConfig.DIR_IMG_CACHE + "report_chart.png";

    /**
     * The readings to replay, in time order. drawLine reads it on the timer thread, and the main
     * thread fills it.
     */
    private LinkedList<Listener.TimeData> dataList;
    private Timer timer;
    private TimerTask countTimeTask;
    private TimerTask drawDataTask;
    private static final int MSG_TYPE_DATA = 1;
    private static final int MSG_TYPE_COUNT_TIME = 2;

    /**
     * Position of the last reading drawn. drawLine increments it on the timer thread, mHandler
     * reads it, and restoreState resets it to 0.
     */
    private volatile int index;
    /**
     * Seconds left on the countdown. It starts at the record's duration and triggers a reset when
     * it reaches 0.
     */
    private volatile int timeCount;
    private List<BabyMonitorRecord> recordList;
    /**
     * The last score from a response with status 0. It stays 0 otherwise, which shows the no-score
     * view.
     */
    private int socer = 0;
    private String fromSource;

    private int duration;
    /**
     * Blocks a second share while one is being generated. onResume clears it when the user comes
     * back from the share screen.
     */
    private boolean isShared;
    /**
     * Number of chart screens that the shared picture spans, set by shareReportToWeChat before the
     * background drawing starts.
     */
    private int reportScreenNum;

    /**
     * Runs on the main thread and turns timer-thread and share-thread signals into view updates.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_TYPE_DATA:
                    // Because drawLine keeps incrementing index past the end, this guard keeps
                    // get() inside the list.
                    if (index < dataList.size() - 1)
                    {
                        refreshData(dataList.get(index));
                    }
                    break;

                case MSG_TYPE_COUNT_TIME:
                    // The current value is shown before it is decremented. With a duration of 3,
                    // the text reads 3, 2 and 1, and then restoreState resets it to 3.
                    textTime.setText(DateUtils.secToMS(timeCount--));
                    if (timeCount == 0)
                    {
                        restoreState();
                    }
                    break;
                case MSG_TYPE_COMBINE_FINISHED:
                    WeChatOperation.getInstance(PlayMonitorRecordActivity.this)
                            .shareImage(REPORT_TEMP_CACHE_PATH, "胎监曲线", 0);
                    break;
            }
        }
    };

    /**
     * Opens the screen for a locally known record, with no report JSON, so the inquiry entry stays
     * hidden.
     */
    public static void start(Activity activity, BabyMonitorRecord record)
    {
        Intent intent = new Intent(activity, PlayMonitorRecordActivity.class);
        intent.putExtra(RECORD_DETAIL, record);
        ActivityUtils.start(activity, intent);
    }

    /**
     * Opens the screen from a report JSON string. A fromSource of "chatting" hides the inquiry
     * entry.
     */
    public static void start(Activity activity, String reportInfo, String fromSource)
    {
        Intent intent = new Intent(activity, PlayMonitorRecordActivity.class);
        intent.putExtra(REPORT_INFO, reportInfo);
        intent.putExtra(FROM_SOURCE, fromSource);
        ActivityUtils.start(activity, intent);
    }

    @Override
    public int getContentViewid()
    {
        return R.layout.activity_play_monitor_record;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registering before getDataSource ensures the handlers are subscribed before the report
        // request, which answers through EventBus, is issued.
        EventBus.getDefault().register(this);
        showBack();
        setTitle(getTitleName());
        initView();
        getDataSource();
    }

    private void getDataSource()
    {
        String reportInfo = getIntent().getStringExtra(REPORT_INFO);
        currentRecord = (BabyMonitorRecord) getIntent().getSerializableExtra(RECORD_DETAIL);
        fromSource = getIntent().getStringExtra(FROM_SOURCE);
        // Five empty stars stand in until a score response rebuilds the row.
        for (int i = 0; i < 5; i++)
        {
            addStar(false);
        }
        // A parse failure leaves currentReport null and currentReportId 0, so the record-based
        // branches below decide what to load.
        if (!StringUtils.isEmpty(reportInfo))
        {
            LogUtils.e(TAG, reportInfo);
            try
            {
                currentReport = new JSONObject(reportInfo);
                currentReportId = currentReport.optInt("reportId");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Opened from a chat, or without a report to send, the inquiry entry is hidden.
        if ("chatting".equals(fromSource) || currentReport == null)
        {
            textInquiry.setVisibility(View.GONE);
        } else
        {
            textInquiry.setVisibility(View.VISIBLE);
        }

        // Created here and cancelled in onDestroy. Each run of palyRecord schedules fresh tasks on
        // this same timer.
        timer = new Timer();
        LogUtils.e(TAG, "getDataSource for " + currentReportId);

        // A report id from the JSON takes precedence over a record; only a record without an id
        // falls through to local storage.
        if (currentReportId > 0)
        {
            requestReportData(currentReport.optInt("userId"));
        } else if (currentRecord != null && currentRecord.getRecordId() > 0)
        {
            // A reported local record is shown from its report.
            currentReportId = currentRecord.getRecordId();
            requestReportData(currentRecord.getUserId());
        } else if (currentRecord != null)
        {
            // A recording that was never uploaded is read from the store. It has no report, so
            // the inquiry entry is already hidden above.
            requestLocalData();
        } else
        {
            // With neither a report nor a record, loading ends with a toast. dataList stays empty,
            // so the play button refuses to start.
            showSuccess();
            ToastUtils.showShortToast(this, "数据异常");
        }
    }

    /**
     * Uses the non-empty pregnantDuration from the global pregnancy state as the title, and falls
     * back to the fixed default when that state is null or the value is empty.
     */
    private String getTitleName()
    {
        String defaultName = "胎心记录";
        if (AppGlobal.pregnancySituation == null)
        {
            return defaultName;
        }
        String name = AppGlobal.pregnancySituation.optString("pregnantDuration");
        if (!StringUtils.isEmpty(name))
        {
            defaultName = name;
        }
        return defaultName;
    }

    private void initView()
    {
        imageAction = findViewById(R.id.img_action);
        imgPagePre = findViewById(R.id.img_page_pre);
        imgPageNext = findViewById(R.id.img_page_next);
        textTaidong = findViewById(R.id.text_taidong);
        textGongSuo = findViewById(R.id.text_gongsuo);
        textUneffective = findViewById(R.id.text_uneffective);
        textSocerUnit = findViewById(R.id.text_units);
        textSocer = findViewById(R.id.text_socer);
        textSocerTitle = findViewById(R.id.text_socer_title);
        textPregDuration = findViewById(R.id.text_preg_duration);
        textSocerResult = findViewById(R.id.text_socer_result);
        socerStarContainer = findViewById(R.id.socer_star_container);
        socerLayout = findViewById(R.id.socer_layout);
        textTime = findViewById(R.id.text_time);
        textRate = findViewById(R.id.text_rate);
        textInquiry = findViewById(R.id.text_inquiry);
        textReportDetail = findViewById(R.id.text_report_detail);
        fhrView = findViewById(R.id.fhrview);
        tipLayout = findViewById(R.id.tips_layout);

        dataList = new LinkedList<Listener.TimeData>();
        imageAction.setOnClickListener(this);
        imgPagePre.setOnClickListener(this);
        imgPageNext.setOnClickListener(this);
        textInquiry.setOnClickListener(this);
        textReportDetail.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Coming back from the share screen re-enables sharing and hides the tip shown while the
        // picture was generated.
        isShared = false;
        tipLayout.setVisibility(View.INVISIBLE);
    }

    private void requestReportData(final int userId)
    {
        // Observable.just(0).map only moves both blocking requests onto the io thread. The
        // subscriber ignores the result, and the screen is updated by the EventBus handlers for
        // the report detail and score responses.
        Observable.just(0)
                .map(new Function<Integer, String>()
                {
                    @Override
                    public String apply(Integer integer) throws Exception
                    {
                        LogUtils.e(TAG, "request report data for " +
                                currentReportId);
                        MonitorDataRequest.getReportDetail(userId, currentReportId);
                        MonitorDataRequest.requestMonitorSocer(userId, currentReportId);
                        return "";
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>()
                {
                    @Override
                    public void accept(String str) throws Exception
                    {

                    }
                });
    }

    /**
     * Reads the recording's stored readings and shows them as a report detail would be shown,
     * with the recording's sound prepared for playback.
     */
    private void requestLocalData()
    {
        recordOperator = new BabyMonitorRecordOperator();
        Observable.just(0)
                .map(new Function<Integer, List<Listener.TimeData>>()
                {
                    @Override
                    public List<Listener.TimeData> apply(Integer integer) throws Exception
                    {
                        // Fetches every stored row of this session for the same user and start
                        // time; each row becomes one reading.
                        recordList = recordOperator.getRecordsByStartTime(currentRecord.getUserId(),
                                currentRecord.getStartTime());
                        List<Listener.TimeData> list = new ArrayList<Listener.TimeData>();
                        for (BabyMonitorRecord record : recordList)
                        {
                            list.add(new Listener.TimeData(record.getHeartRate(), record.getTocoWave(),
                                    record.getAfmWave(), record.getStatus1(), record.getStatus2(),
                                    record.getBeatBd(), record.getRecordTime()));
                        }
                        return list;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Listener.TimeData>>()
                {
                    @Override
                    public void accept(List<Listener.TimeData> list) throws Exception
                    {
                        // This must run before onEvent, because onEvent replaces currentRecord
                        // with a record that has no file name.
                        initMediaPlayer(currentRecord.getFileName());
                        // The local readings are wrapped like a server response so that they pass
                        // through the same display path, including the resampling when the first
                        // recordTime is non-zero.
                        HealthDeviceMsgBody.ResponseForReportDetail response =
                                new HealthDeviceMsgBody.ResponseForReportDetail(null, list);
                        response.duration = currentRecord.getDuration();
                        onEvent(response);
                    }
                });
    }

    /**
     * A score response updates the star row only when status is 0. Otherwise the earlier score,
     * initially 0, is shown again along with any status message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final HealthDeviceMsgBody.MonitorScoreResponse response)
    {
        if (response != null && response.status == 0)
        {
            socer = response.score;
        }

        showSocerAndStar(response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final HealthDeviceMsgBody.ResponseForReportDetail response)
    {
        // showSuccess ends the loading state whether or not data came back; an empty result only
        // shows errmsg when that text is non-empty.
        if (response != null)
        {
            if (!CollectionUtill.isEmptyList(response.reportData))
            {
                currentRecord = new BabyMonitorRecord();
                currentRecord.setDuration(response.duration);

                // A first recordTime of 0 means the readings have no timestamps to resample by, so
                // they are used as they are.
                if (response.reportData.get(0).recordTime == 0)
                {
                    dataList.addAll(response.reportData);
                    fhrView.setAllData(dataList);
                } else
                {
                    filterData(response.reportData, response.duration);
                }

                // Sets timeCount from the new duration and shows the play icon, so playback can
                // start.
                restoreState();
            } else if (!StringUtils.isEmpty(response.errmsg))
            {
                ToastUtils.showShortToast(PlayMonitorRecordActivity.this, response.errmsg);
            }
            showSuccess();
        }
    }

    /**
     * The player is created once and reused. Its completion listener stops pending chart refreshes
     * and resets playback, even if the countdown has not reached 0.
     */
    private void initMediaPlayer(String recordName)
    {
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mHandler.removeMessages(MSG_TYPE_DATA);
                    restoreState();
                }
            });
        }
        // The sound file lives in the recording directory under the record's file name with an
        // .mp3 suffix.
        String path = Utils.getRecordFilePath().getAbsolutePath()
                + File.separator
                + recordName
                + ".mp3";

        try
        {
            mediaPlayer.setDataSource(path);
            // Prepares in the background; a failure to set the source shows a toast and leaves the
            // chart to replay without sound.
            mediaPlayer.prepareAsync();
        } catch (IOException e)
        {
            LogUtils.e(TAG, "play baby monitor sound resource failed");
            ToastUtils.showShortToast(PlayMonitorRecordActivity.this, "播放声音失败");
        }
    }

    private void initTask()
    {
        // Tasks are created only when null. restoreState nulls them, because Timer will not
        // schedule a TimerTask that was already scheduled or cancelled.
        if (countTimeTask == null)
        {
            countTimeTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Both tasks run on the one Timer thread. While paused, this sleep loop holds
                    // that thread, so neither task fires until isPause is cleared. Both tasks use
                    // fixed-delay scheduling, so runs missed during the pause are not made up in a
                    // burst; each task then runs at most once late.
                    while (isPause)
                    {
                        try
                        {
                            Thread.sleep(COUNT_TIME_PERIOD / 2);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    mHandler.sendEmptyMessage(MSG_TYPE_COUNT_TIME);
                }
            };
        }

        if (drawDataTask == null)
        {
            drawDataTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    while (isPause)
                    {
                        try
                        {
                            Thread.sleep(COUNT_TIME_PERIOD / 2);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // drawLine adds the point to fhrView on the timer thread; only the numeric
                    // text refresh goes through mHandler.
                    drawLine();

                    mHandler.sendEmptyMessage(MSG_TYPE_DATA);
                }
            };
        }
    }

    /**
     * Called when the countdown ends, when the sound completes and when data arrives. It cancels
     * both tasks and rewinds the countdown, but leaves the chart as drawn until the next
     * palyRecord clears it.
     */
    private void restoreState()
    {
        if (countTimeTask != null)
        {
            countTimeTask.cancel();
            countTimeTask = null;
        }

        if (drawDataTask != null)
        {
            drawDataTask.cancel();
            drawDataTask = null;
        }

        isPlaying = false;
        index = 0;
        // Requires currentRecord. It is set from RECORD_DETAIL or when a report detail response
        // has data, and only after such a response can playback start.
        timeCount = currentRecord.getDuration();
        textTime.setText(DateUtils.secToMS(timeCount));
        imageAction.setImageResource(R.mipmap.ic_play_btn);
    }

    @Override
    public void onClick(View view)
    {
        // The action button starts a fresh replay when nothing is playing, and otherwise toggles
        // between pause and resume.
        switch (view.getId())
        {
            case R.id.img_action:
                if (CollectionUtill.isEmptyList(dataList))
                {
                    ToastUtils.showShortToast(PlayMonitorRecordActivity.this, "暂无有效数据");
                    return;
                }
                if (isPlaying)
                {
                    if (isPause)
                    {
                        restorePlay();
                    } else
                    {
                        pausePlay();
                    }
                } else
                {
                    palyRecord();
                }
                break;
            case R.id.img_page_next:
                // Page buttons move the chart view one way or the other without affecting the
                // replay position.
                fhrView.nextToLeft();
                break;
            case R.id.img_page_pre:
                fhrView.nextToRight();
                break;
            case R.id.text_report_detail:
                shareReportToWeChat();
                break;
            case R.id.text_inquiry:
                inquiryDoctor();
                break;
        }
    }

    private void shareReportToWeChat()
    {
        // Needed because a session opened from nothing has no record and no duration to size the
        // picture with.
        if (currentRecord == null)
        {
            ToastUtils.showShortToast(PlayMonitorRecordActivity.this, "无有效数据");
            return;
        }
        if (isShared)
        {
            ToastUtils.showShortToast(PlayMonitorRecordActivity.this, "报告正在生成中");
            return;
        }

        // Crops the score area of the current screen first, then shows the tip and starts drawing
        // the full chart in the background.
        Bitmap top = getSocerPic();
        tipLayout.setVisibility(View.VISIBLE);
        isShared = true;
        // one report screen per 180 seconds, rounded up
        reportScreenNum = currentRecord.getDuration() / 180;
        if ((currentRecord.getDuration() % 180) != 0)
        {
            reportScreenNum++;
        }
        generateReportPicTask(top);
    }

    private Bitmap getReportLine()
    {
        // The bitmap is as wide as reportScreenNum chart views side by side and as tall as one. At
        // ARGB_8888 it takes 4 bytes per pixel.
        Bitmap line = Bitmap.createBitmap(fhrView.getWidth() * reportScreenNum, fhrView.getHeight(), Bitmap.Config.ARGB_8888);
        fhrView.drawAllReport(reportScreenNum, line);
        return line;
    }

    private Bitmap getSocerPic()
    {
        // Keeps the full screen width, from 25 dp below the window top down to the top of the
        // inquiry entry. For example, with that entry at y = 900 px and 25 dp = 75 px, the crop is
        // 825 px tall.
        int width = DevicesUtill.getScreenWidth(this);
        int top = PxDpUtils.dipToPx(this, 25);

        int location[] = new int[2];
        textInquiry.getLocationOnScreen(location);
        int height = location[1] - top;
        Bitmap bitmap = ShotScreenUtill.getSpecifyViewBtimap(getWindow().getDecorView());

        return ImageUtils.imageCrop(bitmap, 0, top, width, height);
    }

    private void inquiryDoctor()
    {
        // The open-activity lookups come before finishing so that fromSource below can record
        // whether the live monitoring screen was open.
        Activity monitoringactivity = AppManager.getInstance().getActivity(MonitorDataActivity.class);
        if (monitoringactivity != null)
        {
            monitoringactivity.finish();
        }
        Activity scanactivity = AppManager.getInstance().getActivity(ScanMonitorActvitiy.class);
        if (scanactivity != null)
        {
            scanactivity.finish();
        }
        finish();
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("msgType", "intoInquiryDoctor");
            // currentReport is non-null here, since the inquiry entry is only visible when a
            // report was parsed.
            jsonObject.put("msgContent", currentReport.toString());
            if (monitoringactivity != null)
            {
                jsonObject.put("fromSource", "recording");
            } else
            {
                jsonObject.put("fromSource", "recordList");
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The message goes out as a local broadcast with action "Message-To-RN" and the JSON text
        // in msgContent, after this screen has finished.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("Message-To-RN");
        intent.putExtra("msgContent", jsonObject.toString());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Clears the chart, then starts both tasks at once: the countdown every 1000 ms and the chart
     * every 500 ms. Since drawLine increments first, the first point it adds is dataList[1].
     */
    private void palyRecord()
    {
        initTask();
        isPlaying = true;
        fhrView.clear();
        imageAction.setImageResource(R.mipmap.ic_pause_btn);
        timer.schedule(countTimeTask, 0, COUNT_TIME_PERIOD);
        timer.schedule(drawDataTask, 0, COUNT_TIME_PERIOD / 2);
        if (mediaPlayer != null)
        {
            mediaPlayer.start();
        }
    }

    private void pausePlay()
    {
        // Setting the flag makes both timer tasks wait in their sleep loops on their next run; the
        // sound is paused only if it is actually playing.
        isPause = true;
        imageAction.setImageResource(R.mipmap.ic_play_btn);
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
    }

    private void restorePlay()
    {
        // Clearing the flag lets the waiting timer task continue. The sound resumes from where it
        // was paused.
        isPause = false;
        imageAction.setImageResource(R.mipmap.ic_pause_btn);

        if (mediaPlayer != null)
        {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mediaPlayer != null)
        {
            // Releasing the player ends its completion callback, so restoreState is not called on
            // a destroyed screen.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Lets a task waiting in its pause loop end, so the timer thread stops.
        isPause = false;
        if (drawDataTask != null)
        {
            drawDataTask.cancel();
        }
        if (countTimeTask != null)
        {
            countTimeTask.cancel();
        }
        // Cancelling the timer discards both tasks, and clearing the handler drops any queued
        // countdown, data or share message.
        timer.cancel();
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    private void refreshData(Listener.TimeData timeData)
    {
        // The values are shown as raw numbers from the reading, with no units or formatting.
        textTaidong.setText(timeData.afmWave + "");
        textRate.setText(timeData.heartRate + "");
        textGongSuo.setText(timeData.tocoWave + "");
    }

    private void showSocerAndStar(HealthDeviceMsgBody.MonitorScoreResponse response)
    {
        if (!StringUtils.isEmpty(response.statusMsg))
        {
            ToastUtils.showShortToast(PlayMonitorRecordActivity.this, response.statusMsg);
        }

        if (socer > 0)
        {
            textUneffective.setVisibility(View.GONE);
            socerLayout.setVisibility(View.VISIBLE);
            textSocer.setText(socer + "");
        } else
        {
            textUneffective.setVisibility(View.VISIBLE);
            socerLayout.setVisibility(View.GONE);
        }

        socerStarContainer.removeAllViews();

        // One lit star per two points, rounded up: a score of 7 gives ceil(3.5) = 4 lit stars and
        // 1 plain, and a score of 0 gives five plain stars.
        int num = (int) Math.ceil((double) socer / 2);
        for (int i = 0; i < num; i++)
        {
            addStar(true);
        }

        for (int i = 0; i < 5 - num; i++)
        {
            addStar(false);
        }

        // Title and hint text come straight from the response, even when the score was not
        // accepted.
        textSocerTitle.setText(response.hintTitle);
        textSocerResult.setText(response.hintInfo);
        textSocerResult.setTextColor(getResources().getColor(R.color.txt_color_808080));
    }

    private void addStar(boolean isStar)
    {
        // Each star is a 20 dp square with a 10 dp left margin, appended to the end of the row.
        ImageView imageView = new ImageView(this);
        if (isStar)
        {
            imageView.setImageResource(R.mipmap.ic_star_selected);
        } else
        {
            imageView.setImageResource(R.mipmap.ic_star_normal);
        }

        LinearLayout.LayoutParams params = new LinearLayout
                .LayoutParams(PxDpUtils.dipToPx(this, 20),
                PxDpUtils.dipToPx(this, 20));
        params.setMargins(PxDpUtils.dipToPx(this, 10), 0, 0, 0);
        imageView.setLayoutParams(params);
        socerStarContainer.addView(imageView);
    }

    /**
     * 过滤重复的数据，按 500ms 间隔重新取样
     */
    private void filterData(List<Listener.TimeData> list, int duration)
    {
        // Builds duration * 2 - 1 samples at start + 500, start + 1000 and so on; for example, a
        // duration of 3 gives samples at +500 through +2500 ms.
        long startTimeStamp = list.get(0).recordTime;
        int num = duration * 2;
        list.add(list.get(0));
        int i = 2;
        Listener.TimeData closest = new Listener.TimeData();

        for (int j = 1; j < num; j++)
        {
            long stamp = startTimeStamp + j * 500;
            // The candidate window is at most four readings, indexes i - 2 to i + 1, clipped to
            // the list end. Since i ends each pass at the window's last index, the window slides
            // one reading forward per sample.
            int maxCount = i + 2;
            if (maxCount > list.size())
            {
                maxCount = list.size();
            }

            long minGap = -1;
            // For sample j = 1 the candidates are list[0..3]; the reading whose recordTime is
            // nearest to the sample time is taken.
            for (int k = i - 2; k < maxCount; k++)
            {
                long gap = Math.abs(stamp - list.get(k).recordTime);
                // The first candidate seeds minGap and closest. A later candidate replaces it only
                // when strictly closer, so of equally close readings the earliest is kept.
                if (minGap == -1)
                {
                    minGap = gap;
                    closest = list.get(k);
                }

                if (gap < minGap)
                {
                    minGap = gap;
                    closest = list.get(k);
                }
                i = k;
            }

            // A reading can be added more than once when it stays the nearest for several sample
            // times, for example when readings are sparser than 500 ms.
            dataList.add(closest);
        }

        fhrView.setAllData(dataList);
    }

    private void drawLine()
    {
        // Incrementing first means that past the last reading nothing more is drawn. Playback then
        // waits for the countdown or the sound to end it.
        index++;
        if (index > dataList.size() - 1)
        {
            return;
        }
        Listener.TimeData timeData = dataList.get(index);
        fhrView.addBeat(timeData);
    }

    /**
     * Runs on a new thread because drawing several chart screens into one large bitmap and writing
     * it to disk would block the UI.
     */
    public void generateReportPicTask(final Bitmap firstBmp)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap newBitmap = ShotScreenUtill.combinePic(firstBmp, getReportLine());
                ShotScreenUtill.saveBmpToLocal(newBitmap, REPORT_TEMP_CACHE_PATH);
                LogUtils.i("save combine shotScreen success");
                // The share itself starts on the main thread through mHandler. isShared stays true
                // until onResume.
                mHandler.sendEmptyMessage(MSG_TYPE_COMBINE_FINISHED);
            }
        }).start();
    }
}
