package media.cybercloud.cyberclauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import media.cybercloud.cyberclauth.activities.MainActivity;
import media.cybercloud.cyberclauth.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity openSettings() {
        MainActivity main = App.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        App.idle();
        return settings;
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void deviceNameAndDarkModeChosenInSettingsAreWhatTheMainScreenReads() {
        SettingsActivity settings = openSettings();
        PreferenceFragmentCompat fragment = fragment(settings);

        fragment.findPreference(settings.getString(R.string.prefKeyDeviceName)).performClick();
        App.idle();
        DialogFragment editor = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) editor.getDialog().findViewById(android.R.id.edit)).setText("Living room tablet");
        App.click((AlertDialog) editor.getDialog(), DialogInterface.BUTTON_POSITIVE);
        fragment.findPreference(settings.getString(R.string.prefKeyDarkMode)).performClick();
        App.idle();
        App.choose(App.dialog(), "Same As System");

        MainActivity main = App.start();
        assertEquals("Living room tablet", ReflectionHelpers.getField(main, "deviceName"));
        assertEquals("Same As System", ReflectionHelpers.getField(main, "darkMode"));
    }

    @Test
    public void aboutClearUserDataAndUp() {
        SettingsActivity settings = openSettings();
        PreferenceFragmentCompat fragment = fragment(settings);

        fragment.findPreference(settings.getString(R.string.prefKeyAbout)).performClick();
        AlertDialog about = App.dialog();
        assertTrue(App.text(about, R.string.about_title));
        assertTrue(App.message(about).startsWith("CyberClAuth 0.6.0 (60)\n\n" + Build.MANUFACTURER.toUpperCase()));

        fragment.findPreference(settings.getString(R.string.prefKeyClearUserData)).performClick();
        AlertDialog clear = App.dialog();
        assertTrue(App.text(clear, R.string.clearUserData_title));
        assertEquals("Yes", clear.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", clear.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
