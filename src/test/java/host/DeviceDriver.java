/*
 * Drives the device stand-ins for the example runner and the tests:
 *   advertise address=AA:BB:CC:DD:EE:01 [name=X3_Ring] [mfr=1234:HEX] [service=180D] [rssi=-60]
 *   x3-connect ADDRESS       the ring accepts the app's GATT connection (service FFF0, FFF6, FFF7)
 *   x3-notify HEX            the connected X3 ring sends a notification on FFF7
 *   x3-written               print the last bytes the app wrote to the ring
 *   x3-answer                the ring answers the app's last request as a ring with no history (see x3Answer)
 *   x3-disconnect            the ring drops the connection
 *   x3-fail ADDRESS          the app's GATT connection attempt to ADDRESS fails (status 133, GATT_ERROR)
 *   sr-state N               the SR ring's connection state (0 off, 1 connected, 2 connecting)
 *   sr-frame TYPE HEX        the SR ring sends a frame of a data type
 *   sr-sent                  print what the app sent to the SR ring
 *   sr-record KIND ARGS      the SR ring's SDK delivers typed records; TIME is Unix seconds, or -N
 *                            for N seconds ago: sleep TIME:TYPE..., steps TIME STEPS METRES CAL SECS,
 *                            heart_rate daily|sport|live TIME:BPM..., hrv TIME:MS..., temperature
 *                            TIME:C..., spo2 TIME:PCT[:end]..., battery LEVEL [charging],
 *                            device_info SOFTWARE HARDWARE
 *   dfu-started              print the bootloader address and zip of the FirmwareService the app
 *                            started (the next started service); the dfu-* reports below carry it
 *   dfu-run                  the same, then run that FirmwareService with the real Nordic DFU library
 *                            (it prints the library's log; see dfuRun for how far it gets here)
 *   dfu-progress N           the library reports N percent uploaded (its progress broadcast)
 *   dfu-complete             the library reports the update completed
 *   dfu-error CODE [TYPE]    the library reports an error (e.g. 4096 device disconnected, type 0..3)
 *   bluetooth on|off         the phone's Bluetooth adapter
 *   storage full|ok          the phone's storage refuses (or takes again) new rows of the ring inbox
 *                            (opened already, e.g. by a drainRecords call)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import ce.com.cenewbluesdk.bluetooth.SrRingLink;
import ce.com.cenewbluesdk.entity.CEDevData;
import ce.com.cenewbluesdk.entity.k6.*;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.drasanix.health.ring_bridge.FirmwareService;
import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class DeviceDriver {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static BluetoothGatt x3Gatt;

    private DeviceDriver() {
    }

    public static void run(Activity activity, String command) {
        String[] words = command.split("\\s+");
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        switch (words[0]) {
            case "advertise": {
                Map<String, String> options = new HashMap<>();
                for (int i = 1; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    options.put(pair[0], pair[1].replace('_', ' '));
                }
                advertise(adapter, options.get("address"), options.get("name"), options.get("mfr"),
                        options.get("service"), Integer.parseInt(options.getOrDefault("rssi", "-60")));
                break;
            }
            case "x3-connect":
                x3Connect(adapter.getRemoteDevice(words[1]));
                break;
            case "x3-notify":
                x3Notify(hex(words[1]));
                break;
            case "x3-answer":
                x3Notify(x3Answer(shadowOf(x3Gatt).getLatestWrittenBytes()));
                break;
            case "x3-written":
                System.out.println("written " + toHex(shadowOf(x3Gatt).getLatestWrittenBytes()));
                break;
            case "x3-fail": {
                List<BluetoothGatt> gatts = ((ShadowBluetoothDevice) shadowOf(adapter.getRemoteDevice(words[1]))).getBluetoothGatts();
                BluetoothGatt gatt = gatts.get(gatts.size() - 1);
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
                break;
            }
            case "x3-disconnect":
                shadowOf(x3Gatt).notifyDisconnection(x3Gatt.getDevice().getAddress());
                break;
            case "sr-state":
                SrRingLink.get().setState(Integer.parseInt(words[1]));
                break;
            case "sr-frame":
                SrRingLink.get().receive(Integer.parseInt(words[1]), hex(words.length > 2 ? words[2] : ""));
                break;
            case "sr-sent":
                for (CEDevData data : SrRingLink.get().sent) System.out.println("sr sent " + data.getDataType() + " " + toHex(data.getData()));
                break;
            case "sr-record":
                srRecord(words);
                break;
            case "dfu-started":
            case "dfu-run":
                dfuRun(activity, words[0].equals("dfu-run"));
                break;
            case "dfu-progress":
                dfuProgress(activity, dfuAddress, Integer.parseInt(words[1]));
                break;
            case "dfu-complete":
                dfuProgress(activity, dfuAddress, DfuBaseService.PROGRESS_COMPLETED);
                break;
            case "dfu-error":
                dfuError(activity, dfuAddress, Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0);
                break;
            case "storage": {
                android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                        activity.getDatabasePath("ring_inbox.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
                db.execSQL(words[1].equals("full") ? "CREATE TRIGGER IF NOT EXISTS storage_full BEFORE INSERT ON inbox"
                        + " BEGIN SELECT RAISE(ABORT, 'disk full'); END" : "DROP TRIGGER IF EXISTS storage_full");
                db.close();
                break;
            }
            case "bluetooth": {
                boolean on = words[1].equals("on");
                shadowOf(adapter).setEnabled(on);
                // The phone tells the apps that its Bluetooth went on or off.
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown device command: " + command);
        }
    }

    /** Typed SR records in the SDK's units: sleep and steps in Unix seconds, the rest in epoch ms. */
    static void srRecord(String[] words) {
        SrRingLink ring = SrRingLink.get();
        int from = words[1].equals("heart_rate") ? 3 : 2;
        List<String[]> items = new java.util.ArrayList<>();
        for (int i = from; i < words.length; i++) items.add(words[i].split(":"));
        java.util.function.ToLongFunction<String> secs = t -> t.startsWith("-") ? System.currentTimeMillis() / 1000 + Long.parseLong(t) : Long.parseLong(t);
        switch (words[1]) {
            case "sleep":
                ring.sleep(items.stream().map(p -> new K6_Sleep(secs.applyAsLong(p[0]), Integer.parseInt(p[1]))).toArray(K6_Sleep[]::new));
                break;
            case "steps":
                ring.steps(new K6_Sport(secs.applyAsLong(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]), Integer.parseInt(words[6])));
                break;
            case "heart_rate":
                String stream = words[2].equals("daily") ? "RCVD_Daily_Heart_k6" : words[2].equals("sport") ? "RCVD_Sport_Heart_k6" : "RCVD_SPORT_HEART_FOR_SHOW";
                ring.heartRate(stream, items.stream().map(p -> new K6_HeartStruct(secs.applyAsLong(p[0]) * 1000, Integer.parseInt(p[1]))).toArray(K6_HeartStruct[]::new));
                break;
            case "hrv":
                ring.hrv(items.stream().map(p -> new K6_HrvStruct(secs.applyAsLong(p[0]) * 1000, Integer.parseInt(p[1]))).toArray(K6_HrvStruct[]::new));
                break;
            case "temperature":
                ring.temperature(items.stream().map(p -> new K6_TempStruct(secs.applyAsLong(p[0]) * 1000, Float.parseFloat(p[1]))).toArray(K6_TempStruct[]::new));
                break;
            case "spo2":
                ring.spo2(items.stream().map(p -> new K6_DATA_TYPE_REAL_O2(secs.applyAsLong(p[0]) * 1000, Integer.parseInt(p[1]), p.length > 2)).toArray(K6_DATA_TYPE_REAL_O2[]::new));
                break;
            case "battery":
                ring.battery(new K6_DATA_TYPE_BATTERY_INFO(Integer.parseInt(words[2]), words.length > 3));
                break;
            case "device_info":
                ring.deviceInfo(new K6_DevInfoStruct(words[2], words[3]));
                break;
            default:
                throw new IllegalArgumentException("unknown SR record kind: " + words[1]);
        }
    }

    /** An advertisement: flags, then the name, manufacturer data and a 16-bit service when given. */
    public static void advertise(BluetoothAdapter adapter, String address, String name, String manufacturer, String service, int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        if (name != null) {
            byte[] text = name.getBytes();
            record.write(text.length + 1);
            record.write(0x09);
            record.write(text, 0, text.length);
        }
        if (manufacturer != null) {
            String[] parts = manufacturer.split(":");
            int id = Integer.parseInt(parts[0], 16);
            byte[] data = hex(parts.length > 1 ? parts[1] : "");
            record.write(data.length + 3);
            record.write(0xFF);
            record.write(id & 0xFF);
            record.write(id >> 8);
            record.write(data, 0, data.length);
        }
        if (service != null) {
            int uuid = Integer.parseInt(service, 16);
            record.write(3);
            record.write(0x03);
            record.write(uuid & 0xFF);
            record.write(uuid >> 8);
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // A scan that runs already hears the advertisement now, if its filters let it through;
        // one started later finds it stored.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? List.<ScanFilter>of() : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        scanner.addScanResult(result);
    }

    /** The X3 ring takes the app's connection: it offers FFF0 with FFF6 and FFF7, then connects. */
    public static BluetoothGatt x3Connect(BluetoothDevice device) {
        List<BluetoothGatt> gatts = ((ShadowBluetoothDevice) shadowOf(device)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        x3Gatt = gatt;
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** The connected X3 ring notifies the app on FFF7. */
    public static void x3Notify(byte[] value) {
        BluetoothGattCharacteristic notify = x3Gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        notify.setValue(value);
        BluetoothGattCallback callback = shadowOf(x3Gatt).getGattCallback();
        callback.onCharacteristicChanged(x3Gatt, notify, value);
    }

    /** The X3 ring's history commands (the layout at the top of protocol/RingParser.java). */
    static final List<Integer> X3_HISTORY = List.of(4, 34, 81, 82, 83, 84, 85, 86, 87, 98, 102);

    /**
     * How an X3 ring with an empty history answers a request: a clock read (65) with its clock, which
     * keeps the phone's local time; a history request with an empty transfer (the opcode, 0xFF);
     * any other command with a frame under the same opcode.
     */
    public static byte[] x3Answer(byte[] request) {
        int opcode = request[0] & 0xff;
        if (X3_HISTORY.contains(opcode)) return new byte[]{request[0], (byte) 0xff};
        if (opcode != 65) return x3Frame(opcode);
        Calendar now = Calendar.getInstance();
        int[] clock = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)};
        for (int i = 0; i < clock.length; i++) clock[i] = clock[i] / 10 * 16 + clock[i] % 10;
        return x3Frame(65, clock);
    }

    /** An X3 frame as the ring sends it: 16 bytes, the opcode, the arguments, and in byte 15 the low byte of the sum of bytes 0 to 14. */
    public static byte[] x3Frame(int opcode, int... args) {
        byte[] frame = new byte[16];
        frame[0] = (byte) opcode;
        for (int i = 0; i < args.length; i++) frame[i + 1] = (byte) args[i];
        for (int i = 0; i < 15; i++) frame[15] += frame[i];
        return frame;
    }

    /** The bootloader the last FirmwareService start was for (the library's broadcasts carry it; none are heard without). */
    static String dfuAddress;

    /**
     * Takes the FirmwareService start the app asked Android for and prints it; with run, runs it as
     * Android does (an IntentService: onHandleIntent on its own thread) with the real Nordic DFU
     * library, printing its log. Under the JVM the library stops early: it names zip entries by
     * their canonical path, which equals the entry name only when the working directory is "/", as
     * on Android, so it reports ERROR_FILE_ERROR (4098). Run from "/", it opens the zip, calls
     * connectGatt on the bootloader and waits for the connection; given one, its discoverServices
     * fails (0x1005) on a device offering no services: Robolectric's GATT plays no DFU bootloader.
     */
    public static void dfuRun(Activity activity, boolean run) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        dfuAddress = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        System.out.println("started " + intent.getComponent().getShortClassName() + " for " + dfuAddress + " with " + intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        if (!run) return;
        DfuServiceListenerHelper.registerLogListener(activity, (address, level, message) -> System.out.println("dfu log " + message));
        Robolectric.buildService(FirmwareService.class, intent).create().get().onStartCommand(intent, 0, 1);
    }

    /** The library's progress broadcast: a percent, or one of DfuBaseService's PROGRESS_* states. */
    public static void dfuProgress(Context context, String address, int progress) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, progress)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
    }

    /** The library's error broadcast: an error code and its type (DfuBaseService.ERROR_TYPE_*). */
    public static void dfuError(Context context, String address, int error, int type) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, error)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, type));
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) return "none";
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
