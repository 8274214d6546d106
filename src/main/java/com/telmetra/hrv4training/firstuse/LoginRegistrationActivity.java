package com.telmetra.hrv4training.firstuse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.telmetra.hrv4training.BackendlessSync;
import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

/**
 * First use: registers the e-mail and password with the Backendless user service and logs that
 * user in, then makes the local user row and opens the personal data screen. A fault from the
 * service is shown and no local user is made. An account whose personal data was saved before
 * brings it into the local user and goes on to Home.
 */
public class LoginRegistrationActivity extends AppCompatActivity {

    // The newsletter choice; UserBackgroundData sends it with the personal data.
    static public boolean newsletterAccepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_registration);
        setTitle(R.string.login_title);

        findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads both fields at click time. The newsletter box is read inside login.
                login(email(), password());
            }
        });
    }

    private String email() {
        // Only the e-mail is trimmed. Spaces in the password are kept as typed.
        return ((EditText) findViewById(R.id.editTextEmail)).getText().toString().trim();
    }

    private String password() {
        return ((EditText) findViewById(R.id.editTextPassword)).getText().toString();
    }

    private void register() {
        // Read once, so the callback logs in with exactly what was registered even if the fields
        // change meanwhile.
        final String email = email();
        final String password = password();

        BackendlessUser user = new BackendlessUser();
        user.setEmail(email);
        user.setPassword(password);
        Backendless.UserService.register(user, new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(BackendlessUser registered) {
                // A new account goes through the same login path, so it gets the same local user
                // and profile check.
                login(email, password);
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                showFault(fault);
            }
        });
    }

    // Signs in an existing account (also right after registering) and makes the local user.
    private void login(final String email, String password) {
        // This is static, so the choice outlives this screen until UserBackgroundData sends it. It
        // is read again on every login attempt.
        newsletterAccepted = ((CheckBox) findViewById(R.id.checkBoxNewsletter)).isChecked();
        // The last argument asks Backendless to keep the user logged in across app starts.
        Backendless.UserService.login(email, password, new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(BackendlessUser loggedIn) {
                UserDao userDao = new UserDao(LoginRegistrationActivity.this);
                userDao.open();
                // Runs only after a successful login, so a fault never leaves a local user behind.
                // The DAO is opened only for this one call.
                final UserProfile user = userDao.createUser(email);
                userDao.close();
                // The saved online profile is loaded on a worker thread (its lookups block); the
                // personal data screen opens only when the account has none.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean enterData = BackendlessSync.loadUserProfile(user, LoginRegistrationActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(LoginRegistrationActivity.this, enterData ? UserBackgroundData.class : Home.class));
                                // Taking this screen off the back stack keeps Back on the next
                                // screen from returning to login.
                                finish();
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                showFault(fault);
            }
        }, true);
    }

    private void showFault(BackendlessFault fault) {
        // Shows the service's own message, for example for an e-mail that is already registered or
        // a wrong password.
        Toast.makeText(this, fault.getMessage(), Toast.LENGTH_LONG).show();
    }
}
