/*
 * Reads the app's settings from the context's default SharedPreferences and caches them in fields.
 * The constructor and every credential check call reloadSettings first, so cached values are
 * refreshed only then, while the public getters read the store directly on each call. It also
 * stores the last known credit balance. It receives the result of a read-SMS permission request:
 * on grant it reads the line number, on denial it shows a toast.
 */
package cz.obvero.odorikcallback2.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class ObveroPrefs implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Private cache filled by reloadSettings; the isValidFor checks read user, password and
     * obveroPIN from here right after reloading.
     */
    private String user, password, callbackInitMethod, obveroPIN;
    private boolean smsConfirmation;

    private Context ctx;
    /**
     * Public copies that are refreshed only at construction or by a validity check, so later
     * preference edits are not seen until one of those runs.
     */
    public String defaultCallMethod;
    public String standbyCallMethod;
    public boolean useLastCallMethodFromHistory;

    public boolean changeChooseContactBehavior;

    public final String smsCallbackNum = "+420700000000";
    /**
     * Must match the request code used when asking for the permission, because
     * onRequestPermissionsResult compares against it.
     */
    private final int REQUEST_CODE_FOR_READ_SMS_PERMISSION = 120;
    private Activity parentActivity = null;

    public ObveroPrefs(Context ctx) {
        this.ctx=ctx;
        // When ctx is not an Activity the cast throws ClassCastException, which is swallowed, so
        // parentActivity stays null and the dialog helper has no Activity to build on.
        try {parentActivity=(Activity) ctx;} catch (Exception e) {}
        reloadSettings();
    }




    private String tryToGetPhoneNumber() {
        TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager can return null or an empty string when the line number is not
        // available.
        return tMgr.getLine1Number();
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener myListener) {
        new AlertDialog.Builder(parentActivity)
                .setMessage(message)
                .setPositiveButton("OK", myListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_FOR_READ_SMS_PERMISSION: {
                // An empty grantResults array means the request ended without an answer, so it is
                // handled like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToGetPhoneNumber();
                }
                else {
                    Toast.makeText(ctx, "Permission READ SMS denied by user.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }


    /**
     * Overwrites every cached field from the store, including the public ones, using the same
     * defaults as the getters.
     */
    private void reloadSettings(){
        user=getUser();
        password=getPassword();
        callbackInitMethod=getSendMethodSettings();
        smsConfirmation=getSendSMSConfirmationSettings();
        obveroPIN=getObveroPin();
        defaultCallMethod=getDefaultCallMethod();
        standbyCallMethod=getStandbyCallMethod();
        useLastCallMethodFromHistory=getUseLastCallMethodFromHistorySettings();
        changeChooseContactBehavior=getChangeChooseContactBehaviorSettings();
    }

    public String getLastKnownCreditStatus(){
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        // "?" is returned until setLastKnownCreditStatus has stored a balance.
        return sharedPrefs.getString("last_known_credit_state","?");
    }


    public void setLastKnownCreditStatus(String balance){
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("last_known_credit_state", balance);
        // commit writes synchronously and its boolean result is ignored.
        editor.commit();
    }


    /**
     * Each getter opens the default preferences again, so it always sees the latest stored value
     * and falls back to the given default when the key is absent.
     */
    public String getDefaultCallMethod() {
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getString("pref_set_default_mode","actual_mode");
    }
    public String getStandbyCallMethod() {
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getString("pref_set_standby_mode","do_nothing");
    }
    public boolean getUseLastCallMethodFromHistorySettings() {
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getBoolean("pref_set_use_last_mode_for_number_if_is_in_history",false);
    }
    public boolean getChangeChooseContactBehaviorSettings() {
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getBoolean("pref_set_choose_contact_behavior",false);
    }

    public String getUser(){
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getString("pref_sec_user","");
    }
    public String getPassword(){
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getString("pref_sec_password","");
    }
    public String getObveroPin(){
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getString("pref_sec_obvero_pin","");
    }
    public boolean getCallsRecordingSettings(){
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getBoolean("pref_sec_recording_confirmation",false);
    }
    public String getSendMethodSettings(){
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getString("pref_sec_callback_behavior","send_settings_via_data_only");
    }
    public boolean getSendSMSConfirmationSettings(){
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        // Defaults to true, unlike the other boolean settings, which default to false.
        return sharedPrefs.getBoolean("pref_sec_callback_confirmation",true);
    }

    public boolean isValidForObveroApiSpeedDials() {
        reloadSettings();
        // Both user and password must be non-empty; a fresh install has both set to "" and fails,
        // and user "a" with an empty password also fails.
        return !(user.length()==0 || password.length()==0);
    }
    public boolean isValidForObveroAPICallback() {
        reloadSettings();
        return !(user.length()==0 || password.length()==0);
    }
    public boolean isValidForObveroAPI() {
        reloadSettings();
        return !(user.length()==0 || password.length()==0);
    }
    public boolean isValidForSMSCallback() {
        reloadSettings();
        // The SMS path needs only the PIN, so it can be valid with no user or password.
        return !(obveroPIN.length()==0);
    }
    public boolean isValidForRoutingAndParallelRinging() {
        reloadSettings();
        return !(user.length()==0 || password.length()==0);
    }
    public boolean isValidForDirectCall() {
        // Needs no stored credentials, so it reports true without reloading.
        return true;
    }

    public boolean isValid() {
        // Succeeds when either path is configured; if the API check passes, the SMS check does not
        // run.
        return (isValidForObveroAPICallback() || isValidForSMSCallback());
    }

    public String getDialerIntegrationLevel() {
        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPrefs.getString("pref_set_adv_dialer_integration","without_integration");
    }

}
