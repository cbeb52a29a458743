/*
 * Places calls in one of several modes: a callback ordered through a remote API or by SMS, a
 * direct call through the device dialer, or a call route set through the API followed by a direct
 * call. onCreate restores the mode and typed numbers from activity preferences, builds tab
 * fragments for the portrait or landscape layout, and starts background fetches of balance, lines,
 * speed dials and public numbers. Button and dialog handlers lead into executeHandler, which
 * checks the numbers and settings and then calls doCallback, doDirectCallAndAskForPermissionBefore
 * or doRedirectAndCall; AsyncTask inner classes report their replies on the UI thread. A static
 * stage field records a failed first attempt so switchAppToModeForStageTwo can retry once with the
 * standby method from preferences. Typed numbers are kept in instance fields, static fields and
 * SharedPreferences at once, and the handlers keep these copies in step.
 */
package cz.obvero.odorikcallback2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cz.obvero.odorikcallback2.action.BalanceAction;
import cz.obvero.odorikcallback2.action.CallbackAction;
import cz.obvero.odorikcallback2.action.CallrouteActions;
import cz.obvero.odorikcallback2.action.LinesAction;
import cz.obvero.odorikcallback2.action.SpeedDialsActions;
import cz.obvero.odorikcallback2.support.ObveroPrefs;
import cz.obvero.odorikcallback2.support.dbInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity, instantiated on each Obvero Callback app run.
 *
 */

public class ObveroActivity extends ActionBarActivity
implements MainFragment.MainInterface, CalledListFragment.calledListInterface, SpeedDialsFragment.speedDialsInterface, SDEditorFragment.sdEditorInterface,
PopupMenu.OnMenuItemClickListener
{

	/**
	 * Class logging tag.
	 */
	private static final String DEBUG_TAG="cz.obvero.odorikcallback2.ObveroActiviy";
	
	/**
	 * Application modes.
	 */
	private final static int APP_MODE_STANDARD_CALLBACK=1;
	/**
	 * Mode values are written into the called-list history as text and parsed back with
	 * Integer.parseInt in makeCallFromCalledList, and the history lookup in onCreate returns them,
	 * so changing these numbers would misread rows already stored.
	 */
	private final static int APP_MODE_REDIRECT_AND_CALL=2;
	/**
	 * Mode 3 is never kept after an intent start, because onCreate turns it into standard
	 * callback, and doCallback's case for it does nothing.
	 */
	private final static int APP_MODE_SKYPE_CALLBACK=3;
	private final static int APP_MODE_CALL_FORWARD=4;
	private final static int APP_MODE_DIRECT_CALL=5;
	
	/**
	 * Request code used by activitiy to call the contact picker intent.
	 */
	private final static int CONTACT_PICKER_REQUEST = 1001;
	
	/**
	 * Picker destinations tell onActivityResult, or onCreate after a recreation, which field
	 * receives a picked number. The value is written to preferences before the picker opens, since
	 * the activity can be destroyed while the picker is shown.
	 */
	private final static int CONTACT_PICKER_TO_NO_DESTINY = 0;
	private final static int CONTACT_PICKER_TO_SPEED_DIALS = 1;
	private final static int CONTACT_PICKER_TO_CALL_FROM = 2;
	private final static int CONTACT_PICKER_TO_CALL_TO = 3;
	private final static int CONTACT_PICKER_TO_CALL_MY = 4;
	
	/**
	 * Set by contactClickHandlerMy, contactClickHandlerCallee, contactClickHandlerCalled and
	 * contactPickerSpeedDials. onActivityResult and the intent branch of onCreate reset it to no
	 * destination after using it; pickContactToSpeedDialsEditor resets the speed-dial value.
	 */
	private int contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY;
	
	/**
	 * Modal dialog request codes (i.e. dlg ID)
	 */
	private final static int DLG_NO_VALID=0;
	/**
	 * Dialog ids go to showDialog and are built in onCreateDialog. The framework keeps each
	 * managed dialog once built, so its text is fixed from the first build;
	 * showDialogWithRouteSettings calls removeDialog first to force a rebuild with a new message.
	 */
	private final static int DLG_NO_VALID_TO_API_USE=1;
	private final static int DLG_NO_VALID_TO_ROUTE=2;
	private final static int DLG_NO_VALID_FOR_DIRECT_CALL=3;
	private final static int DLG_DATA_CONNECTIVITY_NEEDED=4;
	private final static int DLG_DATA_CONNECTIVITY_NEEDED_FOR_SKYPE_CALLBACK=5;
	private final static int DLG_DATA_CONNECTIVITY_NEEDED_FOR_CALL_ROUTING=6;
	private final static int DLG_SMS_SEND_CONFIRMATION=7;
	private final static int DLG_INSERT_SKYPE_CONTACT=8;
	private final static int DLG_REALLY_MAKE_CALLBACK=9;
	private final static int DLG_REALLY_MAKE_CALL_ROUTE=10;
	private final static int DLG_REALLY_REMOVE_ROUTE_SETTINGS=11;
	private final static int DLG_ROUTE_OVERVIEW=12;
	private final static int DLG_NO_APP_FOR_DIRECT_CALL_IN_DEVICE=13;
	private final static int DLG_DATA_CONNECTIVITY_NEEDED_FOR_SPEED_DIALS=14;
	private final static int DLG_CALLED_NUMBER_MISSING=15;
	private final static int DLG_CALLEE_NUMBER_MISSING=16;
	private final static int DLG_CALLEE_NUMBER_RAC_MISSING=17;
	private final static int DLG_MY_NUMBER_MISSING=18;
	
	/**
	 * Retry stages. OFF means no retry is pending, ONE is set when the app was opened by an intent
	 * carrying a number, and TWO means the first attempt failed and the standby method should run.
	 * Failure handlers move ONE to TWO and TWO to OFF, so one intent start gets at most one retry.
	 */
	private final static int APP_IN_STAGE_OFF=0;
	private final static int APP_IN_STAGE_ONE=1;
	private final static int APP_IN_STAGE_TWO=2;
	
	/**
	 * These tags are passed to TabListener when fragments are added and looked up with
	 * findFragmentByTag in onCreate to remove fragments left over from the other orientation.
	 */
	public final static String MainFragmentTag="Main";
	public final static String SDEditorFragmentTag="sdeditor";
	public final static String CalledListFragmentTag="Called";
	public final static String QuickContactsFragmentTag="quick";
	
	/**
	 * The current call mode. It is saved under stored_app_mode by onSaveInstanceState,
	 * contactClickHandler, contactPickerSpeedDials and onMenuItemClick, and onCreate reads it back
	 * from there.
	 */
	private int app_mode=APP_MODE_STANDARD_CALLBACK;
	/**
	 * Static, so the retry stage survives a recreation of the activity within the same process.
	 */
	private static int stage=APP_IN_STAGE_OFF;

	/**
	 * CallbackOverSMS stores the two numbers here because tryToOrderCallbackViaSMS may run later,
	 * from the confirmation dialog or from the SEND_SMS permission result, and receives no
	 * arguments.
	 */
	private String caller_for_dialog=null;		//a bit hacky method for storing data from onCreateDialog
	private String called_for_dialog=null;      //workaround storing and using the data from AsyncCallbackOverObveroAPI   
	
	/**
	 * Static last accepted numbers for the to, from and my fields. The getPreviouslyTyped getters
	 * hand them to the screen and blank them when they contain anything but digits, #, * or +;
	 * TabListener refreshes them when the main tab is left.
	 */
	private static String previouslyTypedContactTo=""; //to keep typed from&to numbers
	private static String previouslyTypedContactFrom=""; //through onCreate(), onPause(), onResume() & onMenuItemClick() calls
	private static String previouslyTypedContactMy="";
	
	/**
	 * Assigned in landscape onCreate or by TabListener when a tab is first selected. Many handlers
	 * call mainFragment directly, so they rely on it having been assigned first.
	 */
	public MainFragment mainFragment=null;
	public SpeedDialsFragment speedDialsFragment=null;
	public CalledListFragment calledListFragment=null;
	public SDEditorFragment sdEditorFragment=null;
		
	/**
	 * Created at the start of onCreate; every settings check and every credential passed to a task
	 * goes through this wrapper.
	 */
	private volatile ObveroPrefs prefs=null;                //we're using ObveroPrefs wrapper class for obtaining Obvero-specific settings 
	
	/**
	 * Most onPostExecute methods set this to false on a "local_exception" reply and to true for
	 * other replies. doCallback, doForward, doRedirectAndCall, saveSDContact and removeSDContact
	 * read it to pick the network path, the SMS path or a no-connectivity dialog.
	 */
	private volatile boolean networkIsPresent=true;        //flag informing that no mobile network is available  
	
	/**
	 * Working numbers of the current call: callFrom mirrors the from field, callTo the to field
	 * and callMy the my-phone field. callTo is also used to carry a number into
	 * onRequestPermissionsResult.
	 */
	private volatile String callFrom=""; 
	private volatile String callTo=""; 
	private volatile String callMy="";
	 
	/**
	 * Holds a picked number when no field destination applies, such as a speed-dial pick.
	 * getPickedNumber returns it once and empties it.
	 */
	private volatile String somePickedNumber="";

	/**
	 * Created on first use by getDbHelper and closed and cleared in onStop, so the next use after
	 * a stop opens a new helper.
	 */
	private dbInterface dbHelper=null;
	
	/**
	 * Message for DLG_ROUTE_OVERVIEW; it must be set before the dialog is built, which
	 * showDialogWithRouteSettings does.
	 */
	private volatile String anyMessage="";
	
	private Handler messageHandler=null;
	
	/**
	 * Runtime permission request codes.
	 */
	private final int REQUEST_CODE_FOR_SEND_SMS_PERMISSION=121;
	/**
	 * Each code is matched in onRequestPermissionsResult. A grant under the on-start contacts code
	 * has no case there, so it starts no follow-up action.
	 */
	private final int REQUEST_CODE_FOR_CALL_PHONE_PERMISSION=122;
	private final int REQUEST_CODE_FOR_READ_CONTACTS_PERMISSION=123;
	private final int REQUEST_CODE_FOR_READ_CONTACTS_PERMISSION_ON_START=124;
	
	public ObveroActivity() {
		super();
	}

	/**
	 * Maps a mode to the text shown as the first tab title in portrait or as the action bar title
	 * in landscape. For example mode 5 gives change_mode_direct_call, and any value outside 1 to 5
	 * gives the undefined-error string.
	 */
	private String getTitleByAppMode(int mode) {
		String title;
		switch (mode) {
		case APP_MODE_STANDARD_CALLBACK: title=getString(R.string.change_mode_standard_callback); break;
		case APP_MODE_REDIRECT_AND_CALL: title=getString(R.string.change_mode_redirect_and_call); break;
		case APP_MODE_SKYPE_CALLBACK: title=getString(R.string.change_mode_skype_callback); break;
		case APP_MODE_CALL_FORWARD: title=getString(R.string.change_mode_call_forward); break;
		case APP_MODE_DIRECT_CALL: title=getString(R.string.change_mode_direct_call); break;
		default: title=getString(R.string.change_mode_undefined_error_case); break;
		}
		return title;
	}
	
	/**
	 * Sets app_mode from the default call method in preferences. The actual-mode value, and any
	 * value matching none of the three strings, leave app_mode unchanged, so only callback, direct
	 * call and redirect-and-call can be chosen here.
	 */
	private void switchAppToDefaultMode() {
		String defaultCallMethod=prefs.getDefaultCallMethod();
		if (!defaultCallMethod.equals(getString(R.string.call_method_actual_mode))) {
			if (defaultCallMethod.equals(getString(R.string.call_method_callback_mode))) {
				app_mode=APP_MODE_STANDARD_CALLBACK;
			} else if (defaultCallMethod.equals(getString(R.string.call_method_direct_call_mode))) {
				app_mode=APP_MODE_DIRECT_CALL;
			} else if (defaultCallMethod.equals(getString(R.string.call_method_redirect_and_call))) {
				app_mode=APP_MODE_REDIRECT_AND_CALL;
			}
		}
	}
	
	/*
	 * OVERRIDEN METHODS OF THE ACTIVITIY CYCLE ****************************************
	 */
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// The layout decides the orientation: onCreate checks which container view exists after
		// setContentView and builds the fragments and tabs for that layout.
		super.onCreate(savedInstanceState);
		// Set when a main fragment is found by tag but not in the unique_content container, so it
		// is removed in the same transaction that adds the new one.
		boolean oldMainFragmentToRemove=false;
		setContentView(R.layout.container);
		
		prefs = new ObveroPrefs(this); 		
		Intent intent = getIntent();
		
		// Mode and picker destination come from preferences, not the Bundle, because
		// contactClickHandler writes them there before leaving for the picker. A saved destination
		// only holds for a recreation; a fresh start has none.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		// Mode and picker destination are read from preferences rather than the Bundle, because
		// contactClickHandler and onSaveInstanceState write them there.
		app_mode = sharedPref.getInt(getString(R.string.stored_app_mode),APP_MODE_STANDARD_CALLBACK); 
		contact_picker_destiny = savedInstanceState==null ? CONTACT_PICKER_TO_NO_DESTINY : sharedPref.getInt(getString(R.string.stored_contact_picker),CONTACT_PICKER_TO_NO_DESTINY);
		
		// Typed numbers come from preferences too. The store methods commit each change at once,
		// so the values outlive the process; the Bundle entries written by onSaveInstanceState are
		// not read here.
		callFrom = sharedPref.getString(getString(R.string.stored_typed_contact_from), "");
		callTo = sharedPref.getString(getString(R.string.stored_typed_contact_to), "");
		callMy = sharedPref.getString(getString(R.string.stored_typed_contact_my), "");
		
		// The static copies are filled so the getPreviouslyTyped getters return these numbers when
		// fragment views are built later.
		previouslyTypedContactTo=callTo;
		previouslyTypedContactFrom=callFrom;
		previouslyTypedContactMy=callMy;
		
	    Log.w("callFrom po onCreate",callFrom);		
	    Log.w("callTo po onCreate",callTo);
	    Log.w("callMy po onCreate",callMy);
	    
	    Log.w("onCreate ObveroActivity","created");
	    		
		// Intent data means the app was opened with a number, for example a tel: URI.
		// getSchemeSpecificPart of "tel:123-456" is "123-456", and removing dashes gives "123456".
		// The pending picker destination decides which field receives it, and with no destination
		// it goes to the to field.
		if(intent.getData()!=null) {
			 //Ziskat cislo na ktere se bude zvonit z intentu.
			if (contact_picker_destiny==CONTACT_PICKER_TO_CALL_FROM) {
				callFrom=intent.getData().getSchemeSpecificPart();
				if (callFrom!=null) { callFrom=callFrom.replaceAll("-", ""); previouslyTypedContactFrom=callFrom; }
				contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY;
			} else
			if (contact_picker_destiny==CONTACT_PICKER_TO_CALL_TO){
			callTo=intent.getData().getSchemeSpecificPart();
			if (callTo!=null) { callTo=callTo.replaceAll("-", ""); previouslyTypedContactTo=callTo; }
			contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY;
			} else
		    if (contact_picker_destiny==CONTACT_PICKER_TO_CALL_MY) {
				callMy=intent.getData().getSchemeSpecificPart();
				if (callMy!=null) { callMy=callMy.replaceAll("-", ""); previouslyTypedContactMy=callMy; }
				contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY;
		    } else
		    	if(contact_picker_destiny==CONTACT_PICKER_TO_NO_DESTINY) {
					callTo=intent.getData().getSchemeSpecificPart();
					if (callTo!=null) { callTo=callTo.replaceAll("-", ""); previouslyTypedContactTo=callTo; }
					contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY;
		    	}
			// Marks an intent-started call, so a failure in the chosen mode can move to stage TWO
			// and retry once with the standby method.
			stage=APP_IN_STAGE_ONE;

			//pouzij nastaveni z historie
			if (prefs.getUseLastCallMethodFromHistorySettings()) {
			  // The history lookup returns the mode last used for this number. A result of 0 means
			  // nothing was found, and then the default method from preferences applies.
			  SQLiteDatabase db=getDbHelper().getWritableDatabase();
			  int new_mode=dbHelper.getLatestAppModeForNumberFromHistory(db, callTo);
			  if (new_mode!=0) { app_mode=new_mode; } else { switchAppToDefaultMode(); }
			} else {
			  //pouzij defaultni volbu z predvoleb
			  switchAppToDefaultMode();
			}
			//pokud by vysledkem bylo Skype volani,
			//tak se vrat k Standard Callback
			if (app_mode==APP_MODE_SKYPE_CALLBACK){
					// Mode 3 has no working path in doCallback, so it is replaced before the call
					// runs.
					app_mode=APP_MODE_STANDARD_CALLBACK;
		        }
		}
		
		// Landscape layout: the main fragment sits directly in unique_content next to the tabs,
		// and only the speed-dial and called-list tabs are added.
		if(findViewById(R.id.fragment_container_landscape)!=null) 
		{ 
			// A fragment still in unique_content from a recreation is replaced by a fresh
			// MainFragment, which keeps a single main fragment and sets mainFragment to the new
			// one.
			Fragment oldMainFragment=getSupportFragmentManager().findFragmentById(R.id.unique_content);
			FragmentTransaction tr;
			if (oldMainFragment==null) {
				
				// A main fragment known only by its tag, such as one left from the portrait tab,
				// is removed in the same transaction that adds the new one.
				oldMainFragment=getSupportFragmentManager().findFragmentByTag(MainFragmentTag);
				if (oldMainFragment==null) {
					mainFragment=new MainFragment();
					}else { mainFragment=new MainFragment();
							 oldMainFragmentToRemove=true; }
					tr=getSupportFragmentManager().beginTransaction();
					if (oldMainFragmentToRemove) { tr.remove(oldMainFragment); }
					tr.add(R.id.unique_content,mainFragment,MainFragmentTag);
					tr.commit();					
				} else { //nalezen stary fragment, nahrad ho novym
						mainFragment=new MainFragment();
						FragmentTransaction trans=getSupportFragmentManager().beginTransaction();
						trans.remove(oldMainFragment);
						trans.add(R.id.unique_content,mainFragment,MainFragmentTag);
						trans.commit();								
					}
			
			//"smaz" navic (pripadne) nastavene fragmenty pro portrait mode
			Fragment oldSpeedDialsFragment=getSupportFragmentManager().findFragmentByTag(QuickContactsFragmentTag);
			Fragment oldCalledListFragment=getSupportFragmentManager().findFragmentByTag(CalledListFragmentTag);
			// Speed-dial and called-list fragments from a previous layout are removed; the
			// TabListeners create new ones when their tabs are selected and store them in the
			// activity fields.
			if (oldSpeedDialsFragment!=null)
					{
						tr=getSupportFragmentManager().beginTransaction();
						tr.remove(oldSpeedDialsFragment); tr.commit();
					}
			if (oldCalledListFragment!=null)
					{	
						tr=getSupportFragmentManager().beginTransaction();
						tr.remove(oldCalledListFragment); tr.commit();
					}
	
	        // Tab navigation is used in both layouts; in landscape the title is hidden here, and
	        // updateGui later shows the mode title in the action bar.
	        ActionBar actionbar = getSupportActionBar();
	        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	        actionbar.setDisplayShowTitleEnabled(false);

	        ActionBar.Tab tab = actionbar.newTab()
	                           .setText(getString(R.string.tab_title_quick_contacts))
	                           .setTabListener(new TabListener<SpeedDialsFragment>(this, QuickContactsFragmentTag, SpeedDialsFragment.class));
            actionbar.addTab(tab);

            tab = actionbar.newTab()
                           .setText(getString(R.string.tab_title_in_portrait_mode)) 
                           .setTabListener(new TabListener<CalledListFragment>(this, 
                    		   CalledListFragmentTag, CalledListFragment.class));
            actionbar.addTab(tab);        
            
            // Asking for contacts access at start lets the history rows get contact names without
            // asking in the middle of a call.
            getReadContactsPermission();
		}
		else if(findViewById(R.id.fragment_container_portrait)!=null) 
		{ 
			//"smaz" navic (pripadne) nastaveny fragment editoru SD
			Fragment sdEditFrag=getSupportFragmentManager().findFragmentByTag(SDEditorFragmentTag);
			// The speed-dial editor lives in sdlist_content; an editor left from before the
			// recreation is removed before the tabs are built.
			if (sdEditFrag!=null) { getSupportFragmentManager().beginTransaction().remove(sdEditFrag).commit(); }
			
			//"smaz" navic (pripadne) nastavene fragmenty pro landscape mode
			Fragment oldMainFragment=getSupportFragmentManager().findFragmentByTag(MainFragmentTag);
			Fragment oldSpeedDialsFragment=getSupportFragmentManager().findFragmentByTag(QuickContactsFragmentTag);
			Fragment oldCalledListFragment=getSupportFragmentManager().findFragmentByTag(CalledListFragmentTag);
			
			// Portrait removes every tagged fragment left over; the three TabListeners then add
			// fresh fragments as their tabs are selected and assign mainFragment,
			// speedDialsFragment and calledListFragment.
			if (oldMainFragment!=null)
					{
						FragmentTransaction tr=getSupportFragmentManager().beginTransaction();
						tr.remove(oldMainFragment); tr.commit();
					}
			if (oldSpeedDialsFragment!=null)
			        {
			        	FragmentTransaction tr=getSupportFragmentManager().beginTransaction();
			        	tr.remove(oldSpeedDialsFragment); tr.commit();
			        }
			if (oldCalledListFragment!=null)
	                {
	                	FragmentTransaction tr=getSupportFragmentManager().beginTransaction();
	                	tr.remove(oldCalledListFragment); tr.commit();
	                }

	        // V portrait mode je tab navigation
			ActionBar actionbar = getSupportActionBar();
	        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	        actionbar.setDisplayShowTitleEnabled(false);
		        
		    // The first tab carries the mode title; updateGui keeps it current through getTabAt(0)
		    // after a mode change.
		    ActionBar.Tab tab = actionbar.newTab()
		          	        .setText(getTitleByAppMode(app_mode))
		                    .setTabListener(new TabListener<MainFragment>(this, MainFragmentTag, MainFragment.class));
		    actionbar.addTab(tab);
		
		    tab = actionbar.newTab()
		    			   .setText(getString(R.string.tab_title_quick_contacts))
		                   .setTabListener(new TabListener<SpeedDialsFragment>(this, QuickContactsFragmentTag, SpeedDialsFragment.class));
		    actionbar.addTab(tab);
		
		    tab = actionbar.newTab()
		                   .setText(getString(R.string.tab_title_in_portrait_mode))
		                   .setTabListener(new TabListener<CalledListFragment>(this, CalledListFragmentTag, CalledListFragment.class));
		    actionbar.addTab(tab);
		    
		    getReadContactsPermission();
		}

		//app started by an intent with a number and no saved state: run the call once the user confirms it
		if (!callTo.equals("") && !callFrom.equals("") && intent.getData()!=null && savedInstanceState==null) {
				  if (app_mode==APP_MODE_STANDARD_CALLBACK) { //je nastaven standardni callback
					  if (prefs.isValid()) {
							showDialog(DLG_REALLY_MAKE_CALLBACK);  
						    }else { showDialog(DLG_NO_VALID); }
				  } else
					  if (app_mode==APP_MODE_CALL_FORWARD) { //presmerovani vyzaduje Obvero API
						  if (prefs.isValidForObveroAPI()) {
							  if (prefs.isValidForRoutingAndParallelRinging())
							  	  {
								 	  showDialog(DLG_REALLY_MAKE_CALL_ROUTE);
							      } else { 
							    	  	  showDialog(DLG_NO_VALID_TO_ROUTE); 
							      	 }
						  	  } else { showDialog(DLG_NO_VALID_TO_API_USE); }
					  } else
							  if (app_mode==APP_MODE_DIRECT_CALL) {
								  // Direct call only needs the direct-call settings; its
								  // confirmation uses the same callback dialog, whose yes button
								  // runs executeHandler for the current mode.
								  if (prefs.isValidForDirectCall()) {
									  showDialog(DLG_REALLY_MAKE_CALLBACK); }
								  else { showDialog(DLG_NO_VALID_FOR_DIRECT_CALL); //nejsou-li nastaveny potrebne udaje, dialog 
								  }
							  } else
								  if (app_mode==APP_MODE_REDIRECT_AND_CALL) {
									  // Redirect-and-call needs the direct-call, API and routing
									  // settings, checked in that order, so the first missing
									  // group decides which dialog appears.
									  if (prefs.isValidForDirectCall()) {
										  if (prefs.isValidForObveroAPI()) {
											  if (prefs.isValidForRoutingAndParallelRinging())
											  {
												  showDialog(DLG_REALLY_MAKE_CALLBACK);
											  } else { showDialog(DLG_NO_VALID_TO_ROUTE); 
											  }
									      }
										  else
										  { showDialog(DLG_NO_VALID_TO_API_USE); 
										  }
									  } else { showDialog(DLG_NO_VALID_FOR_DIRECT_CALL);
									  }			  
								  }
		} 
        // With valid credentials four fetches start; AsyncTask.execute runs them one after another
        // on one background thread, and each onPostExecute updates the main or speed-dial
        // fragment. Without valid credentials only the welcome dialog is shown.
        if (!prefs.isValid()) {
	    	  showDialog(DLG_NO_VALID);
		  }
	  	else  {	 
	  		  new AsyncBalance().execute(new String[] { prefs.getUser(), prefs.getPassword() });
	  		  new AsyncGetLines().execute(new String[] { prefs.getUser(), prefs.getPassword() });
	  		  new AsyncGetSpeedDials().execute(new String[] { prefs.getUser(), prefs.getPassword() });
	  		  new AsyncGetPublicAndSharedNumbers().execute(new String[] { prefs.getUser(), prefs.getPassword() });
	  		  }
      }
	
	 
	@Override
	public void onResume()
	{
	  Log.w("onResume","resumed");
	  super.onResume();
	}
	
	@Override
	public void onStop()
	{
	  Log.w("onStop","stopped");
	  super.onStop();
	  // The database helper is closed on each stop and recreated by getDbHelper on the next use.
	  if (dbHelper!=null) { dbHelper.close(); dbHelper=null; }
	}
	
	/**
	 * Commits the my-phone number to preferences and updates the instance and static copies, so
	 * preferences, callMy and the static field agree after each call.
	 */
	@Override
	public void storeMyPhoneContact(String contact){
		Log.w("storeMyPhoneContact","update");
		  SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		  SharedPreferences.Editor editor=sharedPref.edit();
		  editor.putString(getString(R.string.stored_typed_contact_my), contact);
		  editor.commit();
		  callMy=contact; previouslyTypedContactMy=contact; 
	}

	/**
	 * Same as storeMyPhoneContact for the to field: preferences key stored_typed_contact_to,
	 * callTo and the static to copy.
	 */
	@Override
	public void storeCalledContact(String contact){
		  Log.w("storeMyCalledContact","update");
		  SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		  SharedPreferences.Editor editor=sharedPref.edit();
		  editor.putString(getString(R.string.stored_typed_contact_to), contact);
		  editor.commit();
		  callTo=contact; previouslyTypedContactTo=contact;
	}
	
	/**
	 * Same pattern for the from field, writing stored_typed_contact_from, callFrom and the static
	 * from copy.
	 */
	@Override
	public void storeCalleeContact(String contact){
		  Log.w("storeMyCalleeContact","update");
		  SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		  SharedPreferences.Editor editor=sharedPref.edit();
		  editor.putString(getString(R.string.stored_typed_contact_from), contact);
		  editor.commit();
		  callFrom=contact; previouslyTypedContactFrom=contact;
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		
		// Mode and picker destination go to preferences, because onCreate reads them from there
		// and not from the Bundle.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(getString(R.string.stored_app_mode), app_mode);
		editor.putInt(getString(R.string.stored_contact_picker), contact_picker_destiny);
		editor.commit();
		
		// The fragment getters may return null; a null value falls back to the static copy, and
		// when both are null nothing is put into the Bundle for that field.
		String typed_my_number=mainFragment.getTypedNumberMyPhone();
		String typed_to=mainFragment.getTypedNumberToCall();
		String typed_from=mainFragment.getTypedNumberCallFrom();
		
		if (typed_my_number!=null) { savedInstanceState.putString(getString(R.string.stored_typed_contact_my), typed_my_number); } 
		else if (previouslyTypedContactMy!=null) { savedInstanceState.putString(getString(R.string.stored_typed_contact_my), previouslyTypedContactMy); } 			
		if (typed_to!=null) { savedInstanceState.putString(getString(R.string.stored_typed_contact_to), typed_to); } 
		else if (previouslyTypedContactTo!=null) { savedInstanceState.putString(getString(R.string.stored_typed_contact_to), previouslyTypedContactTo); }
		if (typed_from!=null) { savedInstanceState.putString(getString(R.string.stored_typed_contact_from), typed_from); } 
		else if (previouslyTypedContactFrom!=null) { savedInstanceState.putString(getString(R.string.stored_typed_contact_from), previouslyTypedContactFrom); }
		
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/*
	 * HANDLERY OBSLUHY GUI ELEMENTU*************************************************************
	 */

	public void deleteEntryClickHandlerMy(View view) {
				// Clears the my-phone number on screen, in callMy, in the static copy and in
				// preferences.
				mainFragment.displayMyPhoneNumber("");
				callMy="";
				previouslyTypedContactMy="";
				storeMyPhoneContact("");
	}
	
	/**
	 * Clears the from number in the same four places.
	 */
	@Override
	public void deleteEntryClickHandlerFrom(View view) {
				mainFragment.displayCalleeNumber("");
				callFrom="";
				previouslyTypedContactFrom="";
			    storeCalleeContact("");
	}
	
	/**
	 * Clears the to number in the same four places.
	 */
	@Override
	public void deleteEntryClickHandlerTo(View view) {
        mainFragment.displayCalledNumber("");
        callTo="";
		previouslyTypedContactTo="";
        storeCalledContact("");
    }
	
	/**
	 * The destination must be set before contactClickHandler, because that method writes it to
	 * preferences before leaving for the picker.
	 */
	public void contactClickHandlerMy(View view) {
		contact_picker_destiny=CONTACT_PICKER_TO_CALL_MY;
		contactClickHandler(view);
	}
	
	@Override
	public void contactClickHandlerCallee(View view) {
		contact_picker_destiny=CONTACT_PICKER_TO_CALL_FROM;
		contactClickHandler(view);
	}

	@Override
	public void contactClickHandlerCalled(View view) {
			contact_picker_destiny=CONTACT_PICKER_TO_CALL_TO;
			contactClickHandler(view);
	}
		
	/**
	 * Stores the current mode and picker destination and opens the contact picker.
	 */
	public void contactClickHandler(View view) {
			// Mode and destination are committed before the picker opens, because the activity may
			// be destroyed while the picker is shown and onCreate restores both from preferences.
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(getString(R.string.stored_app_mode), app_mode);
			editor.putInt(getString(R.string.stored_contact_picker), contact_picker_destiny);
			editor.commit();
			
			// By default the picker returns a phone row, whose number onActivityResult reads
			// directly. With the alternative setting it returns a contact, and onActivityResult
			// then queries that contact's first phone row.
			if(!prefs.getChangeChooseContactBehaviorSettings()) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
		    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
			} else {
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST); }
	}
	
	@Override
	public int getAppMode() {
		return app_mode;
	}
	
	/**
	 * Returns the static my-phone number only when it consists of digits, #, * or +; null or other
	 * text is replaced by "" in the static field as well. For example "+44123" is returned, while
	 * "12 34" is blanked because of the space.
	 */
	@Override
	public String getPreviouslyTypedMyPhoneContact() {
		if (previouslyTypedContactMy==null) { previouslyTypedContactMy=""; return previouslyTypedContactMy; } 
		else 
			if (previouslyTypedContactMy.matches("[0-9#*+]+")) 
			{ return previouslyTypedContactMy; } 
		    else 
		       	{previouslyTypedContactMy=""; return previouslyTypedContactMy; } 
	}
	
	/**
	 * Applies the same rule to the static to number, blanking the stored value when it does not
	 * match.
	 */
	@Override
	public String getPreviouslyTypedCalledContact() {
		if (previouslyTypedContactTo==null) { previouslyTypedContactTo=""; return previouslyTypedContactTo; } 
		else 
			if (previouslyTypedContactTo.matches("[0-9#*+]+")) 
			{ return previouslyTypedContactTo; } 
		    else 
		       	{previouslyTypedContactTo=""; return previouslyTypedContactTo; } 
	}
	
	/**
	 * Applies the same rule to the static from number.
	 */
	@Override
	public String getPreviouslyTypedCalleeContact() {
		if (previouslyTypedContactFrom==null) { previouslyTypedContactFrom=""; return previouslyTypedContactFrom; } 
		else 
			if (previouslyTypedContactFrom.matches("[0-9#*+]+")) 
			{ return previouslyTypedContactFrom; } 
		    else 
		       	{previouslyTypedContactFrom=""; return previouslyTypedContactFrom; }
	}
	
	/**
	 * Refreshes the balance shown on screen; unlike balanceClickHandler it does not check the
	 * credentials before starting the task.
	 */
	@Override
	public void getCredit() {
    	  mainFragment.showProgressbar();
    	  new AsyncBalance().execute(new String[] { prefs.getUser(), prefs.getPassword() });
	}
	
	/**
	 * Obsluha (ziskani) obnoveni uctu z Obvero API
	 * 		  pomoci AsynchTask
	 * 
	 * @param view
	 */
	@Override
	public void balanceClickHandler(View view) {
		  // Without valid base settings the welcome dialog is shown instead; otherwise the
		  // progress bar shows and AsyncBalance hides it when its reply arrives.
		  if (!prefs.isValid()) { showDialog(DLG_NO_VALID); }
		  else {
					  mainFragment.showProgressbar();
					  new AsyncBalance().execute(new String[] { prefs.getUser(), prefs.getPassword() });
			    }
	   }
	
	/**
	 * Reads shortcut, name and number from the clicked row's parent view and opens the editor in
	 * sdlist_content on the back stack, so Back returns to the list. sdEditorFragment is kept so
	 * saveSDContact and removeSDContact can remove the editor.
	 */
	public void editSDClickHandler(View view) {
		View parent = (View) view.getParent();
		if (parent!=null) {
			String shortcut=(String) ((TextView) parent.findViewById(R.id.contactShortcut)).getText();
			String name=(String) ((TextView) parent.findViewById(R.id.contactName)).getText();
			String number=(String) ((TextView) parent.findViewById(R.id.contactNumber)).getText();
			
			SDEditorFragment editor=new SDEditorFragment();
			editor.setEditedAttributes(shortcut, name, number);
			FragmentManager fm=getSupportFragmentManager();
			FragmentTransaction ft=fm.beginTransaction();
			ft.replace(R.id.sdlist_content, editor, SDEditorFragmentTag);
			ft.addToBackStack(null);
			ft.commit();
			sdEditorFragment=editor;
		}
		
	}
	
	/**
	 * In direct-call mode the from field is not read or stored, so the callback number kept from
	 * other modes is left as it was. The typed numbers are committed before executeHandler reads
	 * them again.
	 */
	@Override
	public void callbackClickHandler(View view) {
		
		if (app_mode!=APP_MODE_DIRECT_CALL) { callFrom=mainFragment.getTypedNumberCallFrom(); }
		callTo=mainFragment.getTypedNumberToCall();   
		
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(getString(R.string.stored_typed_contact_to), callTo);
		if (app_mode!=APP_MODE_DIRECT_CALL) { editor.putString(getString(R.string.stored_typed_contact_from), callFrom); }
		editor.commit();
		
		executeHandler(view);		
	}
	
	/**
	 * Removing all conditioned routes needs the API credentials and routing settings; the
	 * confirmation then runs AsyncDelAllConditionedRoutes with callFrom and callTo.
	 */
	public void stornoClickHandler(View view){
		if (!prefs.isValidForObveroAPI()) { showDialog(DLG_NO_VALID_TO_API_USE); }
	    else {
	       	 if (prefs.isValidForRoutingAndParallelRinging()) {
	       		 // Removing all conditioned routes needs the public number in the from field.
	       		 // Without one, the missing routing settings dialog is shown instead.
	       		 if (!callFrom.equals("")) { showDialog(DLG_REALLY_REMOVE_ROUTE_SETTINGS); }
	       		 else { showDialog(DLG_NO_VALID_TO_ROUTE); }
	       	 } else { 
	       			 showDialog(DLG_NO_VALID_TO_ROUTE);
	       	 	    }
	    }
	}
	
	/**
	 * Retries a failed call with the standby call method from the settings.
	 */
	private boolean switchAppToModeForStageTwo() {
	    // Acts only in stage TWO. For the direct-call or callback standby method it checks that
	    // mode's settings, waits 1.5 seconds on the calling thread, switches app_mode, redraws the
	    // screen and starts the call with the static last-typed numbers, returning true. A failed
	    // settings check shows a dialog and leaves stage at TWO.
	    boolean progress=false;
		if (stage==APP_IN_STAGE_TWO){
			String standbyMode=prefs.getStandbyCallMethod();
			
			if (standbyMode.equals(getString(R.string.call_method_direct_call_mode))) 
			{
				if(prefs.isValidForDirectCall()==true) {
											  
				    // Thread.sleep blocks whichever thread calls this method, here the UI thread,
				    // for 1.5 seconds before the retry; an interruption only logs and the retry
				    // goes ahead.
				    try { Thread.sleep(1500, 0); } 
				    catch (InterruptedException ex) { 
					                                 Log.w("cz.obvero.androidcallback.ObveroActivity.switchaAppToModeForStageTwo()",
											                   "thread sleep failed !");  
				    								}
		
					app_mode=APP_MODE_DIRECT_CALL;
					updateGui(app_mode,null);				  
					doDirectCallAndAskForPermissionBefore(previouslyTypedContactTo);
					progress=true;
					
				} else { progress=false; showDialog(DLG_NO_VALID_FOR_DIRECT_CALL); }
						
				
			} else if (standbyMode.equals(getString(R.string.call_method_callback_mode))) 
				{
					
					 if (prefs.isValid()){

				   try { Thread.sleep(1500, 0); } 
				   catch (InterruptedException ex) { 
					                                Log.w("cz.obvero.androidcallback.ObveroActivity.switchaAppToModeForStageTwo()",
					                                      "thread sleep failed !"); 
					                               }
						 				
					app_mode=APP_MODE_STANDARD_CALLBACK;
					updateGui(app_mode,null);
					doCallback(previouslyTypedContactFrom,previouslyTypedContactTo);
					progress=true;
					
				} else {progress=false; showDialog(DLG_NO_VALID); }
						
		    	   } else if (standbyMode.equals(getString(R.string.call_method_do_nothing))) {
					 // The do-nothing method ends the retry sequence. A standby value matching
					 // none of the three strings leaves stage at TWO and returns false.
					 stage=APP_IN_STAGE_OFF; progress=false;  }
	    }
		// The stage stays TWO during a retry; doDirectCall sets it to OFF when a dialer app is
		// found, and failure handlers move TWO to OFF, so a second failure does not retry again.
		return progress;
    }
	
	/**
	 * Stores the typed numbers, checks them and starts the call in the current app mode.
	 * 
	 * @param view
	 */
	public void executeHandler(View view) {
		
        // nastaveni podle zadanych udaju
        EditText tmp=(EditText) findViewById(R.id.edPhoneFrom);
        // Fields missing from the current layout make findViewById return null and are skipped, so
        // only the visible fields overwrite the stored numbers.
        if (tmp!=null) { 
		storeCalleeContact(tmp.getText().toString());
        }
		
        tmp=(EditText) findViewById(R.id.edPhoneTo);
        if (tmp!=null) { 
        storeCalledContact(tmp.getText().toString());
        }
        
        tmp=(EditText) findViewById(R.id.edPhoneMy);
        if (tmp!=null) { 
        storeMyPhoneContact(tmp.getText().toString());
        }
        
		// Trimmed copies are used for the checks; an empty string counts as a missing number.
		String to = callTo.trim();
		String from = null;
		if (callFrom != null) from = callFrom.trim();
		String my=callMy.trim();
	
		// Redirect-and-call checks the my number first, so with an empty my field the
		// missing-number dialog appears before anything else is checked.
		if (my.length() == 0 && app_mode==APP_MODE_REDIRECT_AND_CALL) { showDialog(DLG_MY_NUMBER_MISSING); }
		else
			if (my.length()!=0 && app_mode==APP_MODE_REDIRECT_AND_CALL) {
			 SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);	
			 
			 // The stored choice is the spinner text "number - label" built by
			 // AsyncGetPublicAndSharedNumbers. The part before the first '-' is used with spaces
			 // removed, e.g. "123 456 - vaše" gives "123456". With none chosen, from is empty.
			 from=sharedPref.getString(getString(R.string.stored_pbshnumbers_choice_number),"").split("-")[0].replace(" ", "");
			 
             // Checks run in this order: public number, to number, a balance refresh when the
             // settings allow it, then the direct-call, API and routing settings, and only then
             // doRedirectAndCall. Each failed check shows its own dialog.
             if (from.length()!=0) {
	   		    if (to.length() != 0) {
			    	if (prefs.isValidForObveroAPICallback()) { balanceClickHandler(view); }	
			        if (prefs.isValidForDirectCall()) { 
				       if (!prefs.isValidForObveroAPI()) { showDialog(DLG_NO_VALID_TO_API_USE); }
				       else
					   if (prefs.isValidForRoutingAndParallelRinging())
					   {
					       doRedirectAndCall(my,from,to);
					   } else { showDialog(DLG_NO_VALID_TO_ROUTE); }
			  		} else { showDialog(DLG_NO_VALID_FOR_DIRECT_CALL); } 
			    }  
				else 
				{ showDialog(DLG_CALLED_NUMBER_MISSING); }
    		 } else { showDialog(DLG_CALLEE_NUMBER_RAC_MISSING); }
		   
			 
			} else if (from.length()!=0 && app_mode==APP_MODE_STANDARD_CALLBACK) {
		    if (to.length() != 0) {
			    if (prefs.isValidForObveroAPICallback()) { balanceClickHandler(view); }
		      	if (prefs.isValid()) { doCallback(from,to); } 
		        else { showDialog(DLG_NO_VALID); }
		    } else { showDialog(DLG_CALLED_NUMBER_MISSING); } 	
		} else if (from.length()==0 && app_mode==APP_MODE_STANDARD_CALLBACK) {
			showDialog(DLG_CALLEE_NUMBER_MISSING);
		} else if (to.length() != 0 && app_mode==APP_MODE_DIRECT_CALL) {
			// Direct call ignores the from number; it refreshes the balance when allowed and then
			// dials after the CALL_PHONE permission check.
			if (prefs.isValidForObveroAPICallback()) { balanceClickHandler(view); }
			if (prefs.isValidForDirectCall()) { doDirectCallAndAskForPermissionBefore(to); }
		    else { showDialog(DLG_NO_VALID_FOR_DIRECT_CALL); }
        } else if (to.length() == 0 && app_mode==APP_MODE_DIRECT_CALL) {
        	showDialog(DLG_CALLED_NUMBER_MISSING);
        }
	}
	
	/**
	 * When contacts access is missing and shouldShowRequestPermissionRationale is false, the app's
	 * own OK/Cancel message is shown and the request is made only after OK; when it is true the
	 * request is made at once. The grant arrives under the on-start code.
	 */
	private void getReadContactsPermission() {
		int hasReadContactPermission=ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
		 
		if (hasReadContactPermission!=PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CONTACTS)){
					showMessageOKCancel(getString(R.string.read_contacts_permission_appeal),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(ObveroActivity.this,new String[]{Manifest.permission.READ_CONTACTS},REQUEST_CODE_FOR_READ_CONTACTS_PERMISSION_ON_START);
								}
			                }
					);
				} else {
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_FOR_READ_CONTACTS_PERMISSION_ON_START);
				}
		}
	}
	
	/**
	 * Returns the contact name only when READ_CONTACTS is already granted. Otherwise it returns
	 * null and asks for the permission, so the current entry gets an empty name; the permission
	 * result then looks up callTo.
	 */
	private String getContactNameAndAskForPermissionBefore(String number) {
		String result=null;
		// callTo is overwritten with the number here in every case, because the permission result
		// reads the number from callTo.
		callTo=number;
		
		int hasReadContactPermission=ContextCompat.checkSelfPermission(this,Manifest.permission.READ_CONTACTS);
		 
		if (hasReadContactPermission!=PackageManager.PERMISSION_GRANTED) {
			callTo=number;
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CONTACTS)){
					showMessageOKCancel(getString(R.string.read_contacts_permission_appeal),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
		  		  					  ActivityCompat.requestPermissions(ObveroActivity.this,new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_FOR_READ_CONTACTS_PERMISSION);
								  	  }
			                }
					);
				} else {
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_FOR_READ_CONTACTS_PERMISSION);
				}
		} else { result=tryToGetContactName(number); }
		
		return result;
	}
	
	/**
	 * With CALL_PHONE granted it dials at once. Otherwise the number is kept in callTo, the
	 * permission is requested, and onRequestPermissionsResult calls doDirectCall(callTo) on a
	 * grant.
	 */
	private void doDirectCallAndAskForPermissionBefore(String to) {
		
		int hasCallPhonePermission=ContextCompat.checkSelfPermission(this,Manifest.permission.CALL_PHONE);
		 
		if (hasCallPhonePermission!=PackageManager.PERMISSION_GRANTED) {
			callTo=to;
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CALL_PHONE)){
					showMessageOKCancel(getString(R.string.call_phone_permission_appeal),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(ObveroActivity.this,new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_FOR_CALL_PHONE_PERMISSION);
								}
			                }
					);
				} else {
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_FOR_CALL_PHONE_PERMISSION);
				}
			
		} else { doDirectCall(to); }
	}
	
	/**
	 * Looks the number up through the PhoneLookup filter URI and returns the display name of the
	 * first match, or null when there is no match or the query returns no cursor.
	 */
	private String tryToGetContactName(String number) {
		
		String result=null;
		ContentResolver cr=getContentResolver();
		// The number is URI-encoded so characters such as + or # stay part of the path segment.
		Uri uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number)); 
		Cursor cursor=cr.query(uri,new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},null,null,null);
	
		if (cursor!=null) {
			if (cursor.moveToFirst()) {	result=cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));  }
		}
		if ((cursor!=null) && (!cursor.isClosed())) { cursor.close(); } 
		
		return result;
	}
	
	/**
	 * Dials only in direct-call or redirect-and-call mode. Only direct-call mode writes a history
	 * row here, since doRedirectAndCall writes its own row before routing.
	 */
	private void doDirectCall(String to)
	  {
	     if ((app_mode==APP_MODE_DIRECT_CALL) || (app_mode==APP_MODE_REDIRECT_AND_CALL)) {
		
			if (app_mode==APP_MODE_DIRECT_CALL) {
		   SimpleDateFormat datetimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		   String datetime=datetimeFormat.format(new Date(System.currentTimeMillis()));
		   InsertNewEntryToCalledList(Integer.toString(app_mode),to,datetime); }
		   
	     String dest=to;
	     // A leading "00" becomes "+" for the tel: URI, for example "0044123" becomes "+44123";
	     // other numbers are dialed as given.
	     if (dest.startsWith("00")) {
		 dest = "+" + to.substring(2);
		 Log.w("po replace: ",dest);
	     }
	     
	     PackageManager p;
	     Uri number;
	     Intent callIntent;
	     List<ResolveInfo> list;
	     
	     p = getPackageManager();
	     number=Uri.parse("tel:"+dest);	
	     callIntent=new Intent(Intent.ACTION_CALL,number);
	     // Lists the activities that can handle ACTION_CALL for this URI, so an empty list can be
	     // reported instead of failing in startActivity.
	     list=p.queryIntentActivities(callIntent,PackageManager.MATCH_DEFAULT_ONLY);
		
         if (list!=null)
         {		
	             if (list.size()!=0) {
		             int j=0; boolean suitableApp=false;

		             //prefer the system phone app, then the telecom server
		             while (j<list.size()) {
		             // For each entry in list order the phone package is tested before the telecom
		             // package, so the first entry matching either is used; the intent is then
		             // bound to that package and stage is reset to OFF.
		             if (list.get(j).toString().toLowerCase().contains("com.android.phone"))
		    		   {
		    	         stage=APP_IN_STAGE_OFF; suitableApp=true;
		    		     callIntent.setPackage("com.android.phone");
		    		     startActivity(callIntent);
		    		     break;
		    	       }
		             if (list.get(j).toString().toLowerCase().contains("com.android.server.telecom"))
		    		   {
		    	         stage=APP_IN_STAGE_OFF; suitableApp=true;
		    		     callIntent.setPackage("com.android.server.telecom");
		    		     startActivity(callIntent);
		    		     break;
		    	       }
		             j++;
		               }
		    	       // When no entry names either package, the unbound intent is started and the
		    	       // system chooses the handler.
		    	       if (suitableApp==false) { stage=APP_IN_STAGE_OFF; startActivity(callIntent); }
	              	     } else { showDialog(DLG_NO_APP_FOR_DIRECT_CALL_IN_DEVICE); if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; } else
					      if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
	            	      }
	     	    } else { showDialog(DLG_NO_APP_FOR_DIRECT_CALL_IN_DEVICE); if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; } else
	       if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }				
	     	    }
         // After a missing dialer has advanced stage from ONE to TWO, the standby method runs at
         // once; for example an intent-started call on a device without a dialer falls back to the
         // standby callback.
         if (stage==APP_IN_STAGE_TWO) { switchAppToModeForStageTwo(); mainFragment.hideProgressbar(); }         
        }
	  }
	
	/**
	 * Writes the history row first, then in standard callback mode chooses the path. With network:
	 * data-only and data+SMS use the API, SMS-only sends an SMS. Without network: data-only shows
	 * a dialog, while data+SMS and SMS-only send an SMS.
	 */
	private void doCallback(String from, String to)
	{
		
       	 mainFragment.showProgressbar();
	
	     SimpleDateFormat datetimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	     String datetime=datetimeFormat.format(new Date(System.currentTimeMillis()));
         InsertNewEntryToCalledList(Integer.toString(app_mode),to,datetime);
	    
	    switch (app_mode) {    
	    
	    case APP_MODE_STANDARD_CALLBACK:
		
		if (networkIsPresent == true) {
  		  if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_only)) ||
  			  prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_sms)))
  		  {
  				String line=null;
  				SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);	
  				// The stored spinner position 0 sends no line. Other positions use the text before
  				// the first '-' of the stored "id - number" entry, so "12 - 555" gives "12 " with
  				// its trailing space.
  				Integer linesChoice=sharedPref.getInt(getString(R.string.stored_lines_choice_id),0);
  				if (linesChoice!=0) { line=sharedPref.getString(getString(R.string.stored_lines_choice_line),null).split("-")[0]; }
  				  
  				  //runAsynchTask with request for callback
  				  AsyncCallbackOverObveroAPI ac=new AsyncCallbackOverObveroAPI();
  				  ac.setContext(this);
  				  // The API receives "+" rewritten as "00", for example "+44123" becomes
  				  // "0044123"; the callback result appears in
  				  // AsyncCallbackOverObveroAPI.onPostExecute.
  				  ac.execute(prefs.getUser(),prefs.getPassword(),from.replace("+","00"),to.replace("+","00"),line); 
  				 }
  		  else if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_sms_only))) {
  		  			CallbackOverSMS(from,to,prefs.getSendSMSConfirmationSettings());
  		  }
		}else
  		{
  			if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_only))) { 
  				  showDialog(DLG_DATA_CONNECTIVITY_NEEDED);
  				  mainFragment.hideProgressbar();
  				  } 
  			else if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_sms)) ||
  					prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_sms_only)))
  			  		{
  					CallbackOverSMS(from,to,prefs.getSendSMSConfirmationSettings());
  					}
  		}
		break;
	
	    case APP_MODE_SKYPE_CALLBACK:
		//Skype callback is not supported, nothing to do
		break;
	
	    }
	  }
	
	/**
	 * Sets a route through the API for the public number held in callFrom, writing a history row
	 * and resetting stage to OFF before the network check. Without network only the routing dialog
	 * appears.
	 */
	private void doForward(String from, String to)
	  {
       	 mainFragment.showProgressbar();
       	 String publicNumberToRouting=callFrom;
	    
	     SimpleDateFormat datetimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	     String datetime=datetimeFormat.format(new Date(System.currentTimeMillis()));
         InsertNewEntryToCalledList(Integer.toString(app_mode),to,datetime);
         
	    switch (app_mode) {
	    	   
	    case APP_MODE_CALL_FORWARD: 
	    	stage=APP_IN_STAGE_OFF; 
	    	if (networkIsPresent==true) {
			   AsyncSetRoute ac=new AsyncSetRoute();
			   ac.setContext(this);
			   // AsyncSetRoute gets user, password, public number, to and from in that order; its
			   // result is shown in a dialog because the context is set.
			   ac.execute(prefs.getUser(),prefs.getPassword(),publicNumberToRouting.replace("+","00"),to.replace("+","00"),from);
	    	} else { showDialog(DLG_DATA_CONNECTIVITY_NEEDED_FOR_CALL_ROUTING);
	    	         mainFragment.hideProgressbar(); }
	    	break;   
	    }
	    
	  }
	  
	
  /**
   * Writes a history row and, with network, starts two tasks: AsyncResetRouteAndCall sets the
   * route and dials the public number on success, and AsyncResetRouteByInfiniteLoopMethod sets the
   * route again after 18 seconds.
   */
  private void doRedirectAndCall(String my, String from, String to){ 
     
	 mainFragment.showProgressbar();
	 
	 if (app_mode==APP_MODE_REDIRECT_AND_CALL) {
		 
	     //java ziskani datum/casu (aktualniho)
	     SimpleDateFormat datetimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	     String datetime=datetimeFormat.format(new Date(System.currentTimeMillis()));
         InsertNewEntryToCalledList(Integer.toString(app_mode),to,datetime);
	     
         // Without network neither task starts; the routing dialog appears and the progress bar is
         // hidden here, since no task will hide it.
         if (networkIsPresent==true) {
        	 if (!prefs.getCallsRecordingSettings())
        	 {
        		Log.w("stav:","presmerovani a volani");
                new AsyncResetRouteAndCall().execute(prefs.getUser(),prefs.getPassword(),from.replace("+","00"),to.replace("+","00"),my.replace("+","00"));
        	 } else { 
        		       Log.w("stav:","presmerovani a volani");
        	           // With the recording setting on, "*086" is put in front of the converted to
        	           // number before it is sent.
        	           new AsyncResetRouteAndCall().execute(prefs.getUser(),prefs.getPassword(),from.replace("+","00"),"*086"+to.replace("+","00"),my.replace("+","00")); }
        	 
        	 Log.w("stav:","odstraneni routy po 10s");
        	 // AsyncTask.execute runs tasks one at a time in call order, so this task's 18-second
        	 // wait starts only after the route-and-call task's background work has finished.
        	 new AsyncResetRouteByInfiniteLoopMethod().execute(prefs.getUser(),prefs.getPassword(),from.replace("+","00"),my.replace("+","00")); 
        	 
         } else { showDialog(DLG_DATA_CONNECTIVITY_NEEDED_FOR_CALL_ROUTING);
                  mainFragment.hideProgressbar(); }
	 } 
  }
	  
  /**
   * The history row's operation text is parsed back into a mode, for example "5" selects direct
   * call, before the number is shown and executeHandler runs with that mode.
   */
  @Override
  public void makeCallFromCalledList(String operation, String calledContact)
  {
	   app_mode=Integer.parseInt(operation);
	   callTo=calledContact;
	   // executeHandler takes the number from the to field where it is on screen (landscape).
	   mainFragment.displayCalledNumber(calledContact);
	   executeHandler(null);
  }
  
  /**
   * Calls a speed-dial number in the current mode; the number is shown in the to field because
   * executeHandler reads it from there when the field exists.
   */
  @Override
  public void makeCallFromSpeedDials(String calledContact)
  {  
	   callTo=calledContact;  
	   mainFragment.displayCalledNumber(calledContact);
	   executeHandler(null);
  }
  
  /**
   * Shows the cached speed-dial list when it parses as a JSON array; a missing or unparsable cache
   * starts a server fetch instead, which also refills the cache.
   */
  @Override
  public void refreshSpeedDials() {
	
	  Log.w("speedDials","ziskavam z cache");
	  
	  SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
	  String cache=sharedPref.getString(getString(R.string.speed_dials_cache),null);
	  
	  if (cache==null) { 
		  Log.w("speedDials","cache je prazdna, budu natahovat data ze serveru");
		  refreshSDContacts(null);
	  } else {
		  try { 
			    JSONArray jarr=new JSONArray(cache); 
		        
			    if (speedDialsFragment!=null) {
			        speedDialsFragment.updateList(jarr);
			  	   }
		        
		  } catch (JSONException e) { Log.w("speedDials","lokalni cache obsahuje chybna data, budu natahovat data ze serveru");
	                                  refreshSDContacts(null);
			   
		  }
	  }
	
   }
  
  /**
   * Returns true only when the cache parses and the speed-dial fragment finds the shortcut in it.
   * With no cache or no fragment it returns false, and a corrupt cache triggers a refresh and also
   * returns false. saveSDContact uses this to reject a duplicate shortcut.
   */
  @Override
  public boolean checkForSpeedDialContact(String contact) {
	  boolean retVal=false;
	  
	  SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
	  String cache=sharedPref.getString(getString(R.string.speed_dials_cache),null);
	  
	  if (cache!=null) {
		  try { 
			    JSONArray jarr=new JSONArray(cache); 
			    
			    if ((speedDialsFragment!=null)&&(speedDialsFragment.getSDContact(contact, jarr)!=null)) { retVal=true; } else { retVal=false; }
			
		  } catch (JSONException e) { Log.w("speedDials","lokalni cache obsahuje chybna data, budu natahovat data ze serveru");
                                      refreshSDContacts(null);
		  }
	  }
	  
	  return retVal;
  }
  
  /**
   * Fetches speed dials from the server when the speed-dial settings are valid; AsyncGetSpeedDials
   * then updates the list and the cache.
   */
  @Override
  public void refreshSDContacts(View view) {
	  
	  Log.w("speedDials","ziskavam ze serveru");
	  if (!prefs.isValidForObveroApiSpeedDials()) {
		  showDialog(DLG_NO_VALID);
	  } else {
			   new AsyncGetSpeedDials().execute(prefs.getUser(),prefs.getPassword());
	  }
  }
  
  /**
   * removeDialog drops the kept dialog, so onCreateDialog builds it again with the new anyMessage
   * instead of showing the old text.
   */
  @Override
  public void showDialogWithRouteSettings(String message) {
	  anyMessage=message;
	  removeDialog(DLG_ROUTE_OVERVIEW);
	  showDialog(DLG_ROUTE_OVERVIEW);
  }
  
  /**
   * Creates the helper lazily with the base context; onStop closes and clears it, so callers must
   * fetch it through this method each time.
   */
  @Override
  public dbInterface getDbHelper() {
	 if (dbHelper==null) { dbHelper=new dbInterface(getBaseContext()); }
	 return dbHelper;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
	  getMenuInflater().inflate(R.menu.obvero_activity_menu_actions,menu);
	  return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {  
	      // The on-screen numbers are committed first, because onMenuItemClick reads them from
	      // preferences to show them again after the mode change redraws the screen.
	      boolean actionIsDispatched = true;	
	      
	      EditText tmp=(EditText) findViewById(R.id.edPhoneFrom);
	      if (tmp!=null) { 
	      storeCalleeContact(tmp.getText().toString());
	      }
	        
          tmp=(EditText) findViewById(R.id.edPhoneTo);
          if (tmp!=null) { 
          storeCalledContact(tmp.getText().toString());
          }
          
          tmp=(EditText) findViewById(R.id.edPhoneMy);
          if (tmp!=null) { 
          storeMyPhoneContact(tmp.getText().toString());
          }
 
	      // The mode item opens a popup menu with the current mode checked; this activity handles
	      // the choice in onMenuItemClick.
	      switch(item.getItemId()) {
	        	case R.id.action_change_mode:
	    		   	View changeModeView=findViewById(R.id.action_change_mode);
			        PopupMenu popup = new PopupMenu(this, changeModeView);
			        popup.setOnMenuItemClickListener(this);
			        
			        MenuInflater inflater=popup.getMenuInflater();
			        inflater.inflate(R.menu.obvero_change_mode_menu, popup.getMenu());
			        		        
			        // Menu item positions 0, 1 and 2 must match the item order in
			        // obvero_change_mode_menu.
			        switch(app_mode) {
		    	      // Forwarding and mode 3 have no entry here, so in those modes no popup item
		    	      // is checked.
		    	      case APP_MODE_STANDARD_CALLBACK: { popup.getMenu().getItem(0).setChecked(true); break; }
		    	      case APP_MODE_REDIRECT_AND_CALL: { popup.getMenu().getItem(1).setChecked(true); break; }
		    	      case APP_MODE_DIRECT_CALL: { popup.getMenu().getItem(2).setChecked(true); break; }
		    		    }
	    		   	popup.show(); 
	            break;
	        case R.id.action_settings:
	        	Intent settings = new Intent(this, UserPreferenceActivity.class);
	        	// SINGLE_TOP with CLEAR_TOP reuses a settings activity already on the stack
	        	// instead of starting another one.
	        	settings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(settings);
	            break;	            	           
	        default:
	        	actionIsDispatched=super.onOptionsItemSelected(item);
	    }
		
		return actionIsDispatched;
	 }
	 
	/**
	 * Rebuilds the mode-dependent part of the main screen: fills variable_content with the layout
	 * for the mode, sets the status text and button text, and collapses the get and storno
	 * buttons. With a container the views are searched inside it, otherwise in the activity.
	 */
	@Override
	public void updateGui(int mode,ViewGroup container) {
		
		LinearLayout variable_content;
		TextView statustext;
		Button callback;
		Button get;
		Button storno;
		EditText checkNum;
		
		if (container==null) {
			variable_content = (LinearLayout) findViewById(R.id.variable_content);
			statustext = (TextView) findViewById(R.id.textView1);
			callback = (Button) findViewById(R.id.btnCallback);
			get = (Button) findViewById(R.id.btnGet);
			storno = (Button) findViewById(R.id.btnStorno);
			checkNum=(EditText) findViewById(R.id.edPhoneTo);
		}else {
			variable_content = (LinearLayout) container.findViewById(R.id.variable_content);
			statustext = (TextView) container.findViewById(R.id.textView1);
			callback = (Button) container.findViewById(R.id.btnCallback);
			get = (Button) container.findViewById(R.id.btnGet);
			storno = (Button) container.findViewById(R.id.btnStorno);
			checkNum=(EditText) container.findViewById(R.id.edPhoneTo);
		}

		// Portrait shows the mode on the first tab; landscape shows it as the action bar title.
		if(findViewById(R.id.fragment_container_portrait)!=null) 
		{
	      ActionBar ab=getSupportActionBar();
	      ab.getTabAt(0).setText(getTitleByAppMode(app_mode));
	      ab.setDisplayShowTitleEnabled(false);
		} else if(findViewById(R.id.fragment_container_landscape)!=null) {
			 ActionBar ab=getSupportActionBar();
			 ab.setTitle(getTitleByAppMode(app_mode));
			 ab.setDisplayShowTitleEnabled(true);
		}
	      
		// Without the status text view only the title is updated and the mode layout is left as it
		// is.
		if (statustext!=null) {
		ImageView img=(ImageView)findViewById(R.id.modeIcon);
		
		if (mode==APP_MODE_STANDARD_CALLBACK)
	    {
		  if (img!=null) { img.setImageResource(R.drawable.ic_history_callback); }
	      //zrusenim predchoziho obsahu, nacteni noveho 
	      //a modifikace statustextu
	      
	      variable_content.removeAllViews();
	      // removeAllViews comes first so the previous mode's views are not left next to the new
	      // ones.
	      ViewGroup.inflate(this,R.layout.callback_components,variable_content);
	      statustext.setText(R.string.callback_step_one);
	      
	      //variaceni polohy tlacitek
	      ViewGroup.LayoutParams params = callback.getLayoutParams();
	              params.width = LinearLayout.LayoutParams.FILL_PARENT;
	      callback.setLayoutParams(params);
			
	      //variaceni textu
	      callback.setText(R.string.btn_callback);
	      checkNum.setInputType(InputType.TYPE_CLASS_PHONE);
	      
	      //varjace zobrazeni
	      get.setVisibility(View.INVISIBLE);
	      storno.setVisibility(View.INVISIBLE);
	      
	      // INVISIBLE alone keeps the button's space, so the height is also set to 0 to collapse
	      // both buttons.
	      ViewGroup.LayoutParams paramG = get.getLayoutParams();
	      paramG.height = 0;
	      get.setLayoutParams(paramG);
	      ViewGroup.LayoutParams paramS = storno.getLayoutParams();
	      paramS.height = 0;
	      storno.setLayoutParams(paramS);
	      
	      // Callback mode shows the line spinner, so the lines are fetched again, and the listener
	      // stores the chosen position and text for doCallback.
	      new AsyncGetLines().execute(new String[] { prefs.getUser(), prefs.getPassword() });
	      final Spinner spinner=(Spinner) findViewById(R.id.edPhoneLines);
	      if (spinner!=null)
	      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
	    	  @Override
	          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	  
	        	  	// The stored id is the spinner position; doCallback sends a line only when
	        	  	// this position is not 0.
	        	  	SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt(getString(R.string.stored_lines_choice_id), pos);
					editor.putString(getString(R.string.stored_lines_choice_line), spinner.getSelectedItem().toString());
					editor.commit();
	          }
	       
	          @Override
	          public void onNothingSelected(AdapterView<?> parent) {
	          
	          }
	        
	      });
	      
	    } else if (mode==APP_MODE_DIRECT_CALL) {
	   	   
	    	   // Direct call uses its own components layout and the direct-call button text; the
	    	   // get and storno buttons are collapsed as in callback mode.
	    	   if (img!=null) { img.setImageResource(R.drawable.ic_history_gsm); }
	   	       //zrusenim predchoziho obsahu, nacteni noveho 
	   	       //a modifikace statustextu
	      
	   	        variable_content.removeAllViews();
	   	        ViewGroup.inflate(this,R.layout.direct_call_components, variable_content);
	   	        statustext.setText(R.string.direct_call_step_one);
	   	        
	   	        //variaceni polohy tlacitek
		        ViewGroup.LayoutParams params = callback.getLayoutParams();
		        params.width = LinearLayout.LayoutParams.FILL_PARENT;
		        callback.setLayoutParams(params);
				
		        //variaceni textu
		        callback.setText(R.string.btn_direct_call);
	  		    checkNum.setInputType(InputType.TYPE_CLASS_PHONE);
	              
	  		    //varjace zobrazeni
		        get.setVisibility(View.INVISIBLE);
		        storno.setVisibility(View.INVISIBLE);
		      
		        ViewGroup.LayoutParams paramG = get.getLayoutParams();
		        paramG.height = 0;
		        get.setLayoutParams(paramG);
		        ViewGroup.LayoutParams paramS = storno.getLayoutParams();
		        paramS.height = 0;
		        storno.setLayoutParams(paramS);
	   	     
	    } else if (mode==APP_MODE_REDIRECT_AND_CALL) {
	     
	    	// Redirect-and-call uses its own icon, a status text joined from two strings, and a
	    	// layout that includes the my-number field and the public-number spinner.
	    	if (img!=null) { img.setImageResource(R.drawable.ic_history_redirect_and_gsm); }
	    	statustext.setText(getString(R.string.redirect_and_call_step_one)+" "+getString(R.string.redirect_and_call_step_two));
	        //zrusenim predchoziho obsahu, nacteni noveho 
	        variable_content.removeAllViews();
	        ViewGroup.inflate(this,R.layout.my_number_and_redirect_and_call_components, variable_content);
       
	        //variaceni polohy tlacitek
	        ViewGroup.LayoutParams params = callback.getLayoutParams();
	        params.width = LinearLayout.LayoutParams.FILL_PARENT;
	        callback.setLayoutParams(params);
				
	        //variaceni textu
	        callback.setText(R.string.btn_direct_call);
	        checkNum.setInputType(InputType.TYPE_CLASS_PHONE);
	              
	        //varjace zobrazeni
	        get.setVisibility(View.INVISIBLE);
	        storno.setVisibility(View.INVISIBLE);
	      
	        ViewGroup.LayoutParams paramG = get.getLayoutParams();
	        paramG.height = 0;
	        get.setLayoutParams(paramG);
	        ViewGroup.LayoutParams paramS = storno.getLayoutParams();
	        paramS.height = 0;
	        storno.setLayoutParams(paramS);
	        
	        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			// Passing null redraws the public-number spinner from what is stored in preferences,
			// without a new fetch.
			mainFragment.updateNumbersList(null,sharedPref);
	        
	        final Spinner spinner=(Spinner) findViewById(R.id.edPhoneFromSpinner);
	        
	        if (spinner!=null)
	        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	            	// The stored text has the form "number - label" from
	            	// AsyncGetPublicAndSharedNumbers, and executeHandler takes the part before '-'
	            	// as the from number.
	            	SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt(getString(R.string.stored_pbshnumbers_choice_id), pos);
					editor.putString(getString(R.string.stored_pbshnumbers_choice_number), spinner.getSelectedItem().toString());
					editor.commit();
	            }
	        
	            @Override
	            public void onNothingSelected(AdapterView<?> adapterView) {
	                return;
	            }
	        });
	   
	      }
	}

	}
	
	/**
	 * Returns the text unchanged when it is only digits, * and #, returns "" otherwise, and keeps
	 * null as null. Unlike the getPreviouslyTyped getters it does not accept '+'.
	 */
	private String returnNumberOnly(String numberCandidate) {
		if (numberCandidate==null) { return null; }
		if (numberCandidate.matches("[0-9*#]+")) { return numberCandidate; } else { return ""; }
	}
	
	/**
	 * Handler pro obsluhu vyberu z dropdown menu
	 * a GUI "promaluje" dle noveho nastaveni
	 * 
	 */
	@Override
    public boolean onMenuItemClick(MenuItem item) {
		
	    boolean processed=false;
		
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		// The typed numbers are read from preferences, which onOptionsItemSelected filled just
		// before the popup opened, because updateGui rebuilds the number fields.
		String typedFrom=sharedPref.getString(getString(R.string.stored_typed_contact_from), null);
		String typedTo=sharedPref.getString(getString(R.string.stored_typed_contact_to), null);
		String typedMy=sharedPref.getString(getString(R.string.stored_typed_contact_my), null);
	
		switch (item.getItemId()) {
		
		case R.id.modeStandardCallback:
		    app_mode=APP_MODE_STANDARD_CALLBACK;
		    item.setChecked(true);
		    updateGui(app_mode,null); 
		    // Each restored number is shown again and stored in the static copy; a number absent
		    // from preferences leaves its field as updateGui built it.
		    if (typedTo!=null) {
		    	previouslyTypedContactTo=typedTo;
		    	mainFragment.displayCalledNumber(previouslyTypedContactTo);
		    	Log.w("onMenuItemClick","update To "+typedTo);
		    }
		    if (typedFrom!=null) {
		    	previouslyTypedContactFrom=typedFrom;
		    	mainFragment.displayCalleeNumber(previouslyTypedContactFrom);
		    	Log.w("onMenuItemClick","update From "+typedFrom);
		    }
		    if (prefs.isValid()) {
		    Toast.makeText(ObveroActivity.this,getString(R.string.toast_app_in_mode_callback_to_number),Toast.LENGTH_LONG).show();
		    } else { showDialog(DLG_NO_VALID); }
		    processed=true;
		    break;
		    
		case R.id.modeRedirectAndCall:
		    app_mode=APP_MODE_REDIRECT_AND_CALL;
		    item.setChecked(true);
		    updateGui(app_mode,null); 
		    if (typedFrom!=null) {
		    	previouslyTypedContactFrom=typedFrom;
		        mainFragment.displayCalleeNumber(previouslyTypedContactFrom);
		        Log.w("onMenuItemClick","update From "+typedFrom);
		     }
		    if (typedTo!=null) {
		    	previouslyTypedContactTo=typedTo;
			    mainFragment.displayCalledNumber(previouslyTypedContactTo);
			    Log.w("onMenuItemClick","update To"+typedTo);
		    }
		    if (typedMy!=null){
		    	previouslyTypedContactMy=typedMy;
			    // The my number goes through its getter, so text that is not a number is shown as
			    // an empty field.
			    mainFragment.displayMyPhoneNumber(getPreviouslyTypedMyPhoneContact());
			    Log.w("onMenuItemClick","update My"+typedMy);
		    }
		    // The settings warnings match executeHandler's order for this mode: API credentials,
		    // then routing, then direct call.
		    if (!prefs.isValidForObveroAPI()) { showDialog(DLG_NO_VALID_TO_API_USE); }
		       else
			   if (prefs.isValidForRoutingAndParallelRinging())
			   {
			       if (prefs.isValidForDirectCall()) { Toast.makeText(ObveroActivity.this,getString(R.string.toast_app_in_mode_redirect_and_call),Toast.LENGTH_LONG).show(); } 
			       else { showDialog(DLG_NO_VALID_FOR_DIRECT_CALL); }
			   } else { showDialog(DLG_NO_VALID_TO_ROUTE); }

		    processed=true;
		    break;
		
		case R.id.modeDirectCall:
		    app_mode=APP_MODE_DIRECT_CALL;
		    item.setChecked(true);
		    updateGui(app_mode,null); 
		    if (typedTo!=null) {
			    	previouslyTypedContactTo=typedTo;
			    	mainFragment.displayCalledNumber(previouslyTypedContactTo);
			    	Log.w("onMenuItemClick","update To "+typedTo);
			}
		    if (prefs.isValidForDirectCall()) { Toast.makeText(ObveroActivity.this,getString(R.string.toast_app_in_mode_direct_call),Toast.LENGTH_LONG).show(); } 
		    else { showDialog(DLG_NO_VALID_FOR_DIRECT_CALL); }
		    processed=true;
		    break;
		    
		// An unknown item returns false at once and does not persist the mode.
		default:
			return processed;
		}

		// The new mode and current destination are committed so a later recreation restores them.
		SharedPreferences.Editor editor=sharedPref.edit();
		editor.putInt(getString(R.string.stored_app_mode), app_mode);
		editor.putInt(getString(R.string.stored_contact_picker), contact_picker_destiny);
	    editor.commit();
	
		return processed;	    
	}
	
	/**
	 * Handles the contact picker result and stores the picked number
	 * according to the picker destination.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled picker leaves the destination set, so a later
		// intent start in onCreate could still use it.
		Log.w("onActivityResult","intent");
		Log.w("onActivityResult",Integer.toString(contact_picker_destiny));
		if (resultCode==Activity.RESULT_OK)
		{
			switch (requestCode) {
			case CONTACT_PICKER_REQUEST:
				
				Cursor cursor = null;
				Cursor phones=null; 
				String phone = "";

				try {
					Uri result=data.getData();
					// The branch must match the one contactClickHandler used, since both read the
					// same setting; a phone-row URI can be queried for NUMBER directly.
					if (!prefs.getChangeChooseContactBehaviorSettings()) {
						String [] projection = new String [] { ContactsContract.CommonDataKinds.Phone.NUMBER };
						cursor = getContentResolver().query(result, projection, null, null, null);
						
						// An empty cursor leaves phone empty, so besides this message the finally
						// block shows the no-number message as well.
						if (cursor.moveToFirst())
		            	{
							int numberIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
							phone = cursor.getString(numberIndex);
							phone=phone.replace(" ","");		
						}
						else
						{
							Toast.makeText(this,getString(R.string.toast_unable_to_get_phone_number_for_selected_contact),Toast.LENGTH_LONG).show();
						}
		            } else {
		            		cursor = getContentResolver().query(result, null, null, null, null);
		    
		            		if (cursor.moveToFirst())
		            		{
		            			String id=cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		            			String hasPhone=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		            			
		            			// HAS_PHONE_NUMBER is read as text; only "1" leads to the phone
		            			// query, which takes the first phone row of that contact id.
		            			if (hasPhone.equals("1")) {
		            				phones=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+id, null, null);
		            				if (phones.moveToFirst()) {
		            					phone=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		            					phone=phone.replace(" ",""); 
		            				} else { Toast.makeText(this,getString(R.string.toast_unable_to_get_phone_number_for_selected_contact),Toast.LENGTH_LONG).show(); }
		            			}
		            			else
		            			{ Toast.makeText(this,getString(R.string.toast_selected_contact_does_not_have_assigned_phone_number),Toast.LENGTH_LONG).show(); }			
		            		}		
		            	}
				} catch (Exception e) {
					Log.e(DEBUG_TAG, "Nepodarilo se ziskat data o kontaktu ", e);
				}
				finally { if (cursor!=null) { cursor.close(); } 
			              // The finally block runs even after an exception, for example when data
			              // is null, so the cursors are closed and an empty phone still leads to a
			              // message.
			              if (phones!=null) { phones.close(); } 

			              if (phone.length()==0) { //empty contact number
		     	          	Toast.makeText(this,getString(R.string.toast_selected_contact_does_not_have_assigned_phone_number),Toast.LENGTH_LONG).show();
			              } else {
			            	   	  // Dashes and brackets are stripped after spaces, so "(+44)
			            	   	  // 123-456" becomes "+44123456".
			            	   	  phone = phone.replace("-", "");
			            	   	  phone = phone.replace("(", "");
			            	   	  phone = phone.replace(")", "");
			            	   	  
			            	      // Field destinations store the number in both the working and
			            	      // static copies and clear the destination; for any other
			            	      // destination, such as speed dials, the number goes to
			            	      // somePickedNumber and the destination stays for
			            	      // pickContactToSpeedDialsEditor.
			            	      if (contact_picker_destiny==CONTACT_PICKER_TO_CALL_TO) {
			            	    	  previouslyTypedContactTo=phone;
			            	    	  callTo=phone;
			            	    	  contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY;
			            	      } else if (contact_picker_destiny==CONTACT_PICKER_TO_CALL_FROM) {
		            	    	  				previouslyTypedContactFrom=phone;
		            	    	  				callFrom=phone;
		            	    	  				contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY;
			            	      		} else if (contact_picker_destiny==CONTACT_PICKER_TO_CALL_MY) {
		            	    	  				previouslyTypedContactMy=phone;
		            	    	  				callMy=phone;
		            	    	  				contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY;
			            	      		} 
			            	      		else 
			            	      		{
			            	      		  somePickedNumber=phone;
			            	      		}
			              }  
				}
				
			}
		} 
		  
    }
	
	/**
	 * Cancel only dismisses the dialog, so no permission request is made and the waiting action
	 * never runs.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener myListener) {
       new android.support.v7.app.AlertDialog.Builder(this)
       .setMessage(message)
       .setPositiveButton("OK", myListener)
       .setNegativeButton("Cancel", null)
       .create()
       .show();
   }
	
    /**
     * Sends the callback order text "pin#caller#called" built from the stored numbers, for example
     * PIN 1234 with 0044123 and 0044999 gives "1234#0044123#0044999". The numbers are sent as
     * stored, without rewriting "+". The SEND_SMS permission must already be granted.
     */
    private void tryToOrderCallbackViaSMS() {
		  SmsManager sms;
		  sms=SmsManager.getDefault();
		  sms.sendTextMessage("+420773080830",null,prefs.getObveroPin()+"#"+caller_for_dialog+"#"+called_for_dialog,null,null);

		  // The progress bar is hidden and a plain dialog confirms the order, since no reply to
		  // the SMS is read here.
		  mainFragment.hideProgressbar();
		  AlertDialog.Builder d=new AlertDialog.Builder(ObveroActivity.this);
		  d.setMessage(getString(R.string.toast_wait_for_callback));
		  d.setPositiveButton("OK",null);
		  d.create();
		  d.show();
    }
	
	 @Override
		public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
			
	        switch (requestCode) {
	        	// A SEND_SMS grant sends at once with the numbers stored by CallbackOverSMS,
	        	// without the optional confirmation dialog.
	        	case REQUEST_CODE_FOR_SEND_SMS_PERMISSION: {
	        								if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) 
	        								{
	        									tryToOrderCallbackViaSMS();
	        								} else{
	        										Toast.makeText(ObveroActivity.this,"Permission SEND SMS denied by user.",Toast.LENGTH_SHORT).show();
	        									}
	        								break;
	        	}
	            // A CALL_PHONE grant dials the number doDirectCallAndAskForPermissionBefore kept
	            // in callTo.
	            case REQUEST_CODE_FOR_CALL_PHONE_PERMISSION: {
							        		if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) 
		        								{
		        									doDirectCall(callTo);
		        								} else{
		        										Toast.makeText(ObveroActivity.this,"Permission CALL_PHONE denied by user.",Toast.LENGTH_SHORT).show();
		        									}
		        								break;
	            }
	            // A contacts grant looks up the name for callTo; callTo is cleared afterwards
	            // whether or not the permission was granted.
	            case REQUEST_CODE_FOR_READ_CONTACTS_PERMISSION: {
	            								if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) 
	            								{
	            									tryToGetContactName(callTo);
	            								} else{
	            										Toast.makeText(ObveroActivity.this,"Permission READ_CONTACTS denied by user.",Toast.LENGTH_SHORT).show();
	            									}								
	            								callTo="";
	            								break;
	            }
	        }
	 }
	 
	 /**
	  * Keeps both numbers in fields for tryToOrderCallbackViaSMS. Without SEND_SMS it asks for the
	  * permission and the send happens in onRequestPermissionsResult. With the permission it
	  * either shows the confirmation dialog or sends at once, refreshes the called list and ends
	  * the retry stage.
	  */
	 public void CallbackOverSMS(String caller, String called, boolean permitOperationBefore) {
		  caller_for_dialog=caller;
		  called_for_dialog=called;
		  
		  int hasSendSMSPermission=ContextCompat.checkSelfPermission(this,Manifest.permission.SEND_SMS);
			 
		  if (hasSendSMSPermission!=PackageManager.PERMISSION_GRANTED) {
			  if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.SEND_SMS)){
					  showMessageOKCancel(getString(R.string.send_sms_permission_appeal),
							  new DialogInterface.OnClickListener(){
								  @Override
								  public void onClick(DialogInterface dialog, int which) {
									  ActivityCompat.requestPermissions(ObveroActivity.this,new String[]{Manifest.permission.SEND_SMS}, REQUEST_CODE_FOR_SEND_SMS_PERMISSION);
								  }
							  }
					  );
			  } else {
				  	  ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.SEND_SMS}, REQUEST_CODE_FOR_SEND_SMS_PERMISSION);
			  }
		  } else {
		  
		  // With confirmation enabled, the dialog's buttons decide the stage: yes ends it, no may
		  // start the standby retry.
		  if (permitOperationBefore) { showDialog(DLG_SMS_SEND_CONFIRMATION); }
		           else { tryToOrderCallbackViaSMS();  
		                                       if (calledListFragment!=null) {	  
		                                    	   calledListFragment.updateList(); 
		                                       } 	
		                                       stage=APP_IN_STAGE_OFF; }
		  }
	 }
	
	 /**
	  * Writes one history row with mode, number, time and contact name, and returns the new row id
	  * as text; SQLiteDatabase.insert returns -1 when the insert fails.
	  */
	 private String InsertNewEntryToCalledList(String mode, String called, String time)
	 {
		// The name lookup may ask for contacts access; until access is granted the row is stored
		// with an empty name. The lookup also sets callTo to this number.
		String contactName=getContactNameAndAskForPermissionBefore(called);
		if (contactName==null) { contactName=""; }
	    SQLiteDatabase db = getDbHelper().getWritableDatabase();
	      
	    // Create a new map of keys and values   
	    ContentValues entry = new ContentValues();
	    entry.put(dbInterface.calledlist.ROW_OPERATION, mode);
	    entry.put(dbInterface.calledlist.ROW_CALLED_CONTACT, called);
	    entry.put(dbInterface.calledlist.ROW_TIME,time);
	    entry.put(dbInterface.calledlist.ROW_CONTACT_NAME,contactName);
	    
	    // And insert 
	    long newRowId = db.insert(dbInterface.calledlist.TABLE_NAME, null, entry);
	     
	    return String.valueOf(newRowId);
	 }
	
	  /**
	   * Builds each managed dialog on its first showDialog; the framework keeps the result per id,
	   * so later showDialog calls reuse it unless removeDialog is called first. An id not listed
	   * returns null.
	   */
	  @Override
	  protected Dialog onCreateDialog(int id) {	  	  
	    AlertDialog dialog=null;
	    AlertDialog.Builder dlg=new AlertDialog.Builder(this);
	    
	    switch (id) {
	    // The welcome dialog is shown wherever the base settings check fails, at start and before
	    // callbacks; its OK button only closes it.
	    case DLG_NO_VALID: {
	    	
	      dlg.setTitle(getString(R.string.dlg_title_welcome));
	      dlg.setMessage(getString(R.string.dlg_message_welcome));
	
	      dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	                  new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                      
	                     }
	                   });
	      dialog=dlg.create();
	      break;
	    }
	    
	    case DLG_NO_VALID_TO_API_USE:{
		    	
	  	    dlg.setTitle(getString(R.string.dlg_title_missing_settings));
	        dlg.setMessage(getString(R.string.dlg_message_missing_obvero_api_settings));

	        dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	                    new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int which) {
	                        
	                       }
	                     });
	        dialog=dlg.create();
	        break;
	     }
	    
	    case DLG_NO_VALID_TO_ROUTE:{
		    	
	  	    dlg.setTitle(getString(R.string.dlg_title_missing_settings));
	        dlg.setMessage(getString(R.string.dlg_message_missing_public_number_settings_for_call_routing));

	        dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	                    new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int which) {
	                        
	                       }
	                     });
	        dialog=dlg.create();
	        break;
	     }

	    
	    case DLG_NO_VALID_FOR_DIRECT_CALL:{
    
	    	dlg.setTitle(getString(R.string.dlg_title_missing_settings));
	        dlg.setMessage(getString(R.string.dlg_message_missing_configuration_for_direct_call));

	        dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	                    new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int which) {
	                        
	                       }
	                     });	
	        dialog=dlg.create();
	        break;
	    }
	    
	    case DLG_DATA_CONNECTIVITY_NEEDED:{

	        dlg.setTitle(getString(R.string.dlg_title_cannot_order_callback));
	        dlg.setMessage(getString(R.string.dlg_message_cannot_order_callback_via_api));

	        dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	                    new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int which) {
	                        
	                       }
	                     });
	        dialog=dlg.create();
	        break;
	       }
	    
	    case DLG_DATA_CONNECTIVITY_NEEDED_FOR_SKYPE_CALLBACK:{

	        dlg.setTitle(getString(R.string.dlg_title_cannot_order_callback));
	        dlg.setMessage(getString(R.string.dlg_message_cannot_order_skype_callback));

	        dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	                    new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int which) {
	                        
	                       }
	                     });
	        dialog=dlg.create();
	        break;
	       }
	    
	    case DLG_DATA_CONNECTIVITY_NEEDED_FOR_CALL_ROUTING:{

	        dlg.setTitle(getString(R.string.dlg_title_cannot_set_call_route));
	        dlg.setMessage(getString(R.string.dlg_message_cannot_set_call_route));

	        dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	                    new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int which) {
	                        
	                       }
	                     });
	        dialog=dlg.create();
	        break;
	       }

	   case DLG_INSERT_SKYPE_CONTACT:{
	                    
		               dlg.setTitle(getString(R.string.dlg_title_insert_skype_conntact_first));
	                   dlg.setMessage(getString(R.string.dlg_message_insert_skype_contact_first));

	                   dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	                             new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                        
	                                }
	                               });
	                   dialog=dlg.create();
	                   break;
	                 }
	   
	   // Yes sends the SMS, refreshes the called list and ends the retry stage. No shows an abort
	   // message; from stage ONE it moves to TWO and runs the standby method, stage TWO is kept,
	   // and any other stage becomes OFF.
	   case DLG_SMS_SEND_CONFIRMATION:{
		   
	       dlg.setTitle(getString(R.string.dlg_title_warning));
	       dlg.setMessage(getString(R.string.dlg_message_confirm_before_sms_send));

	       dlg.setPositiveButton(getString(R.string.dlg_YES_button),
	                   new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int which) {
	                    	  
	                    	  tryToOrderCallbackViaSMS();
	                    	  if (calledListFragment!=null) {
	                    		  calledListFragment.updateList(); 
	                    	  }			                    	  
	                    	  stage=APP_IN_STAGE_OFF;
	                      }
	                     });
	       dlg.setNegativeButton(getString(R.string.dlg_NO_button),
	           				new DialogInterface.OnClickListener() {
	        	   				@Override
	        	   				public void onClick(DialogInterface dialog, int which) {
	        	   					Toast.makeText(ObveroActivity.this,getString(R.string.toast_sms_sending_aborted_by_user),Toast.LENGTH_LONG).show();
	        	   					// Declining SMS counts as a failed first attempt, so an
	        	   					// intent-started call still gets its one standby retry.
	        	   					if (stage==APP_IN_STAGE_ONE) { 
	        	   												  stage=APP_IN_STAGE_TWO;
	        	   												  switchAppToModeForStageTwo();
	        	   					 } 
                         		     else { if (stage!=APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; } } 
	        	   					mainFragment.hideProgressbar();
	        	   				}
                     			});
	       dialog=dlg.create();
	       break;
	   }
	   
	   // Asks before removing every conditioned route; no hides the progress bar.
	   case DLG_REALLY_REMOVE_ROUTE_SETTINGS:{
		   
 	       dlg.setTitle(getString(R.string.dlg_title_confirmation));
 	       dlg.setMessage(getString(R.string.dlg_message_really_remove_all_call_route_rules));

 	       dlg.setPositiveButton(getString(R.string.dlg_YES_button),
 	                   new DialogInterface.OnClickListener() {
 	                      @Override
 	                      public void onClick(DialogInterface dialog, int which) {
 	                    	  mainFragment.showProgressbar();
 	                    	  
 	                    	  AsyncDelAllConditionedRoutes ac=new AsyncDelAllConditionedRoutes();
 	                    	  // The task is started without setContext, so its result appears as a
 	                    	  // toast. It receives the public number from callFrom and callTo.
 	                    	  ac.execute(prefs.getUser(),prefs.getPassword(),callFrom,callTo);
 	                      }
 	                     });
 	       dlg.setNegativeButton(getString(R.string.dlg_NO_button),
 	           				new DialogInterface.OnClickListener() {
 	        	   				@Override
 	        	   				 public void onClick(DialogInterface dialog, int which) {
 	        	   					mainFragment.hideProgressbar();
 	        	   				  }
                      			});
 	       dialog=dlg.create();
 	       break;
	   }
	   
	   // Yes runs executeHandler with no view, so the numbers are read from the fields on screen
	   // and the checks for the current mode run again.
	   case DLG_REALLY_MAKE_CALLBACK:{
		   
 	       dlg.setTitle(getString(R.string.dlg_title_confirmation));
 	       dlg.setMessage(getString(R.string.dlg_message_really_order_callback));

 	       dlg.setPositiveButton(getString(R.string.dlg_YES_button),
 	                   new DialogInterface.OnClickListener() {
 	                      @Override
 	                      public void onClick(DialogInterface dialog, int which) {
 	                    	  // The numbers come from the fields on screen, not from the intent
 	                    	  // values, when executeHandler runs.
 	                    	  executeHandler(null);
 	                      }
 	                     });
 	       dlg.setNegativeButton(getString(R.string.dlg_NO_button),
 	           				new DialogInterface.OnClickListener() {
 	        	   				@Override
 	        	   				 public void onClick(DialogInterface dialog, int which) {
 	        	   					mainFragment.hideProgressbar();
 	        	   				  }
                      			});
 	       dialog=dlg.create();
 	       break;
	   }
	   
	   case DLG_REALLY_MAKE_CALL_ROUTE:{
		   
	 	       dlg.setTitle(getString(R.string.dlg_title_confirmation));
	 	       dlg.setMessage(getString(R.string.dlg_message_really_set_new_call_route_rule));
	
	 	       dlg.setPositiveButton(getString(R.string.dlg_YES_button),
	 	                   new DialogInterface.OnClickListener() {
	 	                      @Override
	 	                      public void onClick(DialogInterface dialog, int which) {
	 	                    	  executeHandler(null);
	 	                      }
	 	                     });
	 	       dlg.setNegativeButton(getString(R.string.dlg_NO_button),
	 	           				new DialogInterface.OnClickListener() {
	 	        	   				@Override
	 	        	   				 public void onClick(DialogInterface dialog, int which) {
	 	        	   					mainFragment.hideProgressbar();
	 	        	   				  }
	                      			});
	 	       dialog=dlg.create();
	 	       break;
		   }
	   
	   // The message comes from anyMessage; showDialogWithRouteSettings removes the old dialog
	   // first, so each show carries the current text.
	   case DLG_ROUTE_OVERVIEW:{ 

		   dlg.setTitle(getString(R.string.dlg_title_call_routing_overview));
 	       dlg.setMessage(anyMessage);
 	       
 	       dlg.setPositiveButton(getString(R.string.dlg_OK_button),
 	                   new DialogInterface.OnClickListener() {
 	                      @Override
 	                      public void onClick(DialogInterface dialog, int which) {
 	                      }
 	                     });
 	       dialog=dlg.create();
 	       break;
		   
	   }
	   
	   case DLG_NO_APP_FOR_DIRECT_CALL_IN_DEVICE:{
		   
		   dlg.setTitle(getString(R.string.dlg_title_cannot_make_direct_call));
		   dlg.setMessage(getString(R.string.dlg_message_cannot_make_direct_call));
		   
		   dlg.setPositiveButton(getString(R.string.dlg_OK_button),
  		                   new DialogInterface.OnClickListener() {
  		                      @Override
  		                      public void onClick(DialogInterface dialog, int which) {
  		                                
  		                      }
  		                  });
		   dialog=dlg.create();
		   break;
	   }
	   
	   case DLG_DATA_CONNECTIVITY_NEEDED_FOR_SPEED_DIALS:{
		   
		        dlg.setTitle(getString(R.string.dlg_title_cannot_change_speeddials));
		   		dlg.setMessage(getString(R.string.dlg_message_cannot_change_speeddials));
		   
		   		dlg.setPositiveButton(getString(R.string.dlg_OK_button),
		   				new DialogInterface.OnClickListener() {
		   					@Override
		   					public void onClick(DialogInterface dialog, int which) {
					                                
		   					}
		   				});
	            dialog=dlg.create();	
		        break;
	       }
	   
	    // Shown when the to number is empty in any mode that needs it.
	    case DLG_CALLED_NUMBER_MISSING:{
			   
			   dlg.setTitle(getString(R.string.dlg_title_please_insert_number));
			   dlg.setMessage(getString(R.string.dlg_message_please_insert_called_number));
			   
			   dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	  		                   new DialogInterface.OnClickListener() {
	  		                      @Override
	  		                      public void onClick(DialogInterface dialog, int which) {
	  		                                
	  		                      }
	  		                  });
			   dialog=dlg.create();
			   break;
	       }
	   
	    case DLG_CALLEE_NUMBER_MISSING:{
		   
		   dlg.setTitle(getString(R.string.dlg_title_please_insert_number));
		   dlg.setMessage(getString(R.string.dlg_message_please_insert_callee_number_in_callback));
		   
		   dlg.setPositiveButton(getString(R.string.dlg_OK_button),
  		                   new DialogInterface.OnClickListener() {
  		                      @Override
  		                      public void onClick(DialogInterface dialog, int which) {
  		                                
  		                      }
  		                  });
		   dialog=dlg.create();
		   break;
	      }
	    
	    case DLG_CALLEE_NUMBER_RAC_MISSING:{
			   
			   dlg.setTitle(getString(R.string.dlg_title_please_insert_number));
			   dlg.setMessage(getString(R.string.dlg_message_please_insert_callee_number_in_redirect_and_call));
			   
			   dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	  		                   new DialogInterface.OnClickListener() {
	  		                      @Override
	  		                      public void onClick(DialogInterface dialog, int which) {
	  		                                
	  		                      }
	  		                  });
			   dialog=dlg.create();
			   break;
		      }

	    case DLG_MY_NUMBER_MISSING:{
			   dlg.setTitle(getString(R.string.dlg_title_please_insert_number));
			   dlg.setMessage(getString(R.string.dlg_message_please_insert_my_number));
			   
			   dlg.setPositiveButton(getString(R.string.dlg_OK_button),
	  		                   new DialogInterface.OnClickListener() {
	  		                      @Override
	  		                      public void onClick(DialogInterface dialog, int which) {
	  		                                
	  		                      }
	  		                  });
			   dialog=dlg.create();
			   break;
		      }
	    
	    } // switch    

	    return dialog;
	  }
	
   /**
    * The editor fields sit two levels above the button. The number has dashes removed and "+"
    * turned into "00", so "+44-123" becomes "0044123". The button text decides between insert and
    * update, and an insert is refused when the shortcut is already in the cache.
    */
   @Override
   public void saveSDContact(View view) {
	   
	   View parent=(View)view.getParent().getParent();
	   if (networkIsPresent) { 
		   if (parent!=null) {
			   String shortcut=((EditText) parent.findViewById(R.id.sd_id)).getText().toString();
		       String name=((EditText) parent.findViewById(R.id.sd_name)).getText().toString();
			   String number=((EditText) parent.findViewById(R.id.sd_contact)).getText().toString().replaceAll("-","").replace("+","00");
			   boolean duplicity=false;
			    // Comparing the button text with the create-new string tells a new entry from an
			    // edit, so the editor fragment must set that text.
			    if ((((Button) view.findViewById(R.id.btnSaveSD)).getText().toString()).equals(getString(R.string.sd_create_new_button))) {
			    	//pokud je tlacitko ve stavu Vytvor novy kontakt
			    	//bylo stisknuto = budu vytvaret novy kontakt
			        if (!(checkForSpeedDialContact(shortcut)))
			        {
		   			   AsyncInsertSpeedDials asd=new AsyncInsertSpeedDials();
		   			   asd.setContext(this);
		   			   asd.execute(prefs.getUser(),prefs.getPassword(),shortcut,name,number);
			        } else { duplicity=true; }	
			    } else {
			   			  //jinak volam process s UPDATE databaze
			   			  AsyncUpdateSpeedDials asd=new AsyncUpdateSpeedDials();
			   		      asd.setContext(this);
			   			  asd.execute(prefs.getUser(),prefs.getPassword(),shortcut,name,number);
			   	}
			    
			    // A duplicate shortcut keeps the editor open and only shows a message; no task has
			    // been started.
			    if (duplicity) { AlertDialog.Builder d=new AlertDialog.Builder(ObveroActivity.this);
				  	  			 d.setMessage(getString(R.string.toast_error_sd_shortcut_already_used));
				  	  			 d.setPositiveButton("OK",null);
				  	  			 d.create();
				  	  			 d.show(); }
			    else { refreshSDContacts(null);	   
		   			  // After a started insert or update the list is refreshed and the editor is
		   			  // removed. Since AsyncTask.execute runs tasks one at a time in call order,
		   			  // the refresh fetch runs after the insert or update has finished.
		   			  FragmentManager manager=getSupportFragmentManager();
		   			  FragmentTransaction trans=manager.beginTransaction();
		   			  trans.remove(sdEditorFragment);
		   	          trans.commit();
		   			  manager.popBackStack();
					 }
			    
		   	}
	   		
	   	} else { showDialog(DLG_DATA_CONNECTIVITY_NEEDED_FOR_SPEED_DIALS); }
  }
   
   /**
    * Deletes the shortcut unless the button shows the storno text, then removes the editor and
    * pops the back stack in every case, including without network.
    */
   @Override
   public void removeSDContact(View view) { 
	
	   View parent=(View)view.getParent().getParent();
	   
	   if (networkIsPresent) { 
		   if (parent!=null) {
			 if (!((Button) view.findViewById(R.id.btnRemoveSD)).getText().toString().equals(getString(R.string.sd_storno_button))) {
			 //pokud tlacitko neni ve stavu storno,
			 //bylo stisknuto = budu opravdu mazat
			   String shortcut=((EditText) parent.findViewById(R.id.sd_id)).getText().toString();
			   
			   AsyncDeleteSpeedDials asd=new AsyncDeleteSpeedDials();
			   asd.setContext(this);
			   asd.execute(prefs.getUser(),prefs.getPassword(),shortcut); 
				   
			   // The refresh is started after the delete task, and with serial execution it reads
			   // the list after the delete has finished.
			   refreshSDContacts(null);
			 }
       	} } else { showDialog(DLG_DATA_CONNECTIVITY_NEEDED_FOR_SPEED_DIALS); }
	   
	   FragmentManager manager=getSupportFragmentManager();
	   FragmentTransaction trans=manager.beginTransaction();
	   trans.remove(sdEditorFragment);
       trans.commit();
	   manager.popBackStack();
   }   
   	
   /**
    * Opens an empty editor in sdlist_content on the back stack and keeps it in sdEditorFragment
    * for save and remove.
    */
   public void appendSDContact(View view) { 
	   SDEditorFragment editor=new SDEditorFragment();
	   editor.setEditedAttributes(null, null, null);
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		ft.replace(R.id.sdlist_content, editor, SDEditorFragmentTag);
		ft.addToBackStack(null);
		ft.commit();
		sdEditorFragment=editor;  
  }
   
   @Override
   public void contactPickerSpeedDials(View view) {

	   // Same flow as contactClickHandler with the speed-dial destination; the picked number ends
	   // up in somePickedNumber for the editor to collect.
	   contact_picker_destiny=CONTACT_PICKER_TO_SPEED_DIALS;
			
	   SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = sharedPref.edit();
		
	   editor.putInt(getString(R.string.stored_app_mode), app_mode);
	   editor.putInt(getString(R.string.stored_contact_picker), contact_picker_destiny);
	   editor.commit();
	   
	   if (!prefs.getChangeChooseContactBehaviorSettings()) {
		   
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
		contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
		
	 } else {
		 
	  		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	  		startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
	 }
	   
   }
   
   /**
    * Returns true once when a speed-dial pick was pending and clears the destination, so a second
    * call returns false.
    */
   @Override
   public boolean pickContactToSpeedDialsEditor() {
	   boolean prevState=true;
	   
	   if (contact_picker_destiny==CONTACT_PICKER_TO_SPEED_DIALS) { contact_picker_destiny=CONTACT_PICKER_TO_NO_DESTINY; }
	   else { prevState=false; }
	   
	   return prevState;
   }
   
   /**
    * Returns the picked number once and clears it; dashes are removed and "+" becomes "00", so
    * "+44-12" gives "004412", and an empty field gives "".
    */
   @Override
   public String getPickedNumber() {
	  String s=somePickedNumber;
	  somePickedNumber="";
	  return s.replaceAll("-","").replace("+","00");
   }

    /**
     * Static tab listener that keeps one fragment per tab. It must be used with ObveroActivity,
     * since it casts mActivity to register the fragments it creates. On first selection it creates
     * the fragment and adds it to the container for its type; later selections attach it and
     * expand the container, and unselection detaches it and collapses the container.
     */
    static public class TabListener<T extends Fragment> implements ActionBar.TabListener {
        
    	/**
    	 * Null until the tab is first selected; after that the same instance is attached and
    	 * detached on each switch.
    	 */
    	private Fragment mFragment=null;
        private final FragmentActivity mActivity;
        private final String mTag;
        private final Class<T> mClass;

        public TabListener(FragmentActivity activity, String tag, Class<T> clz) { 
        	
        	mActivity = activity;
            mTag = tag;
            mClass = clz;
        
        }

        @Override 
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        	
        	Log.w("OnTabSelected","neco");
        	
            // Fragment.instantiate needs a public no-argument constructor in the fragment class.
            if (mFragment == null) {
            	
            Log.w("OnTabSelected","null");
                // If not, instantiate and add it to the activity
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                // The fragment type picks the container: main goes to unique_content, speed dials
                // to sdlist_content, the called list to list_content. The activity field is set so
                // handlers can reach the new fragment.
                if (mFragment instanceof MainFragment) { 
                	ft.add(R.id.unique_content, mFragment, mTag);
                	((ObveroActivity) mActivity).mainFragment=(MainFragment)mFragment; }
                else
                if (mFragment instanceof SpeedDialsFragment) { 
                	ft.add(R.id.sdlist_content, mFragment, mTag);
                	((ObveroActivity) mActivity).speedDialsFragment=(SpeedDialsFragment)mFragment; }
                else
                if (mFragment instanceof CalledListFragment) { 
                	ft.add(R.id.list_content, mFragment, mTag);
                	((ObveroActivity) mActivity).calledListFragment=(CalledListFragment)mFragment; }
                
            } else { 
            		Log.w("OnTabSelected","neni null");
                    // If it exists, simply attach it in order to show it
                    ft.attach(mFragment);
                    // The container was collapsed to height 0 when the tab was left, so it is made
                    // visible and set back to WRAP_CONTENT.
                    if (mFragment instanceof MainFragment)
                     { ScrollView sc = (ScrollView) mActivity.findViewById(R.id.unique_content);
                       sc.setVisibility(View.VISIBLE);
        		       ViewGroup.LayoutParams params = sc.getLayoutParams();
        		       params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        		       sc.setLayoutParams(params);
                     } 
                    if (mFragment instanceof SpeedDialsFragment)
                      { Log.w("OnTabSelected","SpeedDialsFragment pripojen");
                        LinearLayout ll = (LinearLayout) mActivity.findViewById(R.id.sdlist_content);
                        ll.setVisibility(View.VISIBLE);
          		        ViewGroup.LayoutParams params = ll.getLayoutParams();
          		        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          		        ll.setLayoutParams(params);
                      } 
                    if (mFragment instanceof CalledListFragment)
                      { LinearLayout ll = (LinearLayout) mActivity.findViewById(R.id.list_content);
                		ll.setVisibility(View.VISIBLE);
            	        ViewGroup.LayoutParams params = ll.getLayoutParams();
            	         params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            	        ll.setLayoutParams(params);
                      } 
                 }
            
         }

        @Override 
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    
        	// detach is only queued in the transaction, which the action bar commits after this
        	// callback, so the main fragment's fields can still be read below.
        	ft.detach(mFragment);
        	
        	// The typed numbers are copied to the static fields before the view goes away, so the
        	// getPreviouslyTyped getters can fill the fields when the tab returns.
        	if (mFragment instanceof MainFragment)
              { previouslyTypedContactTo=((MainFragment) mFragment).getTypedNumberToCall();
                previouslyTypedContactFrom=((MainFragment) mFragment).getTypedNumberCallFrom();
                previouslyTypedContactMy=((MainFragment) mFragment).getTypedNumberMyPhone();
        	    ScrollView sc = (ScrollView) mActivity.findViewById(R.id.unique_content);
                sc.setVisibility(View.INVISIBLE);
        	    ViewGroup.LayoutParams params = sc.getLayoutParams();
        	    params.height = 0;
        	    sc.setLayoutParams(params); 
        	  }
        	if (mFragment instanceof SpeedDialsFragment)
        	  { Log.w("OnTabUnselected","odpojen");
        	    LinearLayout ll = (LinearLayout) mActivity.findViewById(R.id.sdlist_content);
        	    ll.setVisibility(View.INVISIBLE);
        	    ViewGroup.LayoutParams params = ll.getLayoutParams();
        	    params.height = 0;
        	    ll.setLayoutParams(params);
        	  }
        	if (mFragment instanceof CalledListFragment)
        	  { LinearLayout ll = (LinearLayout) mActivity.findViewById(R.id.list_content);
        	    ll.setVisibility(View.INVISIBLE);
        	    ViewGroup.LayoutParams params = ll.getLayoutParams();
        	    params.height = 0;
        	    ll.setLayoutParams(params);
        	  }
        }

        /**
         * Reselecting the current tab needs no change.
         */
        @Override 
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // User selected the already selected tab. Usually do nothing.
        }
    }
    
    /*
     * THREADED OPERATIONS ***********************************************************************************************
     */
    
    class AsyncResetRouteAndCall extends AsyncTask<String, Integer, String> {
    	
    	/**
    	 * Parameters are user, password, public number, to and my number. The public number is
    	 * kept here because onPostExecute dials it after the route is set.
    	 */
    	String numberToDirectCall="";
    	
    	/**
    	 * Runs on a background thread; the route on the public number is set with the my number
    	 * and the to number, with the last flag true.
    	 */
    	@Override
        protected String doInBackground(String... params) { 
    		 numberToDirectCall=params[2];
    		 CallrouteActions action=new CallrouteActions(params[0],params[1],params[2]);
             return action.execSetRoute(params[4], params[3],true);
        }
 
        /**
         * Replies are matched in order: exact "local_exception", then substrings for the known
         * errors. Each error shows a toast and moves stage ONE to TWO or TWO to OFF; any other
         * reply counts as success, and then the public number is dialed.
         */
        @Override
        protected void onPostExecute(String result)
        {
       	  String info; 
       	  
       	  if(result.equals("local_exception")) {
       		  info=getString(R.string.toast_error_while_change_call_routing);
       	      Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
       	      if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO;}
       	      else  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; } 
       		  networkIsPresent=false;
       		  } else
		          if(result.contains("authentication_failed")) {
		      		  info=getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd);
		      	      Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
		      		  if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO;}
		       	      else  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
		      		  networkIsPresent=true;
		      		  } else
		      		   if (result.contains("authentication_required")) {
		      			  info=getString(R.string.toast_error_authentiction_required_before_change_call_routing);
		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
		      			  if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO;}
		        	      else  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
		      			  networkIsPresent=true;
		      			  } else
		      		       if (result.contains("unauthorized")) {
		      			  info=getString(R.string.toast_error_unauthorized_while_trying_to_change_call_routing);
		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
		      			  if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO;}
		        	      else  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
		      			  networkIsPresent=true;
		      			  } else
		      		   	   if (result.contains("nonexisting_public_number")) {
		      			  info=getString(R.string.toast_error_non_existing_public_number_for_call_routing);
		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
		      			  if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO;}
		        	      else  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
		      			  networkIsPresent=true;	
		      			  } else
		      		   	   if (result.contains("invalid_ringing_number")) {
		      			  info=getString(R.string.toast_error_bad_shape_of_target_public_number_for_call_routing);
		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
		      			  if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO;}
		        	      else  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
		      		   	  networkIsPresent=true;
		      			  } else
		      		   	   if (result.contains("invalid_source_number")) {
		      			  info=getString(R.string.toast_error_bad_shape_of_source_public_number_for_call_routing);
		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
		      			  if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO;}
		        	      else  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
		      			  networkIsPresent=true;
		      			  } else
		      		   	   if (result.contains("redirection_loop")) {
		      			  info=getString(R.string.toast_error_while_change_call_routing_possible_infinite_loop);
		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
		      			  if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO;}
		        	      else  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
		      			  networkIsPresent=true;		      	        
		      			  } else
		        		       {
		        				 info=getString(R.string.toast_call_routing_changet_for_redirect_and_call);
		             		     Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
		             		     networkIsPresent=true;
		                         mainFragment.hideProgressbar();
		         		         doDirectCallAndAskForPermissionBefore(numberToDirectCall);
		        		      }
       	  
       	  // A failure that moved the stage to TWO starts the standby method at once.
       	  if (stage==APP_IN_STAGE_TWO) { switchAppToModeForStageTwo(); }
       	  mainFragment.hideProgressbar();
        }
    }    
    
    /**
     * Sets the route on the public number a second time, 18 seconds after its background work
     * starts. Parameters are user, password, public number and my number.
     */
    class AsyncResetRouteByInfiniteLoopMethod extends AsyncTask<String, Integer, String> {
    	
    	@Override
        protected String doInBackground(String... params) {  
       	 CallrouteActions action=new CallrouteActions(params[0],params[1],params[2]);
         // The wait runs in the background; an interruption ends it early and the route is set
         // straight away.
         try { Thread.sleep(18000, 0); } //wait before routing back
         catch (InterruptedException ex) { }
         return action.execSetRoute(params[3], params[2],true);
       }

       @Override
       protected void onPostExecute(String result)
       {
      	  // The reply only updates the network flag: false for "local_exception", true for
      	  // everything else; no message is shown.
      	  if(result.equals("local_exception")) {
          		networkIsPresent=false;
          		} else
   		          if(result.contains("authentication_failed")) {
   		      		  networkIsPresent=true;
   		      		  } else
   		      		   if (result.contains("authentication_required")) {
   		      			  networkIsPresent=true;
   		      			  } else
   		      		       if (result.contains("unauthorized")) {
   		      			  networkIsPresent=true;
   		      			  } else
   		      		   	   if (result.contains("nonexisting_public_number")) {
   		      			  networkIsPresent=true;	
   		      			  } else
   		      		   	   if (result.contains("invalid_ringing_number")) {
   		      		   	  networkIsPresent=true;
   		      			  } else
   		      		   	   if (result.contains("invalid_source_number")) {
   		      			  networkIsPresent=true;
   		      			  } else
   		      		   	   if (result.contains("redirection_loop")) {
   		      			  networkIsPresent=true;		      	        
   		      			  } else
   		        		       {
   		        		    	  networkIsPresent=true;
   		        		      }
      	  mainFragment.hideProgressbar();
       }
    }  
    
    /**
     * Sets a route through the API with user, password, public number, to and from. Replies are
     * matched like those of AsyncResetRouteAndCall, but no stage changes are made and no call is
     * placed.
     */
    class AsyncSetRoute extends AsyncTask<String, Integer, String> {

        /**
         * When set by setContext, results appear in a dialog; when left null, they appear as
         * toasts.
         */
        private Context ctx;
        
        protected void setContext(Context c) {
    	    ctx=c;
        }
        
        protected void showMessageDialog(String message) {
           AlertDialog.Builder d=new AlertDialog.Builder(ctx);
           d.setMessage(message);
           d.setPositiveButton("OK",null);
           d.create();
           d.show();
        }
        
        /**
         * Chooses the dialog or the toast depending on whether setContext was called.
         */
        private void showDialogOrToast(String message) {
        	if (ctx==null) { Toast.makeText(ObveroActivity.this,message,Toast.LENGTH_LONG).show(); }
    		else { showMessageDialog(message); }
        }
    	
    	@Override
        protected String doInBackground(String... params) {  
       	 CallrouteActions action=new CallrouteActions(params[0],params[1],params[2]);
    	 return action.execSetRoute(params[4], params[3],false);
       }

       @Override
       protected void onPostExecute(String result)
       {
         String info; 
      	  
      	  // A reply not matched by any error check counts as success and shows the route-changed
      	  // message.
      	  if(result.equals("local_exception")) {
          		info=getString(R.string.toast_error_while_change_call_routing);
          	    showDialogOrToast(info);
          		networkIsPresent=false;
          		} else
   		          if(result.contains("authentication_failed")) {
   		      		  info=getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd);
   		      		  showDialogOrToast(info);
   		      		  networkIsPresent=true;
   		      		  } else
   		      		   if (result.contains("authentication_required")) {
   		      			  info=getString(R.string.toast_error_authentiction_required_before_change_call_routing);
   		      			  showDialogOrToast(info);
   		      			  networkIsPresent=true;
   		      			  } else
   		      		       if (result.contains("unauthorized")) {
   		      			  info=getString(R.string.toast_error_unauthorized_while_trying_to_change_call_routing);
   		      			  showDialogOrToast(info);
   		      			  networkIsPresent=true;
   		      			  } else
   		      		   	   if (result.contains("nonexisting_public_number")) {
   		      			  info=getString(R.string.toast_error_non_existing_public_number_for_call_routing);
   		      			  showDialogOrToast(info);
   		      			  networkIsPresent=true;	
   		      			  } else
   		      		   	   if (result.contains("invalid_ringing_number")) {
   		      			  info=getString(R.string.toast_error_bad_shape_of_target_public_number_for_call_routing);
   		      			  showDialogOrToast(info);
   		      		   	  networkIsPresent=true;
   		      			  } else
   		      		   	   if (result.contains("invalid_source_number")) {
   		      			  info=getString(R.string.toast_error_bad_shape_of_source_public_number_for_call_routing);
   		      			  showDialogOrToast(info);
   		      			  networkIsPresent=true;
   		      			  } else
   		      		   	   if (result.contains("redirection_loop")) {
   		      			  info=getString(R.string.toast_error_while_change_call_routing_possible_infinite_loop);
   		      			  showDialogOrToast(info);
   		      			  networkIsPresent=true;		      	        
   		      			  } else
   		        		       {    		        				 
   		        		     	info=getString(R.string.toast_call_routing_changed);
   		        		     	showDialogOrToast(info);
   		        		    	networkIsPresent=true;
   		        		      }
      	  mainFragment.hideProgressbar();
       }
    }  
    
    /**
     * Removes all conditioned routes for a public number and reports a Boolean. Parameters are
     * user, password, public number and a second number passed to the API.
     */
    class AsyncDelAllConditionedRoutes extends AsyncTask<String, Integer, Boolean> {
       
    	private Context ctx;
        
        protected void setContext(Context c) {
    	    ctx=c;
        }
        
        protected void showMessageDialog(String message) {
           AlertDialog.Builder d=new AlertDialog.Builder(ctx);
           d.setMessage(message);
           d.setPositiveButton("OK",null);
           d.create();
           d.show();
        }
        
        private void showDialogOrToast(String message) {
        	if (ctx==null) { Toast.makeText(ObveroActivity.this,message,Toast.LENGTH_LONG).show(); }
    		else { showMessageDialog(message); }
        }    	
    	
    	@Override
        protected Boolean doInBackground(String... params) {  
       	 CallrouteActions action=new CallrouteActions(params[0],params[1],params[2]);
    	 return action.execDelAllConditionedRoutes(params[3]);
       }

       @Override
       protected void onPostExecute(Boolean result)
       {
         String info; 
      	  
      	  // Only success sets the network flag; a false result leaves it unchanged.
      	  if(result==true) {
          		info=getString(R.string.toast_rules_for_conditioned_routing_removed);
          		showDialogOrToast(info);
                networkIsPresent=true;
          		  } else	{
          	          	info=getString(R.string.toast_error_while_removing_conditioned_routing_rules);
          	            showDialogOrToast(info);
      		          }
      	  mainFragment.hideProgressbar();
       }
    }      
    
    /**
     * Fetches the current routes of a public number; parameters are user, password and public
     * number.
     */
    class AsyncGetRoutes extends AsyncTask<String, Integer, String> {
    	
    	@Override
        protected String doInBackground(String... params) { 
    		 CallrouteActions action=new CallrouteActions(params[0],params[1],params[2]);
             return action.execGetRoutes();
        }

       @Override
       protected void onPostExecute(String result)
       {
      	  String info;
      	  if(result.equals("local_exception")) {
          		info=getString(R.string.toast_error_while_checking_state_of_call_routing);
          	    Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
          		networkIsPresent=false;
          		} else
   		          if(result.contains("authentication_failed")) {
   		      		  info=getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd);
   		      	      Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
   		      		  networkIsPresent=true;
   		      		  } else
   		      		   if (result.contains("authentication_required")) {
   		      			  info=getString(R.string.toast_error_unable_to_get_call_routing_set_user_id_and_passwd_first);
   		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
   		      			  networkIsPresent=true;
   		      			  } else
   		      		       if (result.contains("unauthorized")) {
   		      			  info=getString(R.string.toast_error_you_are_not_authorized_to_get_call_routing);
   		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
   		      			  networkIsPresent=true;
   		      			  } else
   		      		   	   if (result.contains("nonexisting_public_number")) {
   		      			  info=getString(R.string.toast_error_not_existing_public_number);
   		      			  Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
   		      			  networkIsPresent=true;	
   		      			  } else {
   		      				      // Any reply not matched as an error is treated as the route
   		      				      // listing and passed unchanged to the main fragment.
   		      				      mainFragment.showCallRoutes(result);
   		      				      networkIsPresent=true;
   		      				  }
      	  
      	  mainFragment.hideProgressbar();
       }
    }  
    
    /**
     * Orders a callback through the API and reacts to the reply: a message, the stage update, and
     * on failure either an SMS fallback or the standby retry.
     */
    class AsyncCallbackOverObveroAPI extends AsyncTask<String, Integer, String> {
    	
		private Context ctx;
	    
	    protected void setContext(Context c) {
			ctx=c;
		}
	    
	    protected void showMessageDialog(String message) {
	       AlertDialog.Builder d=new AlertDialog.Builder(ctx);
	       d.setMessage(message);
	       d.setPositiveButton("OK",null);
	       d.create();
	       d.show();
	    }
	    
    	/**
    	 * Parameters are user, password, from, to and line, with the numbers already rewritten to
    	 * "00" form. With the recording setting on, "*086" is put in front of the to number.
    	 */
    	@Override
        protected String doInBackground(String... params) {  
    		String reply;
    		if (!prefs.getCallsRecordingSettings()) {
    			CallbackAction action = new CallbackAction(params[0],params[1],params[2],params[3],params[4]);
    			reply=action.exec();
    		} else {
    			CallbackAction action = new CallbackAction(params[0],params[1],params[2],"*086"+params[3],params[4]);
    			reply=action.exec();
    		}
    		
    	return reply;
        }

       @Override
       protected void onPostExecute(String result)
      {
        String info;
        boolean apiMethodFailed=false;
        // The stage is captured before the failure branches advance it. For the SMS fallback an
        // original ONE is restored, so declining the SMS later still moves ONE to TWO and retries
        // once.
        int stageBeforeReply=stage;
        
        // Two replies count as success and end the retry stage; all others, including unknown
        // replies, count as failure.
        if (result.equals("callback_ordered")) {
        	info=getString(R.string.toast_wait_for_callback);
		    networkIsPresent=true;
		   	stage=APP_IN_STAGE_OFF;
      	  } else
      	    if (result.equals("successfully_enqueued")) {
      	        info=getString(R.string.toast_callback_has_been_scheduled);
      		    networkIsPresent=true;
      		   	stage=APP_IN_STAGE_OFF;
      	      } else
      	        if (result.startsWith("error missing_argument")) {
      	      		// This error is matched by prefix, so any detail after "error
      	      		// missing_argument" still picks the incomplete-data message.
      	      		info=getString(R.string.toast_error_incomplete_statements);
      		        networkIsPresent=true;
      		   	    if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; } 
      		   	    else 
      		   			if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
      		   	    apiMethodFailed=true;
      	      	  } else 
		    	     if (result.equals("error callback_failed")) {
		    	            info=getString(R.string.toast_error_some_troubles_with_pbx_occured);
		    		        networkIsPresent=true;
		    		   	    if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; } 
		      		   	    else 
		      			   	    if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; } 
		    		   	    apiMethodFailed=true;
      	    	         } else
     	                    if (result.equals("error invalid_delay_format")) {
     	                		info=getString(R.string.toast_error_bad_synchronization);
     		                    networkIsPresent=true;
      		   	                if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; } 
     		   	    		    else 
     		      			   	    if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
     		    		   	    apiMethodFailed=true;      	                		    
     	                      } else 
     	            	        if (result.equals("error delayed_into_past")) {
     	            	    		info=getString(R.string.toast_error_scheduled_to_the_past);
     	            		        networkIsPresent=true;
     	            		   	    if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; } 
     	            		   	    else 
     	            		   	    	if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
     	            		   	    apiMethodFailed=true;      	            	    	
     	            	          } else
     	            	    	    if (result.equals("error invalid_line")) {
     	            	    	    	info=getString(R.string.toast_error_unknown_line);
     	            	    		    networkIsPresent=true;
     	            	    		   	if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; } 
     	            	    		   	else 
     	            	    		   		if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; } 
     	            	    		   	apiMethodFailed=true;
     	            	    	    	} else   
      	    if (result.equals("local_exception")) {
      	    		info=getString(R.string.toast_error_while_connecting);
      		        networkIsPresent=false; 
      		   	    if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; }
      		   	    else 
      		   			if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
      		   	    apiMethodFailed=true;  
      	    	  } else
     	                if (result.equals("error authentication_failed")) {
     	                		info=getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd);
     		                    networkIsPresent=true;
     		                   	if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; }
     		                   	else 
     		                   		if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
     		                   	apiMethodFailed=true;
     	                      } else 
     	            	        if (result.equals("error authentication_required")) {
     	            	    		info=getString(R.string.toast_error_authentication_required);
     	            		        networkIsPresent=true;
     	            		       	if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; }
     	            		       	else 
     	            		       		if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
     	            		       	apiMethodFailed=true;
     	            	          } else 
     	            	        	   { info=getString(R.string.toast_error_internal_error_part1)+
     		           	                    " "+result+getString(R.string.toast_error_internal_error_part2);
     		           	                  // An unknown reply is shown embedded between two message
     		           	                  // parts, so the raw server text appears to the user.
     		           	                  networkIsPresent=true;
     		           	                  if (stage==APP_IN_STAGE_ONE) { stage=APP_IN_STAGE_TWO; }
     		           	                  else 
     		           	                	  if (stage==APP_IN_STAGE_TWO) { stage=APP_IN_STAGE_OFF; }
     		           	                  apiMethodFailed=true;
     	            	          }
      	        
      	    // setContext was called in doCallback, so the reply normally appears in a dialog.
      	    if (ctx==null) { Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show(); } 
      	    else { showMessageDialog(info); }
      	    
      	    //on API failure fall back to SMS when allowed, otherwise try the standby method
      	    if (apiMethodFailed==true) {
      	    	// Falls back to SMS only with the data+SMS send setting. The fallback uses callFrom
      	    	// and the static last-typed destination.
      	    	if (prefs.getSendMethodSettings().equals(getString(R.string.send_settings_via_data_sms)))
      				{ if (stageBeforeReply!=APP_IN_STAGE_OFF) { stage=stageBeforeReply; }
      				  // The fallback applies only with the data+SMS send setting; otherwise a
      				  // stage of TWO starts the standby method.
      				  CallbackOverSMS(callFrom,previouslyTypedContactTo,prefs.getSendSMSConfirmationSettings()); } else 
      		            { if (stage==APP_IN_STAGE_TWO) {switchAppToModeForStageTwo(); } }
      	    }
      	  mainFragment.hideProgressbar();
      	  // The called list is refreshed so the row written by doCallback appears.
      	  if (calledListFragment!=null) { calledListFragment.updateList(); }
       }
    }   

    /**
     * Fetches the account balance with user and password. On errors the last stored balance is
     * shown with the false flag; on success the reply is shown, flagged true, and stored as the
     * new last known balance.
     */
    class AsyncBalance extends AsyncTask<String, Integer, String> {
    	
    	@Override
        protected String doInBackground(String... params) { 
    		 BalanceAction action=new BalanceAction(params[0],params[1]);
             return action.exec();
        }

       @Override
       protected void onPostExecute(String result)
       {    		  
      	  String info;
      	  if(result.equals("local_exception")) {
      	    		info=getString(R.string.toast_error_unable_to_get_credit_status);
      		        Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
      		        networkIsPresent=false;
      		        mainFragment.showCreditStatus(prefs.getLastKnownCreditStatus(),false);
      	    	  } else
     	                if (result.equals("error authentication_failed")) {
     	                		info=getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd);
     		                    Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
     		                    networkIsPresent=true;
     		                   	mainFragment.showCreditStatus(prefs.getLastKnownCreditStatus(),false);
     	                      } else 
     	            	        if (result.equals("error authentication_required")) {
     	            	    		info=getString(R.string.toast_error_unable_to_get_credit_status_set_user_id_and_passwd_first);
     	            		        Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
     	            		        networkIsPresent=true;
     	            		       	mainFragment.showCreditStatus(prefs.getLastKnownCreditStatus(),false);
                  
                              	} else {
            	                		networkIsPresent=true;
            	                		mainFragment.showCreditStatus(result,true);
            	                		prefs.setLastKnownCreditStatus(result);
                  
      		                        }
      	    mainFragment.hideProgressbar();
       }
    }

    /**
     * Fetches public and shared numbers for the account and builds the comma-separated "number -
     * label" list used by the from spinner in redirect-and-call mode.
     */
    class AsyncGetPublicAndSharedNumbers extends AsyncTask<String, Integer, String> {
    	
    	@Override
        protected String doInBackground(String... params) {
    		// No public number is needed for this query, so null is passed.
    		CallrouteActions action = new CallrouteActions(params[0], params[1],null);
            return action.getPublicAndSharedNumbers(true); 
        }

       @Override
       protected void onPostExecute(String result)
       {
      	  String info;
      	  SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      	  // On any error the spinner is redrawn from the stored list by passing null.
      	  if(result.equals("local_exception")) {
      	    		info=getString(R.string.toast_error_unable_to_get_lines);
      		        Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
      		        networkIsPresent=false;
      		        mainFragment.updateNumbersList(null,sharedPref);
      	    	  } else
     	                if (result.equals("error authentication_failed")) {
     	                		info=getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd);
     		                    Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
     		                    networkIsPresent=true;
     		                   	mainFragment.updateNumbersList(null,sharedPref);
     	                      } else 
     	            	        if (result.equals("error authentication_required")) {
     	            	    		info=getString(R.string.toast_error_unable_to_get_lines_set_user_id_and_passwd_first);
     	            		        Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
     	            		        networkIsPresent=true;
     	            		       	mainFragment.updateNumbersList(null,sharedPref);
                  
                              	} else {
            	                		networkIsPresent=true;
      		                        try { 
      		                        	 String completeNumbersList="";
      		                        	 Map<String,String> sharedNumbersList = new HashMap<String,String>();
      	                            	 
      	                            	 JSONArray numbersInArray=new JSONArray(result);
      	                            
      		                        	 for(int i=0;i<numbersInArray.length();i++) {
      		                        		 
      		                        		JSONObject oneNumber=numbersInArray.getJSONObject(i);
      		                        		
      		                        		//shared numbers are grouped by their first 7 characters
      		                        		if(oneNumber.getString("type").contains("shared")) {
      		                        			
      		                        			// Shared numbers are grouped by their first seven
      		                        			// characters: "1234567001" and "1234567002" both go
      		                        			// under "1234567", giving "1234567001 -
      		                        			// sdílené,1234567002 - sdílené,".
      		                        			String contained=sharedNumbersList.get(oneNumber.getString("public_number").substring(0,7));
      		                        				
      		                        			if (contained==null) { 
              		                        		sharedNumbersList.put(oneNumber.getString("public_number").substring(0,7),oneNumber.getString("public_number")+" - sdílené,"); 
                                                }
      		                        			else {
              		                        		   sharedNumbersList.put(oneNumber.getString("public_number").substring(0,7),contained+oneNumber.getString("public_number")+" - sdílené"+","); 
                                                 }
      		                        		} else 
      		                        		if (! oneNumber.getString("type").contains("mobile")) {
      		                        			// Own numbers get the " - vaše" label; numbers whose
      		                        			// type contains "mobile" and not "shared" are left
      		                        			// out.
      		                        			completeNumbersList=completeNumbersList+oneNumber.getString("public_number")+
      		                        				                                " - vaše"+","; 
      		                        		} 
      		                        		
      		                        	}
      		                        	 
      		                        	 Iterator<Map.Entry<String,String>> it = sharedNumbersList.entrySet().iterator();
      		                        	 
      		                        	 //for each shared number group add a random candidate
      		                        	 while (it.hasNext()) {
      		                        		 // One member of each shared group is chosen at
      		                        		 // random, so the spinner shows a single number per
      		                        		 // group and it may change between fetches.
      		                        		 Map.Entry<String,String> pair = it.next();

      		                        		  String data=pair.getValue();
      		                        		  // The trailing comma is cut first so split does not
      		                        		  // depend on an empty last part.
      		                        		  data=data.substring(0,data.length()-1);
      		                        		  
      		                        		  String parts[]=data.split(",");
      		                        		  
      		                        		  Random rand=new Random();
      		                        		  
      		                        		  // nextInt(n) gives 0 to n-1, so a group of three
      		                        		  // numbers yields index 0, 1 or 2.
      		                        		  Integer index=rand.nextInt(parts.length);
      		                        		  
      		                        		  completeNumbersList=completeNumbersList+parts[index]+",";
      		                        	}
      		                        	
      		                        	// The last trailing comma is removed; an empty list stays
      		                        	// "".
      		                        	if (completeNumbersList.length()!=0) {  
      		                              completeNumbersList=completeNumbersList.
      			                   		   substring(0,completeNumbersList.length()-1);
      		                        	}
      		                        	
      			                   	Log.w("Ziskany seznam telefonnich cisel z API: ",completeNumbersList);
      			                   	mainFragment.updateNumbersList(completeNumbersList,sharedPref);
      		                        
      		                        }      	
      		                            catch (JSONException e) {
      		                        	// Invalid JSON only logs, so the spinner keeps its
      		                        	// previous content.
      		                        	Log.w("obveroActivity:AsyncGetPublicAndSharedNumbers",e.getMessage());
      		                        } 
      		                        }
       }
    }

    /**
     * Fetches the account's lines and builds a comma-separated list of "id - public number"
     * entries for the line spinner.
     */
    class AsyncGetLines extends AsyncTask<String, Integer, String> {
    	
    	@Override
        protected String doInBackground(String... params) { 
    		 LinesAction action=new LinesAction(params[0],params[1]);
             return action.exec();
        }

       @Override
       protected void onPostExecute(String result)
       {
      	  String info;
      	  SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      	  if(result.equals("local_exception")) {
      	    		info=getString(R.string.toast_error_unable_to_get_lines);
      		        Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
      		        networkIsPresent=false;
      		        mainFragment.updateLinesList(null,sharedPref);
      	    	  } else
     	                if (result.equals("error authentication_failed")) {
     	                		info=getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd);
     		                    Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
     		                    networkIsPresent=true;
     		                   	mainFragment.updateLinesList(null,sharedPref);
     	                      } else 
     	            	        if (result.equals("error authentication_required")) {
     	            	    		info=getString(R.string.toast_error_unable_to_get_lines_set_user_id_and_passwd_first);
     	            		        Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show();
     	            		        networkIsPresent=true;
     	            		       	mainFragment.updateLinesList(null,sharedPref);
                  
                              	} else {
            	                		networkIsPresent=true;
      		                        try { 
      		                        	 String completeLinesList="";
      	                            	 JSONArray linesInArray=new JSONArray(result);
      		                   
      		                        	for(int i=0;i<linesInArray.length();i++) {

      		                        		JSONObject oneLine=linesInArray.getJSONObject(i);

      		                        		// A JSON null is read by getString as the text "null",
      		                        		// so such a line becomes "12 -  " with an empty number
      		                        		// part, while id 12 with number 555 gives "12 - 555".
      		                        		if(oneLine.getString("public_number").equals("null")) {
      		                        		completeLinesList=completeLinesList+oneLine.getString("id")+
                                                " -  ,"; 
      		                        		} else {
      		                        			completeLinesList=completeLinesList+oneLine.getString("id")+
      			                                " - "+oneLine.getString("public_number")+","; 
      		                        		}
      		                        	}

      		                        	// The trailing comma is removed before the list is handed
      		                        	// to the fragment; an empty list stays "".
      		                        	if (completeLinesList.length()!=0) {  
      		                              completeLinesList=completeLinesList.
      			                   		   substring(0,completeLinesList.length()-1);
      		                        	}
      		                        	
      			                   	Log.w("Ziskany seznam linek z API: ",completeLinesList);
      			                   	mainFragment.updateLinesList(completeLinesList,sharedPref);
      		                        
      		                        }      	
      		                            catch (JSONException e) {
      		                        	Log.w("obveroActivity:AsyncGetLines()",e.getMessage());
      		                        } 
      		                        }
       }
    }
    
    /**
     * Updates one speed dial with user, password, shortcut, name and number.
     */
    class AsyncUpdateSpeedDials extends AsyncTask<String, Integer, String> {
        private Context ctx;
        
        protected void setContext(Context c) {
    	    ctx=c;
        }
    
        protected void showMessageDialog(String message) {
           AlertDialog.Builder d=new AlertDialog.Builder(ctx);
           d.setMessage(message);
           d.setPositiveButton("OK",null);
           d.create();
           d.show();
        }
        
    	@Override
        protected String doInBackground(String... params) {
    		SpeedDialsActions action = new SpeedDialsActions(params[0],params[1]);
            return action.updateSpeedDials(params[2],params[3],params[4]);
        }

       @Override
       protected void onPostExecute(String result)
       {
      	  String info;
      	  // Replies are matched by substring in this order; "local_exception" needs an exact
      	  // match, and any unmatched reply shows the changed message.
      	  if(result.contains("invalid_number")) {
      		  networkIsPresent=true;
        	  info=getString(R.string.toast_error_sd_wrong_number);
      	  }
      	  else if(result.contains("invalid_shortcut")) {
    		  networkIsPresent=true;
      	        info=getString(R.string.toast_error_sd_invalid_shortcut);
      	  }
      	  else if (result.contains("name_too_long")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_name_too_long);
    	  }
      	  else if (result.contains("shortcut_already_used")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_shortcut_already_used);
    	  }
      	  else if (result.contains("nonexisting_shortcut")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_nonexisting_shortcut);
    	  }
      	  else if (result.contains("speed_dials_full")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_speed_dials_full);
    	  }
      	  else if (result.contains("unauthorized")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_unauthorized);
    	  }
      	  else if (result.equals("local_exception")) {
      		  networkIsPresent=false;
    		  info=getString(R.string.toast_error_while_connecting);
      	    }
      	  else {
    		  networkIsPresent=true;
      	        info=getString(R.string.toast_error_sd_changed);
      	  }
      	  
      	// The result appears in a dialog when saveSDContact set the context, otherwise as a toast.
      	if (ctx==null) { Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show(); }
      	else { showMessageDialog(info); }
       }
  
    }

    /**
     * Inserts one speed dial with user, password, shortcut, name and number; the reply handling
     * matches the update task.
     */
    class AsyncInsertSpeedDials extends AsyncTask<String, Integer, String> {
        
    	private Context ctx;
        
        protected void setContext(Context c) {
    	    ctx=c;
        }
    
        protected void showMessageDialog(String message) {
           AlertDialog.Builder d=new AlertDialog.Builder(ctx);
           d.setMessage(message);
           d.setPositiveButton("OK",null);
           d.create();
           d.show();
        }
        
    	@Override
        protected String doInBackground(String... params) {
    		SpeedDialsActions action = new SpeedDialsActions(params[0],params[1]);
            return action.insertSpeedDials(params[2],params[3],params[4]);
        }

       @Override
       protected void onPostExecute(String result)
       {
      	  String info;
      	  if(result.contains("invalid_number")) {
      		  networkIsPresent=true;
        	  info=getString(R.string.toast_error_sd_wrong_number);
      	  }
      	  else if(result.contains("invalid_shortcut")) {
    		  networkIsPresent=true;
      	        info=getString(R.string.toast_error_sd_invalid_shortcut);
      	  }
      	  else if (result.contains("name_too_long")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_name_too_long);
    	  }
      	  else if (result.contains("shortcut_already_used")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_shortcut_already_used);
    	  }
      	  else if (result.contains("nonexisting_shortcut")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_nonexisting_shortcut);
    	  }
      	  else if (result.contains("speed_dials_full")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_speed_dials_full);
    	  }
      	  else if (result.contains("unauthorized")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_unauthorized);
    	  }
      	  else if (result.equals("local_exception")) {
      		  networkIsPresent=false;
    		  info=getString(R.string.toast_error_while_connecting);
      	    }
      	  else {
    		  networkIsPresent=true;
      	        info=getString(R.string.toast_error_sd_changed);
      	  }
      	  
      	if (ctx==null) { Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show(); }
      	else { showMessageDialog(info); }
       }
  
    }
    
    class AsyncDeleteSpeedDials extends AsyncTask<String, Integer, String> {
        
    	private Context ctx;
        
        protected void setContext(Context c) {
    	    ctx=c;
        }
    
        protected void showMessageDialog(String message) {
           AlertDialog.Builder d=new AlertDialog.Builder(ctx);
           d.setMessage(message);
           d.setPositiveButton("OK",null);
           d.create();
           d.show();
        }
        
    	/**
    	 * Deletes the speed dial with the given shortcut; parameters are user, password and
    	 * shortcut.
    	 */
    	@Override
        protected String doInBackground(String... params) {
    		SpeedDialsActions action = new SpeedDialsActions(params[0],params[1]);
            return action.removeSpeedDials(params[2]);
        }

       @Override
       protected void onPostExecute(String result)
       {
      	  String info;
      	  // "unauthorized" and "local_exception" are errors. Every other reply gets the changed
      	  // message and marks the network present.
      	  if (result.contains("unauthorized")) {
    		  networkIsPresent=true;
    		  info=getString(R.string.toast_error_sd_unauthorized);
    	  }
      	  else if (result.equals("local_exception")) {
      		  networkIsPresent=false;
    		  info=getString(R.string.toast_error_while_connecting);
      	    }
      	  else {
    		  networkIsPresent=true;
      	        info=getString(R.string.toast_error_sd_changed);
      	   }
      	  
      	if (ctx==null) { Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show(); }
      	else { showMessageDialog(info); }
       }
  
    }
 
    /**
     * Fetches the speed dial list. A reply that parses as a JSON array refreshes the fragment and
     * the cache, and any other reply is shown as an error.
     */
    class AsyncGetSpeedDials extends AsyncTask<String, Integer, String> {
    	
        private Context ctx;
    	
    	protected void setContext(Context c) {
    		ctx=c;
        }
    
        protected void showMessageDialog(String message) {
           AlertDialog.Builder d=new AlertDialog.Builder(ctx);
           d.setMessage(message);
           d.setPositiveButton("OK",null);
           d.create();
           d.show();
        }
        
    	@Override
        protected String doInBackground(String... params) {
    		Log.w("speedDials","zavolano");
    		SpeedDialsActions action = new SpeedDialsActions(params[0],params[1]);
            return action.exec();
        }

       @Override
       protected void onPostExecute(String result)
       {
    	  // The reply is used only while the speed-dial fragment exists; otherwise it is dropped
    	  // and the cache is not updated.
    	  if (speedDialsFragment!=null) {
    	   try {
    		   JSONArray jarr=new JSONArray(result);
    		   speedDialsFragment.updateList(jarr);
    		   SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    		   SharedPreferences.Editor editor = sharedPref.edit();
    		   editor.putString(getString(R.string.speed_dials_cache), result);
    		   editor.commit();

    	   } catch(JSONException jse) { 
    		  
    		  // A reply that is not a JSON array is read as an error: containing "unauthorized"
    		  // gives the access message, anything else the unknown-error message.
    		  String info;
         	  if (result.contains("unauthorized")) {
       		        networkIsPresent=true;
       		        info=getString(R.string.toast_error_sd_unauthorized_during_get);
         	  } else {
       		        networkIsPresent=true;
         	        info=getString(R.string.toast_error_sd_unknown_error_during_get);
         	   }
         	  
         	  if (ctx==null) { Toast.makeText(ObveroActivity.this,info,Toast.LENGTH_LONG).show(); }
         	  else { showMessageDialog(info); }
    	   }    
    	  
    	  }
       }
      
    }
    
    /**
     * Background version of InsertNewEntryToCalledList with parameters mode, number and time; it
     * returns the new row id as text.
     */
    class AsyncInsertNewEntryToCalledList extends AsyncTask<String,Integer,String> {
    	@Override
    	protected String doInBackground(String... params) { 		
    		 // The name lookup runs here as well, and without contacts access the row gets an
    		 // empty name.
    		 String contactName=getContactNameAndAskForPermissionBefore(params[1]);
    		 if (contactName==null) { contactName=""; }
    		 SQLiteDatabase db = getDbHelper().getWritableDatabase();
    	      
    	     // Create a new map of keys and values   
    		 ContentValues entry = new ContentValues();
    		 entry.put(dbInterface.calledlist.ROW_OPERATION, params[0]);
    		 entry.put(dbInterface.calledlist.ROW_CALLED_CONTACT, params[1]);
    		 entry.put(dbInterface.calledlist.ROW_TIME, params[2]);
    		 entry.put(dbInterface.calledlist.ROW_CONTACT_NAME, contactName);
    	    
    		// And insert 
    		long newRowId = db.insert(dbInterface.calledlist.TABLE_NAME, null, entry);
    	     
    		return String.valueOf(newRowId);
    	}
     }	   
 
}
