/*
 * Checks under Robolectric the rules the app's features rest on: preference defaults and which
 * settings make an account valid, how a mode is chosen from history for a number, the fallbacks
 * when a call or callback fails, and how spinners, history icons, speed dials and routes are
 * shown. Each test gets a fresh AppHost in setUp, which starts the local API server and sends
 * background tasks through a paused executor, and tearDown stops the activity and the server.
 * Tests first write settings, activity preferences or history rows, then start the activity, and
 * rely on settle or click so queued tasks finish before asserting.
 */
package cz.obvero.odorikcallback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import cz.obvero.odorikcallback2.support.ObveroPrefs;
import cz.obvero.odorikcallback2.support.dbInterface;

/** The rules, branches and error paths that the features rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Made anew for each test; settings and history that the launch must see are written before
     * host.start.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception { host = new AppHost(); }

    @After
    public void tearDown() { host.stop(); }

    /**
     * A history row with no contact name.
     */
    private static void history(SQLiteDatabase db, String mode, String number, String time) {
        AppHost.history(db, mode, number, time, null);
    }

    @Test
    public void prefsDefaultsAndValidityFollowWhatIsStoredNow() {
        // Nothing is stored yet, so each getter returns its default and isValid is false.
        ObveroPrefs prefs = new ObveroPrefs(AppHost.context());
        assertEquals("send_settings_via_data_only", prefs.getSendMethodSettings());
        assertTrue(prefs.getSendSMSConfirmationSettings());
        assertEquals("actual_mode", prefs.getDefaultCallMethod());
        assertEquals("do_nothing", prefs.getStandbyCallMethod());
        assertEquals("?", prefs.getLastKnownCreditStatus());
        assertFalse(prefs.isValid());
        // The PIN alone makes isValid true but none of the API checks; user and password are then
        // added one at a time to show that the API checks need both.
        host.settings("pref_sec_obvero_pin", "1234");
        assertTrue(prefs.isValid());
        assertFalse(prefs.isValidForObveroAPI());
        host.settings("pref_sec_user", "demo");
        assertFalse(prefs.isValidForObveroAPICallback());
        host.settings("pref_sec_password", "secret");
        assertTrue(prefs.isValidForObveroApiSpeedDials());
    }

    @Test
    public void interruptedReadSmsPermissionRequestIsTakenAsDenied() {
        // An empty result array, as an interrupted request delivers, still ends in the denied
        // toast.
        new ObveroPrefs(host.start(null)).onRequestPermissionsResult(120, new String[0], new int[0]);
        assertEquals("Permission READ SMS denied by user.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void latestModeFromHistoryIsTheNewestOfThatExactNumber() {
        dbInterface db = new dbInterface(AppHost.context());
        SQLiteDatabase sql = db.getWritableDatabase();
        history(sql, "1", "00420777123456", "2026-01-02 10:00:00");
        history(sql, "5", "00420777123456", "2026-01-03 09:00:00");
        history(sql, "2", "00420777123456", "2026-01-01 11:00:00");
        history(sql, "2", "00420606111222", "2026-01-04 10:00:00");
        // Mode 5 is inserted second but has the latest time, so the newest row by time decides,
        // not the order of insertion.
        assertEquals(5, db.getLatestAppModeForNumberFromHistory(sql, "00420777123456"));
        // Matching is on the exact string: the number without its prefix finds nothing and gives
        // 0, as null does.
        assertEquals(0, db.getLatestAppModeForNumberFromHistory(sql, "777123456"));
        assertEquals(0, db.getLatestAppModeForNumberFromHistory(sql, null));
        db.close();
    }

    @Test
    public void telStartTakesTheModeFromHistoryOrTheDefault() {
        // With the history option on, a number found in history starts in its stored mode 5; an
        // unknown number falls to the default redirect_and_call, which getAppMode reports as 2.
        host.account().settings("pref_set_use_last_mode_for_number_if_is_in_history", "true", "pref_set_default_mode", "redirect_and_call");
        dbInterface db = new dbInterface(AppHost.context());
        history(db.getWritableDatabase(), "5", "00420777123456", "2026-01-02 10:00:00");
        db.close();
        assertEquals(5, host.start("00420777123456").getAppMode());
        // The first activity is destroyed before the second launch, since host.stop tears down
        // only the controller of the latest start.
        host.controller.pause().stop().destroy();
        assertEquals(2, host.start("00420606000000").getAppMode());
    }

    @Test
    public void failedTelStartCallFallsBackToTheStandbyMethod() {
        // Direct call is the default and callback the standby; the stored from-number supplies the
        // caller for the fallback callback.
        host.account().settings("pref_set_default_mode", "direct_call_mode", "pref_set_standby_mode", "callback_mode");
        AppHost.grant(Manifest.permission.CALL_PHONE);
        AppHost.activityPrefs().edit().putString("stored_typed_contact_from", "00420606111222").commit();
        // The tel start opens in mode 5; confirming the dialog that follows switches to mode 1 and
        // orders a callback with no line, shown as '-'.
        ObveroActivity activity = host.start("00420777123456");
        assertEquals(5, activity.getAppMode());
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.getAppMode());
        assertEquals("[callback user=demo caller=00420606111222 recipient=00420777123456 line=-]", host.standIn.callbacks().toString());
    }

    @Test
    public void failedApiCallbackFallsBackToSmsOnlyWhenDataAndSmsIsSet() {
        // The wrong password makes the API callback fail; via_data_sms lets the SMS go out, and
        // confirmation off sends it without asking.
        host.settings("pref_sec_user", "demo", "pref_sec_password", "wrong", "pref_sec_obvero_pin", "1234",
                "pref_sec_callback_behavior", "via_data_sms", "pref_sec_callback_confirmation", "false");
        AppHost.grant(Manifest.permission.SEND_SMS);
        ObveroActivity activity = host.start(null);
        host.type(R.id.edPhoneFrom, "00420606111222");
        host.type(R.id.edPhoneTo, "00420777123456");
        host.click(R.id.btnCallback);
        assertEquals(activity.getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd), ShadowToast.getTextOfLatestToast());
        // The SMS text is the PIN, caller and recipient joined by '#'.
        assertEquals("1234#00420606111222#00420777123456", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void lostNetworkStopsDataOnlyCallbacksWithItsDialog() {
        host.account();
        ObveroActivity activity = host.start(null);
        host.type(R.id.edPhoneFrom, "00420606111222");
        host.type(R.id.edPhoneTo, "00420777123456");
        // The server is stopped after the launch, so the first callback gets the connection error
        // and a second one gets the dialog saying callbacks cannot be ordered over the API.
        host.standIn.stop();
        host.click(R.id.btnCallback);
        assertEquals(activity.getString(R.string.toast_error_while_connecting), AppHost.dialogMessage());
        host.click(R.id.btnCallback);
        assertEquals(activity.getString(R.string.dlg_message_cannot_order_callback_via_api), AppHost.dialogMessage());
    }

    @Test
    public void wrongPasswordShowsAccessDeniedAndTheLastKnownCredit() {
        // The stored credit is shown marked as last known because the balance request is refused.
        host.settings("pref_sec_user", "demo", "pref_sec_password", "wrong", "last_known_credit_state", "99.00");
        ObveroActivity activity = host.start(null);
        assertEquals("Credit: 99.00 (last known)", host.text(R.id.credit));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_error_access_denied_check_obvero_useid_and_passwd)));
    }

    @Test
    public void spinnerListsMarkEmptyLinesAndOfferOneSharedNumberPerGroupWithoutMobiles() {
        host.account();
        ObveroActivity activity = host.start(null);
        Spinner lines = (Spinner) activity.findViewById(R.id.edPhoneLines);
        // Position 0 is the default line, so the server's lines begin at 1; a line without a
        // number still shows as 'id -  '.
        assertEquals("12 - 00420212345678", lines.getItemAtPosition(1));
        assertEquals("13 -  ", lines.getItemAtPosition(2));
        // Redirect-and-call mode brings the public number spinner on screen, filled by the
        // background task that settle runs.
        activity.onMenuItemClick(new RoboMenuItem(R.id.modeRedirectAndCall));
        host.settle();
        Spinner numbers = (Spinner) activity.findViewById(R.id.edPhoneFromSpinner);
        assertEquals(2, numbers.getCount());
        assertEquals("00420212345678 - vaše", numbers.getItemAtPosition(0));
        // The own number comes first, then a single shared number, and either of the two shared
        // numbers is accepted.
        assertTrue(((String) numbers.getItemAtPosition(1)).matches("0042021200000[12] - sdílené"));
    }

    @Test
    public void historyShowsEachModesIcon() {
        ObveroActivity activity = host.start(null);
        // Rows for modes 1, 2 and 5 are checked in this order against the callback,
        // redirect-and-GSM and GSM icons.
        history(activity.getDbHelper().getWritableDatabase(), "1", "1", "2026-01-03 00:00:00");
        history(activity.getDbHelper().getWritableDatabase(), "2", "2", "2026-01-02 00:00:00");
        history(activity.getDbHelper().getWritableDatabase(), "5", "5", "2026-01-01 00:00:00");
        // The history tab; the adapter builds each row view directly, so no layout pass is needed.
        host.selectTab(2);
        ListView list = activity.calledListFragment.getListView();
        int[] icons = { R.drawable.ic_history_callback, R.drawable.ic_history_redirect_and_gsm, R.drawable.ic_history_gsm };
        for (int i = 0; i < 3; i++) {
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.historyIcon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void speedDialLookupAndTheNewEntryEditorsCancel() throws Exception {
        host.account();
        ObveroActivity activity = host.start(null);
        host.selectTab(1);
        // The dials are read straight from the server to test getSDContact alone: shortcut 2
        // matches and 9 gives null.
        JSONArray dials = new JSONArray(host.standIn.speedDials("demo"));
        assertEquals("Office", activity.speedDialsFragment.getSDContact("2", dials).getString("name"));
        assertNull(activity.speedDialsFragment.getSDContact("9", dials));
        // A null contact opens an empty editor whose buttons read Create and Cancel; Cancel closes
        // it without writing, so the server still holds two dials.
        activity.appendSDContact(null);
        host.settle();
        assertEquals("Create", host.text(R.id.btnSaveSD));
        assertEquals("Cancel", host.text(R.id.btnRemoveSD));
        host.click(R.id.btnRemoveSD);
        assertNull(activity.findViewById(R.id.sd_id));
        assertNotNull(activity.speedDialsFragment.getView());
        assertEquals(2, new JSONArray(host.standIn.speedDials("demo")).length());
    }

    @Test
    public void routesAreShownOneLineEach() {
        ObveroActivity activity = host.start(null);
        // The '*' source prints as 'any caller', and the trailing newline is trimmed from the
        // dialog text.
        activity.mainFragment.showCallRoutes(host.standIn.routes("00420212345678"));
        assertEquals("any caller -> 00420606123456\n00420606999888 -> 00420777123456", AppHost.dialogMessage());
    }
}
