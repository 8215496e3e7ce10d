/*
 * Stand-in for the vendor ring SDK's settings store. Values are kept as strings in the Android
 * SharedPreferences file "CEBlueSharedPreference"; init(context) is called when the SDK's proxy is
 * built (BluetoothHelper.initProxy).
 */
package ce.com.cenewbluesdk.BleContentProvider;

import android.content.Context;
import android.content.SharedPreferences;

public final class CEBlueSharedPreference {
    public static final String FILE = "CEBlueSharedPreference";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** The ring the SDK remembers; "" forgets it. */
    public static void setBlueAddress(String address) {
        put("blue_address", address);
    }

    public static void setNewWeatherType(String type) {
        put("new_weather_type", type);
    }

    public static void setEdrBackConnect(String value) {
        put("edr_back_connect", value);
    }

    public static void setScreenWidth(String value) {
        put("screen_width", value);
    }

    public static void setScreenHigh(String value) {
        put("screen_high", value);
    }

    public static void setScreenRGB(String value) {
        put("screen_rgb", value);
    }
}
