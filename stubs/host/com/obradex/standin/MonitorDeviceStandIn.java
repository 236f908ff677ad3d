// Stand-in for the fetal heart monitor, the Bluetooth device the app finds by BLE scan and reads
// over classic RFCOMM, for tests and runs under Robolectric. It speaks the packet format defined at
// the top of the decoder SDK's stand-in, stubs/lib/com/taltavel/lmtpdecorder/LMTPDecoder.java.
package com.obradex.standin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A monitor with a name and an address. It is already paired with the phone; advertise() makes BLE
 * scans report it; it accepts the app's RFCOMM connection on the serial port profile, streams the
 * packets built from the readings given to send() (each write reaching the app as its own read,
 * after the app has read the one before) and records the commands the app writes.
 *
 * The run must use this file's three shadows:
 * {@code @Config(shadows = {MonitorDeviceStandIn.RadioShadow.class, MonitorDeviceStandIn.DeviceShadow.class,
 * MonitorDeviceStandIn.SocketShadow.class})}. RadioShadow announces the adapter turning on as the
 * system does (ACTION_STATE_CHANGED), DeviceShadow hands the RFCOMM socket the app creates to the
 * monitor of that address, and SocketShadow makes reads of a closed socket fail as on a phone.
 */
public class MonitorDeviceStandIn {
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final Map<String, MonitorDeviceStandIn> MONITORS = new ConcurrentHashMap<>();

    private final BluetoothDevice device;
    private final ScanResult scanResult;
    private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private final List<int[]> commands = new ArrayList<>();
    private volatile BluetoothSocket socket = null;
    private Thread streamThread = null;
    private Thread commandThread = null;

    public MonitorDeviceStandIn(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        scanResult = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -55,
                SystemClock.elapsedRealtimeNanos());
        MONITORS.put(address, this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Flags, then the complete local name, as a monitor advertises. */
    private static byte[] advertisement(String name) {
        byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));
        byte[] adv = new byte[5 + nameBytes.length];
        adv[0] = 2;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (nameBytes.length + 1);
        adv[4] = 0x09;
        System.arraycopy(nameBytes, 0, adv, 5, nameBytes.length);
        return adv;
    }

    /**
     * Starts advertising: scans running now report the monitor (on the main thread) and scans
     * started later report it when they start.
     */
    public ScanResult advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(scanResult);
        Handler main = new Handler(Looper.getMainLooper());
        for (final ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            if (scan.scanCallback() == null || !matches(scan.scanFilters())) {
                continue;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
                }
            });
        }
        return scanResult;
    }

    private boolean matches(List<ScanFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(scanResult)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the app holds a connected socket to this monitor. */
    public boolean awaitConnected(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            BluetoothSocket current = socket;
            if (current != null && current.isConnected()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Sends one reading: heart rate (bpm), TOCO (0..100), AFM (0..255), signal quality (0..3),
     * battery level (0..4) and the sound samples that go with it (at most 125).
     */
    public void send(int fhr, int toco, int afm, int signal, int battery, short[] sound) {
        sendRaw(packet(fhr, toco, afm, signal, battery, sound));
    }

    /** Builds a data packet in the decoder's format. */
    public static byte[] packet(int fhr, int toco, int afm, int signal, int battery, short[] sound) {
        int len = 5 + 2 * sound.length;
        byte[] packet = new byte[len + 4];
        packet[0] = 0x55;
        packet[1] = (byte) 0xAA;
        packet[2] = (byte) len;
        packet[3] = (byte) fhr;
        packet[4] = (byte) toco;
        packet[5] = (byte) afm;
        packet[6] = (byte) (signal & 0x03);
        packet[7] = (byte) battery;
        for (int i = 0; i < sound.length; i++) {
            packet[8 + 2 * i] = (byte) sound[i];
            packet[9 + 2 * i] = (byte) (sound[i] >> 8);
        }
        int sum = 0;
        for (int i = 2; i < len + 3; i++) {
            sum += packet[i] & 0xff;
        }
        packet[len + 3] = (byte) sum;
        return packet;
    }

    /** Streams the bytes as they are, each chunk as its own write. */
    public void sendRaw(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            outgoing.add(chunk);
        }
    }

    /** Commands the app wrote so far, each as {code, value}. */
    public List<int[]> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Drops the connection: the app's reads then fail, as with a monitor switched off. */
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            streamThread.interrupt();
            commandThread.interrupt();
            streamThread = null;
            commandThread = null;
            socket = null;
        }
        outgoing.clear();
    }

    private synchronized void accept(final BluetoothSocket newSocket) {
        disconnect();
        socket = newSocket;
        final SocketShadow shadowSocket = Shadow.extract(newSocket);
        final OutputStream toApp = shadowSocket.getInputStreamFeeder();
        final InputStream fromApp = shadowSocket.getOutputStreamSink();
        streamThread = new Thread("monitor-stand-in-stream") {
            @Override
            public void run() {
                try {
                    InputStream appSide = newSocket.getInputStream();
                    while (!shadowSocket.closed) {
                        byte[] chunk = outgoing.poll(10, TimeUnit.MILLISECONDS);
                        if (chunk == null || !newSocket.isConnected()) {
                            continue;
                        }
                        toApp.write(chunk);
                        toApp.flush();
                        while (appSide.available() > 0 && !shadowSocket.closed) {
                            Thread.sleep(2);
                        }
                    }
                } catch (InterruptedException | IOException e) {
                    // connection dropped
                }
            }
        };
        commandThread = new Thread("monitor-stand-in-commands") {
            @Override
            public void run() {
                int[] frame = new int[5];
                int count = 0;
                try {
                    int b;
                    while ((b = fromApp.read()) >= 0) {
                        if ((count == 0 && b != 0xAA) || (count == 1 && b != 0x55)) {
                            count = (b == 0xAA) ? 1 : 0;
                            continue;
                        }
                        frame[count++] = b;
                        if (count == 5) {
                            count = 0;
                            if (((frame[2] + frame[3]) & 0xff) == frame[4]) {
                                synchronized (commands) {
                                    commands.add(new int[]{frame[2], frame[3]});
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // connection dropped
                }
            }
        };
        streamThread.start();
        commandThread.start();
    }

    /** Announces the adapter turning on, as the system does after enable(). */
    @Implements(BluetoothAdapter.class)
    public static class RadioShadow extends ShadowBluetoothAdapter {

        @Implementation
        protected boolean enable() {
            boolean wasOn = isEnabled();
            super.enable();
            if (!wasOn) {
                announce(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON);
                announce(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
            }
            return true;
        }

        private static void announce(int previous, int state) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
            intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }

    /** Hands the RFCOMM socket the app creates to the monitor of that address. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket newSocket = reflector(DeviceReflector.class, realDevice)
                    .createInsecureRfcommSocketToServiceRecord(uuid);
            MonitorDeviceStandIn monitor = MONITORS.get(realDevice.getAddress());
            if (monitor != null && SERIAL_PORT_UUID.equals(uuid)) {
                monitor.accept(newSocket);
            } else {
                // nothing listens there: connect() fails
                SocketShadow shadowSocket = Shadow.extract(newSocket);
                shadowSocket.setConnectException(new IOException("read failed, socket might closed or timeout"));
                newSocket.close();
            }
            return newSocket;
        }
    }

    /**
     * The read side of an RFCOMM socket as on a phone: a read waits for data and fails at once when
     * the socket is closed (a read of Robolectric's pipe alone would go on waiting).
     */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        private volatile boolean closed = false;
        private InputStream reads = null;

        @Implementation
        protected synchronized InputStream getInputStream() {
            if (reads == null) {
                final InputStream pipe = super.getInputStream();
                reads = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        byte[] one = new byte[1];
                        read(one, 0, 1);
                        return one[0] & 0xff;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        while (pipe.available() == 0) {
                            if (closed) {
                                throw new IOException("bt socket closed, read return: -1");
                            }
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException e) {
                                throw new InterruptedIOException();
                            }
                        }
                        return pipe.read(b, off, Math.min(len, pipe.available()));
                    }

                    @Override
                    public int available() throws IOException {
                        return pipe.available();
                    }
                };
            }
            return reads;
        }

        @Implementation
        protected void close() throws IOException {
            closed = true;
            super.close();
        }
    }

    @ForType(BluetoothDevice.class)
    public interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
