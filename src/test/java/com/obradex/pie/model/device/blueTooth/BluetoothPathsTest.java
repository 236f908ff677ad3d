/*
 * Drives both Bluetooth paths under Robolectric with MonitorDeviceStandIn's shadows installed by
 * @Config. The monitor test posts a connect message on HoManager's app message queue;
 * BabyMonitorManager then connects to the advertised device and hands each parsed packet to the
 * MontiorCallback. The BLE tests build a GATT service on a shadow device, connect a
 * BLEConnectClient registered with BTManager, and check that writes, notifications and scans
 * report success, failure or timeout exactly as expected. Callbacks can arrive off the test
 * thread, so results go into synchronized lists that waitUntil polls while idling the main looper.
 * The managers are reached as shared instances, and each test starts by idling the main looper to
 * run any work left queued.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.obradex.pie.model.app.HoManager;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.app.healthDevice.HealthDeviceMsgBody;
import com.obradex.pie.model.app.healthDevice.HealthDeviceMsgId;
import com.obradex.pie.model.app.msg.HoMsgClass;
import com.obradex.pie.model.app.msg.HoMsgQue;
import com.obradex.standin.MonitorDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth paths under the screens: the monitor's RFCOMM stream (BabyMonitorManager, reached
 * through the health-device message) and BLE scan, connect, write and notify (BTManager,
 * BLEConnectClient) with their timeouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MonitorDeviceStandIn.RadioShadow.class, MonitorDeviceStandIn.DeviceShadow.class,
        MonitorDeviceStandIn.SocketShadow.class})
public class BluetoothPathsTest {

    // Expands a 16-bit UUID into the Bluetooth base UUID, e.g. "2902" becomes
    // 00002902-0000-1000-8000-00805f9b34fb.
    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    // Polls for up to 5 seconds: each round idles the main looper so posted callbacks run, then
    // sleeps 10 ms so other threads can progress, failing with "timed out" once the deadline
    // passes.
    private static void waitUntil(List<?> list, int size) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (list.size() < size) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void connectMessageStreamsReadingsJoiningSplitPacketsAndDroppingCorruptOnes() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        MonitorDeviceStandIn monitor = new MonitorDeviceStandIn("LMTP-C3", "00:11:22:33:44:03");
        // Appended by the callback and read by the test thread, hence the synchronized list.
        final List<BabyMonitorRecord> readings = Collections.synchronizedList(new ArrayList<BabyMonitorRecord>());
        BabyMonitorManager manager = BabyMonitorManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setMontiorCallback(new BabyMonitorManager.MontiorCallback() {
            public void onError(int error) { }
            public void onStateChanged(int state) { }
            public void dispData(BabyMonitorRecord record) { readings.add(record); }
        });
        HealthDeviceMsgBody.DeviceConnectRequest request = new HealthDeviceMsgBody.DeviceConnectRequest();
        request.msgClass = HoMsgClass.MSG_CLASS_HEALTH_DEVICE;
        request.msgId = HealthDeviceMsgId.HEALTH_DEVICE_BABY_MONITOR_CONNECT;
        request.scanResult = monitor.advertise();
        HoMsgQue que = HoManager.GetInstance().GetAppMsgQue();
        // The request is both the message body and the source of its class and id; awaitConnected
        // then waits for the manager to open the device's socket.
        assertTrue(que.SendMessage(que.AllocMsg(request.msgClass, request.msgId, request)));
        assertTrue(monitor.awaitConnected(5000));

        // The first five arguments come back as heart rate, toco wave, afm wave, signal and power,
        // in the order asserted below.
        byte[] split = MonitorDeviceStandIn.packet(150, 22, 7, 3, 4, new short[]{100, -100, 200});
        byte[] corrupt = MonitorDeviceStandIn.packet(90, 10, 1, 1, 2, new short[0]);
        // Flipping one bit of byte 3 makes this packet corrupt; the assertions expect it to yield
        // no reading.
        corrupt[3] ^= 0x20;
        byte[] next = MonitorDeviceStandIn.packet(151, 23, 8, 2, 4, new short[0]);
        // The first packet arrives in two chunks split after byte 9, so the reader must join them
        // before parsing; the chunks are sent in the order given.
        monitor.sendRaw(Arrays.copyOfRange(split, 0, 9), Arrays.copyOfRange(split, 9, split.length), corrupt, next);
        waitUntil(readings, 2);
        BabyMonitorRecord first = readings.get(0);
        assertEquals(Arrays.asList(150, 22, 7, 3, 4), Arrays.asList(first.getHeartRate(), first.getTocoWave(),
                first.getAfmWave(), first.getFhrSignal(), first.getDevicePower()));
        assertEquals(151, readings.get(1).getHeartRate());
        // Exactly two readings: the joined packet and the one after the corrupt packet, which is
        // dropped.
        assertEquals(2, readings.size());

        // Stops and releases the shared manager and closes the device's side.
        manager.cancel();
        manager.release();
        monitor.disconnect();
    }

    @Test
    public void bluetoothEventsBeforeAMonitorIsChosenAreIgnored() {
        shadowOf(Looper.getMainLooper()).idle();
        // released, so no monitor is chosen; the receiver is registered again by getInstance
        BabyMonitorManager.getInstance(RuntimeEnvironment.getApplication()).release();
        BabyMonitorManager manager = BabyMonitorManager.getInstance(RuntimeEnvironment.getApplication());
        // A disconnect for an unchosen device and an adapter turning on; with no assertions, the
        // test passes if the receiver handles both without throwing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, new MonitorDeviceStandIn("LMTP-E5", "00:11:22:33:44:05").getDevice()));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        manager.release();
    }

    @Test
    public void scaleScanConnectWriteAndNotifyWithTheirTimeouts() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        BTManager bt = BTManager.GetInstance();
        BluetoothAdapter adapter = bt.GetAdapter();
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:44:AA");
        // The scan result lets a scan by address find the scale.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(scale, null, -60, 0));
        // the scale's service: ffb1 takes commands, ffb2 notifies the weight
        final BluetoothGattService service = new BluetoothGattService(uuid("ffb0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(uuid("ffb1"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        final BluetoothGattCharacteristic weight = new BluetoothGattCharacteristic(uuid("ffb2"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
        weight.addDescriptor(config);
        service.addCharacteristic(command);
        service.addCharacteristic(weight);
        // Runs for each new GATT connection, giving discovery the service and letting
        // notifications on weight be enabled.
        shadowOf(scale).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            public void onNewGattConnection(BluetoothGatt gatt) {
                shadowOf(gatt).addDiscoverableService(service);
                shadowOf(gatt).allowCharacteristicNotification(weight);
            }
        });

        // scan by address and connect; on connection the scale's services are found and it is set up
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        BLEConnectClient client = new BLEConnectClient(RuntimeEnvironment.getApplication(), BleEquipmentType.ELEC_SCALE);
        // Registered before connecting; after the connection, GetCurrentConnect returns this
        // client for ELEC_SCALE.
        assertTrue(bt.AddConnection2Manager(client));
        assertTrue(client.ScanMacAndConnect("00:11:22:33:44:AA", 5000, false, new BleGattCB() {
            public void OnConnectError(String errorMessage) { events.add("error"); }
            public void OnConnectSuccess(BluetoothGatt gatt, int status) { events.add("connected"); }
            public void OnDisConnected(BluetoothGatt gatt, int status, String errorMessage) { events.add("disconnected"); }
        }));
        // Exactly one GATT connection has been opened to the scale.
        assertEquals(1, shadowOf(scale).getBluetoothGatts().size());
        BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
        // Reporting the connection starts discovery and setup, which writes {0x02, 0x00} to the
        // command characteristic and enables notification in the 2902 descriptor.
        shadowOf(scale).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertSame(client, bt.GetCurrentConnect(BleEquipmentType.ELEC_SCALE));
        assertArrayEquals(new byte[]{0x02, 0x00}, command.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        // an answered write and an answered notification do not time out; a silent one does
        CharacterEvents written = new CharacterEvents(events, "written");
        // The shadow answers this write, so it reports "written ok" without timing out.
        assertTrue(client.WriteChrctrstc(new byte[]{0x05}, command, written));
        CharacterEvents silent = new CharacterEvents(events, "silent");
        // No value change follows, so idling past OPERATE_TIMEOUT makes this request fail with the
        // time-out message.
        assertTrue(client.EnableChrctrstcNotify(service, silent, weight.getUuid().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEConnectClient.OPERATE_TIMEOUT + 1000));
        // Waits for "connected", "written ok" and the silent failure.
        waitUntil(events, 3);
        CharacterEvents answered = new CharacterEvents(events, "answered");
        assertTrue(client.EnableChrctrstcNotify(service, answered, weight.getUuid().toString()));
        // Setting a value and calling onCharacteristicChanged on the client's own GATT callback is
        // the notification that answers this request.
        weight.setValue(new byte[]{0, 0, 0x01, 0x2F});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, weight);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEConnectClient.OPERATE_TIMEOUT + 1000));
        // Gives a pending timeout time to fire; the exact list below shows it did not for the
        // answered request, and that each callback reported once.
        Thread.sleep(100);
        assertEquals(Arrays.asList("connected", "written ok", "silent failed: Operation time out! ", "answered ok"), events);

        // a characteristic that does not notify is refused notify; one that does not indicate, indicate
        assertFalse(client.EnableChrctrstcNotify(service, new CharacterEvents(events, "command"), command.getUuid().toString()));
        // weight only supports notify, so indicate is refused.
        assertFalse(client.EnableChrctrstcIndicate(service, new CharacterEvents(events, "weight"), weight.getUuid().toString()));
        // The last event is still command's refusal, so the refused indicate returns false without
        // adding an event.
        assertEquals("command failed: this characteristic not support notify!", events.get(events.size() - 1));
    }

    @Test
    public void scansWithoutScannerAreRefusedAndAManagerWithoutConnectionListHasNone() {
        shadowOf(Looper.getMainLooper()).idle();
        // With the adapter off there is no LE scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // asked to turn the adapter on, it has no scanner until the adapter reports it is on
        BTManager starting = new BTManager(RuntimeEnvironment.getApplication(), 0);
        // Both scan requests return false because the manager has no scanner yet.
        assertFalse(starting.StartLeScanByMac(new MacEvents(new ArrayList<String>(), "00:11:22:33:44:AA", 1000), "00:11:22:33:44:AA"));
        assertFalse(starting.StartLeScanByName(new NameScanCB("LMTP", 1000) {
            public void OnDeviceFound(ScanResult scanResult) { }
            public void OnDeviceNotFound() { }
        }, "LMTP"));
        // This manager has no current connection or device and refuses to disconnect an address.
        BTManager plain = new BTManager(RuntimeEnvironment.getApplication());
        assertNull(plain.GetCurrentConnect(BleEquipmentType.ELEC_SCALE));
        assertNull(plain.GetCurrentConnectDev(BleEquipmentType.ELEC_SCALE));
        assertFalse(plain.DisconnectDev("00:11:22:33:44:AA", BleEquipmentType.ELEC_SCALE));
    }

    @Test
    public void aCancelledScanReportsNoTimeoutAfterwards() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<String>();
        MacEvents scan = new MacEvents(events, "00:11:22:33:44:EE", 1000);
        assertTrue(BTManager.GetInstance().StartLeScanByMac(scan, "00:11:22:33:44:EE"));
        // Cancelled before the 1000 ms timeout; idling two seconds passes that point and no "not
        // found" is reported.
        scan.NotifyScanCancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void writeOrReadWithoutAConnectionFailsAndLeavesNoTimeout() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        BLEConnectClient client = new BLEConnectClient(RuntimeEnvironment.getApplication(), BleEquipmentType.ELEC_SCALE);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(uuid("ffb1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // Without a connection both calls return false, and idling past OPERATE_TIMEOUT shows that
        // no later failure or timeout callback follows.
        assertFalse(client.WriteChrctrstc(new byte[]{0x05}, command, new CharacterEvents(events, "written")));
        assertFalse(client.ReadChrctrstc(command, new CharacterEvents(events, "read")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEConnectClient.OPERATE_TIMEOUT + 1000));
        Thread.sleep(100);
        assertEquals(Collections.emptyList(), events);
    }

    // Records scan results as "found" or "not found" in the shared list.
    private static class MacEvents extends MacScanCB {
        private final List<String> events;

        MacEvents(List<String> events, String mac, long timeoutMillis) { super(mac, timeoutMillis); this.events = events; }

        public void OnDeviceFound(ScanResult scanResult) { events.add("found"); }
        public void OnDeviceNotFound() { events.add("not found"); }
    }

    // Prefixes each event with the request's name so results from several requests in one list can
    // be told apart; the initiation result is ignored.
    private static class CharacterEvents extends BleCharacterCB {
        private final List<String> events;
        private final String name;

        CharacterEvents(List<String> events, String name) { this.events = events; this.name = name; }

        public void OnSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { events.add(name + " ok"); }
        public void OnFailure(String errorMessage) { events.add(name + " failed: " + errorMessage); }
        public void OnInitiatedResult(boolean result) { }
    }
}
