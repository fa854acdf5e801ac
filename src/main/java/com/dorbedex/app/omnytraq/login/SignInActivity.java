/*
 * Firebase sign-in screen offering email/password and Google sign-in. The Google path runs signIn,
 * then the result in onActivityResult, then a provider lookup in checkNewuserorOlduser that sets
 * checkuserhassignedinbefore, and finally firebaseAuthWithGoogle, which reads that flag to choose
 * between MainActivity and SignupActivityGoogleLogin. The email path validates the form in
 * signInNormal, covers the window with a progress overlay and calls signInWithEmailAndPassword,
 * which sends verified users to MainActivity and unverified ones to a verification email and
 * SignUpSuccessActivity. isProgressShowing and progressView hold the shared overlay state, and
 * back press removes the overlay before leaving.
 */
package com.dorbedex.app.omnytraq.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.ProviderQueryResult;
import com.dorbedex.app.omnytraq.ForgotPasswordActivity;
import com.dorbedex.app.omnytraq.MainActivity;
import com.dorbedex.app.omnytraq.R;

public class SignInActivity extends AppCompatActivity {

    private EditText et_email , et_password ;
    private Button btn_signin_normal;
    private RelativeLayout rel_signinbase;
    private Context context;
    private TextView tv_signup,tv_forgot_password;
    ViewGroup progressView ;
    /**
     * True while the progress overlay is attached; it guards against adding a second overlay and
     * lets back press remove it.
     */
    protected boolean isProgressShowing = false;
    private GoogleSignInClient mGoogleSignInClient;
    private SignInButton sign_in_button_google;
    /**
     * Request code that identifies the Google sign-in result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 1;
    private FirebaseAuth mAuth;
    /**
     * Written by the provider lookup and read in the Firebase sign-in callback that follows it; it
     * defaults to false.
     */
    private boolean checkuserhassignedinbefore;
    private static final String TAG = "SignInActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase must be initialised before FirebaseAuth.getInstance is called on the next
        // lines.
        FirebaseApp.initializeApp(SignInActivity.this);
        setContentView(R.layout.activity_signin);
        mAuth = FirebaseAuth.getInstance();
        // Must run before the listeners are attached, since it assigns the views and the context
        // field that the click handlers use.
        initaliseView();
        // The referring URI is only logged and may be null when the launch carried no referrer.
        Uri mReferringUser = ActivityCompat.getReferrer(this);
        Log.d(TAG, "onCreate:1111 " + mReferringUser);
        btn_signin_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exceptions thrown synchronously by signInNormal are printed and swallowed;
                // failures inside later Firebase callbacks are outside this catch.
                try {
                    signInNormal();
                }catch (Exception e){e.printStackTrace();}

            }
        });
        tv_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SignUpActivityEmailLogin.class);
                startActivity(intent);
                overridePendingTransition(R.transition.slide_in_left, R.transition.slide_right);
            }
        });
        tv_forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ForgotPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.transition.slide_in_left, R.transition.slide_right);
            }
        });
        // Configure sign-in to request the user's ID token and email address
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        sign_in_button_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    signIn();
                }catch (Exception e){e.printStackTrace();}
            }
        });

    }

    /**
     * Inflates the overlay with no parent and adds it to the window's root view so it covers the
     * whole screen; the flag makes repeat calls do nothing.
     */
    public void showProgressingView() {
        if (!isProgressShowing) {
            isProgressShowing = true;
            LayoutInflater inflater = getLayoutInflater();
            progressView = (ViewGroup) inflater.inflate(R.layout.progressbar_layout, null);
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            rootView.addView(progressView);

        }
    }

    /**
     * Detaches the current overlay and clears the flag, letting the next showProgressingView
     * inflate a new one.
     */
    public void hideProgressingView() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        rootView.removeView(progressView);
        isProgressShowing = false;
    }

    /**
     * Launches Google's account picker; the chosen account comes back in onActivityResult under
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // The account's email drives the lookup that decides, after Firebase sign-in,
                // whether the user goes to the main screen or to the Google sign-up screen.
                String email = account.getEmail();
                checkNewuserorOlduser(email, account);
            } catch (ApiException e) {
                // Google sign in failed
                Log.d(TAG, "onActivityResult: Google sign in failure " +e.getMessage()+e.getLocalizedMessage() + e.getStatusMessage() );
                // A failed or cancelled Google sign-in is only logged; the screen stays as it is
                // with no message to the user.
                Log.w(TAG, "Google sign in failed", e);

            }
        }
    }

    /**
     * Exchanges the Google ID token, requested through requestIdToken in onCreate, for a Firebase
     * credential; the listener is tied to this activity, so it is dropped if the activity stops
     * before the task finishes.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success
                            Log.d(TAG, "signInWithCredential:success");
                            Toast.makeText(SignInActivity.this, "Login Success", Toast.LENGTH_SHORT).show();
                            mAuth.getCurrentUser();
                            // An email that already had a sign-in provider goes straight to
                            // MainActivity, while a first-time Google user is sent to
                            // SignupActivityGoogleLogin; both branches finish this activity,
                            // removing it from the back stack.
                            if(checkuserhassignedinbefore){
                                Intent intent = new Intent(context, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.transition.slide_in_left, R.transition.slide_right);
                                SignInActivity.this.finish();
                            }else {
                                //Send to next screen
                                Intent intent = new Intent(context, SignupActivityGoogleLogin.class);
                                startActivity(intent);
                                overridePendingTransition(R.transition.slide_in_left, R.transition.slide_right);
                                SignInActivity.this.finish();
                            }

                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            // setDuration overrides LENGTH_LONG, so the message shows for 3000 ms,
                            // and the action has no listener.
                            Snackbar snackbar = Snackbar.make(rel_signinbase, "Check your internet connection.", Snackbar.LENGTH_LONG)
                                    .setDuration(3000).setAction("Action", null);
                            snackbar.show();


                        }
                    }
                });
    }

    /**
     * Asks Firebase which sign-in methods exist for the email: a non-empty list means the address
     * is already registered.
     */
    private void checkNewuserorOlduser(String emailId, final GoogleSignInAccount account){
        mAuth.fetchProvidersForEmail(emailId).addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
            @Override
            public void onComplete(@NonNull Task<ProviderQueryResult> task) {
                if (task.isSuccessful()) {
                    // Email address already used if any provider is registered for it
                    if (!task.getResult().getProviders().isEmpty()) {
                        checkuserhassignedinbefore = true;
                    } else {
                        checkuserhassignedinbefore = false;
                    }
                }
                // Firebase sign-in proceeds whether or not the lookup succeeded; on failure the
                // flag keeps its previous value, which is false unless an earlier lookup set it.
                firebaseAuthWithGoogle(account);
            }
        });
    }

    /**
     * Binds the layout's views and sets context to this activity; each ID used here must exist in
     * activity_signin, or the field is null.
     */
    private void initaliseView(){
        rel_signinbase = (RelativeLayout) findViewById(R.id.rel_signinbase);
        context = SignInActivity.this;
        sign_in_button_google = (SignInButton)findViewById(R.id.sign_in_button_google);
        btn_signin_normal = (Button) findViewById(R.id.btn_signin_normal);
        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);
        tv_signup = (TextView) findViewById(R.id.tv_signup);
        tv_forgot_password = (TextView) findViewById(R.id.tv_forgot_password);
    }

    @Override
    public void onBackPressed(){
        // While the overlay is shown, back only removes it; the sign-in task keeps running, and
        // its callback still navigates away or shows its error.
        if(isProgressShowing){
            hideProgressingView();
        }else {
            super.onBackPressed();
        }
    }


    /**
     * Validates before touching the network: an empty email, or a password under six characters,
     * sets an error and focuses that field. For example, "abc12" (five characters) is rejected and
     * "abc123" passes.
     */
    public void signInNormal(){
        String emailS = et_email.getText().toString();
        String passwordS = et_password.getText().toString();

        if (emailS.isEmpty()) {
            et_email.setError("Email cannot be empty");
            et_email.requestFocus();
        }else if (passwordS.isEmpty()|| passwordS.length() < 6) {
            et_password.setError("Password cannot be less than six characters");
            et_password.requestFocus();
    }else {
            // The keyboard is closed and the overlay shown before the asynchronous call; the
            // overlay stays until the callback hides it or leaves the screen.
            closeKeyboard();
            showProgressingView();
            signInWithEmailAndPassword(emailS,passwordS);
        }
    }
    /**
     * Signs in with Firebase; the callback is scoped to this activity and either navigates away
     * and finishes, or hides the overlay and shows an error.
     */
    private void signInWithEmailAndPassword(final String emailS, String passwordS) {
        mAuth.signInWithEmailAndPassword(emailS, passwordS)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success
                            Log.d(TAG, "signInWithEmail:success");
                            mAuth.getCurrentUser();
                            // Email verification, not only a correct password, decides whether the
                            // user may reach MainActivity.
                            boolean emailVerified = mAuth.getCurrentUser().isEmailVerified();
                            if (!emailVerified){
                                // Unverified users get a verification email and land on
                                // SignUpSuccessActivity; CLEAR_TASK with NEW_TASK removes every
                                // earlier screen from the task, so back cannot return to sign-in.
                                sendEmail(emailS);
                                Intent intent = new Intent(context, SignUpSuccessActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                overridePendingTransition(R.transition.slide_in_left, R.transition.slide_right);
                                SignInActivity.this.finish();
                            }else {
                                //Send to next screen
                                Intent intent = new Intent(context, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.transition.slide_in_left, R.transition.slide_right);
                                SignInActivity.this.finish();
                            }
                        } else {
                            // A collision exception gets an extra toast before the generic failure
                            // handling below.
                            if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                Toast.makeText(context, "User collision", Toast.LENGTH_SHORT).show();

                            }
                            // The overlay is removed on every failure so the form can be used
                            // again.
                            hideProgressingView();

                            // If sign in fails, display a message to the user.
                            Log.d(TAG, "signInWithEmail:failure" + task.getException().getMessage());
                            // Shown for 2000 ms, overriding LENGTH_LONG, with the same text for
                            // every failure cause.
                            Snackbar snackbar = Snackbar.make(rel_signinbase, "Please enter valid credentials.", Snackbar.LENGTH_LONG)
                                    .setDuration(2000).setAction("Action", null);
                            snackbar.show();
                        }
                    }
                });
    }
    /**
     * Sends Firebase's verification email to the signed-in user. On success it shows a toast and
     * opens SignUpSuccessActivity with a cleared task; on failure it only shows a toast.
     */
    private void sendEmail(String email) {
        mAuth.getCurrentUser().sendEmailVerification()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(context,"Email Sent",Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(context, SignUpSuccessActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(R.transition.slide_in_left, R.transition.slide_right);

                        } else {
                            Toast.makeText(context, "Email is not sent",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    /**
     * Hides the soft keyboard for whichever view has focus; a flags value of 0 requests no special
     * hiding behaviour.
     */
    public void closeKeyboard(){
        // this will give us the view
        // which is currently focus
        // in this layout
        View view = getCurrentFocus();

        // if nothing is currently
        // focus then this will protect
        // the app from crash
        if (view != null) {

            // now assign the system
            // service to InputMethodManager
            InputMethodManager manager
                    = (InputMethodManager)
                    getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            manager
                    .hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
        }

    }


}
