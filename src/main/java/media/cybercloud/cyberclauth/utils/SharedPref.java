/*
 * Wraps one SharedPreferences instance, chosen once at construction, and hands out either it or an
 * editor for it. Nothing here saves, so callers must commit or apply each editor themselves.
 */
package media.cybercloud.cyberclauth.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * One shared preferences file and an editor for it: without a name the default file, which the
 * settings screen writes; with a name that private file.
 */
public class SharedPref {
    private static final String TAG = "SharedPref";
    private SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPref(Context context, String name) {
        this.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Each call creates a new Editor, so edits made through two separate calls are saved
     * separately.
     */
    public SharedPreferences.Editor getSharedPreferencesEditor() {
        return sharedPreferences.edit();
    }
}
