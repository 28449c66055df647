package media.cybercloud.cyberclauth.activities;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.onesignal.OSSubscriptionObserver;
import java.io.IOException;
import media.cybercloud.cyberclauth.R;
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

// MainActivity Class
public class MainActivity extends AppCompatActivity
        implements OSSubscriptionObserver {

    /**
     * Sent as the "versionCode" form field after conversion to text.
     */
    private int currentVersionCode;

    // class vars
    private ConstraintLayout constraintLayout;

    /**
     * Hidden while a request is pending and shown again in both callbacks.
     */
    private FloatingActionButton fab;

    /**
     * Sent as "sender" and compared with the "sender" in the reply. It must not be null when a
     * request is made.
     */
    private String appName = null;
    private String appFullName = null;

    /**
     * These hold the text of the most recent dialog. Every dialog path overwrites them before
     * showing its dialog, and the mail listeners read them later, when the user presses the
     * button.
     */
    private String dialogTitle = null;
    private String dialogMessage = null;
    private String positiveButton = null;
    private String negativeButton = null;
    private String verifyMessage = null;
    private String currentVersionName = null;

    /**
     * Each of these is sent as a form field with every request. They must be set first, because a
     * null value stops the form from building.
     */
    private String deviceModel = null;
    private String deviceManufacturer = null;
    private String release;
    private String deviceString = null;
    private int sdkInt;

    // Utilities
    private Utilities utilities;

    // Http Client
    private OkHttpClient client;

    /**
     * Hides fab, shows a progress snackbar, posts app and device details with the given player id,
     * and queues the call. The token or an error dialog is shown later from a callback, and every
     * branch of both callbacks brings fab back.
     */
    public void getTokenByOSuserPlayerId (String OSuserPlayerId) throws IOException {

        Log.d("MainActivity", "getTokenByOSuserPlayerId: in");
        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId: in");

        // Hide floating.action.button
        fab.setVisibility(View.GONE);

        // show SnackbarProgress
        this.dialogMessage = this.getString(R.string.be_patient) + ", " + this.getString(R.string.generating_token).toLowerCase() + " ...";
        // Shown before the form is built, so it still appears if building the form throws.
        utilities.showSnackbar(
                this.getApplicationContext(),
                this.constraintLayout,
                this.dialogMessage,
                0,
                R.color.colorBtnLoggedOut
        );

        // declare and init vars
        String sender = appName;
        // The parts are joined with no separator, so each string resource must carry its own
        // scheme, slashes and path pieces. fullUrl is baseUrl, then versionUrl, then pathUrl.
        String baseUrl = this.getString(R.string.websiteUrlHttps) + this.getString(R.string.websiteUrl) + this.getString(R.string.apiUrl);
        String versionUrl = this.getString(R.string.apiVersion);
        String pathUrl = this.getString(R.string.apiUrlNotify);
        String fullUrl = baseUrl + versionUrl + pathUrl;
        // FormBody.Builder.add rejects a null name or value, so appName, currentVersionName,
        // deviceManufacturer, deviceModel and release must be set before this method runs. If it
        // throws here, no request is sent and fab stays hidden.
        RequestBody formBody = new FormBody.Builder()
                .add("sender", sender)
                .add("uuid", OSuserPlayerId)
                .add("versionName", currentVersionName)
                .add("versionCode", String.valueOf(currentVersionCode))
                .add("deviceManufacturer", this.deviceManufacturer)
                .add("deviceModel", this.deviceModel)
                .add("androidRelease", this.release)
                .add("androidApi", String.valueOf(this.sdkInt))
                .build();
        // url() throws IllegalArgumentException if the joined string is not a valid http or https
        // URL. The call below is queued and returns at once, so this method ends before either
        // callback runs.
        Request request = new Request.Builder().url(fullUrl).post(formBody).build();
        // Send async request
        FirebasePerfOkHttpClient.enqueue(
                client.newCall(request), new Callback() {
                    // Runs on an OkHttp worker thread, not the UI thread, which is why the fab
                    // change is posted with runOnUiThread.
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        Log.d("MainActivity", "getTokenByOSuserPlayerId - onFailure: in");
                        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId - onFailure: in");

                        // show floating.action.button
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.fab.setVisibility(View.VISIBLE);
                            }
                        });

                        call.cancel();
                        // Error Handler
                        MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                        MainActivity.this.dialogMessage = null;
                        MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                        MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                        String exception = e.toString();
                        // The check uses equals on the full toString text, so only an exception
                        // whose text is exactly this gets the short message. Any extra detail in
                        // the text shows the raw exception instead.
                        String SSLV1_3Error = "javax.net.ssl.SSLHandshakeException: Handshake failed";
                        String SSLV1_3NotSupported = "SSL TLS 1.3 is not supported";
                        if(exception.equals(SSLV1_3Error))
                            MainActivity.this.dialogMessage = SSLV1_3NotSupported;
                        else
                            MainActivity.this.dialogMessage = exception;
                        utilities.errorDialog(
                                MainActivity.this,
                                MainActivity.this.dialogTitle,
                                MainActivity.this.dialogMessage,
                                MainActivity.this.positiveButton,
                                MainActivity.this.negativeButton,
                                null,
                                new DialogInterface.OnClickListener() {
                                    // Reads dialogTitle and dialogMessage from the fields when the
                                    // button is pressed, not when the dialog was built. If a later
                                    // request or dialog overwrites them first, this email carries
                                    // the newer text.
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                        // user want mail to developer
                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                        // create verify message to send
                                        MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                        // define intent
                                        Intent i = new Intent(Intent.ACTION_SEND);
                                        // Example body: the title, a newline, the message, a blank
                                        // line, deviceString, a newline, "Caused in: " plus
                                        // appFullName, a blank line, then verifyMessage. A null
                                        // field is written as the text "null".
                                        String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                        String recipient = MainActivity.this.getString(R.string.info_email);
                                        String subject = MainActivity.this.getString(R.string.error_email_subject);

                                        // The MIME type of an email message, so the chooser lists
                                        // apps that handle mail.
                                        i.setType("message/rfc822");
                                        // EXTRA_EMAIL takes an array of addresses, even for a
                                        // single recipient.
                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                        try {
                                            // Throws ActivityNotFoundException when no installed
                                            // app accepts the intent; the catch below turns that
                                            // into a snackbar instead.
                                            startActivity(Intent.createChooser(i, "Send mail..."));
                                        } catch (ActivityNotFoundException e) {
                                            // catch - no email clients installed
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            utilities.showSnackbar(
                                                    MainActivity.this.getApplicationContext(),
                                                    MainActivity.this.constraintLayout,
                                                    MainActivity.this.getString(R.string.no_email_clients),
                                                    0,
                                                    R.color.colorBtnLoggedOut);
                                        }
                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                    }
                                });
                        Log.d("MainActivity", "getTokenByOSuserPlayerId - onFailure: out");
                        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId - onFailure: out");
                    }

                    // Called for every HTTP status, including error codes; only transport failures
                    // go to onFailure. Like onFailure, it runs on an OkHttp worker thread.
                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        Log.d("MainActivity", "getTokenByOSuserPlayerId - onResponse: in");
                        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId - onResponse: in");

                        // show floating.action.button
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.fab.setVisibility(View.VISIBLE);
                            }
                        });

                        // Declare and init vars
                        int responseCode = response.code();
                        final Response myResponse = response;
                        final ResponseBody myResponseBody = myResponse.body();
                        // string() reads the whole body into memory and closes it, and it can be
                        // called only once per response. The text is kept because some error
                        // dialogs below show it raw. An IOException while reading leaves
                        // onResponse before any dialog is shown, though fab is already visible
                        // again.
                        final String myResponseString = myResponseBody.string();
                        // Try to parse Response JSON Object
                        JSONObject JSONResponseObject;
                        String responseObjectSender, notifyObjectToken, responseError, isSuccess;
                        // All four start as null so the checks below can tell how far parsing got
                        // before any failure.
                        responseError = isSuccess = responseObjectSender = notifyObjectToken = null;
                        boolean gotUserTokenReturned = false;
                        String returnedUserToken = null;
                        // Only 200 counts as a reply to parse. Any other status, including other
                        // 2xx codes, gets the "Error <code>" dialog and the body is never parsed.
                        if (responseCode == 200) {
                            try {
                                // The expected shape is {"response": {"error": ..., "success":
                                // ...}}. getString throws JSONException on a missing key, so
                                // "error" must be present even on success.
                                JSONResponseObject = new JSONObject(myResponseString).getJSONObject("response");
                                responseError = JSONResponseObject.getString("error");
                                // Android's getString turns a non-string value into text, so a
                                // JSON boolean true also reads as "true" here.
                                isSuccess = JSONResponseObject.getString("success");
                                if (isSuccess.equals("true")) {
                                    responseObjectSender = JSONResponseObject.getString("sender");
                                    // The value is discarded, but getString throws when "uuid" is
                                    // missing, so a success reply without it goes to the parse
                                    // error branch.
                                    JSONResponseObject.getString("uuid");
                                    notifyObjectToken = JSONResponseObject.getString("token");
                                    // A token is accepted only when the reply's sender equals
                                    // appName. A null appName never matches, and any other sender
                                    // falls through to the error dialog with the raw body.
                                    if (responseObjectSender.equals(MainActivity.this.appName) && notifyObjectToken != null) {
                                        gotUserTokenReturned = true;
                                        returnedUserToken = notifyObjectToken;
                                    }
                                }
                            } catch (JSONException e) {
                                // if we couldn't parse response.body to JSON Object
                                FirebaseCrashlytics.getInstance().recordException(e);
                                // Fields read before the failure keep their values and the rest
                                // stay null. gotUserTokenReturned stays false.
                                MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.catching_error);
                                MainActivity.this.dialogMessage = e.toString();
                                MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                                utilities.errorDialog(
                                        MainActivity.this,
                                        MainActivity.this.dialogTitle,
                                        MainActivity.this.dialogMessage,
                                        MainActivity.this.positiveButton,
                                        MainActivity.this.negativeButton,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            // The mail steps are the same as in onFailure. The
                                            // title and message here are the JSON error ones, read
                                            // when the button is pressed.
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                // user want mail to developer
                                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                                // create verify message to send
                                                MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                                // define intent
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                        + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                                String recipient = MainActivity.this.getString(R.string.info_email);
                                                String subject = MainActivity.this.getString(R.string.error_email_subject);

                                                i.setType("message/rfc822");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                                try {
                                                    startActivity(Intent.createChooser(i, "Send mail..."));
                                                } catch (ActivityNotFoundException e) {
                                                    // catch - no email clients installed
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    utilities.showSnackbar(
                                                            MainActivity.this.getApplicationContext(),
                                                            MainActivity.this.constraintLayout,
                                                            MainActivity.this.getString(R.string.no_email_clients),
                                                            0,
                                                            R.color.colorBtnLoggedOut);
                                                }
                                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                                Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                            }
                                        });
                            }

                            // If parsing fails after "success" was read, isSuccess keeps its value
                            // and these checks still run after the parse error dialog. If parsing
                            // fails before that, isSuccess stays null and they are skipped.
                            if ("true".equals(isSuccess)) {
                                if (gotUserTokenReturned) {
                                    // check if "SENDER" == MainActivity.this.appName
                                    if (MainActivity.this.appName.equals(responseObjectSender)) {
                                        // we got a token
                                        // show the dialog
                                        MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.token_and_uuid);
                                        // Example message: the your_token_is text, a newline, the
                                        // token, a blank line, the your_uuid_is text, a newline,
                                        // then the player id that was sent in the request.
                                        MainActivity.this.dialogMessage = MainActivity.this.getString(R.string.your_token_is) + "\n" + returnedUserToken + "\n\n" + MainActivity.this.getString(R.string.your_uuid_is) + "\n" + OSuserPlayerId;
                                        MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                        utilities.notifyDialog(
                                                MainActivity.this,
                                                MainActivity.this.dialogTitle,
                                                MainActivity.this.dialogMessage,
                                                MainActivity.this.positiveButton,
                                                null
                                        );
                                    } else {
                                        MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                                        // Shows the raw reply text, since the parsed fields did
                                        // not yield a token.
                                        MainActivity.this.dialogMessage = myResponseString;
                                        MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                        MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                                        utilities.errorDialog(
                                                MainActivity.this,
                                                MainActivity.this.dialogTitle,
                                                MainActivity.this.dialogMessage,
                                                MainActivity.this.positiveButton,
                                                MainActivity.this.negativeButton,
                                                null,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                        // user want mail to developer
                                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                                        // create verify message to send
                                                        MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                                        // define intent
                                                        Intent i = new Intent(Intent.ACTION_SEND);
                                                        String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                                + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                                        String recipient = MainActivity.this.getString(R.string.info_email);
                                                        String subject = MainActivity.this.getString(R.string.error_email_subject);

                                                        i.setType("message/rfc822");
                                                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                        i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                                        try {
                                                            startActivity(Intent.createChooser(i, "Send mail..."));
                                                        } catch (ActivityNotFoundException e) {
                                                            // catch - no email clients installed
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                            utilities.showSnackbar(
                                                                    MainActivity.this.getApplicationContext(),
                                                                    MainActivity.this.constraintLayout,
                                                                    MainActivity.this.getString(R.string.no_email_clients),
                                                                    0,
                                                                    R.color.colorBtnLoggedOut);
                                                        }
                                                        Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                                        Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                        FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                                    }
                                                });
                                    }
                                } else {
                                    // Reached when success is "true" but no token was accepted.
                                    // That happens on a sender mismatch, or when parsing failed
                                    // after "success" was read. The raw body is shown.
                                    MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                                    MainActivity.this.dialogMessage = myResponseString;
                                    MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                    MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                                    utilities.errorDialog(
                                            MainActivity.this,
                                            MainActivity.this.dialogTitle,
                                            MainActivity.this.dialogMessage,
                                            MainActivity.this.positiveButton,
                                            MainActivity.this.negativeButton,
                                            null,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                    // user want mail to developer
                                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                                    // create verify message to send
                                                    MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                                    // define intent
                                                    Intent i = new Intent(Intent.ACTION_SEND);
                                                    String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                            + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                                    String recipient = MainActivity.this.getString(R.string.info_email);
                                                    String subject = MainActivity.this.getString(R.string.error_email_subject);

                                                    i.setType("message/rfc822");
                                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                    i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                                    try {
                                                        startActivity(Intent.createChooser(i, "Send mail..."));
                                                    } catch (ActivityNotFoundException e) {
                                                        // catch - no email clients installed
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                        utilities.showSnackbar(
                                                                MainActivity.this.getApplicationContext(),
                                                                MainActivity.this.constraintLayout,
                                                                MainActivity.this.getString(R.string.no_email_clients),
                                                                0,
                                                                R.color.colorBtnLoggedOut);
                                                    }
                                                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                                    Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                                }
                                            });
                                }
                            } else if (isSuccess != null) {
                                // we got a 200 response + response.success = false
                                // show the dialog with the error
                                // (a null isSuccess means parsing failed and its error was already shown)
                                MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                                // The server's own "error" text is shown as the message.
                                MainActivity.this.dialogMessage = responseError;
                                MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                                MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                                utilities.errorDialog(
                                        MainActivity.this,
                                        MainActivity.this.dialogTitle,
                                        MainActivity.this.dialogMessage,
                                        MainActivity.this.positiveButton,
                                        MainActivity.this.negativeButton,
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                                // user want mail to developer
                                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                                // create verify message to send
                                                MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                                // define intent
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                        + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                                String recipient = MainActivity.this.getString(R.string.info_email);
                                                String subject = MainActivity.this.getString(R.string.error_email_subject);

                                                i.setType("message/rfc822");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                                try {
                                                    startActivity(Intent.createChooser(i, "Send mail..."));
                                                } catch (ActivityNotFoundException e) {
                                                    // catch - no email clients installed
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    utilities.showSnackbar(
                                                            MainActivity.this.getApplicationContext(),
                                                            MainActivity.this.constraintLayout,
                                                            MainActivity.this.getString(R.string.no_email_clients),
                                                            0,
                                                            R.color.colorBtnLoggedOut);
                                                }
                                                Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                                Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                                FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                            }
                                        });
                            }
                        } else {
                            // we got response.code other than 200
                            // show the dialog with the error code.
                            MainActivity.this.dialogTitle = MainActivity.this.getString(R.string.error_retrieving_data);
                            // Example: a 404 reply shows "Error 404".
                            MainActivity.this.dialogMessage = "Error " + responseCode;
                            MainActivity.this.positiveButton = MainActivity.this.getString(R.string.ok);
                            MainActivity.this.negativeButton = MainActivity.this.getString(R.string.mail_to_developer);
                            utilities.errorDialog(
                                    MainActivity.this,
                                    MainActivity.this.dialogTitle,
                                    MainActivity.this.dialogMessage,
                                    MainActivity.this.positiveButton,
                                    MainActivity.this.negativeButton,
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                                            // user want mail to developer
                                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                                            // create verify message to send
                                            MainActivity.this.verifyMessage = utilities.generateVerifyMessage();
                                            // define intent
                                            Intent i = new Intent(Intent.ACTION_SEND);
                                            String emailBody = MainActivity.this.dialogTitle + "\n" + MainActivity.this.dialogMessage + "\n\n" + MainActivity.this.deviceString + "\n"
                                                    + "Caused in: " + MainActivity.this.appFullName + "\n\n" + MainActivity.this.verifyMessage;
                                            String recipient = MainActivity.this.getString(R.string.info_email);
                                            String subject = MainActivity.this.getString(R.string.error_email_subject);

                                            i.setType("message/rfc822");
                                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                            i.putExtra(Intent.EXTRA_TEXT, emailBody);
                                            try {
                                                startActivity(Intent.createChooser(i, "Send mail..."));
                                            } catch (ActivityNotFoundException e) {
                                                // catch - no email clients installed
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                utilities.showSnackbar(
                                                        MainActivity.this.getApplicationContext(),
                                                        MainActivity.this.constraintLayout,
                                                        MainActivity.this.getString(R.string.no_email_clients),
                                                        0,
                                                        R.color.colorBtnLoggedOut);
                                            }
                                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");

                                            Log.d("MainActivity", "errorDialog - onClick negativeButton: out");
                                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
                                        }
                                    });
                        }
                        Log.d("MainActivity", "getTokenByOSuserPlayerId - onResponse: out");
                        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId - onResponse: out");
                    }
                });
        // Logged as soon as the call is queued, so in the log it usually comes before the
        // callback's "in" line.
        Log.d("MainActivity", "getTokenByOSuserPlayerId: out");
        FirebaseCrashlytics.getInstance().log("MainActivity getTokenByOSuserPlayerId: out");
    }

}
