package cz.obvero.odorikcallback2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main call screen: the mode's number fields, the line and public number spinners, the
 * credit and the call buttons. Its buttons call the activity's click handlers (android:onClick).
 */
public class MainFragment extends Fragment {

	/**
	 * What the main screen asks of its activity.
	 */
	public interface MainInterface {
		void updateGui(int mode, ViewGroup container);
		int getAppMode();
		String getPreviouslyTypedMyPhoneContact();
		String getPreviouslyTypedCalledContact();
		String getPreviouslyTypedCalleeContact();
		void storeMyPhoneContact(String contact);
		void storeCalledContact(String contact);
		void storeCalleeContact(String contact);
		void getCredit();
		void balanceClickHandler(View view);
		void callbackClickHandler(View view);
		void deleteEntryClickHandlerFrom(View view);
		void deleteEntryClickHandlerTo(View view);
		void contactClickHandlerCallee(View view);
		void contactClickHandlerCalled(View view);
		void showDialogWithRouteSettings(String message);
	}

	private View itsView = null;
	private String credit = null;
	private boolean creditCurrent = false;
	private String linesList = null;
	private String numbersList = null;
	private boolean viewMadeBefore = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		itsView = inflater.inflate(R.layout.fragment_main, container, false);
		return itsView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MainInterface activity = (MainInterface) getActivity();
		activity.updateGui(activity.getAppMode(), (ViewGroup) itsView);
		if (credit != null) { showCreditStatus(credit, creditCurrent); }
		// Back on screen after a tab switch: the balance is asked for again.
		if (viewMadeBefore) { activity.getCredit(); }
		viewMadeBefore = true;
	}

	/**
	 * The numbers the activity keeps (typed before, picked from the contacts, or handed in by an
	 * intent) go into the fields whenever the screen comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainInterface activity = (MainInterface) getActivity();
		displayMyPhoneNumber(activity.getPreviouslyTypedMyPhoneContact());
		displayCalleeNumber(activity.getPreviouslyTypedCalleeContact());
		displayCalledNumber(activity.getPreviouslyTypedCalledContact());
	}

	@Override
	public void onPause() {
		super.onPause();
		MainInterface activity = (MainInterface) getActivity();
		if (getTypedNumberMyPhone() != null) { activity.storeMyPhoneContact(getTypedNumberMyPhone()); }
		if (getTypedNumberCallFrom() != null) { activity.storeCalleeContact(getTypedNumberCallFrom()); }
		if (getTypedNumberToCall() != null) { activity.storeCalledContact(getTypedNumberToCall()); }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		itsView = null;
	}

	private String typed(int id) {
		View field = itsView == null ? null : itsView.findViewById(id);
		return field == null ? null : ((EditText) field).getText().toString();
	}

	private void display(int id, String number) {
		View field = itsView == null ? null : itsView.findViewById(id);
		if (field != null && number != null) { ((EditText) field).setText(number); }
	}

	/** null when the field is not on screen in this mode; likewise the two below */
	public String getTypedNumberMyPhone() { return typed(R.id.edPhoneMy); }
	public String getTypedNumberToCall() { return typed(R.id.edPhoneTo); }
	public String getTypedNumberCallFrom() { return typed(R.id.edPhoneFrom); }

	public void displayMyPhoneNumber(String number) { display(R.id.edPhoneMy, number); }
	public void displayCalleeNumber(String number) { display(R.id.edPhoneFrom, number); }
	public void displayCalledNumber(String number) { display(R.id.edPhoneTo, number); }

	public void showProgressbar() { setProgressVisibility(View.VISIBLE); }
	public void hideProgressbar() { setProgressVisibility(View.GONE); }

	private void setProgressVisibility(int visibility) {
		if (itsView != null) { itsView.findViewById(R.id.progressBar).setVisibility(visibility); }
	}

	/**
	 * current=false shows the last known value, marked as not current.
	 */
	public void showCreditStatus(String credit, boolean current) {
		this.credit = credit;
		this.creditCurrent = current;
		if (itsView != null) {
			((TextView) itsView.findViewById(R.id.credit))
					.setText(getString(current ? R.string.credit : R.string.credit_not_current, credit));
		}
	}

	/**
	 * Fills the line spinner: position 0 is the default line (doCallback then sends none), then
	 * the "id - number" items. null keeps the last list.
	 */
	public void updateLinesList(String list, SharedPreferences sharedPref) {
		if (list != null) { linesList = list; }
		if (itsView == null) { return; }
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.lines_default));
		if (linesList != null && linesList.length() != 0) { items.addAll(Arrays.asList(linesList.split(","))); }
		fillSpinner(R.id.edPhoneLines, items, sharedPref.getInt(getString(R.string.stored_lines_choice_id), 0));
	}

	/**
	 * Fills the public number spinner with the "number - label" items. null keeps the last list.
	 */
	public void updateNumbersList(String list, SharedPreferences sharedPref) {
		if (list != null) { numbersList = list; }
		if (itsView == null) { return; }
		List<String> items = new ArrayList<String>();
		if (numbersList != null && numbersList.length() != 0) { items.addAll(Arrays.asList(numbersList.split(","))); }
		fillSpinner(R.id.edPhoneFromSpinner, items, sharedPref.getInt(getString(R.string.stored_pbshnumbers_choice_id), 0));
	}

	private void fillSpinner(int id, List<String> items, int chosen) {
		Spinner spinner = (Spinner) itsView.findViewById(id);
		if (spinner == null) { return; }
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (chosen < items.size()) { spinner.setSelection(chosen); }
	}

	/**
	 * Shows the routes of a public number, one "source -> ringing" line each.
	 */
	public void showCallRoutes(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray routes = new JSONArray(json);
			for (int i = 0; i < routes.length(); i++) {
				JSONObject route = routes.getJSONObject(i);
				String source = route.getString("source_number");
				text.append("*".equals(source) ? getString(R.string.routes_any_caller) : source)
						.append(" -> ").append(route.getString("ringing_number")).append("\n");
			}
		} catch (JSONException e) {
			text.append(json);
		}
		((MainInterface) getActivity()).showDialogWithRouteSettings(text.toString().trim());
	}
}
