package media.cybercloud.cyberclauth.activities;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSSubscriptionObserver;
import media.cybercloud.cyberclauth.R;

public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d("MainActivity", "onCreateOptionsMenu: in");
        // Crashlytics attaches these lines to the next crash report; an "in" without its "out"
        // shows where it stopped.
        FirebaseCrashlytics.getInstance().log("MainActivity onCreateOptionsMenu: in");

        getMenuInflater().inflate(R.menu.menu_main, menu);

        Log.d("MainActivity", "onCreateOptionsMenu: out");
        FirebaseCrashlytics.getInstance().log("MainActivity onCreateOptionsMenu: out");

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d("MainActivity", "onOptionsItemSelected: in");
        FirebaseCrashlytics.getInstance().log("MainActivity onOptionsItemSelected: in");
        // Handle action bar item clicks here.
        int id = item.getItemId();

        Intent intent;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

            // The label comes from resources, so this log text follows the device language.
            Log.d("MainActivity", "onOptionsItemSelected - " + getString(R.string.action_settings) + ": out");
            FirebaseCrashlytics.getInstance().log("MainActivity onOptionsItemSelected - " + getString(R.string.action_settings) + ": out");

            // Returning true consumes the click, so the superclass never sees it.
            return true;
        }

        Log.d("MainActivity", "onOptionsItemSelected: out");
        FirebaseCrashlytics.getInstance().log("MainActivity onOptionsItemSelected: out");

        // Items not handled here go to the superclass, so framework items like home/up still work.
        return super.onOptionsItemSelected(item);
    }

}
