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

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Drives the device stand-ins for the example runner and the tests:
 *   advertise address=AA:BB:CC:DD:EE:01 [name=X3_Ring] [mfr=1234:HEX] [service=180D] [rssi=-60]
 *   x3-connect ADDRESS       the ring accepts the app's GATT connection (service FFF0, FFF6, FFF7)
 *   x3-notify HEX            the connected X3 ring sends a notification on FFF7
 *   x3-written               print the last bytes the app wrote to the ring
 *   x3-disconnect            the ring drops the connection
 *   sr-state N               the SR ring's connection state (0 off, 1 connected, 2 connecting)
 *   sr-frame TYPE HEX        the SR ring sends a frame of a data type
 *   sr-sent                  print what the app sent to the SR ring
 *   bluetooth on|off         the phone's Bluetooth adapter
 */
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
            case "x3-written":
                System.out.println("written " + toHex(shadowOf(x3Gatt).getLatestWrittenBytes()));
                break;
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
                for (CEDevData data : SrRingLink.get().sent) System.out.println("sr sent " + data);
                break;
            case "bluetooth":
                shadowOf(adapter).setEnabled(words[1].equals("on"));
                break;
            default:
                throw new IllegalArgumentException("unknown device command: " + command);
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
