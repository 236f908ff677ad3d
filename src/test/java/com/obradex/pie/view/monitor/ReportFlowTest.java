/*
 * Tests a finished recording's path through ServerStandIn: upload from the monitor screen, the
 * report screen it opens, sharing, inquiry, playback timing and failure messages. finishRecording
 * saves readings through Listener; recordAndUpload waits for the monitor screen to finish and
 * returns the intent it started; openReport opens PlayMonitorRecordActivity from it and waits for
 * duration and score. Every screen opened with open() is kept in the static screens list and
 * destroyed in tearDown, which also resets the server. waitFor is public and also polls for the
 * other monitor tests.
 */
package com.obradex.pie.view.monitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obradex.pie.R;
import com.obradex.pie.base.AppConfig;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.app.healthDevice.HealthDeviceMsgBody;
import com.obradex.pie.model.business.BabyMonitorRecordOperator;
import com.obradex.pie.utill.DateUtils;
import com.obradex.standin.ServerStandIn;
import com.sn.library.app.AppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A finished recording on its way to the server and back: upload, report screen, share, inquiry,
 * and what the user sees when the server fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportFlowTest {
    /**
     * User id for every upload and local query here.
     */
    private static final int USER = 8101;
    /**
     * Length of the recording made up by finishRecording, in seconds; it gives SECONDS * 2
     * readings 500 ms apart.
     */
    private static final int SECONDS = 30;
    /**
     * Static because open() is static; tearDown destroys each controller and then clears the list.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ServerStandIn.start();
        // Finishes any activities AppManager still tracks before the test opens its own.
        AppManager.getInstance().finishAllActivity();
        AppGlobal.userId = USER;
    }

    @After
    public void tearDown() throws Exception {
        // Clears a fault a test set and starts the server again after tests that stopped it.
        ServerStandIn.setFault(ServerStandIn.Fault.NONE);
        ServerStandIn.start();
        // closes the screens as Android would, so none of them hears the next test's events
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
    }

    /**
     * Builds and resumes the screen, recording its controller for tearDown.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Idles the main looper until the condition holds, for at most 60 s (first runs load slowly). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Deadline 60 s ahead; each round idles the main looper, checks the condition, fails
        // naming what was awaited once past the deadline, then sleeps 20 ms so other threads can
        // progress.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the most recent toast has exactly this text.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Ends a recording the way BabyMonitorManager.saveRecord does: readings of 140 and 150 bpm in
     * turn every 500 ms for SECONDS, saved, then the duration set and the report sent.
     */
    private static void finishRecording() {
        new Listener();     // a fresh operator on this test's database
        // Back-dated so the readings end now: with SECONDS = 30 the first is at now - 30000 ms and
        // the 60th at now - 500 ms.
        long start = DateUtils.getCurrentMillis() - SECONDS * 1000L;
        String startTime = DateUtils.formateTimeStamp(start, DateUtils.YMD_HMS_FORMAT);
        List<BabyMonitorRecord> readings = new ArrayList<>();
        for (int i = 0; i < SECONDS * 2; i++) {
            BabyMonitorRecord record = new BabyMonitorRecord();
            record.setUserId(AppGlobal.userId);
            record.setStartTime(startTime);
            record.setFileName(String.valueOf(start));
            record.setRecordTime(start + i * 500L);
            record.setCreateTime(start + i * 500L);
            // Rates alternate 140, 150, 140, ..., the pattern the report's curve and score are
            // checked against.
            record.setHeartRate(i % 2 == 0 ? 140 : 150);
            record.setTocoWave(20);
            readings.add(record);
        }
        Listener.saveToLocal(readings);
        // The device name "monitor" passed here is what the upload reports as deviceName.
        Listener.updateDuration(SECONDS, "monitor", startTime);
    }

    /** Records on the monitor screen and returns the screen it opened; the monitor screen is destroyed. */
    private static Intent recordAndUpload() throws Exception {
        // The monitor screen must be open while the recording is finished, because the test waits
        // for it to finish and reads the intent it started.
        ActivityController<MonitorDataActivity> controller = Robolectric.buildActivity(MonitorDataActivity.class).setup();
        final MonitorDataActivity monitor = controller.get();
        finishRecording();
        waitFor("the monitor screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return monitor.isFinishing();
            }
        });
        controller.pause().stop().destroy();    // as Android does once it has finished
        // On success the monitor screen started the report screen with REPORT_INFO; the intent is
        // read from its shadow.
        return shadowOf(monitor).getNextStartedActivity();
    }

    private static PlayMonitorRecordActivity openReport() throws Exception {
        // The report screen goes into screens, unlike the monitor screen, which recordAndUpload
        // has already destroyed.
        final PlayMonitorRecordActivity play = open(PlayMonitorRecordActivity.class, recordAndUpload());
        waitFor("the report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The report counts as loaded once both duration and score texts are non-empty.
                return text(play, R.id.text_time).length() > 0 && text(play, R.id.text_socer).length() > 0;
            }
        });
        return play;
    }

    @Test
    public void finishedRecordingIsStoredUploadedAndOpensItsReport() throws Exception {
        Intent next = recordAndUpload();

        assertEquals(PlayMonitorRecordActivity.class.getName(), next.getComponent().getClassName());
        // REPORT_INFO is JSON text; its reportId must match the last report ServerStandIn
        // received.
        JSONObject report = new JSONObject(next.getStringExtra("REPORT_INFO"));
        List<JSONObject> stored = ServerStandIn.getReports();
        JSONObject upload = stored.get(stored.size() - 1);
        assertEquals(upload.getInt("reportId"), report.getInt("reportId"));
        assertEquals(USER, report.getInt("userId"));
        assertEquals(SECONDS, upload.getInt("duration"));
        assertEquals("monitor", upload.getString("deviceName"));
        assertEquals(SECONDS * 2, upload.getJSONArray("recordInfoList").length());
        // All 60 readings are uploaded in order, so index 1 is the first 150 reading.
        assertEquals(150, upload.getJSONArray("recordInfoList").getJSONObject(1).getInt("heartRate"));
        List<BabyMonitorRecord> local = new BabyMonitorRecordOperator()
                .getRecordsByStartTime(USER, upload.getString("startTime"));
        assertEquals(SECONDS * 2, local.size());
        // The local copy keeps every reading and the duration set by finishRecording.
        assertEquals(SECONDS, local.get(0).getDuration());
    }

    @Test
    public void reportScreenShowsCurveDurationScoreAndStars() throws Exception {
        PlayMonitorRecordActivity play = openReport();

        // resampled every 500 ms from the first reading: 2 * SECONDS - 1 points
        List<Listener.TimeData> curve = ReflectionHelpers.getField(play.findViewById(R.id.fhrview), "allData");
        // 60 readings give 59 points; the first is 150, the second reading, then 140 and 150
        // alternate.
        assertEquals(SECONDS * 2 - 1, curve.size());
        assertEquals(150, curve.get(0).heartRate);
        assertEquals(140, curve.get(1).heartRate);
        assertEquals("00:30", text(play, R.id.text_time));
        // baseline 145 (4) + variability 10 (3) + no acceleration (0)
        assertEquals("7", text(play, R.id.text_socer));
        assertEquals("监护结果可疑", text(play, R.id.text_socer_title));
        assertEquals(View.VISIBLE, play.findViewById(R.id.socer_layout).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.text_uneffective).getVisibility());
        LinearLayout stars = (LinearLayout) play.findViewById(R.id.socer_star_container);
        assertEquals(5, stars.getChildCount());
        for (int i = 0; i < 5; i++) {
            int star = shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId();
            // A score of 7 shows four selected stars and one normal one.
            assertEquals(i < 4 ? R.mipmap.ic_star_selected : R.mipmap.ic_star_normal, star);
        }
    }

    @Test
    public void reportDetailBuildsTheShareImageAndHandsItToWeChat() throws Exception {
        PlayMonitorRecordActivity play = openReport();
        // Deleted first, so a non-empty file afterwards shows this click wrote it; length() is 0
        // for a missing file.
        File image = new File(AppConfig.DIR_IMG_CACHE, "report_chart.png");
        image.delete();

        play.findViewById(R.id.text_report_detail).performClick();

        assertEquals(View.VISIBLE, play.findViewById(R.id.tips_layout).getVisibility());
        // Waits for the toast the share step ends with here, after which the image must have been
        // written.
        waitForToast("您还未安装微信客户端");
        assertTrue(image.length() > 0);
    }

    @Test
    public void inquiryAfterALiveRecordingClosesTheMonitorScreensAndTellsRN() throws Exception {
        // A scan screen is opened first to check that the inquiry finishes it too.
        ScanMonitorActvitiy scan = open(ScanMonitorActvitiy.class, null);
        PlayMonitorRecordActivity play = openReport();
        final List<String> toRN = new ArrayList<>();
        // Catches local broadcasts on "Message-To-RN", keeping only those whose msgContent
        // mentions intoInquiryDoctor.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("msgContent");
                if (message.contains("intoInquiryDoctor")) {
                    toRN.add(message);
                }
            }
        }, new IntentFilter("Message-To-RN"));

        play.findViewById(R.id.text_inquiry).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(play.isFinishing());
        assertTrue(scan.isFinishing());
        assertEquals(1, toRN.size());
        JSONObject message = new JSONObject(toRN.get(0));
        assertEquals("intoInquiryDoctor", message.getString("msgType"));
        assertEquals("recording", message.getString("fromSource"));
        // The message's msgContent is itself JSON text holding the report, so it is parsed a
        // second time.
        JSONObject report = new JSONObject(message.getString("msgContent"));
        assertEquals(ServerStandIn.getReports().get(ServerStandIn.getReports().size() - 1).getInt("reportId"),
                report.getInt("reportId"));
    }

    @Test
    public void resumedPlaybackCountsDownFromWhereItPaused() throws Exception {
        final PlayMonitorRecordActivity play = openReport();
        View action = play.findViewById(R.id.img_action);
        action.performClick();
        // Playback has started once the countdown goes from 00:30 to 00:29.
        waitFor("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(play, R.id.text_time).equals("00:29");
            }
        });
        // Pauses for 4 s, resumes, then lets 700 ms pass before the time is read.
        action.performClick();
        Thread.sleep(4000);
        action.performClick();
        Thread.sleep(700);
        // The time is MM:SS with two digits each, so comparing strings orders it like the time;
        // 00:27 or later means at most about two ticks ran after 00:29.
        shadowOf(Looper.getMainLooper()).idle();
        // the ticks missed while paused are not made up at once
        assertTrue(text(play, R.id.text_time), text(play, R.id.text_time).compareTo("00:27") >= 0);
    }

    @Test
    public void pausedPlaybackStopsItsTimerWithTheScreen() throws Exception {
        PlayMonitorRecordActivity play = openReport();
        // Start, then pause, so the screen is destroyed while paused.
        play.findViewById(R.id.img_action).performClick();
        play.findViewById(R.id.img_action).performClick();
        Thread.sleep(600);
        // Removed from screens so tearDown does not destroy it a second time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        waitFor("the timer to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The timer counts as stopped once no live thread has a frame in
                // PlayMonitorRecordActivity or a nested class, which startsWith also matches.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().startsWith(PlayMonitorRecordActivity.class.getName())) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void readingsWithAGapAreResampledToTheClosestOne() throws Exception {
        // "{}" gives a report with no fields, so the curve comes only from the detail handed over
        // below.
        PlayMonitorRecordActivity play = open(PlayMonitorRecordActivity.class, new Intent().putExtra("REPORT_INFO", "{}"));
        List<Listener.TimeData> readings = new ArrayList<>();
        for (int i = 0; i < 6; i++) {   // none at 1000 ms
            // Six readings with rates 120 to 125 from 5000 ms: 5000 and 5500, then 6500 to 8000,
            // since i >= 2 is shifted one step.
            readings.add(new Listener.TimeData(120 + i, 0, 0, 0, 0, 0, 5000 + (i < 2 ? i : i + 1) * 500));
        }
        HealthDeviceMsgBody.ResponseForReportDetail detail = new HealthDeviceMsgBody.ResponseForReportDetail(null, readings);
        detail.duration = 3;
        // Calls the event handler directly instead of posting, so the curve is built on this
        // thread.
        play.onEvent(detail);
        List<Listener.TimeData> curve = ReflectionHelpers.getField(play.findViewById(R.id.fhrview), "allData");
        // Duration 3 gives five points; points 2 to 4 must carry 122 to 124.
        assertEquals(5, curve.size());
        for (int i = 2; i < 5; i++) {
            assertEquals(120 + i, curve.get(i).heartRate);
        }
    }

    @Test
    public void theLastFullPageOfTheChartIsTheLastPage() {
        FhrView chart = new FhrView(RuntimeEnvironment.getApplication());
        List<Listener.TimeData> samples = new ArrayList<>();
        // 720 samples of one rate, so only paging is checked.
        for (int i = 0; i < 720; i++) {
            samples.add(new Listener.TimeData(140, 0));
        }
        chart.setAllData(samples);
        chart.nextToLeft();
        chart.nextToLeft();
        // After two moves left, the window must hold 360 samples with 360 removed before it, the
        // last 360 of the 720.
        assertEquals(360, ((List<?>) ReflectionHelpers.getField(chart, "dataList")).size());
        assertEquals(360, (int) ReflectionHelpers.getField(chart, "dataListRemoveCount"));
    }

    @Test
    public void reportInfoThatIsNotJsonOffersNoInquiry() {
        // "{reportId" cannot be parsed as JSON.
        PlayMonitorRecordActivity play = open(PlayMonitorRecordActivity.class, new Intent().putExtra("REPORT_INFO", "{reportId"));
        assertEquals(View.GONE, play.findViewById(R.id.text_inquiry).getVisibility());
    }

    @Test
    public void failedUploadKeepsTheMonitorScreenWithItsToast() throws Exception {
        // refused (no user logged in), an answer that is not JSON, no server at all
        for (ServerStandIn.Fault fault : new ServerStandIn.Fault[]{ServerStandIn.Fault.NONE,
                ServerStandIn.Fault.MALFORMED, null}) {
            // NONE runs with user 0 so the server refuses; the other rounds use USER.
            AppGlobal.userId = fault == ServerStandIn.Fault.NONE ? 0 : USER;
            if (fault == null) {
                ServerStandIn.stop();
            } else {
                ServerStandIn.setFault(fault);
            }
            // Reset so waitForToast cannot match the previous round's toast.
            ShadowToast.reset();
            ActivityController<MonitorDataActivity> controller = Robolectric.buildActivity(MonitorDataActivity.class).setup();
            MonitorDataActivity monitor = controller.get();
            // Reports already stored, so a refused upload can be shown to add none.
            int before = ServerStandIn.getReports().size();

            finishRecording();
            waitForToast("监测数据保存失败");

            assertFalse(String.valueOf(fault), monitor.isFinishing());
            assertNull(String.valueOf(fault), shadowOf(monitor).getNextStartedActivity());
            assertEquals(View.GONE, monitor.findViewById(R.id.tips_layout).getVisibility());
            if (fault == ServerStandIn.Fault.NONE) {
                assertEquals(before, ServerStandIn.getReports().size());
            }
            controller.pause().stop().destroy();
        }
    }

    /** Collects the answers MonitorDataRequest posts. */
    public static class Answers {
        /**
         * volatile because the answers may be posted on a thread other than the one polling them
         * in waitFor.
         */
        volatile HealthDeviceMsgBody.ResponseForReportDetail detail;
        volatile HealthDeviceMsgBody.MonitorScoreResponse score;

        @Subscribe
        public void onEvent(HealthDeviceMsgBody.ResponseForReportDetail response) {
            detail = response;
        }

        @Subscribe
        public void onEvent(HealthDeviceMsgBody.MonitorScoreResponse response) {
            score = response;
        }
    }

    /**
     * Registers a fresh Answers, asks for detail and score together, waits for both and
     * unregisters, so later answers are not caught.
     */
    private static Answers ask(int reportId) throws Exception {
        final Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        MonitorDataRequest.getReportDetail(USER, reportId);
        MonitorDataRequest.requestMonitorSocer(USER, reportId);
        waitFor("both answers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.detail != null && answers.score != null;
            }
        });
        EventBus.getDefault().unregister(answers);
        return answers;
    }

    @Test
    public void reportRequestsTurnServerFailuresIntoMessages() throws Exception {
        // a report the server does not have: status 1 with the server's message
        Answers unknown = ask(Integer.MAX_VALUE);
        assertEquals("", unknown.detail.errmsg);
        assertTrue(unknown.detail.reportData.isEmpty());
        assertEquals(1, unknown.score.status);
        assertEquals("报告不存在，无法评分", unknown.score.statusMsg);

        // HTTP 500, an answer that is not JSON, no server at all
        for (ServerStandIn.Fault fault : new ServerStandIn.Fault[]{ServerStandIn.Fault.SERVER_ERROR,
                ServerStandIn.Fault.MALFORMED, null}) {
            if (fault == null) {
                ServerStandIn.stop();
            } else {
                ServerStandIn.setFault(fault);
            }
            // Each fault must yield the generic failure texts and a score of 0.
            Answers failed = ask(1);
            assertEquals(String.valueOf(fault), "获取数据失败", failed.detail.errmsg);
            assertEquals(String.valueOf(fault), "评分失败", failed.score.statusMsg);
            assertEquals(String.valueOf(fault), 0, failed.score.score);
        }
    }
}
