package media.cybercloud.cyberclauth.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.onesignal.OSSubscriptionObserver;
import java.io.IOException;
import java.sql.Timestamp;
import media.cybercloud.cyberclauth.R;
import media.cybercloud.cyberclauth.models.Ip;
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

// Login request flow: builds the user details request, sends it and handles
// the server's response and errors.
public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {

	private String OSuserPlayerId = null;
	private OkHttpClient client;
	private Ip ip;
	private User user;
	private SharedPreferences settings;
	private SharedPreferences.Editor ipPrefsEditor;
	private SharedPreferences.Editor loginPrefsEditor;
	private Utilities utilities;
	private Boolean loggedIn;
	private Boolean clickedLogin;
	/**
	 * The dialog fields are shared by every error path, and the mail listeners read them when the
	 * button is clicked, not when the dialog opens. A later error therefore changes what an
	 * earlier dialog's report contains.
	 */
	private String dialogTitle = null;
	private String dialogMessage = null;
	private String positiveButton = null;
	private String negativeButton = null;
	private String verifyMessage = null;
	private String appName = null;
	private String appFullName = null;
	private String currentIp = null;
	private String currentVersionName = null;
	private int currentVersionCode;
	private String deviceName = null;
	private String deviceManufacturer = null;
	private String deviceModel = null;
	private String release;
	private int sdkInt;
	/**
	 * Holds the password until a successful response hands it to the User. It is cleared after
	 * that.
	 */
	private String tempPass;
	private ConstraintLayout constraintLayout;
	private String deviceString = null;

	/**
	 * Posts the login form with device and app details, then handles the reply in the callbacks.
	 * Only a 200 response is parsed. Transport failures, other status codes, malformed JSON and
	 * server errors each open an error dialog that offers a mailed report.
	 */
	public void getUserDetails(String email, String password) throws IOException {
		Log.d("MainActivity", "getUserDetails: in" );
		FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails: in");
		// This value is posted as "sender" and compared with the server's echo when the response
		// arrives.
		String sender = appName;
		// The URL parts are joined with no separators, so each resource string must carry its own
		// slashes. The order is scheme, host, API path, version, then endpoint.
		String baseUrl = getString(R.string.websiteUrlHttps) + getString(R.string.websiteUrl) + getString(R.string.apiUrl);
		String versionUrl = getString(R.string.apiVersion);
		String pathUrl = getString(R.string.apiUrlUser);
		String fullUrl = baseUrl + versionUrl+ pathUrl;
		// Set while a request is in flight. Both callbacks clear it first, so it is reset even if
		// parsing later fails.
		clickedLogin = true;
		// lastKnownIp is always posted as the text "null". The server's reply then sets the real
		// value.
		currentIp = "null";
		deviceName = settings.getString(getString(R.string.prefKeyDeviceName), null);
		// FormBody.Builder.add does not accept a null value, so a missing stored name is posted as
		// the text "null".
		if(deviceName == null){
			deviceName = "null";
		}
		RequestBody formBody = new FormBody.Builder()
				.add("sender", sender)
				.add("uuid", OSuserPlayerId)
				.add("email", email)
				.add("p", password)
				.add("versionName", currentVersionName)
				.add("versionCode", String.valueOf(currentVersionCode))
				.add("deviceManufacturer", deviceManufacturer)
				.add("deviceModel", deviceModel)
				.add("androidRelease", release)
				.add("androidApi", String.valueOf(sdkInt))
				.add("deviceName", deviceName)
				.add("lastKnownIp", currentIp)
				.build();
		Request request = new Request.Builder()
				.url(fullUrl)
				.post(formBody)
				.build();
		// The call runs asynchronously through the Firebase Performance wrapper. Both callbacks
		// run on an OkHttp worker thread after this method has returned.
		FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				Log.d("MainActivity", "getUserDetails - onFailure: in" );
				FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails - onFailure: in");
				clickedLogin = false;
				call.cancel();
				dialogTitle =  getString(R.string.error_retrieving_data);
				dialogMessage = null;
				positiveButton = getString(R.string.ok);
				negativeButton = getString(R.string.mail_to_developer);
				String exception = e.toString();
				// Only this exact exception text is replaced with the friendlier message. Any
				// other handshake failure text is shown as is.
				String sslV1_3Error = "javax.net.ssl.SSLHandshakeException: Handshake failed";
				String sslV1_3NotSupported = "SSL TLS 1.3 is not supported";
				if(exception.equals(sslV1_3Error)){
					dialogMessage = sslV1_3NotSupported;
				}else{
					dialogMessage = exception;
				}
				utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
						FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
						Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
						FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
						verifyMessage = utilities.generateVerifyMessage();
						Intent i = new Intent(Intent.ACTION_SEND);
						// The report combines the dialog title and message, the device string, the
						// app's full name and a freshly generated verify message.
						String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
						String emailTo = getString(R.string.info_email);
						String emailSubject = getString(R.string.error_email_subject);
						// The message/rfc822 type limits the chooser to apps that handle email.
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
						i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
						i.putExtra(Intent.EXTRA_TEXT, body);
						try {
							startActivity(Intent.createChooser(i, "Send mail..."));
						}
						catch (android.content.ActivityNotFoundException ex) {
							FirebaseCrashlytics.getInstance().recordException(ex);
							utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
						}
						Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
						FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
						Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
						FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
					}
				});
				Log.d("MainActivity", "getUserDetails - onFailure: out" );
				FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails - onFailure: out");
			}
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				Log.d("MainActivity", "getUserDetails - onResponse: in" );
				FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails - onResponse: in");
				clickedLogin = false;
				int code = response.code();
				ResponseBody myResponse = response.body();
				// OkHttp's string() consumes and closes the body, so this is the only read. Every
				// later branch uses myResponseString.
				String myResponseString = myResponse.string();
				final String myResponseError;
				JSONObject JSONOutput;
				JSONObject JSONResponseObject;
				JSONObject responseObjectUser;
				JSONObject responseObjectNotify;
				JSONObject responseObjectUserNotify;
				JSONObject responseObjectIp;
				JSONObject responseObjectUserIp;
				String responseObjectsender;
				boolean responseObjectSuccess;
				boolean responseObjectUserSuccess = false;
				boolean responseObjectNotifySuccess = false;
				boolean responseObjectUserNotifySuccess = false;
				boolean responseObjectIpSuccess = false;
				boolean responseObjectUserIpSuccess = false;
				String serverUserError = null;
				String serverNotifyError = null;
				String serverUserNotifyError1 = null;
				String serverIpError1 = null;
				String serverUserIpError1 = null;
				boolean responseObjectUserHasErrors = false;
				boolean responseObjectNotifyHasErrors = false;
				boolean responseObjectUserNotifyHasErrors = false;
				boolean responseObjectIpHasErrors = false;
				boolean responseObjectUserIpHasErrors = false;
				boolean allowUpdateAuth;
				// Any status other than 200 skips the body and shows only the code, for example
				// "Error 500".
				if (code == 200) {
					try {
						JSONOutput = new JSONObject(myResponseString);
						JSONResponseObject = JSONOutput.getJSONObject("response");
						responseObjectsender = JSONResponseObject.getString("sender");
						// The flags arrive as strings. Boolean.parseBoolean yields true only for
						// "true", ignoring case, so any other text or a mistyped value counts as
						// false.
						responseObjectSuccess = Boolean.parseBoolean(JSONResponseObject.getString("success"));
						myResponseError = JSONResponseObject.getString("error");
						boolean hasErrors = Boolean.parseBoolean(JSONResponseObject.getString("hasErrors"));
						// The IP is stored on every 200 response, before the top-level error
						// check, so it updates even when login fails. A missing key stores null,
						// which SharedPreferences treats as removing the key.
						if(JSONResponseObject.has("currentIp")) {
							currentIp = JSONResponseObject.getString("currentIp");
						}else{
							currentIp = null;
						}
						ip.setCurrentIp(currentIp);
						ipPrefsEditor.putString("currentIp", currentIp);
						ipPrefsEditor.commit();
						// The server marks "no error" with the literal text "null", not a JSON
						// null. The same convention applies to each section's error field.
						if(myResponseError.equals("null")){
							if (JSONResponseObject.has("user")){
								responseObjectUser = JSONResponseObject.getJSONObject("user");
								responseObjectUserSuccess = Boolean.parseBoolean(responseObjectUser.getString("success"));
								serverUserError = responseObjectUser.getString("error");
								responseObjectUserHasErrors = Boolean.parseBoolean(responseObjectUser.getString("hasErrors"));
								if (responseObjectUserSuccess && !responseObjectUserHasErrors && serverUserError.equals("null")) {
									boolean allow_run_auth = Boolean.parseBoolean(responseObjectUser.getString("allowRunAuth"));
									// A server-side allowRunAuth of false exits the app instead of
									// building a User.
									if(!allow_run_auth){
										utilities.exitApp(MainActivity.this);
									}else{
										// The id is sent as a string and must parse as an int.
										int user_id = Integer.parseInt(responseObjectUser.getString("user_id"));
										String image = responseObjectUser.getString("image");
										String defaultImage = responseObjectUser.getString("defaultImage");
										allowUpdateAuth = Boolean.parseBoolean(responseObjectUser.getString("allowUpdateAuth"));
										boolean allowRunPublic = Boolean.parseBoolean(responseObjectUser.getString("allowRunPublic"));
										boolean allowUpdatePublic = Boolean.parseBoolean(responseObjectUser.getString("allowUpdatePublic"));
										boolean allowRunVip = Boolean.parseBoolean(responseObjectUser.getString("allowRunVip"));
										boolean allowUpdateVip = Boolean.parseBoolean(responseObjectUser.getString("allowUpdateVip"));
										boolean allowRunVipx = Boolean.parseBoolean(responseObjectUser.getString("allowRunVipx"));
										boolean allowUpdateVipx = Boolean.parseBoolean(responseObjectUser.getString("allowUpdateVipx"));
										String username = responseObjectUser.getString("username");
										// Timestamp.valueOf accepts only the form yyyy-[m]m-[d]d
										// hh:mm:ss[.f...]. Any other text throws
										// IllegalArgumentException rather than JSONException.
										Timestamp lastlogin = Timestamp.valueOf(responseObjectUser.getString("lastlogin"));
										String first_name = responseObjectUser.getString("firstName");
										String last_name = responseObjectUser.getString("lastName");
										// The email is lowercased before it is stored in the User.
										String email = responseObjectUser.getString("email").toLowerCase();
										boolean accepted_TOS = Boolean.parseBoolean(responseObjectUser.getString("acceptedTOS"));
										// The pending password goes into the User and is then
										// cleared, so the activity does not keep it after a
										// successful parse.
										user = new User(user_id, image, defaultImage, allow_run_auth, allowUpdateAuth, allowRunPublic, allowUpdatePublic, allowRunVip, allowUpdateVip, allowRunVipx, allowUpdateVipx, username, lastlogin, first_name, last_name, email, tempPass, accepted_TOS, loginPrefsEditor);
										tempPass = null;
									}
								}
							}
							// The notify, userNotify, ip and userIp sections only feed the
							// combined check below. Their success branches are empty, and an
							// absent section leaves its flag false.
							if (JSONResponseObject.has("notify")){
								responseObjectNotify = JSONResponseObject.getJSONObject("notify");
								responseObjectNotifySuccess = Boolean.parseBoolean(responseObjectNotify.getString("success"));
								serverNotifyError = responseObjectNotify.getString("error");
								responseObjectNotifyHasErrors = Boolean.parseBoolean(responseObjectNotify.getString("hasErrors"));
								if(responseObjectNotifySuccess && !responseObjectNotifyHasErrors && serverNotifyError.equals("null")){
									// Successful response and no errors in notify
								}
							}
							if (JSONResponseObject.has("userNotify")){
								responseObjectUserNotify = JSONResponseObject.getJSONObject("userNotify");
								responseObjectUserNotifySuccess = Boolean.parseBoolean(responseObjectUserNotify.getString("success"));
								serverUserNotifyError1 = responseObjectUserNotify.getString("error");
								responseObjectUserNotifyHasErrors = Boolean.parseBoolean(responseObjectUserNotify.getString("hasErrors"));
								if(responseObjectUserNotifySuccess && !responseObjectUserNotifyHasErrors && serverUserNotifyError1.equals("null")){
									// Successful response and no errors in userNotify
								}
							}
							if (JSONResponseObject.has("ip")){
								responseObjectIp = JSONResponseObject.getJSONObject("ip");
								responseObjectIpSuccess = Boolean.parseBoolean(responseObjectIp.getString("success"));
								serverIpError1 = responseObjectIp.getString("error");
								responseObjectIpHasErrors = Boolean.parseBoolean(responseObjectIp.getString("hasErrors"));
								if(responseObjectIpSuccess && !responseObjectIpHasErrors && serverIpError1.equals("null")){
									// Successful response and no errors in ip
								}
							}

							if (JSONResponseObject.has("userIp")){
								responseObjectUserIp = JSONResponseObject.getJSONObject("userIp");
								responseObjectUserIpSuccess = Boolean.parseBoolean(responseObjectUserIp.getString("success"));
								serverUserIpError1 = responseObjectUserIp.getString("error");
								responseObjectUserIpHasErrors = Boolean.parseBoolean(responseObjectUserIp.getString("hasErrors"));
								if(responseObjectUserIpSuccess && !responseObjectUserIpHasErrors && serverUserIpError1.equals("null")){
									// Successful response and no errors in userIp
								}
							}
							// Every section's success flag is checked before any error string, so
							// a missing section stops the test at its false flag and its
							// still-null error string is never dereferenced. Login completes only
							// when all five sections are present and report success with an error
							// of "null".
							if(responseObjectUserSuccess && responseObjectNotifySuccess && responseObjectUserNotifySuccess && responseObjectIpSuccess && responseObjectUserIpSuccess && serverUserError.equals("null") && serverNotifyError.equals("null") && serverUserNotifyError1.equals("null") && serverIpError1.equals("null") && serverUserIpError1.equals("null")) {
								// The server must echo back the sender that was posted. A mismatch
								// is shown as a database error with the raw response body.
								if (appName.equals(responseObjectsender)) {
									checkForUpdates();
									final String username = user.getUsername();
									String loggedInSuccessfully = "Hi " + username + ", welcome to " + appName;
									utilities.showSnackbar(getApplicationContext(), constraintLayout, loggedInSuccessfully, Snackbar.LENGTH_LONG, R.color.colorBtnLoggedIn);
									loggedIn = true;
									// The auto-logout date is reset to an empty string. commit()
									// writes synchronously, so the logged-in state is on disk
									// before the callback ends.
									String autoLogoutDate = "";
									loginPrefsEditor.putString("autoLogoutDate", autoLogoutDate);
									loginPrefsEditor.putBoolean("loggedIn", loggedIn);
									loginPrefsEditor.commit();
								}else{
									dialogTitle =  getString(R.string.database_error);
									// The whole raw response is shown in the dialog and also
									// copied into any mailed report.
									dialogMessage = myResponseString;
									positiveButton = getString(R.string.ok);
									negativeButton = getString(R.string.mail_to_developer);
									utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
											FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
											Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
											FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
											verifyMessage = utilities.generateVerifyMessage();
											Intent i = new Intent(Intent.ACTION_SEND);
											String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
											String emailTo = getString(R.string.info_email);
											String emailSubject = getString(R.string.error_email_subject);
											i.setType("message/rfc822");
											i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
											i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
											i.putExtra(Intent.EXTRA_TEXT, body);
											try {
												startActivity(Intent.createChooser(i, "Send mail..."));
											}
											catch (android.content.ActivityNotFoundException ex) {
												FirebaseCrashlytics.getInstance().recordException(ex);
												utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
											}
											Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
											FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
											Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
											FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
										}
									});
								}
							}
						}else{
							dialogTitle =  getString(R.string.database_error);
							dialogMessage = myResponseError;
							positiveButton = getString(R.string.ok);
							negativeButton = getString(R.string.mail_to_developer);
							utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
									FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
									Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
									FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
									verifyMessage = utilities.generateVerifyMessage();
									Intent i = new Intent(Intent.ACTION_SEND);
									String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
									String emailTo = getString(R.string.info_email);
									String emailSubject = getString(R.string.error_email_subject);
									i.setType("message/rfc822");
									i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
									i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
									i.putExtra(Intent.EXTRA_TEXT, body);
									try {
										startActivity(Intent.createChooser(i, "Send mail..."));
									}
									catch (android.content.ActivityNotFoundException ex) {
										FirebaseCrashlytics.getInstance().recordException(ex);
										utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
									}
									Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
									FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
									Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
									FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
								}
							});
						}
					} catch (final JSONException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						dialogTitle =  getString(R.string.catching_error);
						dialogMessage = e.toString();
						positiveButton = getString(R.string.ok);
						negativeButton = getString(R.string.mail_to_developer);
						utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
								FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
								Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
								FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
								verifyMessage = utilities.generateVerifyMessage();
								Intent i = new Intent(Intent.ACTION_SEND);
								String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
								String emailTo = getString(R.string.info_email);
								String emailSubject = getString(R.string.error_email_subject);
								i.setType("message/rfc822");
								i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
								i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
								i.putExtra(Intent.EXTRA_TEXT, body);
								try {
									startActivity(Intent.createChooser(i, "Send mail..."));
								}
								catch (android.content.ActivityNotFoundException ex) {
									FirebaseCrashlytics.getInstance().recordException(ex);
									utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
								}
								Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
								FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
								Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
								FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
							}
						});
					}
				}else{
					dialogTitle =  getString(R.string.error_retrieving_data);
					dialogMessage = "Error " + code;
					positiveButton = getString(R.string.ok);
					negativeButton = getString(R.string.mail_to_developer);
					utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Log.d("MainActivity", "errorDialog - onClick negativeButton: in" );
							FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
							Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in" );
							FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
							verifyMessage = utilities.generateVerifyMessage();
							Intent i = new Intent(Intent.ACTION_SEND);
							String body = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
							String emailTo = getString(R.string.info_email);
							String emailSubject = getString(R.string.error_email_subject);
							i.setType("message/rfc822");
							i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
							i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
							i.putExtra(Intent.EXTRA_TEXT, body);
							try {
								startActivity(Intent.createChooser(i, "Send mail..."));
							}
							catch (android.content.ActivityNotFoundException ex) {
								FirebaseCrashlytics.getInstance().recordException(ex);
								utilities.showSnackbar(getApplicationContext(), constraintLayout, getString(R.string.no_email_clients), Snackbar.LENGTH_LONG, R.color.colorBtnLoggedOut);
							}
							Log.d("MainActivity", "errorDialog - onClick Mail To Developer: out" );
							FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: out");
							Log.d("MainActivity", "errorDialog - onClick negativeButton: out" );
							FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: out");
						}
					});
				}
				Log.d("MainActivity", "getUserDetails - onResponse: out" );
				FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails - onResponse: out");
			}
		});
		// This is logged right after enqueueing, before any response has arrived.
		Log.d("MainActivity", "getUserDetails: out" );
		FirebaseCrashlytics.getInstance().log("MainActivity getUserDetails: out");
	}

}
