/*
 * Shows the signed-in user's email, app version and paid or free status, and offers upgrade,
 * sign-out and account deletion. onCreate binds views, shows the version and pads the root view
 * for system bars; onStart builds the Google sign-in client and wires the buttons, and watches the
 * user's database record to switch the status text and upgrade button. Sign-out and deletion both
 * sign out of Google and return to Login.
 */
package com.telvavan.dialogoengkor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Profile extends AppCompatActivity {

    /**
     * Keep the last value seen in the database; a snapshot without the child leaves the previous
     * value in place.
     */
    int userStatus;
    int adminStatus;
    TextView emailText;
    TextView statusText;
    TextView versionText;
    Button upgradeButton;
    Button deleteButton;
    Button logOutButton;
    private FirebaseAnalytics analytics;
    String userUid, userEmail;
    GoogleSignInClient signInClient;
    Resources resources;

    /**
     * Pads the root view by the system bar insets so content sits clear of the status and
     * navigation bars, and passes the insets on unchanged.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

        return insets;
    }

    /**
     * The user is read when the dialog is built, so Yes deletes the account that was signed in at
     * that moment.
     */
    public void confirmDeleteAccount() {
        // Get the currently signed in user
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        AlertDialog alertDialog = new AlertDialog.Builder(Profile.this).create();
        alertDialog.setTitle(getString(R.string.profileDelete2));
        alertDialog.setMessage(getString(R.string.profileDelete3));

        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete the user corresponding to the current logged in user
                        user.delete().addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(@NonNull Task task) {
                                // On success the user is signed out of Google and sent to Login;
                                // this activity stays on the back stack.
                                if (task.isSuccessful()) {
                                    Toast.makeText(Profile.this, R.string.profileDelete4, Toast.LENGTH_SHORT).show();
                                    signInClient.signOut();
                                    Intent intent = new Intent(Profile.this, Login.class);
                                    startActivity(intent);
                                } else {
                                    // On failure the exception message from the delete task is
                                    // shown and the user stays signed in.
                                    Toast.makeText(Profile.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });

        // No closes the whole profile screen, not only the dialog.
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alertDialog.show();
    }
    /**
     * Signs out of Firebase first, then Google; Login opens only after the Google sign-out task
     * completes, whether it succeeded or not.
     */
    public void signOutUser(){
        // Firebase sign out
        FirebaseAuth.getInstance().signOut();

        // Google sign out
        signInClient.signOut();
        signInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Intent intent = new Intent(Profile.this,Login.class);
                        startActivity(intent);
                    }
                });
    }
    /**
     * Click handler taking a View; it closes the profile screen.
     */
    public void closeMe(View view) {
        finish();
    }
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        emailText = (TextView) findViewById(R.id.emailProf);
        statusText = (TextView) findViewById(R.id.statusPay);
        upgradeButton = (Button) findViewById(R.id.upgrade);
        deleteButton = (Button) findViewById(R.id.deleteBut);
        logOutButton = (Button) findViewById(R.id.logOutBut);
        versionText = (TextView) findViewById(R.id.versionNum);

        resources = this.getResources();

        // A missing package name only logs the error and leaves the version view unchanged.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            versionText.setText(getResources().getString(R.string.version)+"\n"+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // R.id.main must be the root of activity_profile for the padding to apply.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (view, insets) -> applyWindowInsets(view, insets));
    }
    @Override
    protected void onStart () {
        super.onStart();
        // Rebuilt on every start and requests the email scope; signOutUser and
        // confirmDeleteAccount rely on it being set here before any button is pressed.
        signInClient =
                GoogleSignIn.getClient(
                        this,
                        new GoogleSignInOptions.Builder(
                                GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build());


        // Listeners are set again on each start; each replaces the previous one, so a click runs
        // once.
        upgradeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(Profile.this, SubscriptionOptions.class);
                startActivity(intent);
            }
        });

        logOutButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                signOutUser();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                confirmDeleteAccount();
            }
        });

        analytics = FirebaseAnalytics.getInstance(this);

        // With no signed-in user the email and status views keep their layout text and no database
        // listener is attached.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            userEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();

            emailText.setText("YOUR ID: \n"+userEmail);

            DatabaseReference dbReference =
                    FirebaseDatabase.getInstance().getReference()
                            .child("databaseInfo").child(userUid);


            // A persistent listener, so the status text and upgrade button update whenever the
            // record changes while the screen is open.
            dbReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    if (snapshot.hasChild("userStatus")) {
                        // The cast requires the value to be stored as a whole number.
                        long statusCheck = (long) snapshot.child("userStatus").getValue();
                        userStatus = (int) statusCheck;
                    }
                    if (snapshot.hasChild("adminStatus")) {
                        long statusCheck = (long) snapshot.child("adminStatus").getValue();
                        adminStatus = (int) statusCheck;
                    }
                    // Either flag at 1 shows the full version and hides the upgrade button;
                    // otherwise the free version and the button are shown.
                    if(userStatus==1||adminStatus==1){
                        statusText.setText("YOUR STATUS:\n"+"You are using full version");
                        upgradeButton.setVisibility(View.GONE);
                    } else {
                        statusText.setText("YOUR STATUS:\n"+"You are using free version");
                        upgradeButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
}
