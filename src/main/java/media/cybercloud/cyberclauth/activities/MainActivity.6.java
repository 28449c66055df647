package media.cybercloud.cyberclauth.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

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
 * Activity that posts a backup to the server and reports the outcome to the user in dialogs.
 */
public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {

    private int currentVersionCode;
    private int sdkInt;

    private OkHttpClient client;

    private Utilities utilities;

    private User user;

    private String appName = null;
    private String appFullName = null;
    private String deviceModel = null;
    private String deviceManufacturer = null;
    private String release;
    private String deviceString = null;
    private String verifyMessage = null;
    private String OSuserPlayerId = null;

    private String currentVersionName = null;

    private String dialogTitle = null;
    private String dialogMessage = null;
    private String positiveButton = null;
    private String negativeButton = null;

    private ConstraintLayout constraintLayout;

    /**
     * Sends logFile and the device and account details as a form POST and returns at once. The
     * outcome reaches the user only through the dialogs opened in the callback. user must be set,
     * and every form value must be non-null before this runs, because the OkHttp form builder does
     * not accept null values.
     */
    public void backupToCloud(String logFile, String type) {

        Log.d("MainActivity", "backupToCloud: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud: in");

        // The server echoes this value back as "sender", and onResponse compares it with appName.
        // If the two are changed separately, successful backups stop showing a dialog.
        String sender = appName;

        // The resource strings are joined with no separators, so each one must carry its own
        // slashes. The order is scheme and host, API path, version, then the user and backup
        // paths.
        String apiUrl = getString(R.string.websiteUrlHttps) + getString(R.string.websiteUrl) + getString(R.string.apiUrl);
        String apiVer = getString(R.string.apiVersion);
        String apiUsr = getString(R.string.apiUrlUser) + getString(R.string.apiUrlBackup);

        String postUrl = apiUrl + apiVer + apiUsr;

        String usrName = user.getUsername();
        String usrPass = user.getPassword();

        RequestBody postBody = new FormBody.Builder()
                .add("sender", sender)
                .add("type", type)
                .add("uuid", OSuserPlayerId)
                .add("email", usrName)
                .add("p", usrPass)
                .add("versionName", currentVersionName)
                .add("versionCode", String.valueOf(currentVersionCode))
                .add("deviceManufacturer", deviceManufacturer)
                .add("deviceModel", deviceModel)
                .add("androidRelease", release)
                .add("androidApi", String.valueOf(sdkInt))
                .add("file", logFile)
                .build();

        Request request = new Request.Builder()
                .url(postUrl)
                .post(postBody)
                .build();

        // The call runs asynchronously, and its callbacks run later on another thread. They write
        // the shared dialog fields, so a second backup started before the first finishes can
        // overwrite what the first one displays or mails.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("MainActivity", "backupToCloud - onFailure: in");
                FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud - onFailure: in");

                // The call has already failed at this point, so cancelling it only marks it as
                // cancelled.
                call.cancel();

                dialogTitle = getString(R.string.error_retrieving_data);
                dialogMessage = null;
                positiveButton = getString(R.string.ok);
                negativeButton = getString(R.string.mail_to_developer);

                // toString gives the exception class name, then ": " and the message. The
                // comparison below therefore matches only that exact class and message text; any
                // other handshake failure shows its raw text.
                String error = e.toString();

                // A failed handshake is reported as missing TLS 1.3 support
                String errorString = "javax.net.ssl.SSLHandshakeException: Handshake failed";
                String dialogMessageString = "SSL TLS 1.3 is not supported";

                if (error.equals(errorString)) {
                    dialogMessage = dialogMessageString;
                } else {
                    dialogMessage = e.toString();
                }

                utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage,
                        positiveButton, negativeButton,  null,
                        new DialogInterface.OnClickListener() {
                            // This handler appears in all four error paths. Any change to the mail
                            // content must be made in each copy.
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                // The value is generated when the button is clicked, not when the
                                // dialog opens.
                                verifyMessage = utilities.generateVerifyMessage();

                                Intent mail = new Intent(Intent.ACTION_SEND);
                                // The fields are read at click time, so the mail describes
                                // whichever error last wrote them, which may not be the error this
                                // dialog showed.
                                String emailText = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                String[] reply = new String[]{getString(R.string.info_email)};
                                String replySubject = getString(R.string.error_email_subject);
                                // The RFC 822 type limits the chooser to apps that can send mail.
                                mail.setType("message/rfc822");
                                mail.putExtra(Intent.EXTRA_EMAIL, reply);
                                mail.putExtra(Intent.EXTRA_SUBJECT, replySubject);
                                mail.putExtra(Intent.EXTRA_TEXT, emailText);

                                try {
                                    startActivity(Intent.createChooser(mail, "Send mail..."));
                                } catch (ActivityNotFoundException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                            getString(R.string.no_email_clients),
                                            0, R.color.colorBtnLoggedOut);
                                }

                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                            }
                        });

                Log.d("MainActivity", "backupToCloud - onFailure: out");
                FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud - onFailure: out");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("MainActivity", "backupToCloud - onResponse: in");
                FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud - onResponse: in");
                final int httpResponse = response.code();
                final ResponseBody myResponseBody = response.body();
                // string() reads and consumes the whole body, so the body can be read only once.
                // It is read before the status check, so the body is read for every status code.
                final String myResponseString = myResponseBody.string();

                // Only 200 is parsed. Every other code, including other 2xx codes, shows a generic
                // error such as "Error 404".
                if (httpResponse == 200) {
                    try {
                        JSONObject JSONObjectFull = new JSONObject(myResponseString);
                        JSONObject JSONObjectResponse = JSONObjectFull.getJSONObject("response");
                        // Both "error" and "success" are required even on success. If either is
                        // missing, getString throws and the catch block shows the parse-error
                        // dialog.
                        String responseError = JSONObjectResponse.getString("error");
                        String responseSuccess = JSONObjectResponse.getString("success");

                        // getString turns a JSON boolean into its text, so both true and "true"
                        // pass here. "True" or 1 does not pass.
                        if (responseSuccess.equals("true")) {
                            JSONObject backupObject = JSONObjectResponse.getJSONObject("backup");
                            String senderFromResponse = JSONObjectResponse.getString("sender");
                            // Boolean.valueOf is true only for "true", ignoring case. Any other
                            // value gives false, so the backup ends with no dialog at all.
                            Boolean verified = Boolean.valueOf(backupObject.getString("verified"));
                            String type = backupObject.getString("type");
                            String message = backupObject.getString("message");

                            // Only a verified answer addressed to this app is shown
                            if (senderFromResponse.equals(appName) && verified) {
                                dialogTitle = type + " " + getString(R.string.complete);
                                dialogMessage = message;
                                positiveButton = getString(R.string.thanks);

                                utilities.notifyDialog(MainActivity.this, dialogTitle,
                                            dialogMessage, positiveButton, null);
                            }

                        } else {
                            dialogTitle = getString(R.string.database_error);
                            // The server's own error text becomes the dialog body and is included
                            // in the mail sent from it.
                            dialogMessage = responseError;
                            positiveButton = getString(R.string.ok);
                            negativeButton = getString(R.string.mail_to_developer);

                            utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage,
                                    positiveButton, negativeButton,  null,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                            verifyMessage = utilities.generateVerifyMessage();

                                            Intent mail = new Intent(Intent.ACTION_SEND);
                                            String emailText = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                            String[] reply = new String[]{getString(R.string.info_email)};
                                            String replySubject = getString(R.string.error_email_subject);
                                            mail.setType("message/rfc822");
                                            mail.putExtra(Intent.EXTRA_EMAIL, reply);
                                            mail.putExtra(Intent.EXTRA_SUBJECT, replySubject);
                                            mail.putExtra(Intent.EXTRA_TEXT, emailText);

                                            try {
                                                startActivity(Intent.createChooser(mail, "Send mail..."));
                                            } catch (ActivityNotFoundException ex) {
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                                utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                        getString(R.string.no_email_clients),
                                                        0, R.color.colorBtnLoggedOut);
                                            }

                                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                        }
                                    });
                        }
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        dialogTitle = getString(R.string.catching_error);
                        dialogMessage = e.toString();
                        positiveButton = getString(R.string.ok);
                        negativeButton = getString(R.string.mail_to_developer);

                        utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage,
                                positiveButton, negativeButton,  null,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                        verifyMessage = utilities.generateVerifyMessage();

                                        Intent mail = new Intent(Intent.ACTION_SEND);
                                        String emailText = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                        String[] reply = new String[]{getString(R.string.info_email)};
                                        String replySubject = getString(R.string.error_email_subject);
                                        mail.setType("message/rfc822");
                                        mail.putExtra(Intent.EXTRA_EMAIL, reply);
                                        mail.putExtra(Intent.EXTRA_SUBJECT, replySubject);
                                        mail.putExtra(Intent.EXTRA_TEXT, emailText);

                                        try {
                                            startActivity(Intent.createChooser(mail, "Send mail..."));
                                        } catch (ActivityNotFoundException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                    getString(R.string.no_email_clients),
                                                    0, R.color.colorBtnLoggedOut);
                                        }

                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                    }
                                });
                    }
                } else {
                    dialogTitle = getString(R.string.error_retrieving_data);
                    dialogMessage = "Error " + httpResponse;
                    positiveButton = getString(R.string.ok);
                    negativeButton = getString(R.string.mail_to_developer);

                    utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage,
                            positiveButton, negativeButton,  null,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");

                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");

                                    verifyMessage = utilities.generateVerifyMessage();

                                    Intent mail = new Intent(Intent.ACTION_SEND);
                                    String emailText = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                                    String[] reply = new String[]{getString(R.string.info_email)};
                                    String replySubject = getString(R.string.error_email_subject);
                                    mail.setType("message/rfc822");
                                    mail.putExtra(Intent.EXTRA_EMAIL, reply);
                                    mail.putExtra(Intent.EXTRA_SUBJECT, replySubject);
                                    mail.putExtra(Intent.EXTRA_TEXT, emailText);

                                    try {
                                        startActivity(Intent.createChooser(mail, "Send mail..."));
                                    } catch (ActivityNotFoundException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        utilities.showSnackbar(getApplicationContext(), constraintLayout,
                                                getString(R.string.no_email_clients),
                                                0, R.color.colorBtnLoggedOut);
                                    }

                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                }
                            });
                }

                Log.d("MainActivity", "backupToCloud - onResponse: out");
                FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud - onResponse: out");
            }
        });

        // This line logs before the request completes, so it appears in the log ahead of the
        // onResponse or onFailure entries.
        Log.d("MainActivity", "backupToCloud: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupToCloud: out");
    }


}
