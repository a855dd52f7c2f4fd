/*
 * Signs the user into Firebase, first through Google Sign-In and, if that fails, through an email
 * and password form, then forwards to LoginPaymentCheck. onStart either proceeds at once for an
 * existing Firebase user or launches the Google chooser once; its result comes back through
 * onActivityResult under request code 9001 into firebaseAuthWithGoogle. Every outcome ends in
 * updateUI: null reveals the form, the error texts and a retry button, while a user hides them and
 * starts LoginPaymentCheck after 500 ms. The form's continue button tries to sign in and, on
 * failure, creates an account from the same input.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Timer;
import java.util.TimerTask;

public class Login extends AppCompatActivity {

    private FirebaseAuth auth;
    private FirebaseAnalytics analytics;

    Button startButton;
    EditText emailField;
    EditText passwordField;
    TextView failError;
    TextView failError1;
    Button continueButton;

    String contactEmail = "info@company.example";

    /**
     * Created anew for each successful sign-in and cancelled after its single run.
     */
    Timer redirectTimer;
    /**
     * An instance field, so it starts false again whenever the activity is recreated.
     */
    boolean googleSignInAsked;

    /**
     * Built by configureGoogleSignIn, which must run before signInWithGoogle reads getSignInIntent
     * from it.
     */
    GoogleSignInClient googleSignInClient;

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // Apply padding to leave space for system bars
        v.setPadding(
                systemBarInsets.left,
                systemBarInsets.top,
                systemBarInsets.right,
                systemBarInsets.bottom
        );

        return insets;
    }


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        auth = FirebaseAuth.getInstance();
        startButton = (Button) findViewById(R.id.startButton4);
        emailField = (EditText) findViewById(R.id.yourEmail);
        passwordField = (EditText) findViewById(R.id.yourPassword);
        failError = (TextView) findViewById(R.id.failError);
        failError1 = (TextView) findViewById(R.id.failError1);
        continueButton = (Button) findViewById(R.id.emailContinueBut);

        // HIDE FIRST UNTIL ACCOUNT CREATION FAILS

        emailField.setVisibility(View.GONE);
        passwordField.setVisibility(View.GONE);
        failError.setVisibility(View.GONE);
        failError1.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        // The retry button stays hidden until updateUI(null) reveals it.
        startButton.setVisibility(View.GONE);
        startButton.setText(R.string.googleAgain);

        analytics = FirebaseAnalytics.getInstance(this);

        // Runs before onStart, so googleSignInClient is ready when onStart launches the chooser.
        configureGoogleSignIn();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInFromForm();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInWithGoogle();
                // signInWithGoogle uses the client built earlier, so this rebuild only affects
                // later launches; updateUI(null) later replaces this whole listener.
                configureGoogleSignIn();
            }
        });

        // Apply window Insets to avoid overlapping
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> applyWindowInsets(v, insets));
    }

    // GOOGLE SIGN IN OPENS A POP UP
    @Override
    public void onStart() {
        super.onStart();

        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = auth.getCurrentUser();
        // An existing Firebase session skips the chooser and goes straight to the redirect.
        if(currentUser != null){
            updateUI(currentUser);
        }
        else if (!googleSignInAsked)
        {
            // Asked once: a return from the sign-in request shows its result, not the request again
            googleSignInAsked = true;
            signInWithGoogle();
        }
    }


    private void signInWithEmail (String userEmail, String userPassword) {

        // Only the email field is checked; an empty password is passed on to Firebase.
        if(!validateEmailInput()){
            return;
        }

        // Any failure, whether a wrong password, an unknown account or no network, falls through
        // to createAccountFromForm with the same field values.
        auth.signInWithEmailAndPassword(userEmail, userPassword)
                .addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = auth.getCurrentUser();
                            updateUI(user);
                        }

                        else {
                            // If sign in fails, create an account from the form input.
                            createAccountFromForm();
                        }
                    }
                });
    }


    // GOOGLE SIGN IN

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

        // Needs the ID token requested in configureGoogleSignIn; the access token argument is null
        // because Firebase only needs the ID token here.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener() {

                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with signed-in user's information
                            FirebaseUser user = auth.getCurrentUser();
                            updateUI(user);

                        } else {
                            // The toast is shown before updateUI(null) reveals the form so the
                            // user can retry or use email.
                            Toast.makeText(Login.this, "LOGIN FAILED.", Toast.LENGTH_SHORT).show();
                            // If sign in fails, display a message to the user.
                            updateUI(null);
                        }
                    }
                });
    }


    private void createAccountWithEmail (String userEmail, String userPassword) {

        if(!validateEmailInput()){
            return;
        }

        // A creation failure shows the emailWrong message and the form again, so the user can edit
        // the input and press continue once more.
        auth.createUserWithEmailAndPassword(userEmail, userPassword)
                .addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            // Sign in success, modify UI with the signed-in user's information
                            FirebaseUser user = auth.getCurrentUser();
                            updateUI(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Toast.makeText(Login.this, getString(R.string.emailWrong),
                                    Toast.LENGTH_LONG).show();
                            updateUI(null);
                        }
                        if (!task.isSuccessful()) {

                        }

                    }
                });
    }

    private void updateUI(FirebaseUser user){

        // Null signals failure: the form, error texts and retry button appear, and the retry
        // listener rebuilds the client before launching the chooser.
        if (user == null) {
            failError.setVisibility(View.VISIBLE);
            failError1.setVisibility(View.VISIBLE);
            emailField.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.VISIBLE);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configureGoogleSignIn();
                    signInWithGoogle();
                }
            });


        } else {

            startButton.setText(R.string.googleAgain);

            failError.setVisibility(View.GONE);
            failError1.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);

            // TimerTask.run executes on the timer's own thread; the 500 ms delay lets the hidden
            // views settle before LoginPaymentCheck starts. The Login activity is not finished
            // here.
            redirectTimer = new Timer();

            redirectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent(Login.this, LoginPaymentCheck.class);
                    startActivity(intent);
                    redirectTimer.cancel();
                }
            }, 500);

        }
    }

    /**
     * Returns false and sets the required error only when the email field is empty; otherwise it
     * clears any earlier error.
     */
    private boolean validateEmailInput() {


        boolean valid = true;

        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.required));
            valid = false;
        } else {
            emailField.setError(null);
        }

        email = emailField.getText().toString();
        return valid;
    }




    // GOOGLE SIGN IN CONFIGURATION

    protected void configureGoogleSignIn(){
        // DEFAULT_SIGN_IN plus requestIdToken makes the returned account carry an ID token for the
        // given OAuth client id, which firebaseAuthWithGoogle exchanges for a Firebase credential.
        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com") // OAuth client id
                        .requestEmail()
                        .build());
    }


    // CREATE ACCOUNT FROM FORM INPUT

    public void createAccountFromForm () {
        createAccountWithEmail (emailField.getText().toString(), passwordField.getText().toString());
    }


    // GOOGLE SIGN IN FUNCTION

    public void signInWithGoogle () {

        // This code must match the one checked in onActivityResult, or the chooser's result would
        // be ignored.
        int RC_SIGN_IN = 9001;

        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);

    }

    public void signInFromForm () {

        signInWithEmail (emailField.getText().toString(), passwordField.getText().toString());
    }


    // GOOGLE SIGN IN ACTIVITY RESULT

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int RC_SIGN_IN = 9001;

        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when the user cancels or Google sign-in fails, which
            // leads to updateUI(null) and the email form.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                updateUI(null);
            }
        }
    }

}
