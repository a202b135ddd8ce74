/*
 * Settings screen and accessor for the plugin's preferences. The activity loads its layout and
 * puts SettingsFragment into the main_settings container, and the fragment inflates the preference
 * XML. getTimeLimit reads the time limit from the default shared preferences, where it is stored
 * as text.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class Prefs extends AppCompatActivity {

    public static int getTimeLimit(Context context) {

        SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // Default used when parsing fails.
        int timeLimit = 15;

        try {
            // An unset key yields "15"; text such as "abc" throws, is logged, and leaves 15.
            timeLimit = Integer.parseInt(sharedPref.getString("timelimit","15"));
        }
        catch (NumberFormatException ex) {
            Log.e("Prefs", "error " + ex.getMessage());
        }
        return timeLimit;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_mtk_main_settings);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_settings, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference XML is loaded here in onCreate, so onCreatePreferences has nothing to
            // add.
            addPreferencesFromResource(R.xml.prefs);
        }
    }

}
