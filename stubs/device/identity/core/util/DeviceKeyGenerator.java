// Stand-in for the device identity library's key generator: a random key made once and kept for the install.
package device.identity.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceKeyGenerator {

    private static final String PREFS_NAME = "device_identity";
    private static final String KEY = "device_key";

    private final Context context;

    public DeviceKeyGenerator(Context context) {
        this.context = context;
    }

    public String generateKey() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (DeviceKeyGenerator.class) {
            String key = prefs.getString(KEY, null);
            if (key == null) {
                key = UUID.randomUUID().toString();
                prefs.edit().putString(KEY, key).commit();
            }
            return key;
        }
    }
}
