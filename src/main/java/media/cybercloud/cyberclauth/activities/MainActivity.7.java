package media.cybercloud.cyberclauth.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSPermissionState;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionState;
import com.onesignal.OneSignal;
import java.io.IOException;
import media.cybercloud.cyberclauth.R;
import media.cybercloud.cyberclauth.models.Ip;
import media.cybercloud.cyberclauth.utils.Utilities;

/**
 * Activity that gates OneSignal on privacy consent, then uses the floating button to request a
 * token by the OneSignal player ID once notifications are enabled.
 */
public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {
    private ConstraintLayout constraintLayout;
    private int currentDayNight;
    private FloatingActionButton fab;
    private SharedPreferences.Editor ipPrefsEditor;

    private SharedPreferences loginPreferences;
    private Toolbar toolbar;

    // Initialization
    private String appFullName = null;
    private String deviceString = null;

    private String verifyMessage = null;
    private String OSuserPlayerId = null;

    private String currentIp = null;

    // AlertDialog
    private String dialogTitle = null;
    private String dialogMessage = null;
    private String positiveButton = null;
    private String negativeButton = null;


    // Other variables
    private Boolean hasOSuserPlayerId;
    private OSPermissionSubscriptionState permissionSubscriptionState;
    private OSPermissionState permissionStatus;
    private Boolean permissionStatusGetEnabled;
    private OSSubscriptionState subscriptionStatus;

    // Classes
    private Ip ip;
    private Utilities utilities;

    private Boolean loggedIn;
    private Boolean forceAutoLogout;

    /**
     * Builds the screen, asks for consent if it has not been given, and wires the floating button.
     * The app exits if consent is refused.
     */
    protected void startAction(Context context) {
        Log.d("MainActivity", "startAction: in");
        FirebaseCrashlytics.getInstance().log("MainActivity startAction: in");
        // Must run before any findViewById call below, or those lookups find no views.
        setContentView(R.layout.activity_main);

        constraintLayout = findViewById(R.id.constraintLayout);

        // Get Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get current default night mode
        currentDayNight = AppCompatDelegate.getDefaultNightMode();

        // Must be looked up before either setOSValues call, since setOSValues makes this button
        // visible.
        fab = findViewById(R.id.fab);

        // Check for GDPR permission
        if (!OneSignal.userProvidedPrivacyConsent()) {
            // Without consent, OneSignal state is read only after the user agrees in this dialog.
            dialogTitle = getString(R.string.gdpr_title);
            dialogMessage = getString(R.string.gdpr_message);
            positiveButton = getString(R.string.agree);
            negativeButton = getString(R.string.dont_agree);


            utilities.errorDialog(
                    this, dialogTitle, dialogMessage,
                    positiveButton, negativeButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("MainActivity", "errorDialog - onClick positiveButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick positiveButton: in");

                            Log.d("MainActivity", "errorDialog - onClick - OneSignal consent ok: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick - OneSignal consent ok: in");

                            // Consent has to be granted before setOSValues reads the permission
                            // and subscription state.
                            OneSignal.provideUserConsent(true);
                            setOSValues();

                            Log.d("MainActivity", "errorDialog - onClick - OneSignal consent ok: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick - OneSignal consent ok: out");

                            Log.d("MainActivity", "errorDialog - onClick positiveButton: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick positiveButton: out");
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                            Log.d("MainActivity", "errorDialog - onClick Refused OneSignal consent : in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Refused OneSignal consent : in");

                            // Refusing consent leaves the app rather than running without
                            // OneSignal.
                            utilities.exitApp(MainActivity.this);

                            Log.d("MainActivity", "errorDialog - onClick Refused OneSignal consent : out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Refused OneSignal consent : out");

                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                        }
                    }
            );
        } else {
            setOSValues();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State is read again on every tap, so a permission the user has since enabled or
                // a player ID assigned since start is picked up.
                setOSValues();

                if (hasOSuserPlayerId && permissionStatusGetEnabled) {
                    try {
                        getTokenByOSuserPlayerId(OSuserPlayerId);
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        dialogTitle = getString(R.string.catching_error);
                        // The exception text shown here is also copied into the error email below.
                        dialogMessage = e.toString();
                        positiveButton = getString(R.string.ok);
                        negativeButton = getString(R.string.mail_to_developer);

                        utilities.errorDialog(
                                MainActivity.this, dialogTitle, dialogMessage,
                                positiveButton, negativeButton, null,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                        // A new verify message is generated for each email
                                        // attempt.
                                        verifyMessage = utilities.generateVerifyMessage();
                                        Intent emailIntent = new Intent(Intent.ACTION_SEND);

                                        // dialogTitle and dialogMessage are fields read when the
                                        // button is clicked, so the email carries whatever was
                                        // assigned to them last, not necessarily this error.
                                        String message = dialogTitle + "\n" + dialogMessage +
                                                "\n\n" + deviceString + "\n" + "Caused in: " + appFullName + "\n\n" + verifyMessage;
                                        String emailAddress = getString(R.string.info_email);
                                        String subject = getString(R.string.error_email_subject);

                                        // The message/rfc822 type narrows the chooser to apps that
                                        // handle email.
                                        emailIntent.setType("message/rfc822");
                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                                        try {
                                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                        } catch (ActivityNotFoundException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            // Reached when no installed app accepts the send
                                            // intent; a snackbar is shown in place of the chooser.
                                            utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                    getString(R.string.no_email_clients), 0, R.color.colorBtnLoggedOut);

                                        }

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                    }
                                });
                    }
                } else {
                    // Reached when notifications are not enabled for the app.
                    dialogTitle = getString(R.string.allow_notifications);
                    dialogMessage = getString(R.string.enable_notifications_text);
                    positiveButton = getString(R.string.ok);

                    utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                }
            }
        });

        Log.d("MainActivity", "startAction: out");
        FirebaseCrashlytics.getInstance().log("MainActivity startAction: out");

    }

    /**
     * Copies OneSignal's permission and subscription state into fields. The button is shown only
     * once a player ID exists, and nothing here hides it again.
     */
    private void setOSValues() {
        // OneSignal Initialization
        Log.d("MainActivity", "setOSValues: in");
        FirebaseCrashlytics.getInstance().log("MainActivity setOSValues: in");

        permissionSubscriptionState = OneSignal.getPermissionSubscriptionState();
        permissionStatus = permissionSubscriptionState.getPermissionStatus();
        permissionStatusGetEnabled = permissionStatus.getEnabled();
        subscriptionStatus = permissionSubscriptionState.getSubscriptionStatus();
        // Null until OneSignal has assigned this device a player ID.
        OSuserPlayerId = subscriptionStatus.getUserId();
        if (OSuserPlayerId != null) {
            fab.setVisibility(View.VISIBLE);
            // Crash reports are tied to the OneSignal player ID.
            FirebaseCrashlytics.getInstance().setUserId(OSuserPlayerId);
            FirebaseCrashlytics.getInstance().setCustomKey("OSuserPlayerId", OSuserPlayerId);
        }
        Log.d("MainActivity", "setOSValues: Player ID:\n" + OSuserPlayerId);
        FirebaseCrashlytics.getInstance().log("MainActivity setOSValues: Player ID: " + OSuserPlayerId);

        hasOSuserPlayerId = true;

        Log.d("MainActivity", "setOSValues: out");
        FirebaseCrashlytics.getInstance().log("MainActivity setOSValues: out");
    }

    /**
     * Clears the stored IP only for a logged-in user when forceAutoLogout is off. Otherwise it
     * falls through to notLoggedIn.
     */
    private void clearIp() {
        Log.d("MainActivity", "clearIp: in");
        FirebaseCrashlytics.getInstance().log("MainActivity clearIp: in");

        // A missing key counts as logged out.
        loggedIn = loginPreferences.getBoolean("loggedIn", false);
        if (loggedIn && !forceAutoLogout) {
            currentIp = null;
            ip.setCurrentIp(null);
            // Putting null removes the key from SharedPreferences, so a later read gets its
            // default.
            ipPrefsEditor.putString("currentIp", currentIp);
            // commit writes synchronously, so the value is already cleared when the dialog tells
            // the user to try again.
            ipPrefsEditor.commit();

            dialogTitle = getString(R.string.action_clear) + " " + getString(R.string.complete);
            // The user is told a restart is needed for the change to take effect.
            dialogMessage = getString(R.string.try_again_now) + "\n\n" + getString(R.string.restart_cyberclauth_to_apply);
            positiveButton = getString(R.string.ok);

            utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
        } else {
            notLoggedIn();
        }

        Log.d("MainActivity", "clearIp: out");
        FirebaseCrashlytics.getInstance().log("MainActivity clearIp: out");
    }

}
