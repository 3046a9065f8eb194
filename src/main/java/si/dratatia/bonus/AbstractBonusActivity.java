/*
 * Base class for the bonus screens. It stores the user id and session token in the
 * BonusUserCredentials preferences file, reads server JSON replies and sends the user to login
 * when credentials are rejected, builds absolute URLs from string resources, keeps at most one
 * progress dialog, and carries the group member and owner flags across recreation in the
 * instance-state Bundle. Subclasses supply getHelpText, which showHelp forwards to
 * BonusHelpActivity.
 */
package si.dratatia.bonus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import si.dratatia.BigbangActivity;
import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.TransparentProgressDialog;
import si.dratatia.bonus.account.CheckCredentialsResponse;
import si.dratatia.bonus.account.LoginActivity;
import si.dratatia.bonus.account.UserCredentials;

public abstract class AbstractBonusActivity extends FragmentActivity {

    /**
     * Null whenever no dialog is showing; showProgressDialog and hideProgressDialog use it to keep
     * a single dialog.
     */
    private TransparentProgressDialog _progressDialog;

    public static final String IS_GROUP_MEMBER = "IS_GROUP_MEMBER";
    public static final String IS_GROUP_OWNER = "IS_GROUP_OWNER";

    /**
     * Set through setGroupStatus and saved in onSaveInstanceState under the IS_GROUP_MEMBER and
     * IS_GROUP_OWNER keys.
     */
    public boolean _isGroupMember;
    public boolean _isGroupOwner;

    public abstract String getHelpText();

    public void showHelp(View view) {
        String helpText = getHelpText();
        // A null or empty help text, as BonusHelpActivity returns, makes the help action do
        // nothing.
        if (!StaticHelper.isNullOrEmpty(helpText)) {
            Intent helpIntent = new Intent(this, BonusHelpActivity.class);
            helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            helpIntent.putExtra(BonusConsts.HELP_TEXT, helpText);
            startActivity(helpIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call super.onCreate before setContentView, so this theme is already set when
        // their layouts inflate.
        super.setTheme(R.style.BB_AppTheme_Bonus);

        // read state variables if we got them from an saved state
        if (savedInstanceState != null) {
            // getBoolean returns false for a missing key, so a Bundle without these entries clears
            // both flags.
            _isGroupMember = savedInstanceState.getBoolean(IS_GROUP_MEMBER);
            _isGroupOwner = savedInstanceState.getBoolean(IS_GROUP_OWNER);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // forced (system) restart of the application (example screen rotation)
        _isGroupMember = savedInstanceState.getBoolean(IS_GROUP_MEMBER);
        _isGroupOwner = savedInstanceState.getBoolean(IS_GROUP_OWNER);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save state variables
        outState.putBoolean(IS_GROUP_MEMBER, _isGroupMember);
        outState.putBoolean(IS_GROUP_OWNER, _isGroupOwner);
    }

    // region ActionBar click

    public void onUp(View view) {
        Intent startIntent = new Intent(this, BigbangActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
    }

    // endregion

    // region credentials

    public UserCredentials getUserCredentials() {
        // get saved settings
        SharedPreferences settings = getSharedPreferences(BonusConsts.PREFS_NAME, 0);

        // create and fill UserCredentials object
        UserCredentials credentials = new UserCredentials();
        credentials.UserId = settings.getString(UserCredentials.UserIdKey, null);
        credentials.UserSessionToken = settings.getString(UserCredentials.UserSessionTokenKey, null);

        return credentials;
    }

    public void saveUserCredentials(String userId, String userToken) {
        // get setting object
        SharedPreferences settings = getSharedPreferences(BonusConsts.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        // save user id and token
        editor.putString(UserCredentials.UserIdKey, userId);
        // Storing null removes the key, so logout leaves no id or token behind; commit writes
        // synchronously before returning.
        editor.putString(UserCredentials.UserSessionTokenKey, userToken);
        editor.commit(); // Commit the edits!
    }

    // endregion

    public boolean checkJsonResponse(JSONObject jsonObject) {
        return checkJsonResponse(jsonObject, true);
    }

    /**
     * Returns true only when the reply exists and reports valid credentials. Example: IsValid true
     * with Success false toasts ErrorMessage but still returns true, so callers must check Success
     * themselves; IsValid false toasts a login error, returns false and, if needsLogin, logs out
     * and opens LoginActivity; a null object toasts the no-connection message and returns false.
     */
    public boolean checkJsonResponse(JSONObject jsonObject, boolean needsLogin) {
        boolean isSuccess = false;

        // verify Json response object
        if (jsonObject != null) {
            Gson gson = new Gson();
            // The reply is decoded into CheckCredentialsResponse, whose IsValid, Success and
            // ErrorMessage fields drive the branches below.
            CheckCredentialsResponse response = gson.fromJson(jsonObject.toString(), CheckCredentialsResponse.class);

            if (response != null) {
                // check if credentials are valid
                if (!response.IsValid) {
                    // present failed login message
                    Toast.makeText(this, getString(R.string.bonus_error_login_credentials), Toast.LENGTH_SHORT).show();

                    // log out and display login information
                    if (needsLogin) {
                        logoutAndDisplayLogin();
                    }
                } else {
                    // check method result
                    if (!response.Success) {
                        Toast.makeText(this, response.ErrorMessage, Toast.LENGTH_LONG).show();
                    }

                    isSuccess = true;
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.bonus_error_no_connection), Toast.LENGTH_LONG).show();
        }

        return isSuccess;
    }

    public void logoutAndDisplayLogin() {
        // remove saved credentials
        logout();

        // show login screen
        finish();
        // finish runs before LoginActivity starts, so this screen is not left in the back stack.
        Intent startIntent = new Intent(this, LoginActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
    }

    public void logout() {
        // remove saved credentials
        saveUserCredentials(null, null);
    }

    // return absolute url to a method
    public String getUrl(int resource_id) {
        // Plain concatenation with no separator: a root of "R" and a path "p" give "Rp", so the
        // resources must carry any slash.
        return new StringBuilder(getString(R.string.bonus_root_url)).append(getString(resource_id)).toString();
    }

    // region progress dialog

    public void showProgressDialog() {
        if (_progressDialog == null) {
            // If show fails it returns null, leaving the field null so the next call tries again.
            _progressDialog = TransparentProgressDialog.show(this);
        }
    }

    public void hideProgressDialog() {
        if (_progressDialog != null) {
            TransparentProgressDialog.dismiss(_progressDialog);
            _progressDialog = null;
        }
    }

    // endregion

    // region group

    public void setGroupStatus(boolean isMember, boolean isOwner) {
        _isGroupMember = isMember;
        _isGroupOwner = isOwner;
    }

    // endregion
}
