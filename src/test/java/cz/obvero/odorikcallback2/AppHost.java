package cz.obvero.odorikcallback2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import apistandin.ObveroApiStandIn;

/**
 * The host's part, for the start (StartApp) and the tests: the API stand-in on 127.0.0.1, the
 * settings as the settings screen stores them, the launch of ObveroActivity as a phone makes it,
 * and running its background tasks until the screen settles.
 */
public final class AppHost {
    public ObveroApiStandIn standIn;
    public ActivityController<ObveroActivity> controller;
    private final PausedExecutorService executor = new PausedExecutorService();

    public AppHost() throws IOException {
        standIn = new ObveroApiStandIn("stubs/apistandin/accounts.txt").start(0);
        System.setProperty("obvero.api.base", standIn.baseAddress());
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    public static Context context() { return RuntimeEnvironment.getApplication(); }

    /** What the user types into the settings screen (null leaves a key unset). */
    public AppHost settings(String... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            if ("true".equals(value) || "false".equals(value)) editor.putBoolean(keysAndValues[i], Boolean.parseBoolean(value));
            else editor.putString(keysAndValues[i], value);
        }
        editor.commit();
        return this;
    }

    public AppHost account() {
        return settings("pref_sec_user", "demo", "pref_sec_password", "secret", "pref_sec_obvero_pin", "1234");
    }

    /** Launches the app as the launcher does, or with a tel: number as a dialer hands it. */
    public ObveroActivity start(String telNumber) {
        Intent intent = new Intent(context(), ObveroActivity.class);
        if (telNumber != null) { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("tel:" + telNumber)); }
        controller = Robolectric.buildActivity(ObveroActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Runs the queued background tasks and the main looper until nothing is left. */
    public void settle() {
        do { shadowOf(Looper.getMainLooper()).idle(); } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs only the next background task, then the main looper. */
    public void runNextTask() {
        executor.runNext();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public ObveroActivity activity() { return controller.get(); }

    /** The activity's own preferences (getPreferences). */
    public static android.content.SharedPreferences activityPrefs() {
        return context().getSharedPreferences("ObveroActivity", Context.MODE_PRIVATE);
    }

    public static void grant(String... permissions) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions); }

    /** A phone app that places ACTION_CALL tel: intents, as the system's telecom service does. */
    public static void phoneApp() {
        android.content.ComponentName telecom = new android.content.ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(telecom);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(telecom, filter);
    }

    public void type(int id, String text) { ((android.widget.EditText) activity().findViewById(id)).setText(text); }

    public String text(int id) { return ((TextView) activity().findViewById(id)).getText().toString(); }

    public void click(int id) {
        activity().findViewById(id).performClick();
        settle();
    }

    /** The message of the latest dialog that the activity opened (showDialog or its builders). */
    public static String dialogMessage() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the latest dialog the activity opened. */
    public void answerDialog(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    /** A history row as the app writes it (table calledlist). */
    public static void history(android.database.sqlite.SQLiteDatabase db, String mode, String number, String time, String name) {
        android.content.ContentValues entry = new android.content.ContentValues();
        entry.put("operation", mode);
        entry.put("called_contact", number);
        entry.put("time", time);
        entry.put("contact_name", name);
        db.insert("calledlist", null, entry);
    }

    /** Presses the edit button of a speed dial row. */
    public void editSpeedDial(int row) {
        android.widget.ListView list = activity().speedDialsFragment.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 320, 1000);
        ((ViewGroup) list.getChildAt(row)).getChildAt(2).performClick();
        settle();
    }

    public void selectTab(int index) {
        activity().getSupportActionBar().getTabAt(index).select();
        settle();
    }

    public void stop() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        standIn.stop();
        System.clearProperty("obvero.api.base");
    }

    /** The texts of a view tree, one "id: text" line each for what is visible. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0 && view.getLayoutParams() != null && view.getLayoutParams().height == 0) return;
        String id = view.getId() > 0 ? idName(view) : "";
        if (view instanceof TextView && ((TextView) view).length() + (((TextView) view).getHint() == null ? 0 : 1) > 0) {
            TextView t = (TextView) view;
            out.append(id).append(": ").append(t.length() > 0 ? t.getText() : "(" + t.getHint() + ")").append('\n');
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            out.append(id).append(": ").append(((Spinner) view).getSelectedItem()).append(" (of ").append(((Spinner) view).getCount()).append(")\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static String idName(View view) {
        try { return view.getResources().getResourceEntryName(view.getId()); } catch (RuntimeException e) { return ""; }
    }

    /** The action bar: tab texts (the selected one marked) or the title. */
    public static String actionBarText(ObveroActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        StringBuilder out = new StringBuilder();
        if ((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0) out.append("title: ").append(bar.getTitle()).append('\n');
        for (int i = 0; i < bar.getTabCount(); i++) {
            out.append(bar.getSelectedNavigationIndex() == i ? "tab* " : "tab  ").append(bar.getTabAt(i).getText()).append('\n');
        }
        return out.toString();
    }

    /** The texts of the dialogs that are open now. */
    public static String openDialogs() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) out.append("dialog:\n").append(screenText(dialog.getWindow().getDecorView()));
        }
        return out.toString();
    }

    /** The latest toast, and how many were shown. */
    public static String toasts() {
        if (ShadowToast.shownToastCount() == 0) return "";
        return "toast (latest of " + ShadowToast.shownToastCount() + "): " + ShadowToast.getTextOfLatestToast() + "\n";
    }
}
