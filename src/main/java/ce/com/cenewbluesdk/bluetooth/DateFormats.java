/*
 * Static helpers that register broadcast receivers closed to other apps, open a Bluetooth LE GATT
 * connection, and build DateTimeFormatter patterns for several regional date layouts. No state is
 * shared; each formatter method builds a new formatter from a fixed pattern on each call.
 */
package ce.com.cenewbluesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import ce.com.cenewbluesdk.proxy.CEConnectUtilForAndroid5;

import java.time.format.DateTimeFormatter;

public abstract class DateFormats {


    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter){
        // RECEIVER_NOT_EXPORTED stops broadcasts sent by other apps from reaching the receiver;
        // this three-argument overload needs API 33.
        context.registerReceiver(receiver,intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerConnectReceiver(Context context, CEConnectUtilForAndroid5 ceConnectUtilForAndroid5, IntentFilter intentFilter){
        // Passing ceConnectUtilForAndroid5 here means it must itself be a BroadcastReceiver.
        context.registerReceiver(ceConnectUtilForAndroid5,intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static DateTimeFormatter yearFirstSlashDateTime() {
        return DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    }

    // transport 2 = LE, phy 1 = LE 1M
    public static BluetoothGatt connectGatt(BluetoothDevice device, Context context, BluetoothGattCallback callback){
        // autoConnect is false, so Android tries a direct connection now rather than waiting for
        // the device in the background; this five-argument overload needs API 26.
        return device.connectGatt(context,false,callback,BluetoothDevice.TRANSPORT_LE,BluetoothDevice.PHY_LE_1M_MASK);
    }

    public static DateTimeFormatter chineseDateTime() {
        // M and d are unpadded, so month 3 prints as "3", while HH keeps hours two digits.
        return DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm:ss");
    }

    public static DateTimeFormatter chineseDateTimeVerbose() {
        // H, m and s are unpadded here, so 9:05:07 prints as 9时5分7秒.
        return DateTimeFormatter.ofPattern("yyyy年M月d日 H时m分s秒");
    }

    public static DateTimeFormatter koreanDateTime() {
        return DateTimeFormatter.ofPattern("yyyy년M월d일 HH:mm:ss");
    }

    public static DateTimeFormatter koreanDate() {
        return DateTimeFormatter.ofPattern("yyyy년M월d일");
    }

    public static DateTimeFormatter monthFirstDateTime() {
        return DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
    }

    public static DateTimeFormatter monthFirstDate() {
        return DateTimeFormatter.ofPattern("MM/dd/yyyy");
    }

    public static DateTimeFormatter dayFirstDateTime() {
        return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    }

    public static DateTimeFormatter dotDayFirstDateTime() {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    }

    public static DateTimeFormatter dashDayFirstDateTime() {
        return DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    }

    public static DateTimeFormatter dayFirstDate() {
        return DateTimeFormatter.ofPattern("dd/MM/yyyy");
    }

    public static DateTimeFormatter dotDayFirstDate() {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy");
    }

    public static DateTimeFormatter dashDayFirstDate() {
        return DateTimeFormatter.ofPattern("dd-MM-yyyy");
    }

    public static DateTimeFormatter isoDateTimeMillis() {
        // SSS prints the fraction of the second as three digits of milliseconds.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static DateTimeFormatter isoDateTime() {
        // 'T' is a quoted literal separator, and no fraction or zone is printed.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    }
}
