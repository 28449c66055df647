/*
 * Shows the app's settings screen: an activity with a toolbar and an Up button that hosts a
 * preference fragment built from the root_preferences XML. Before the base onCreate runs, the
 * activity reads the dark-mode preference, applies the app theme and registers a listener. That
 * listener copies later changes to the device-name and dark-mode preferences into fields. The
 * fragment wires two preference rows to dialogs from Utilities: one asks for confirmation and then
 * clears all application user data, the other shows the app version and device details. The Up
 * button closes the activity.
 */
package media.cybercloud.cyberclauth.activities;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import media.cybercloud.cyberclauth.BuildConfig;
import media.cybercloud.cyberclauth.R;
import media.cybercloud.cyberclauth.utils.Utilities;

/**
 * SETTINGS FOR CyberClAuth APP
 *
 * The settings activity for the CyberClAuth App
 *
 * This activity collects various user settings from the preference screen.
 */


public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";

    private Toolbar toolbar;
    /**
     * Set only by the preference listener; it stays null until the device-name preference changes
     * after onCreate.
     */
    private String deviceName = null;
    /**
     * Starts from the stored dark-mode value, defaulting to "Off", and follows later changes
     * through the listener.
     */
    private String darkMode = null;

    private Boolean isUiDark = false;

    private SharedPreferences sharedPrefSettings = null;


    /**
     * Settings Activity - While active register listener and preference screen callback
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate: in");
        FirebaseCrashlytics.getInstance().log(TAG + " onCreate: in");

        sharedPrefSettings = PreferenceManager.getDefaultSharedPreferences(this);
        darkMode = sharedPrefSettings.getString(
                getString(R.string.prefKeyDarkMode),
                   "Off");
        // setTheme must come before super.onCreate and setContentView for the theme to apply to
        // the inflated views.
        setTheme(R.style.AppTheme);

        final SharedPreferences.OnSharedPreferenceChangeListener spChanged =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                        // Only the device-name and dark-mode keys are tracked, and changes to any
                        // other key are ignored. Dark mode falls back to "Off" when its value is
                        // removed.
                        if (key.equals(getString(R.string.prefKeyDeviceName)))
                        {
                            deviceName = sharedPreferences.getString(getString(R.string.prefKeyDeviceName), null);
                        }
                        else if (key.equals(getString(R.string.prefKeyDarkMode))) {

                            darkMode = sharedPreferences.getString(getString(R.string.prefKeyDarkMode), "Off");
                        }
                    }
                };
        // The listener is registered on the default shared preferences, the same store the
        // preference fragment writes to by default.
        sharedPrefSettings.registerOnSharedPreferenceChangeListener(spChanged);


        // initialise
        super.onCreate(savedInstanceState);
        // The layout must provide the settings container and the toolbar. The transaction below
        // fills that container with a new SettingsFragment each time the activity is created.
        setContentView(R.layout.settings_activity);

        /// fragment settings
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

        // toolbar settings
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // Making the toolbar the support action bar sends Up taps to onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // showing the back button in action bar
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Log.d(TAG, "onCreate: out");
        FirebaseCrashlytics.getInstance().log(TAG + " onCreate: out");
    }





    /**
     * Settings Activity - Preference Fragment
     * The Preference Fragment sub-class under the settings activity
     */

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // A non-null rootKey shows the nested preference screen with that key; null shows the
            // root screen.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // One Utilities instance serves both click listeners, which capture it.
            Utilities utilities = new Utilities();

            // Both keys must exist in root_preferences, because the listeners are attached without
            // a null check.
            final Preference clearUserDataBtn = findPreference(getString(R.string.prefKeyClearUserData));
            final Preference aboutBtn = findPreference(getString(R.string.prefKeyAbout));




            ///////////////////////////////////////////////////////////////////
            clearUserDataBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    String dialogTitle = getString(R.string.clearUserData_title);
                    String dialogMessage = getString(R.string.clearUserData_text);
                    String btnYes = getString(R.string.yes);
                    String btnNo = getString(R.string.no);

                    // The listener passed here calls clearApplicationUserData, which erases all of
                    // the app's data, these preferences included. The final argument passes null
                    // for the second listener.
                    utilities.errorDialog(
                            getActivity(),
                            dialogTitle,
                            dialogMessage,
                            btnYes,
                            btnNo,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
                                }
                            },
                            null);
                    // Returning true marks the click as handled, so the preference takes no
                    // default action.
                    return true;
                }
            });


            ///////////////////////////////////////////////////////////////////
            aboutBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // With an app name of X, a VERSION_NAME of "0.6.0" and a VERSION_CODE of 60,
                    // this gives "X 0.6.0 (60)".
                    String version = getString(R.string.app_name)+ " " + BuildConfig.VERSION_NAME + " (" +BuildConfig.VERSION_CODE+ ")";
                    // Manufacturer and model are upper-cased. On a device with release "13" and
                    // SDK 33, the text after the blank line reads "Android 13, API 33".
                    String device = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL.toUpperCase() + "\n\nAndroid " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT;

                    String dialogTitle = getString(R.string.about_title);
                    String dialogMessage = version + "\n\n" + device;
                    String btnText = getString(R.string.ok);


                    // The message puts the version and device lines a blank line apart. The null
                    // argument gives the single button no click listener.
                    utilities.notifyDialog(
                            getActivity(),
                            dialogTitle,
                            dialogMessage,
                            btnText,
                            null);

                    return true;
                }
            });
        }
    }



    /**
     * Up navigation
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "onOptionsItemSelected: in");
        FirebaseCrashlytics.getInstance().log(TAG + " onOptionsItemSelected: in");

        // The home case has no break or return after finish, so it still reaches the super call.
        // Other items go straight to the super call.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Log.d(TAG, "onOptionsItemSelected - HOME: out");
                FirebaseCrashlytics.getInstance().log(TAG + " onOptionsItemSelected - HOME: out");
                // finish closes the settings screen and returns to the activity beneath it.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
