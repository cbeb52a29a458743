package cz.obvero.odorikcallback2;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The speed dials kept on the server: shortcut, name and number, each with an edit button
 * (the activity's editSDClickHandler). Tapping a dial calls its number in the current mode.
 */
public class SpeedDialsFragment extends ListFragment {

	public interface speedDialsInterface {
		void refreshSpeedDials();
		void refreshSDContacts(View view);
		void makeCallFromSpeedDials(String calledContact);
	}

	private static final String[] FIELDS = { "shortcut", "name", "number" };
	private final List<Map<String, Object>> dials = new ArrayList<Map<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_speed_dials, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		((speedDialsInterface) getActivity()).refreshSpeedDials();
	}

	/**
	 * Shows the dials of a JSON array of {"shortcut", "number", "name"} objects.
	 */
	public void updateList(JSONArray speedDials) {
		dials.clear();
		for (int i = 0; i < speedDials.length(); i++) {
			JSONObject dial = speedDials.optJSONObject(i);
			if (dial == null) { continue; }
			Map<String, Object> row = new HashMap<String, Object>();
			for (String field : FIELDS) { row.put(field, dial.optString(field)); }
			dials.add(row);
		}
		if (getActivity() != null) {
			setListAdapter(new SimpleAdapter(getActivity(), dials, R.layout.sd_list_item, FIELDS,
					new int[] { R.id.contactShortcut, R.id.contactName, R.id.contactNumber }));
		}
	}

	/**
	 * The entry of speedDials with this shortcut, or null.
	 */
	public JSONObject getSDContact(String shortcut, JSONArray speedDials) {
		for (int i = 0; i < speedDials.length(); i++) {
			JSONObject dial = speedDials.optJSONObject(i);
			try {
				if (dial != null && dial.getString("shortcut").equals(shortcut)) { return dial; }
			} catch (JSONException e) {
				// an entry without a shortcut matches none
			}
		}
		return null;
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		((speedDialsInterface) getActivity()).makeCallFromSpeedDials((String) dials.get(position).get("number"));
	}
}
