/*
 * Tests the live monitor screen MonitorDataActivity against MonitorDeviceStandIn, whose Bluetooth
 * radio, device and socket shadows @Config installs. connect() advertises a device, opens the
 * screen with it as the "DEVICE" extra and waits until the device sees a connection and the screen
 * hides its ready layout. Tests then push readings with monitor.send and poll the views through
 * ReportFlowTest.waitFor. The monitor and controller fields are shared by connect and tearDown,
 * which destroys the screen and disconnects the device after each test. Other tests cover
 * recording to the database and an MP3 file, reconnection, enabling Bluetooth late and sending a
 * reset command.
 */
package com.obradex.pie.view.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obradex.pie.R;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.business.BabyMonitorRecordOperator;
import com.obradex.pie.model.device.blueTooth.BabyMonitorManager;
import com.obradex.pie.utill.DateUtils;
import com.obradex.standin.MonitorDeviceStandIn;
import com.taltavel.lmtpdecorder.help.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live monitor screen (MonitorDataActivity) connected to the monitor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MonitorDeviceStandIn.RadioShadow.class, MonitorDeviceStandIn.DeviceShadow.class,
        MonitorDeviceStandIn.SocketShadow.class})
public class MonitorLiveTest {
    // Set by connect or by the Bluetooth-on test, and disconnected in tearDown; it stays null in
    // tests that create no device.
    private MonitorDeviceStandIn monitor;
    private ActivityController<MonitorDataActivity> controller;

    // Returns a waitFor condition that holds once the TextView with this id shows exactly this
    // text.
    private static Callable<Boolean> shows(final MonitorDataActivity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        };
    }

    private static int imageOf(MonitorDataActivity activity, int id) {
        // Gives the resource id the ImageView's drawable was created from, so battery and signal
        // icons are compared by id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Builds a sawtooth: i % 16 runs 0..15, so samples go -6000, -5200, ..., 6000 and repeat every
    // 16 samples.
    private static short[] sound(int samples) {
        short[] sound = new short[samples];
        for (int i = 0; i < samples; i++) {
            sound[i] = (short) (i % 16 * 800 - 6000);
        }
        return sound;
    }

    /** Opens the monitor screen for the stand-in and waits until it is connected. */
    private MonitorDataActivity connect() throws Exception {
        // Drains work already queued on the main looper before the device and screen are set up.
        shadowOf(Looper.getMainLooper()).idle();
        monitor = new MonitorDeviceStandIn("LMTP-A1", "00:11:22:33:44:01");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitorDataActivity.class)
                .putExtra("DEVICE", monitor.advertise());
        controller = Robolectric.buildActivity(MonitorDataActivity.class, intent).setup();
        final MonitorDataActivity activity = controller.get();
        // Waits up to 5000 ms for the device to see a connection, then for ready_layout to be
        // hidden, which the tests take as connected.
        assertTrue(monitor.awaitConnected(5000));
        ReportFlowTest.waitFor("the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.ready_layout).getVisibility() == View.INVISIBLE;
            }
        });
        return activity;
    }

    @After
    public void tearDown() {
        // Either field can be null if the test failed before setting it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (monitor != null) {
            monitor.disconnect();
        }
    }

    @Test
    public void readingsShowOnTheScreenAndTheChart() throws Exception {
        final MonitorDataActivity activity = connect();
        assertEquals("当前设备：LMTP-A1", ((TextView) activity.findViewById(R.id.text_device_name)).getText().toString());
        assertEquals("已连接", ((TextView) activity.findViewById(R.id.text_device_status)).getText().toString());
        // The 142, 35 and 12 sent here are expected back in text_rate, text_gongsuo and
        // text_taidong; the next two values go with the battery and signal icons checked below.
        monitor.send(142, 35, 12, 2, 3, sound(40));
        ReportFlowTest.waitFor("the screen", shows(activity, R.id.text_rate, "142"));
        assertEquals("35", ((TextView) activity.findViewById(R.id.text_gongsuo)).getText().toString());
        assertEquals("12", ((TextView) activity.findViewById(R.id.text_taidong)).getText().toString());
        assertEquals(R.mipmap.ic_battery3, imageOf(activity, R.id.img_battery_flag));
        assertEquals(R.mipmap.ic_signal_bar3, imageOf(activity, R.id.img_signal_flag));
        // the chart's draw timer takes the reading
        final FhrView fhrView = (FhrView) activity.findViewById(R.id.fhrview);
        ReportFlowTest.waitFor("the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // currData is a private field of FhrView, read by reflection; the wait ends once
                // it carries the rate and toco values just sent.
                Listener.TimeData last = ReflectionHelpers.getField(fhrView, "currData");
                return last != null && last.heartRate == 142 && last.tocoWave == 35;
            }
        });

        // low battery and no signal are shown as warnings
        monitor.send(140, 30, 0, 0, 1, new short[0]);
        ReportFlowTest.waitFor("the screen", shows(activity, R.id.text_rate, "140"));
        assertEquals(R.mipmap.ic_battery1, imageOf(activity, R.id.img_battery_flag));
        assertEquals(R.mipmap.ic_signal_bar_null, imageOf(activity, R.id.img_signal_flag));
        // text_status is shown for these warning values.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_status).getVisibility());
    }

    @Test
    public void chartDrawsWhileReadingsArrive() throws Exception {
        // The chart is built on its own and laid out at 1080 by 1520 px, without a window.
        final FhrView chart = new FhrView(RuntimeEnvironment.getApplication());
        chart.layout(0, 0, 1080, 1520);
        // A background thread adds 20000 beats, rate cycling 140..159 and toco 0..99, while the
        // test thread keeps drawing the same chart; the test passes if no draw call throws
        // meanwhile.
        Thread readings = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 20000; i++) {
                    chart.addBeat(new Listener.TimeData(140 + i % 20, i % 100, 0, 0, 0, 0, i));
                }
            }
        };
        readings.start();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1520, Bitmap.Config.ARGB_8888));
        // The number of onDraw calls depends on how long the feeding thread runs.
        while (readings.isAlive()) {
            chart.onDraw(canvas);
        }
    }

    @Test
    public void recordingStoresTheReadingsWithTheDurationAndTheSound() throws Exception {
        AppGlobal.userId = 11;
        new Listener(); // its static record operator then uses this test's application and database
        MonitorDataActivity activity = connect();
        TextView action = (TextView) activity.findViewById(R.id.text_action);
        // Taken before recording starts; the sound file's name and the record start must not be
        // earlier.
        long before = System.currentTimeMillis();
        action.performClick();
        assertEquals("结束录制", action.getText().toString());
        for (int i = 0; i < 4; i++) {
            monitor.send(140 + i, 20, 5, 3, 4, sound(125));
        }
        ReportFlowTest.waitFor("the screen", shows(activity, R.id.text_rate, "143"));
        // Sleeps until at least 1200 ms after before, so the recording lasts over a second and the
        // stored duration can reach 1.
        Thread.sleep(Math.max(0, before + 1200 - System.currentTimeMillis()));

        // under 15 minutes the stop is confirmed in a popup
        action.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.text_confirm).performClick();
        assertEquals("开始录制", action.getText().toString());

        // of this recording only <start>.mp3 is left, beginning with an MP3 frame
        File sound = null;
        // Record files are named by start millis; with equal digit counts, comparing names to
        // before as strings orders them like the numbers, so any name at or above it belongs to
        // this recording and assertNull allows only one.
        for (File file : Utils.getRecordFilePath().listFiles()) {
            if (file.getName().compareTo(String.valueOf(before)) >= 0) {
                assertNull(sound);
                sound = file;
            }
        }
        String name = sound.getName();
        assertTrue(name.endsWith(".mp3"));
        FileInputStream in = new FileInputStream(sound);
        // An MPEG audio frame begins with an 11-bit sync of ones: the first byte is 0xFF and the
        // mask 0xe0 checks the top three bits of the second.
        assertTrue(in.read() == 0xff && (in.read() & 0xe0) == 0xe0);
        in.close();
        // Drops the 4 characters of ".mp3" to get the start millis, which is also the records'
        // file name.
        String fileName = name.substring(0, name.length() - 4);
        long start = Long.parseLong(fileName);
        assertTrue(start >= before);
        // The records are queried by the start time as YMD_HMS_FORMAT text, so the file's millis
        // are formatted first.
        final String startTime = DateUtils.formateTimeStamp(start, DateUtils.YMD_HMS_FORMAT);
        final BabyMonitorRecordOperator operator = new BabyMonitorRecordOperator();
        // The duration is written after the readings, so the wait ends only when the first record
        // has a positive duration.
        ReportFlowTest.waitFor("the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<BabyMonitorRecord> records = operator.getRecordsByStartTime(11, startTime);
                return !records.isEmpty() && records.get(0).getDuration() > 0;
            }
        });
        List<BabyMonitorRecord> records = operator.getRecordsByStartTime(11, startTime);
        assertEquals(4, records.size());
        for (BabyMonitorRecord record : records) {
            assertTrue(record.getHeartRate() >= 140 && record.getHeartRate() <= 143);
            assertEquals(20, record.getTocoWave());
            assertEquals(fileName, record.getFileName());
        }
        int seconds = records.get(0).getDuration();
        // The duration is in whole seconds: at least 1 after the sleep above, at most the seconds
        // elapsed since the start.
        assertTrue(seconds >= 1 && seconds <= (System.currentTimeMillis() - start) / 1000);

        // the upload then ends (without the server it fails and the screen stays)
        final View tips = activity.findViewById(R.id.tips_layout);
        ReportFlowTest.waitFor("the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With no server the upload fails; either tips_layout hidden again or the screen
                // finishing ends the wait.
                return tips.getVisibility() == View.GONE || controller.get().isFinishing();
            }
        });
    }

    @Test
    public void readingsShowAgainAfterTheConnectionDropsAndComesBack() throws Exception {
        MonitorDataActivity activity = connect();
        monitor.send(142, 35, 12, 2, 3, new short[0]);
        ReportFlowTest.waitFor("the screen", shows(activity, R.id.text_rate, "142"));
        monitor.disconnect();
        // After dropping the connection, sends the system broadcast for a lost link with this
        // device attached.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, monitor.getDevice()));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen must connect again on its own; the new reading then has to reach the rate
        // view.
        assertTrue(monitor.awaitConnected(5000));
        monitor.send(150, 30, 10, 2, 3, new short[0]);
        ReportFlowTest.waitFor("the screen", shows(activity, R.id.text_rate, "150"));
    }

    @Test
    public void connectsOnceBluetoothIsTurnedOn() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        monitor = new MonitorDeviceStandIn("LMTP-A2", "00:11:22:33:44:02");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitorDataActivity.class)
                .putExtra("DEVICE", monitor.advertise());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the screen cannot connect when it opens.
        shadowOf(adapter).setEnabled(false);
        controller = Robolectric.buildActivity(MonitorDataActivity.class, intent).setup();
        final BabyMonitorManager manager = BabyMonitorManager.getInstance(RuntimeEnvironment.getApplication());
        ReportFlowTest.waitFor("the manager", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // mDevice is a private field of the BabyMonitorManager singleton; once set, the
                // manager holds the device from the intent.
                return ReflectionHelpers.getField(manager, "mDevice") != null;
            }
        });
        adapter.enable();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.awaitConnected(5000));
        // Lets the connection finish before the screen closes, so no connect is left running.
        ReportFlowTest.waitFor("the manager", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // mState reaching STATUS_READING is taken as the end of connecting.
                return (int) ReflectionHelpers.getField(manager, "mState") == BabyMonitorManager.MontiorCallback.STATUS_READING;
            }
        });
    }

    @Test
    public void tocoResetIsSentToTheMonitor() throws Exception {
        MonitorDataActivity activity = connect();
        activity.findViewById(R.id.text_reset).performClick();
        ReportFlowTest.waitFor("the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The device keeps the commands it received as int arrays; exactly one must
                // arrive, with 0x01 and 1 as its first two values.
                List<int[]> commands = monitor.getCommands();
                return commands.size() == 1 && commands.get(0)[0] == 0x01 && commands.get(0)[1] == 1;
            }
        });
    }
}
