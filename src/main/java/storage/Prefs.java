package storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's string settings, kept in one private SharedPreferences file. */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("touchlock", Context.MODE_PRIVATE);
    }

    /** The stored string, or null when the key was never written. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
