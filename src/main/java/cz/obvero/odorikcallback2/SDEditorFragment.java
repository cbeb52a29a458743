/*
 * Holds one speed dial in three fields set by setEditedAttributes, which has to run before the
 * view is made, because onCreateView copies them into the text fields and picks the button labels
 * from them. On each resume the fragment asks the activity whether a contact was just picked for
 * this editor and, if so, replaces the number field with the picked number. The host activity has
 * to implement sdEditorInterface, since every call to it goes through a cast of getActivity().
 */
package cz.obvero.odorikcallback2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits one speed dial, or a new one when its attributes are all null. Its buttons call the
 * activity's saveSDContact, removeSDContact and contactPickerSpeedDials (android:onClick).
 */
public class SDEditorFragment extends Fragment {

	public interface sdEditorInterface {
		void saveSDContact(View view);
		void removeSDContact(View view);
		void contactPickerSpeedDials(View view);
		boolean checkForSpeedDialContact(String contact);
		boolean pickContactToSpeedDialsEditor();
		String getPickedNumber();
	}

	private String shortcut, name, number;
	private View itsView = null;

	public void setEditedAttributes(String shortcut, String name, String number) {
		this.shortcut = shortcut;
		this.name = name;
		this.number = number;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		itsView = inflater.inflate(R.layout.fragment_sd_editor, container, false);
		((EditText) itsView.findViewById(R.id.sd_id)).setText(shortcut);
		((EditText) itsView.findViewById(R.id.sd_name)).setText(name);
		((EditText) itsView.findViewById(R.id.sd_contact)).setText(number);
		// Only shortcut decides: null labels the buttons create and cancel, otherwise save and
		// remove, even if name or number is set.
		boolean newEntry = shortcut == null;
		((Button) itsView.findViewById(R.id.btnSaveSD)).setText(newEntry ? R.string.sd_create_new_button : R.string.sd_save_button);
		((Button) itsView.findViewById(R.id.btnRemoveSD)).setText(newEntry ? R.string.sd_storno_button : R.string.sd_remove_button);
		return itsView;
	}

	/**
	 * Back from the contact picker: the picked number goes into the number field.
	 */
	@Override
	public void onResume() {
		super.onResume();
		sdEditorInterface activity = (sdEditorInterface) getActivity();
		if (activity.pickContactToSpeedDialsEditor()) {
			((EditText) itsView.findViewById(R.id.sd_contact)).setText(activity.getPickedNumber());
		}
	}
}
