package media.cybercloud.cyberclauth.activities;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.onesignal.OSSubscriptionObserver;
import java.io.IOException;
import media.cybercloud.cyberclauth.R;
import media.cybercloud.cyberclauth.models.User;
import media.cybercloud.cyberclauth.utils.Utilities;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen activity; it also observes OneSignal subscription changes through
 * OSSubscriptionObserver.
 */
public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {
    private ConstraintLayout constraintLayout;
    private SharedPreferences loginPreferences;
    private Boolean forceAutoLogout;
    private Button buttonRunVip;
    private Boolean loggedIn;
    private String appName = null;
    private String appFullName = null;
    private User user;
    private Utilities utilities;
    private OkHttpClient client;
    private String deviceString = null;
    private String verifyMessage = null;
    private String currentVersionName = null;
    private int currentVersionCode;

    /**
     * Shared by every dialog in this class. The mail-to-developer handlers read dialogTitle and
     * dialogMessage when the button is clicked, not when the dialog is built, so a later dialog
     * that overwrites them changes what an earlier dialog would mail.
     */
    private String dialogTitle = null;
    private String dialogMessage = null;
    private String positiveButton = null;
    private String negativeButton = null;

    /**
     * Posts the user's username, appName and the app version to the IP add endpoint, then reports
     * the outcome in a dialog. The fields appName, user, client and currentVersionName must be set
     * first: user is dereferenced here, and OkHttp's FormBody.Builder.add throws on a null value.
     */
    public void fixCrash() {
    Log.d("MainActivity", "fixCrash: in");
    FirebaseCrashlytics.getInstance().log("MainActivity fixCrash: in");
    // Hidden while the request is in flight so it cannot be pressed again. Both callbacks make it
    // visible again, so any new exit path from them must do the same.
    buttonRunVip.setVisibility(View.GONE);

    String sender = appName;
    String fullUrl = "https://api-host.example/api/v2/ip/add/20200617/";
    String email = user.getUsername();

    RequestBody formBody = new FormBody.Builder()
    .add("sender", sender)
    .add("email", email)
    .add("versionName", currentVersionName)
    .add("versionCode", String.valueOf(currentVersionCode))
    .build();

    Request request = new Request.Builder().url(fullUrl).post(formBody).build();

        // Works like call.enqueue but also records the call in Firebase Performance. The callbacks
        // run on an OkHttp worker thread, which is why view changes go through runOnUiThread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("MainActivity", "fixCrash - onFailure: in");
            FirebaseCrashlytics.getInstance().log("MainActivity fixCrash - onFailure: in");
            // The call has already failed, so this cancel only marks it as cancelled.
            call.cancel();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonRunVip.setVisibility(View.VISIBLE);
                }
            });

            dialogTitle = getString(R.string.error_retrieving_data);
            dialogMessage = null;
            positiveButton = getString(R.string.ok);
            negativeButton = getString(R.string.mail_to_developer);
            String exception = e.toString();
            // This is an exact, whole-string match. A handshake failure with any extra detail in
            // its message falls through and is shown raw.
            String sslV1_3Error = "javax.net.ssl.SSLHandshakeException: Handshake failed";
            String sslV1_3NotSupported = "SSL TLS 1.3 is not supported";
            // A bare handshake failure is shown as missing TLS 1.3 support
            if (exception.equals(sslV1_3Error)) {
                dialogMessage = sslV1_3NotSupported;
            } else {
                dialogMessage = exception;
            }

            utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                            // The mail is built when the button is clicked, from the current field
                            // values. Example body: "<title>\n<message>\n\n<deviceString>\nCaused
                            // in: <appFullName>\n\n<verifyMessage>".
                            verifyMessage = utilities.generateVerifyMessage();
                            Intent i = new Intent(Intent.ACTION_SEND);
                            String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                            String recipient = getString(R.string.info_email);
                            String subject = getString(R.string.error_email_subject);
                            i.setType("message/rfc822");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                            i.putExtra(Intent.EXTRA_TEXT, emailBody);

                            try {
                                // If no app can take the chooser intent, the exception is recorded
                                // and a snackbar is shown, so the dialog click never crashes.
                                startActivity(Intent.createChooser(i, "Send mail..."));
                            } catch (ActivityNotFoundException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), 0, R.color.colorBtnLoggedOut);
                            }

                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                        }
                    }
            );
            Log.d("MainActivity", "fixCrash - onFailure: out");
            FirebaseCrashlytics.getInstance().log("MainActivity fixCrash - onFailure: out");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.d("MainActivity", "fixCrash - onResponse: in");
            FirebaseCrashlytics.getInstance().log("MainActivity fixCrash - onResponse: in");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonRunVip.setVisibility(View.VISIBLE);
                }
            });

            // Only exactly 200 is parsed. Any other code, including other 2xx codes, goes to the
            // "Error <code>" dialog.
            int responseCode = response.code();
            Response myResponse = response;
            ResponseBody myResponseBody = myResponse.body();
            // The body is read here, before the status check, and string() can only be read once.
            // Later code must reuse myResponseString rather than reading the body again.
            String myResponseString = myResponseBody.string();

            if (responseCode == 200) {
                try {
                    // The expected shape is {"response": {"error": ..., "success": ...}}. Both
                    // keys are required even on success: getString throws when a key is missing,
                    // and that sends the response to the catching-error dialog.
                    JSONObject JSONResponseObject = new JSONObject(myResponseString).getJSONObject("response");
                    String responseError = JSONResponseObject.getString("error");
                    String isSuccess = JSONResponseObject.getString("success");

                    // Android's JSONObject.getString coerces non-string values, so both a JSON
                    // boolean true and the string "true" count as success.
                    if (isSuccess.equals("true")) {
                        dialogTitle = "Crash Fixed";
                        dialogMessage = "Click RUN again";
                        positiveButton = getString(R.string.thanks);
                        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                    }else{
                        dialogTitle = getString(R.string.error_retrieving_data);
                        dialogMessage = "Could not fix crash:\n" + responseError;
                        positiveButton = getString(R.string.ok);
                        negativeButton = getString(R.string.mail_to_developer);

                        utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                        verifyMessage = utilities.generateVerifyMessage();
                                        Intent i = new Intent(Intent.ACTION_SEND);
                                        String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                        String recipient = getString(R.string.info_email);
                                        String subject = getString(R.string.error_email_subject);

                                        i.setType("message/rfc822");
                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        i.putExtra(Intent.EXTRA_TEXT, emailBody);

                                        try {
                                            startActivity(Intent.createChooser(i, "Send mail..."));
                                        } catch (ActivityNotFoundException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), 0, R.color.colorBtnLoggedOut);
                                        }

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                    }
                                }
                        );
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete 200 body ends up here, and the exception text is
                    // shown and mailed as the message.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    dialogTitle = getString(R.string.catching_error);
                    dialogMessage = e.toString();
                    positiveButton = getString(R.string.ok);
                    negativeButton = getString(R.string.mail_to_developer);

                    utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                    verifyMessage = utilities.generateVerifyMessage();
                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                    String recipient = getString(R.string.info_email);
                                    String subject = getString(R.string.error_email_subject);
                                    i.setType("message/rfc822");
                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    i.putExtra(Intent.EXTRA_TEXT, emailBody);

                                    try {
                                        startActivity(Intent.createChooser(i, "Send mail..."));
                                    } catch (ActivityNotFoundException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), 0, R.color.colorBtnLoggedOut);
                                    }

                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                }
                            }
                    );
                }

            } else {
                dialogTitle = getString(R.string.error_retrieving_data);
                // For example, a 503 response shows "Could not fix crash:\nError 503".
                dialogMessage = "Could not fix crash:\nError " + responseCode;
                positiveButton = getString(R.string.ok);
                negativeButton = getString(R.string.mail_to_developer);
                utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                verifyMessage = utilities.generateVerifyMessage();
                                Intent i = new Intent(Intent.ACTION_SEND);
                                String emailBody = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                String recipient = getString(R.string.info_email);
                                String subject = getString(R.string.error_email_subject);

                                i.setType("message/rfc822");
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                i.putExtra(Intent.EXTRA_TEXT, emailBody);

                                try {
                                    startActivity(Intent.createChooser(i, "Send mail..."));
                                } catch (ActivityNotFoundException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), 0, R.color.colorBtnLoggedOut);
                                }

                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
                                Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                            }
                        }
                );
            }
            Log.d("MainActivity", "fixCrash - onResponse: out");
            FirebaseCrashlytics.getInstance().log("MainActivity fixCrash - onResponse: out");
        }
    });
        // This is logged right after enqueueing, so it comes before either callback's log lines.
        Log.d("MainActivity", "fixCrash: out");
        FirebaseCrashlytics.getInstance().log("MainActivity fixCrash: out");
}
    
    /**
     * Click handler for the backup-favourites button. It runs the backup only when the user is
     * logged in and no forced logout is pending.
     */
    public void backupFavoritesClickHandler(View target) {
        Log.d("MainActivity", "backupFavoritesClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupFavoritesClickHandler: in");
        // The assignment also refreshes the loggedIn field as a side effect. A missing preference
        // counts as logged out. forceAutoLogout is unboxed here, so it must be non-null before
        // this runs.
        if ((loggedIn = loginPreferences.getBoolean("loggedIn", false)) && !forceAutoLogout) {
            // The two resource strings are joined with no separator, so the separator must already
            // be part of one of them.
            String path = getString(R.string.PublicDataLocation) + getString(R.string.BackupLocation);
            String file = getString(R.string.FavoritesBackupFile);

            backupParseJSON(path, file);
        } else {
            notLoggedIn();
        }
        Log.d("MainActivity", "backupFavoritesClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupFavoritesClickHandler: out");
    }

}
