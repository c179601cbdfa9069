/*
 * Works in two modes chosen by the stored "is_logged" flag. Signed out, it takes email and
 * password and runs LoginTask, which posts them to the site's login route off the main thread. On
 * success it stores the flag and the profile from the reply, then finishes with RESULT_OK. Signed
 * in, it hides the password field and saves the edited name, phone and email straight to
 * preferences with no network call, then finishes with result 1. Errors stay on the screen as
 * warning snackbars.
 */
package ua.com.miritor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.UniversalNetworkConnection;
import ua.com.miritor.helper.Utils;

/**
 * Signs in at the site, or, once signed in, edits the stored name, phone and email. A sign-in
 * returns RESULT_OK, a save returns 1.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etName, etPhone, etEmail, etPassword;
    /**
     * Read once in onCreate; a successful sign-in finishes the screen, so the mode never changes
     * while it is shown.
     */
    private Boolean logged;
    /**
     * Non-null while a sign-in request is running; onPostExecute clears it after any outcome.
     */
    private LoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(this, (String) SharedPreferencesHelper.get(getBaseContext(), "language",
                Utils.getSystemLanguage(getBaseContext())));
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        etName = (EditText) findViewById(R.id.etName);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);

        // The Boolean default makes the helper read a boolean, so the stored value must be one
        // too.
        logged = (Boolean) SharedPreferencesHelper.get(getBaseContext(), "is_logged", false);
        // Signed in, the profile is shown for editing; otherwise only email and password.
        if (logged) {
            etPassword.setVisibility(View.GONE);
            etName.setText((String) SharedPreferencesHelper.get(getBaseContext(), "name", ""));
            etPhone.setText((String) SharedPreferencesHelper.get(getBaseContext(), "phone", ""));
            etEmail.setText((String) SharedPreferencesHelper.get(getBaseContext(), "email", ""));
            btnSubmit.setText(R.string.action_save);
        } else {
            etName.setVisibility(View.GONE);
            etPhone.setVisibility(View.GONE);
            btnSubmit.setText(R.string.action_sign_in);
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(LoginActivity.this);
                if (logged) {
                    // A save writes only to preferences; the site is not told of the change.
                    SharedPreferencesHelper.put(getBaseContext(), "name", etName.getText().toString());
                    SharedPreferencesHelper.put(getBaseContext(), "phone", etPhone.getText().toString());
                    SharedPreferencesHelper.put(getBaseContext(), "email", etEmail.getText().toString());
                    // 1 differs from RESULT_OK, which is -1, so the caller can tell a save from a
                    // sign-in.
                    setResult(1);
                    finish();
                } else if (etEmail.getText().toString().isEmpty() || etPassword.getText().toString().isEmpty()) {
                    showMessage(R.string.error_field_required);
                } else if (mAuthTask == null) {
                    mAuthTask = new LoginTask(etEmail.getText().toString(), etPassword.getText().toString());
                    mAuthTask.execute();
                }
            }
        });
    }

    private void showMessage(int text) {
        // Kind 2 gives the warning colour, and every message shown here is an error.
        Utils.showSnackBar(getBaseContext(), findViewById(android.R.id.content), getBaseContext().getString(text),
                Snackbar.LENGTH_LONG, 2);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Posts email and password to the site; the reply holds success and, on success, the
     * customer's name, email and phone. A failed request gives null.
     */
    public class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mEmail, mPassword;

        LoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        /**
         * Runs on a worker thread. Any failure becomes null: a network error, a status other than
         * 200, or a reply that is not a JSON object.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject body = new JSONObject();
                body.put("email", mEmail);
                body.put("password", mPassword);
                return new JSONObject(UniversalNetworkConnection.postJSONObject(
                        Utils.SiteUrlSec + "api.php?route=feed/web_api/login&key=YOUR_API_KEY", body));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // Runs on the main thread. Clearing the task first lets the user try again after any
            // outcome.
            mAuthTask = null;
            if (reply == null) {
                showMessage(R.string.error_unknown);
            } else if (reply.optBoolean("success")) {
                SharedPreferencesHelper.put(getBaseContext(), "is_logged", true);
                // optString gives an empty string for a missing field, so the stored profile may
                // hold empty values.
                SharedPreferencesHelper.put(getBaseContext(), "name", reply.optString("name"));
                SharedPreferencesHelper.put(getBaseContext(), "email", reply.optString("email"));
                SharedPreferencesHelper.put(getBaseContext(), "phone", reply.optString("phone"));
                setResult(RESULT_OK);
                finish();
            } else {
                showMessage(R.string.error_sign_in);
            }
        }
    }
}
