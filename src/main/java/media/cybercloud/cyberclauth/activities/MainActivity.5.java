package media.cybercloud.cyberclauth.activities;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSSubscriptionObserver;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import media.cybercloud.cyberclauth.R;
import media.cybercloud.cyberclauth.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that uploads backup files from external storage to the cloud. As an
 * OSSubscriptionObserver it also receives OneSignal subscription changes.
 */
public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {

    // XML reference
    private ConstraintLayout constraintLayout;
    private Button buttonRunVip;

    private SharedPreferences loginPreferences;
    private Boolean loggedIn;
    private Boolean forceAutoLogout;
    private Utilities utilities;
    private String appFullName = null;
    private String deviceString = null;
    private String verifyMessage = null;
    /**
     * Dialog text is held in shared fields that every dialog overwrites. The mail-to-developer
     * handlers read them again when clicked, so the mail carries whatever was stored last.
     */
    private String dialogTitle = null;
    private String dialogMessage = null;
    private String positiveButton = null;
    private String negativeButton = null;

    /**
     * Public, with a single View parameter, which is the shape android:onClick handlers need.
     */
    public void backupWatchedEpisodesClickHandler(View v) {
        Log.d("MainActivity", "backupWatchedEpisodesClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupWatchedEpisodesClickHandler: in");

        // The assignment re-reads the stored flag on every click and caches it in loggedIn. The
        // backup runs only when the stored flag is true and forceAutoLogout is false. Otherwise
        // the user gets the please-log-in dialog.
        if ((loggedIn = loginPreferences.getBoolean("loggedIn", false)) && !forceAutoLogout) {
            // Both resources are joined with no separator added. The result is later resolved
            // under the external storage root, so the resource values must supply their own
            // slashes.
            String path = getString(R.string.PublicDataLocation) + getString(R.string.BackupLocation);
            String file = getString(R.string.WatchedEpisodesBackupFile);

            backupParseJSON(path, file);
        }
        else {
            notLoggedIn();
        }

        Log.d("MainActivity", "backupWatchedEpisodesClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupWatchedEpisodesClickHandler: out");
    }

    public void backupWatchedMoviesClickHandler(View v) {
        Log.d("MainActivity", "backupWatchedMoviesClickHandler: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupWatchedMoviesClickHandler: in");

        if ((loggedIn = loginPreferences.getBoolean("loggedIn", false)) && !forceAutoLogout) {
            String path = getString(R.string.PublicDataLocation) + getString(R.string.BackupLocation);
            String file = getString(R.string.WatchedMoviesBackupFile);

            backupParseJSON(path, file);
        }
        else {
            notLoggedIn();
        }

        Log.d("MainActivity", "backupWatchedMoviesClickHandler: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupWatchedMoviesClickHandler: out");
    }

    private void notLoggedIn() {
        Log.d("MainActivity", "notLoggedIn: in");
        FirebaseCrashlytics.getInstance().log("MainActivity notLoggedIn: in");

        dialogTitle = getString(R.string.please_log_in);
        dialogMessage = getString(R.string.not_logged_in);
        positiveButton = getString(R.string.ok);
        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);

        Log.d("MainActivity", "notLoggedIn: out");
        FirebaseCrashlytics.getInstance().log("MainActivity notLoggedIn: out");
    }

    /**
     * Uri.parse does not validate the string. An ActivityNotFoundException from startActivity is
     * not caught here and reaches the caller.
     */
    private void goToUrl (String URL) {
        Log.d("MainActivity", "goToUrl: in");
        FirebaseCrashlytics.getInstance().log("MainActivity goToUrl: in");

        Uri uriUrl = Uri.parse(URL);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);

        Log.d("MainActivity", "goToUrl: out");
        FirebaseCrashlytics.getInstance().log("MainActivity goToUrl: out");
    }

    private void cantBeEmpty() {
        Log.d("MainActivity", "cantBeEmpty: in");
        FirebaseCrashlytics.getInstance().log("MainActivity cantBeEmpty: in");

        dialogTitle = getString(R.string.empty_credentials);
        dialogMessage = getString(R.string.empty_credentials_text);
        positiveButton = getString(R.string.ok);
        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);

        Log.d("MainActivity", "cantBeEmpty: out");
        FirebaseCrashlytics.getInstance().log("MainActivity cantBeEmpty: out");
    }

    private void changeUi(int logState) {
        Log.d("MainActivity", "changeUi: in");
        FirebaseCrashlytics.getInstance().log("MainActivity changeUi: in");

        final Button buttonPublic = findViewById(R.id.buttonRunPublic);
        final Button buttonVip = findViewById(R.id.buttonRunVip);
        final Button buttonVipx = findViewById(R.id.buttonRunVipx);
        final Button buttonBackupFavorites = findViewById(R.id.buttonBackupFavorites);
        final Button buttonBackupWatchedEpisodes = findViewById(R.id.buttonBackupWatchedEpisodes);
        final Button buttonBackupWatchedMovies = findViewById(R.id.buttonBackupWatchedMovies);

        int button_logged = R.drawable.button_logged;
        int button_notlogged = R.drawable.button_notlogged;

        // Any logState other than 1 gets the not-logged-in drawable, so 0, -1 and 2 all look the
        // same.
        int butttonColor = button_notlogged;
        if (logState == 1) {
            butttonColor = button_logged;
        }

        final int finalButttonColor = butttonColor;

        Runnable uiUpdate;
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. This lets changeUi be called from any thread.
        runOnUiThread(uiUpdate = new Runnable() { // Proper way to update UI from background thread
            public void run() {
                buttonPublic.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButttonColor));
                buttonVip.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButttonColor));
                buttonVipx.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButttonColor));
                buttonBackupFavorites.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButttonColor));
                buttonBackupWatchedEpisodes.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButttonColor));
                buttonBackupWatchedMovies.setBackground( ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), finalButttonColor));
            }
        });

        Log.d("MainActivity", "changeUi: out");
        FirebaseCrashlytics.getInstance().log("MainActivity changeUi: out");
    }

    // Loads the backup JSON file, checks that it is the expected backup and uploads it to the cloud
    protected void backupParseJSON(String path, String file) {
        Log.d("MainActivity", "backupParseJSON: in");
        FirebaseCrashlytics.getInstance().log("MainActivity backupParseJSON: in");

        try {
            // The path is relative to Environment.getExternalStorageDirectory(). For example, with
            // path "a/b/" and file "c.json" it opens "<storage root>/a/b/c.json".
            File cloudFile = new File(Environment.getExternalStorageDirectory(), path + file);
            // A missing file gets its own dialog telling the user to make a backup first. Nothing
            // is read or uploaded.
            if (!cloudFile.exists()) {
                dialogTitle = getString(R.string.backup_not_exists);
                dialogMessage = getString(R.string.make_backup_first);
                positiveButton = getString(R.string.ok);
                utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
            }
            else {
                String jsonStr = null;

                // The stream is opened outside the inner try. The finally block then closes it
                // whether or not mapping or decoding fails.
                FileInputStream fin = new FileInputStream(cloudFile);
                try {
                    FileChannel fc = fin.getChannel();
                    // Maps the whole file read-only, from offset 0 to the channel's current size.
                    // A zero-length file gives an empty buffer and an empty string.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    // Decoding uses the platform default charset, not one stored with the backup.
                    jsonStr = Charset.defaultCharset().decode(bb).toString();

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    dialogTitle = getString(R.string.catching_error);
                    dialogMessage = e.toString();
                    positiveButton = getString(R.string.ok);
                    negativeButton = getString(R.string.mail_to_developer);
                    utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                            Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                            FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                            // mail to developer
                            verifyMessage = utilities.generateVerifyMessage();
                            Intent i = new Intent(Intent.ACTION_SEND);
                            // Null fields are written out as the text "null" by string
                            // concatenation. dialogTitle and dialogMessage are read when the
                            // button is pressed, not when the dialog opened.
                            String message = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                            String email = getString(R.string.info_email);
                            String subject = getString(R.string.error_email_subject);
                            // The message/rfc822 type limits the chooser to apps that handle mail.
                            i.setType("message/rfc822");
                            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                            i.putExtra(Intent.EXTRA_TEXT, message);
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
                    });
                } finally {
                    fin.close();
                }

                // Getting JSON Array
                JSONArray jsonarray = new JSONArray(jsonStr);

                String FavoritesBackupFile = getString(R.string.FavoritesBackupFile);
                String WatchedEpisodesBackupFile = getString(R.string.WatchedEpisodesBackupFile);
                String WatchedMoviesBackupFile = getString(R.string.WatchedMoviesBackupFile);
                String BackupFavorites = getString(R.string.backup_favorites);
                String BackupWatchedEpisodes = getString(R.string.backup_watched_episodes);
                String BackupWatchedMovies = getString(R.string.backup_watched_movies);

                // The requested file name picks both the required text prefix and the cloud key.
                // Favorites and watched episodes are the only names accepted here.
                if (file.equals(FavoritesBackupFile)) {
                    // The prefix check is on the raw text, so leading whitespace or a byte-order
                    // mark makes a valid backup count as the wrong file.
                    if (jsonStr.startsWith(getString(R.string.FavoritesBackupFileStartsWith))) {
                        // Every element must be an object with all ten keys. One missing key
                        // throws JSONException, so nothing from the file is uploaded.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            String id = jsonobject.getString("id");
                            String bannerUrl = jsonobject.getString("bannerUrl");
                            String posterUrl = jsonobject.getString("posterUrl");
                            String imdbId = jsonobject.getString("imdbId");
                            String tmdbId = jsonobject.getString("tmdbId");
                            String tvdbId = jsonobject.getString("tvdbId");
                            String name = jsonobject.getString("name");
                            String year = jsonobject.getString("year");
                            String type = jsonobject.getString("type");
                            String service = jsonobject.getString("service");

                            HashMap<String, String> parsedData = new HashMap<>();
                            parsedData.put("id", id);
                            parsedData.put("bannerUrl", bannerUrl);
                            parsedData.put("posterUrl", posterUrl);
                            parsedData.put("imdbId", imdbId);
                            parsedData.put("tmdbId", tmdbId);
                            parsedData.put("tvdbId", tvdbId);
                            parsedData.put("name", name);
                            parsedData.put("year", year);
                            parsedData.put("type", type);
                            parsedData.put("service", service);
                        }
                        // The raw file text is uploaded, not the maps built in the loop.
                        backupToCloud(jsonStr, BackupFavorites);
                    }
                    else {
                        dialogTitle = getString(R.string.wrong_file);
                        dialogMessage = getString(R.string.file_corrupt);
                        positiveButton = getString(R.string.ok);
                        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                    }
                }
                else if (file.equals(WatchedEpisodesBackupFile)) {
                    if (jsonStr.startsWith(getString(R.string.WatchedEpisodesBackupFileStartsWith))) {
                        // Each entry needs id, tmdbId, season and episode. getString also accepts
                        // numbers and returns their text form.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            String id = jsonobject.getString("id");
                            String tmdbId = jsonobject.getString("tmdbId");
                            String season = jsonobject.getString("season");
                            String episode = jsonobject.getString("episode");

                            HashMap<String, String> parsedData = new HashMap<>();
                            parsedData.put("id", id);
                            parsedData.put("tmdbId", tmdbId);
                            parsedData.put("season", season);
                            parsedData.put("episode", episode);
                        }
                        // This runs only after every entry has passed the loop without throwing.
                        backupToCloud(jsonStr, BackupWatchedEpisodes);
                    }
                    else {
                        dialogTitle = getString(R.string.wrong_file);
                        dialogMessage = getString(R.string.file_corrupt);
                        positiveButton = getString(R.string.ok);
                        utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                    }
                }
                else { // any other file, the watched movies backup included, is rejected
                    dialogTitle = getString(R.string.wrong_file);
                    dialogMessage = getString(R.string.file_corrupt);
                    positiveButton = getString(R.string.ok);
                    utilities.notifyDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, null);
                }
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            dialogTitle = getString(R.string.catching_error);
            dialogMessage = e.toString();
            positiveButton = getString(R.string.ok);
            negativeButton = getString(R.string.mail_to_developer);
            utilities.errorDialog(MainActivity.this, dialogTitle, dialogMessage, positiveButton, negativeButton, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Log.d("MainActivity", "errorDialog - onClick negativeButton: in");
                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick negativeButton: in");
                    Log.d("MainActivity", "errorDialog - onClick Mail To Developer: in");
                    FirebaseCrashlytics.getInstance().log("MainActivity errorDialog - onClick Mail To Developer: in");
                    // mail to developer
                    verifyMessage = utilities.generateVerifyMessage();
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // Same rules as the inner handler: fields are read at click time, and null
                    // values appear as "null".
                    String message = dialogTitle + "\n" + dialogMessage + "\n\n" + deviceString + "\nCaused in: " + appFullName + "\n\n" + verifyMessage;
                    String email = getString(R.string.info_email);
                    String subject = getString(R.string.error_email_subject);
                    i.setType("message/rfc822");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, message);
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
            });
        }

        Log.d("MainActivity", "backupParseJSON: out");
        FirebaseCrashlytics.getInstance().log("MainActivity backupParseJSON: out");
    }

}
