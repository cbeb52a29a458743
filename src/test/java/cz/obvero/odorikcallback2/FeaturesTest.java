/*
 * Drives the whole app through AppHost the way a user does: it launches ObveroActivity, types into
 * fields, clicks buttons and menu items, switches tabs, rotates and relaunches. It then checks the
 * screen, dialogs, toasts, started intents, sent SMS and what the local API server recorded. setUp
 * makes a new host and server per test and tearDown stops both. AppHost.settle runs queued
 * background tasks and the main looper until idle, so an assertion made after a click sees the
 * finished server round trip. Tests that need the account set it before start.
 */
package cz.obvero.odorikcallback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import cz.obvero.odorikcallback2.support.ObveroPrefs;

/** One short test for each feature of the app, from its start. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception { host = new AppHost(); }

    @After
    public void tearDown() { host.stop(); }

    /**
     * The server's callback log, one line per ordered callback; it is an empty string when none
     * was ordered, as the SMS test expects.
     */
    private String log() { return String.join("\n", host.standIn.callbacks()); }

    @Test
    public void startShowsWelcomeWithoutSettingsInBothOrientations() {
        ObveroActivity activity = host.start(null);
        // Portrait shows three tabs with the first selected, and without settings the welcome
        // dialog opens.
        assertEquals("tab* Callback\ntab  Speed dials\ntab  History\n", AppHost.actionBarText(activity));
        assertEquals(activity.getString(R.string.dlg_message_welcome), AppHost.dialogMessage());
        host.selectTab(1);
        assertNotNull(activity.speedDialsFragment.getView());
        host.selectTab(2);
        assertNotNull(activity.calledListFragment.getView());

        RuntimeEnvironment.setQualifiers("+land");
        // recreate runs the full teardown and creation, as a real rotation does, after the
        // qualifiers switch to landscape.
        host.controller.recreate();
        host.settle();
        activity = host.activity();
        // In landscape the main screen stays added beside the tabs: the mode name becomes the
        // title and only two tabs remain.
        assertEquals("title: Callback\ntab* Speed dials\ntab  History\n", AppHost.actionBarText(activity));
        assertTrue(activity.mainFragment.isAdded());
        assertNotNull(activity.findViewById(R.id.btnCallback));
    }

    @Test
    public void startWithAccountFetchesBalanceLinesSpeedDialsAndNumbers() {
        host.account();
        ObveroActivity activity = host.start(null);
        assertEquals("Credit: 123.45", host.text(R.id.credit));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.edPhoneLines)).getCount());
        activity.onMenuItemClick(new RoboMenuItem(R.id.modeRedirectAndCall));
        host.settle();
        // The public number spinner is counted only after switching to redirect-and-call mode.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.edPhoneFromSpinner)).getCount());
        host.selectTab(1);
        assertEquals(2, activity.speedDialsFragment.getListAdapter().getCount());
    }

    @Test
    public void settingsScreenStoresWhatObveroPrefsReads() {
        ObveroActivity activity = host.start(null);
        // The settings menu item has to start UserPreferenceActivity, which is then built from
        // that very intent.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPreferenceActivity.class.getName(), started.getComponent().getClassName());
        UserPreferenceActivity settings = Robolectric.buildActivity(UserPreferenceActivity.class, started).setup().get();
        ((EditTextPreference) settings.findPreference("pref_sec_user")).setText("demo");
        ((EditTextPreference) settings.findPreference("pref_sec_password")).setText("secret");
        ((ListPreference) settings.findPreference("pref_sec_callback_behavior")).setValueIndex(2);
        // ObveroPrefs reads what the preference screen just wrote: user and password make it valid
        // for the API, and the third behaviour entry gives the SMS-only send method.
        ObveroPrefs prefs = new ObveroPrefs(activity);
        assertTrue(prefs.isValidForObveroAPI());
        assertEquals(activity.getString(R.string.send_settings_via_sms_only), prefs.getSendMethodSettings());
    }

    @Test
    public void tappingTheCreditFetchesItAndKeepsTheLastKnownOnFailure() {
        host.account();
        host.start(null);
        host.click(R.id.credit);
        // Tapping the credit view fetches the balance and keeps it as the last known value.
        assertEquals("123.45", new ObveroPrefs(host.activity()).getLastKnownCreditStatus());
        host.standIn.stop();
        // With the server gone the fetch fails; the text keeps 123.45 marked as last known and a
        // toast reports the error.
        host.click(R.id.credit);
        assertEquals("Credit: 123.45 (last known)", host.text(R.id.credit));
        assertEquals(host.activity().getString(R.string.toast_error_unable_to_get_credit_status), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callbackOverApiOrdersItWithTheChosenLine() {
        host.account();
        ObveroActivity activity = host.start(null);
        host.click(R.id.btnCallback);
        // With no numbers typed the order is refused by a dialog; the log checked later holds only
        // the second click.
        assertEquals(activity.getString(R.string.dlg_message_please_insert_callee_number_in_callback), AppHost.dialogMessage());
        host.type(R.id.edPhoneFrom, "+420606111222");
        host.type(R.id.edPhoneTo, "00420777123456");
        ((Spinner) activity.findViewById(R.id.edPhoneLines)).setSelection(1);
        host.settle();
        host.click(R.id.btnCallback);
        assertEquals("callback user=demo caller=00420606111222 recipient=00420777123456 line=12", log());
        // After ordering, the wait message shows as a dialog and the call is written to history,
        // one row in the History tab.
        assertEquals(activity.getString(R.string.toast_wait_for_callback), AppHost.dialogMessage());
        host.selectTab(2);
        assertEquals(1, activity.calledListFragment.getListAdapter().getCount());
    }

    @Test
    public void callbackBySmsAsksPermissionAndConfirmationThenSendsPinFromTo() {
        // via_sms_only makes the callback go by SMS; the account settings also give the PIN that
        // opens the text.
        host.account().settings("pref_sec_callback_behavior", "via_sms_only");
        ObveroActivity activity = host.start(null);
        host.type(R.id.edPhoneFrom, "+420606111222");
        host.type(R.id.edPhoneTo, "777123456");
        host.click(R.id.btnCallback);
        AppHost.grant(Manifest.permission.SEND_SMS);
        // The first click asks for SEND_SMS; once it is granted and the result is delivered by
        // hand, the pending SMS goes out with no confirmation.
        activity.onRequestPermissionsResult(121, new String[] { Manifest.permission.SEND_SMS }, new int[] { 0 });
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+420773080830", sms.getDestinationAddress());
        // PIN, from and to joined by #, each number as typed: the + stays here, while the API path
        // writes 00.
        assertEquals("1234#+420606111222#777123456", sms.getText());

        // Cleared so the next check can only see a message sent by the second click.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        host.click(R.id.btnCallback);
        // With the permission already held, a confirmation dialog comes first and the SMS goes out
        // only after the positive button.
        assertEquals(activity.getString(R.string.dlg_message_confirm_before_sms_send), AppHost.dialogMessage());
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1234#+420606111222#777123456", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // SMS mode never orders through the API, so the callback log stays empty.
        assertEquals("", log());
    }

    @Test
    public void directCallDialsThePhoneAppWithPlus() {
        host.account();
        AppHost.grant(Manifest.permission.CALL_PHONE);
        ObveroActivity activity = host.start(null);
        activity.onMenuItemClick(new RoboMenuItem(R.id.modeDirectCall));
        host.type(R.id.edPhoneTo, "00420777123456");
        host.click(R.id.btnCallback);
        // No installed app handles ACTION_CALL yet, so a dialog says a direct call cannot be made.
        assertEquals(activity.getString(R.string.dlg_message_cannot_make_direct_call), AppHost.dialogMessage());

        // Once a telecom activity accepts tel: calls, the click starts ACTION_CALL aimed at its
        // package, with 00 turned into +.
        AppHost.phoneApp();
        host.click(R.id.btnCallback);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+420777123456", call.getDataString());
        assertEquals("com.android.server.telecom", call.getPackage());
    }

    @Test
    public void redirectAndCallSetsTheRouteDialsThePublicNumberAndResetsIt() {
        host.account();
        AppHost.grant(Manifest.permission.CALL_PHONE);
        AppHost.phoneApp();
        ObveroActivity activity = host.start(null);
        activity.onMenuItemClick(new RoboMenuItem(R.id.modeRedirectAndCall));
        host.settle();
        host.type(R.id.edPhoneMy, "+420606111222");
        host.type(R.id.edPhoneTo, "00420777000111");
        // Clicked without settle, so the queued tasks can be run one at a time below.
        activity.findViewById(R.id.btnCallback).performClick();
        host.runNextTask(); // balance
        host.runNextTask(); // route and call
        // The route from my number to the called number is set on the public number, which is then
        // dialled with + instead of 00.
        assertTrue(host.standIn.routes("00420212345678").contains("\"source_number\":\"00420606111222\",\"ringing_number\":\"00420777000111\""));
        assertEquals("tel:+420212345678", shadowOf(activity).getNextStartedActivity().getDataString());
        host.runNextTask(); // the reset, 18 s later
        // The next task points that source's route back to the public number itself.
        assertTrue(host.standIn.routes("00420212345678").contains("\"source_number\":\"00420606111222\",\"ringing_number\":\"00420212345678\""));
    }

    @Test
    public void redirectAndCallWithNoPublicNumberChosenAsksForIt() {
        // No account is set, so the public number spinner has nothing chosen and the call asks for
        // one.
        ObveroActivity activity = host.start(null);
        activity.onMenuItemClick(new RoboMenuItem(R.id.modeRedirectAndCall));
        host.type(R.id.edPhoneMy, "+420606111222");
        host.type(R.id.edPhoneTo, "00420777000111");
        host.click(R.id.btnCallback);
        assertEquals(activity.getString(R.string.dlg_message_please_insert_callee_number_in_redirect_and_call), AppHost.dialogMessage());
    }

    @Test
    public void changingModeFromThePopupKeepsTypedNumbersAndSurvivesRestart() {
        host.account();
        ObveroActivity activity = host.start(null);
        host.type(R.id.edPhoneTo, "00420777123456");
        // The overflow item opens the mode popup; its choice is then handed straight to
        // onMenuItemClick.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_change_mode));
        activity.onMenuItemClick(new RoboMenuItem(R.id.modeDirectCall));
        host.settle();
        assertEquals("Direct call", activity.getSupportActionBar().getTabAt(0).getText());
        assertNull(activity.findViewById(R.id.edPhoneFrom));
        assertEquals("00420777123456", host.text(R.id.edPhoneTo));
        // Direct call renames the first tab, drops the from field, keeps the typed number and
        // shows the GSM icon, the one iconForMode gives mode 5.
        assertEquals(R.drawable.ic_history_gsm, shadowOf(((ImageView) activity.findViewById(R.id.modeIcon)).getDrawable()).getCreatedFromResId());

        // A full teardown and a new launch: mode 5 and the number come back from what was stored
        // on pause.
        host.controller.pause().stop().destroy();
        activity = host.start(null);
        assertEquals(5, activity.getAppMode());
        assertEquals("00420777123456", host.text(R.id.edPhoneTo));
    }

    @Test
    public void pickingAContactFillsTheFieldInBothPickerStyles() {
        // FakeContacts answers the contacts queries, with the number written with spaces, brackets
        // and a dash.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        ObveroActivity activity = host.start(null);
        activity.contactClickHandlerCalled(null);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        host.controller.pause();
        // The result arrives between pause and resume, as on return from the picker; spaces,
        // brackets and the dash are dropped, keeping the +.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
        host.controller.resume();
        assertEquals("+420606111222", host.text(R.id.edPhoneTo));

        // With this setting the picker lists contacts instead of phone entries, and the number is
        // then read from the contact's phones.
        host.settings("pref_set_choose_contact_behavior", "true");
        activity.contactClickHandlerCallee(null);
        pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        host.controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        host.controller.resume();
        assertEquals("+420606111222", host.text(R.id.edPhoneFrom));
    }

    @Test
    public void telIntentFillsToAndCallsAfterConfirmation() {
        host.account();
        // A stored from number lets the tel: launch order the callback; dashes in the tel: number
        // are dropped and confirmation is asked.
        AppHost.activityPrefs().edit().putString("stored_typed_contact_from", "00420606111222").commit();
        ObveroActivity activity = host.start("00420-777-123456");
        assertEquals("00420777123456", host.text(R.id.edPhoneTo));
        assertEquals(activity.getString(R.string.dlg_message_really_order_callback), AppHost.dialogMessage());
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // No line is chosen, so the log shows line=-.
        assertEquals("callback user=demo caller=00420606111222 recipient=00420777123456 line=-", log());
    }

    @Test
    public void telIntentAfterACancelledFromPickStillFillsTo() {
        ObveroActivity activity = host.start(null);
        activity.contactClickHandlerCallee(null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        activity.finish();
        host.controller.pause().stop().destroy();
        // After a cancelled pick for the from field, a later tel: launch still fills To and leaves
        // From empty.
        host.start("00420777123456");
        assertEquals("00420777123456", host.text(R.id.edPhoneTo));
        assertEquals("", host.text(R.id.edPhoneFrom));
    }

    @Test
    public void historyTabShowsNewestFirstAndCallsAgainInItsMode() {
        host.account();
        AppHost.grant(Manifest.permission.CALL_PHONE);
        AppHost.phoneApp();
        ObveroActivity activity = host.start(null);
        // Rows are written straight into the database; the one with the later time is expected
        // first in the list.
        AppHost.history(activity.getDbHelper().getWritableDatabase(), "1", "00420606111222", "2026-01-01 10:00:00", "Mum");
        AppHost.history(activity.getDbHelper().getWritableDatabase(), "5", "00420777123456", "2026-01-02 10:00:00", "Mum");
        host.selectTab(2);
        ListView list = activity.calledListFragment.getListView();
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("00420777123456", ((android.widget.TextView) first.findViewById(R.id.historyNumber)).getText().toString());
        assertEquals("Mum", ((android.widget.TextView) first.findViewById(R.id.historyName)).getText().toString());
        assertEquals("2026-01-02 10:00:00", ((android.widget.TextView) first.findViewById(R.id.historyTime)).getText().toString());
        // The stored mode "5" gives the GSM icon.
        assertEquals(R.drawable.ic_history_gsm, shadowOf(((ImageView) first.findViewById(R.id.historyIcon)).getDrawable()).getCreatedFromResId());

        list.performItemClick(first, 0, 0);
        host.settle();
        // Tapping the row calls again in its stored mode 5, a direct call dialled with +.
        assertEquals("tel:+420777123456", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void speedDialsTabListsRefreshesAndCallsInTheCurrentMode() {
        host.account();
        // The stored from number becomes the callback's caller.
        AppHost.activityPrefs().edit().putString("stored_typed_contact_from", "00420606111222").commit();
        ObveroActivity activity = host.start(null);
        host.selectTab(1);
        ListView list = activity.speedDialsFragment.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second dial; in the current callback mode its number becomes the recipient.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        host.settle();
        assertEquals("callback user=demo caller=00420606111222 recipient=00420606333444 line=-", log());
    }

    @Test
    public void speedDialEditorAddsRefusesUsedShortcutChangesDeletesAndPicks() {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        host.account();
        ObveroActivity activity = host.start(null);
        host.selectTab(1);
        // appendSDContact opens the editor for a new dial, with every attribute null.
        activity.appendSDContact(null);
        host.settle();
        host.type(R.id.sd_id, "1");
        host.type(R.id.sd_name, "Home");
        host.type(R.id.sd_contact, "+420-606555666");
        host.click(R.id.btnSaveSD);
        // Shortcut 1 is already used on the server, so the save is refused by a dialog.
        assertEquals(activity.getString(R.string.toast_error_sd_shortcut_already_used), AppHost.dialogMessage());
        host.type(R.id.sd_id, "3");
        activity.contactPickerSpeedDials(null);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        host.controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
        host.controller.resume();
        // The picked number is written with 00 for + and without separators, unlike the main
        // screen field.
        assertEquals("00420606111222", host.text(R.id.sd_contact));
        host.click(R.id.btnSaveSD);
        assertTrue(host.standIn.speedDials("demo").contains("{\"shortcut\":\"3\",\"number\":\"00420606111222\",\"name\":\"Home\"}"));
        // Three rows after the add, refreshed from the server.
        assertEquals(3, activity.speedDialsFragment.getListAdapter().getCount());

        // editSpeedDial lays the list out and presses row 1's edit button; the editor opens with
        // shortcut 2.
        host.editSpeedDial(1);
        assertEquals("2", host.text(R.id.sd_id));
        host.type(R.id.sd_name, "Work");
        host.click(R.id.btnSaveSD);
        assertTrue(host.standIn.speedDials("demo").contains("{\"shortcut\":\"2\",\"number\":\"00420606333444\",\"name\":\"Work\"}"));

        host.editSpeedDial(0);
        host.click(R.id.btnRemoveSD);
        // Removing row 0 leaves shortcuts 2 and 3, in the server's order.
        assertEquals("[{\"shortcut\":\"2\",\"number\":\"00420606333444\",\"name\":\"Work\"},{\"shortcut\":\"3\",\"number\":\"00420606111222\",\"name\":\"Home\"}]",
                host.standIn.speedDials("demo"));
        assertEquals(2, activity.speedDialsFragment.getListAdapter().getCount());
    }

    @Test
    public void removingConditionedRoutesDeletesThoseOfTheSource() {
        host.account();
        // From holds the public number and To the source whose conditioned routes are to go.
        AppHost.activityPrefs().edit().putString("stored_typed_contact_from", "00420212345678")
                .putString("stored_typed_contact_to", "00420606999888").commit();
        ObveroActivity activity = host.start(null);
        activity.stornoClickHandler(null);
        assertEquals(activity.getString(R.string.dlg_message_really_remove_all_call_route_rules), AppHost.dialogMessage());
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Only the any-caller route with id 1 is left, and a toast confirms the removal.
        assertEquals("[{\"id\":1,\"source_number\":\"*\",\"ringing_number\":\"00420606123456\"}]", host.standIn.routes("00420212345678"));
        assertEquals(activity.getString(R.string.toast_rules_for_conditioned_routing_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTypedNumbersAndMode() {
        host.account();
        ObveroActivity activity = host.start(null);
        activity.onMenuItemClick(new RoboMenuItem(R.id.modeRedirectAndCall));
        host.settle();
        host.type(R.id.edPhoneMy, "00420606111222");
        host.type(R.id.edPhoneTo, "00420777123456");
        RuntimeEnvironment.setQualifiers("+land");
        host.controller.recreate();
        host.settle();
        // In landscape the mode shows as the title, and the numbers typed before come back in
        // their fields.
        assertEquals("title: Redirect and call\ntab* Speed dials\ntab  History\n", AppHost.actionBarText(host.activity()));
        assertEquals("00420606111222", host.text(R.id.edPhoneMy));
        assertEquals("00420777123456", host.text(R.id.edPhoneTo));
    }
}
