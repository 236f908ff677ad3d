/*
 * Tests the local recording list and the playback screen. Each test first writes readings into the
 * local database with storeRecording and then opens LocalRecordActivity. loadedList waits for the
 * list's adapter and lays the list out so its rows can be read. The first test checks the empty
 * page, filtering by user and the contents of each row. The second taps a row, follows the started
 * intent into PlayMonitorRecordActivity and drives the MediaPlayer shadow through prepare, start
 * and pause.
 */
package com.obradex.pie.view.monitor;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obradex.pie.R;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.business.BabyMonitorRecordOperator;
import com.taltavel.lmtpdecorder.help.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local record list (LocalRecordActivity) and playing a local recording from it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordTest {

    /** Stores a recording as the monitor screen does: readings 500 ms apart, then its duration. */
    private static void storeRecording(int userId, String startTime, long start, int duration, int... heartRates) {
        // Builds one BabyMonitorRecord per heart rate, all sharing user, start time and file name
        // so they form one recording; for three rates from start S the record times are S, S+500
        // and S+1000.
        List<BabyMonitorRecord> readings = new ArrayList<>();
        for (int i = 0; i < heartRates.length; i++) {
            BabyMonitorRecord record = new BabyMonitorRecord();
            record.setUserId(userId);
            record.setStartTime(startTime);
            // The file name is the start millis as text, which the playback test uses to find
            // "<start>.mp3" in the record folder.
            record.setFileName(start + "");
            record.setRecordTime(start + i * 500);
            record.setCreateTime(start + i * 500);
            record.setHeartRate(heartRates[i]);
            readings.add(record);
        }
        BabyMonitorRecordOperator operator = new BabyMonitorRecordOperator();
        // Readings are saved before the duration is set, keyed by user and start time, so
        // updateDuration can match the rows just added.
        operator.addRecord(readings);
        operator.updateDuration(userId, startTime, duration);
    }

    private static RecyclerView loadedList(final LocalRecordActivity activity) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyle_record);
        // The adapter may still be missing when setup returns, so the poll keeps idling the main
        // looper until it is attached.
        ReportFlowTest.waitFor("the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // The list is measured and laid out at a fixed 1080 by 1920 px because a RecyclerView
        // creates its row views only during layout; without this getChildCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsOneRowPerRecordingOrTheEmptyPage() throws Exception {
        // Set before the screen is built, since the list shows only this user's recordings.
        AppGlobal.userId = 7;
        LocalRecordActivity empty = Robolectric.buildActivity(LocalRecordActivity.class).setup().get();
        RecyclerView none = loadedList(empty);
        assertEquals(View.GONE, none.getVisibility());
        ViewGroup loading = (ViewGroup) empty.findViewById(R.id.commonLoadingLayout);
        // The empty page is the second child of the common loading layout, and its message is the
        // second child of that page.
        View page = loading.getChildAt(1);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("暂无数据", ((TextView) ((ViewGroup) page).getChildAt(1)).getText().toString());

        // Two recordings for user 7 and one for user 8, so only two rows are expected.
        storeRecording(7, "2024-05-01 10:00:00", 1714528800000L, 125, 120, 121, 122);
        storeRecording(7, "2024-05-02 11:00:00", 1714618800000L, 60, 130, 131);
        storeRecording(8, "2024-05-03 12:00:00", 1714708800000L, 200, 140);
        RecyclerView list = loadedList(Robolectric.buildActivity(LocalRecordActivity.class).setup().get());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("2024-05-01 10:00:00", text(first, R.id.item_time));
        // The duration of 125 s is shown as minutes and seconds: 125 = 2 * 60 + 5, giving 02:05.
        assertEquals("时长02:05", text(first, R.id.item_duration));
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_consult).getVisibility());
        assertEquals("2024-05-02 11:00:00", text(second, R.id.item_time));
        assertEquals(View.GONE, second.findViewById(R.id.item_consult).getVisibility());
        // the list's query leaves no cursor open
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // ShadowCloseGuard collects errors for resources released without close(); a message
            // naming AbstractCursor fails the test.
            assertFalse(String.valueOf(open.getMessage()).contains("AbstractCursor"));
        }
    }

    @Test
    public void tappingARowPlaysThatRecordingAndItsSound() throws Exception {
        AppGlobal.userId = 7;
        // Seven readings 500 ms apart with a 3 s duration; its sound is looked up as "<start>.mp3"
        // in the record folder.
        storeRecording(7, "2024-05-01 10:00:00", 1714528800000L, 3, 120, 121, 122, 123, 124, 125, 126);
        String sound = Utils.getRecordFilePath().getAbsolutePath() + File.separator + "1714528800000.mp3";
        // Registers the sound path with the MediaPlayer shadow as 3000 ms long with no preparation
        // delay, so the player can be prepared without a real file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(3000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is captured, so the first one can be checked for
        // its data source and state.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });

        LocalRecordActivity listActivity = Robolectric.buildActivity(LocalRecordActivity.class).setup().get();
        // The intent the click starts is taken from the shadow and reused to build the playback
        // screen.
        loadedList(listActivity).getChildAt(0).findViewById(R.id.item_view).performClick();
        Intent intent = shadowOf(listActivity).getNextStartedActivity();
        assertEquals(PlayMonitorRecordActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PlayMonitorRecordActivity> controller =
                Robolectric.buildActivity(PlayMonitorRecordActivity.class, intent).setup();
        final PlayMonitorRecordActivity play = controller.get();
        ReportFlowTest.waitFor("the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Playback setup counts as done once the first created player reaches PREPARED.
                return !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.PREPARED;
            }
        });
        assertEquals(DataSource.toDataSource(sound), players.get(0).getDataSource());
        assertEquals("00:03", text(play.getWindow().getDecorView(), R.id.text_time));
        // never uploaded: there is no report to ask a doctor about
        assertEquals(View.GONE, play.findViewById(R.id.text_inquiry).getVisibility());

        // play: the readings resampled to 500 ms are drawn from the second one on
        View action = play.findViewById(R.id.img_action);
        action.performClick();
        ReportFlowTest.waitFor("the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the rate shows 122, the third stored reading.
                return "122".equals(text(play.getWindow().getDecorView(), R.id.text_rate));
            }
        });
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The same button toggles: the second click pauses, the third starts again.
        action.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        action.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Runs the playback screen through pause, stop and destroy, as Android does when it
        // closes.
        controller.pause().stop().destroy();
    }
}
