/*
 * Reads every row of table calledlist through the activity's database helper, in the order
 * dbInterface.ORDER_BY_RULE gives, into a list of string maps plus an icon id, and binds that list
 * to called_list_item with a SimpleAdapter. onResume rebuilds the list each time, so rows written
 * while the tab was hidden appear on return. A tap reads the map at the clicked position and hands
 * its stored mode and number to the activity.
 */
package cz.obvero.odorikcallback2;

import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.obvero.odorikcallback2.support.dbInterface;

/**
 * The call history, newest first: the mode's icon, the number, the contact name and the time.
 * Tapping an entry calls the number again in its stored mode.
 */
public class CalledListFragment extends ListFragment {

	public interface calledListInterface {
		dbInterface getDbHelper();
		void makeCallFromCalledList(String operation, String calledContact);
	}

	private static final String ICON = "icon";
	private final List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	/**
	 * Reads table calledlist again and shows it.
	 */
	public void updateList() {
		// Before attach or after detach there is no activity to reach the database or build the
		// adapter, so the list keeps what it showed.
		if (getActivity() == null) { return; }
		// Without clearing, each refresh would append the whole table again after the rows already
		// shown.
		entries.clear();
		Cursor cursor = ((calledListInterface) getActivity()).getDbHelper().getReadableDatabase().query(
				dbInterface.calledlist.TABLE_NAME, null, null, null, null, null, dbInterface.ORDER_BY_RULE);
		try {
			while (cursor.moveToNext()) {
				Map<String, Object> entry = new HashMap<String, Object>();
				for (String column : new String[] { dbInterface.calledlist.ROW_OPERATION, dbInterface.calledlist.ROW_CALLED_CONTACT,
						dbInterface.calledlist.ROW_CONTACT_NAME, dbInterface.calledlist.ROW_TIME }) {
					entry.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
				}
				// The operation column is read a second time as an int to pick the icon; any mode
				// other than 1, 2 or 5 gets 0 and so shows no image.
				entry.put(ICON, iconForMode(cursor.getInt(cursor.getColumnIndexOrThrow(dbInterface.calledlist.ROW_OPERATION))));
				entries.add(entry);
			}
		} finally {
			// Closed in finally, so a missing column (getColumnIndexOrThrow throws) still releases
			// the cursor.
			cursor.close();
		}
		setListAdapter(new SimpleAdapter(getActivity(), entries, R.layout.called_list_item,
				new String[] { ICON, dbInterface.calledlist.ROW_CALLED_CONTACT, dbInterface.calledlist.ROW_CONTACT_NAME, dbInterface.calledlist.ROW_TIME },
				new int[] { R.id.historyIcon, R.id.historyNumber, R.id.historyName, R.id.historyTime }));
	}

	private static int iconForMode(int mode) {
		switch (mode) {
		case 1: return R.drawable.ic_history_callback;
		case 2: return R.drawable.ic_history_redirect_and_gsm;
		case 5: return R.drawable.ic_history_gsm;
		default: return 0;
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// entries is the list the adapter shows, so position indexes the same row; the mode goes
		// on as the string read from the table.
		Map<String, Object> entry = entries.get(position);
		((calledListInterface) getActivity()).makeCallFromCalledList((String) entry.get(dbInterface.calledlist.ROW_OPERATION),
				(String) entry.get(dbInterface.calledlist.ROW_CALLED_CONTACT));
	}
}
