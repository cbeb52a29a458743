package cz.obvero.odorikcallback2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It stores in the default SharedPreferences, under the keys and with the
 * defaults that ObveroPrefs reads.
 */
public class UserPreferenceActivity extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
