/*
 * Tests the scan screen ScanMonitorActvitiy with the MonitorDeviceStandIn shadows for the
 * Bluetooth radio, device and socket. Devices are advertised through MonitorDeviceStandIn, the
 * main looper is idled so the screen handles scan results, and laidOutList lays out the device
 * list so its rows can be read. The tests cover turning Bluetooth on from the screen, listing
 * devices found before and after it opens, tapping a row to stop scanning and open
 * MonitorDataActivity, and the empty state after the scan times out.
 */
package com.obradex.pie.view.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obradex.pie.R;
import com.obradex.pie.model.device.blueTooth.BTManager;
import com.obradex.standin.MonitorDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding monitors (ScanMonitorActvitiy) with the monitor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MonitorDeviceStandIn.RadioShadow.class, MonitorDeviceStandIn.DeviceShadow.class,
        MonitorDeviceStandIn.SocketShadow.class})
public class MonitorScanTest {

    // Runs every task queued on the main looper that is due now.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // A RecyclerView creates its row views only during layout, so the list is measured and laid
    // out at 1080 by 1920 px before its children are counted.
    private static RecyclerView laidOutList(ScanMonitorActvitiy activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_device);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void scanListsMonitorsAndTappingOneOpensTheMonitorScreen() {
        idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, and the first device is advertised before the screen opens.
        shadowOf(adapter).setEnabled(false);
        new MonitorDeviceStandIn("LMTP-A1", "00:11:22:33:44:01").advertise();

        // Bluetooth is turned on, then the scan reports the monitor already on and one switched on later
        ScanMonitorActvitiy activity = Robolectric.buildActivity(ScanMonitorActvitiy.class).setup().get();
        idle();
        // The screen has turned the adapter on.
        assertTrue(adapter.isEnabled());
        // Advertised only after the screen is scanning; its ScanResult is kept to compare with the
        // intent extra.
        ScanResult second = new MonitorDeviceStandIn("LMTP-B2", "00:11:22:33:44:02").advertise();
        idle();
        RecyclerView list = laidOutList(activity);
        assertEquals(2, list.getChildCount());
        assertEquals("LMTP-A1", text(list.getChildAt(0), R.id.item_device_name));
        assertEquals("00:11:22:33:44:01", text(list.getChildAt(0), R.id.item_device_address));
        assertEquals("LMTP-B2", text(list.getChildAt(1), R.id.item_device_name));

        list.getChildAt(1).findViewById(R.id.item_view).performClick();
        // After the tap no LE scan may still be active.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MonitorDataActivity.class.getName(), intent.getComponent().getClassName());
        // assertSame needs the very ScanResult object advertised as the "DEVICE" extra.
        assertSame(second, intent.getParcelableExtra("DEVICE"));
    }

    @Test
    public void bluetoothStillTurningOnWhenTheScreenOpensIsScannedOnceOn() {
        idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // A BTManager is built with the adapter off and installed through SetInstance before the
        // screen opens.
        BTManager manager = new BTManager(RuntimeEnvironment.getApplication(), 0);
        manager.SetInstance(manager);
        // the adapter asked on at the start is still turning on: it reports on only when idle
        shadowOf(adapter).setEnabled(false);
        new MonitorDeviceStandIn("LMTP-A1", "00:11:22:33:44:01").advertise();
        ScanMonitorActvitiy activity = Robolectric.buildActivity(ScanMonitorActvitiy.class).setup().get();
        idle();
        // The device advertised while the adapter was still turning on is listed exactly once.
        assertEquals(1, laidOutList(activity).getChildCount());
    }

    @Test
    public void noMonitorFoundShowsTheEmptyStateAfterTheTimeout() {
        idle();
        ScanMonitorActvitiy activity = Robolectric.buildActivity(ScanMonitorActvitiy.class).setup().get();
        idle();
        assertEquals("正在搜索胎心仪...", text(activity.getWindow().getDecorView(), R.id.text_scan_status));
        // Moves the looper clock on by 11 s without real waiting, past the scan's timeout, so the
        // failure message replaces the searching one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, laidOutList(activity).getChildCount());
        assertEquals("未搜索到胎心仪，请确认胎心仪已开机并靠近手机",
                text(activity.getWindow().getDecorView(), R.id.text_scan_status));
    }
}
