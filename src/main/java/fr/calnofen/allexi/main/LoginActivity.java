/*
 * Drives one screen that either logs a user in or creates an account, chosen by the intent extra
 * "type" (0 or absent means login). Fields are prefilled from the default SharedPreferences and
 * saved back under their view tags when they lose focus. Login stores the credentials, then
 * loginRequest posts them, stores the returned subscriber and switches the base activity to its
 * logged-in layout. Sign-up validates the form, confirms the full phone number in a dialog, saves
 * the fields, and signInRequest posts the saved values before opening SMS confirmation. A Facebook
 * callback feeds the same stores, then logs in or asks for a phone number.
 */
package fr.calnofen.allexi.main;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.welremex.tessa.demo.R;

import fr.calnofen.allexi.adapter.CountriesAdapter;
import fr.calnofen.allexi.components.SnackBar;
import fr.calnofen.allexi.main.start.SimpleWebActivity;
import fr.calnofen.allexi.model.Config;
import fr.calnofen.allexi.model.CountriesModel;
import fr.calnofen.allexi.model.SignInModel;
import fr.calnofen.allexi.model.User;
import fr.calnofen.allexi.network.Network;
import fr.calnofen.allexi.network.URL;
import fr.calnofen.allexi.network.UrlTag;
import fr.calnofen.allexi.utils.Utils;
import fr.calnofen.allexi.utils.Variables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as its own focus listener for the form fields and as the Comparator that sorts the
 * country list by name. The static members (mContext, the Facebook token tracker and the callback
 * manager) are shared with the static login methods, so those methods act on whichever instance
 * ran onCreate last.
 */
public class LoginActivity extends AppCompatActivity implements View.OnFocusChangeListener, Comparator<CountriesModel> {

    private static final String TAG = "LoginActivity";

    private AutoCompleteTextView mMail;
    private AutoCompleteTextView mPhone;
    private AppCompatEditText mPassword;
    private AppCompatEditText mName;
    private AppCompatEditText mFirstname;
    private ConstraintLayout layoutName;
    private Spinner mSpinnerCountries;
    private View mLoadingView;
    private TextView mLoginTitle;
    private TextView mLostPassword;
    private LinearLayout mPhoneLayout;
    private LinearLayout mCGULayout;
    private AppCompatCheckBox mCGUCheckbox;
    private TextView mCGUText;
    private LinearLayout mPrivacyPolicyLayout;
    private AppCompatCheckBox mPrivacyPolicyCheckbox;
    private TextView mPrivacyPolicyText;
    private SharedPreferences mPreferences;
    /**
     * Set in onCreate and read by the static loginRequest and loginWithFacebook, which use it to
     * show or hide the loading view, show snackbars and finish the screen.
     */
    static LoginActivity mContext;
    /**
     * Filled lazily and sorted by getCountries. getPhoneWithCountry, getCountry, isSignInValid and
     * the phone dialog index into it with a spinner position, so it must be loaded before they
     * run; signInSetup and requestPhoneNumber load it by calling getCountries first.
     */
    private List<CountriesModel> mCountriesList;

    /**
     * Mode codes compared with the "type" intent extra and passed to loadEditViews,
     * dialogConfirmPhone and confirmSMS; any extra other than 0 selects SIGNIN.
     */
    private final int LOGIN = 0;
    private final int SIGNIN = 1;
    /**
     * Maps each field's tag (lastname, firstname, mobile, email) to its view, so onFocusChange can
     * find the view and store its text under the same preference key it was loaded from; the
     * password field is not registered here.
     */
    private final HashMap<String, EditText> mEditTexts = new HashMap<>();

    // Facebook
    private static AccessToken accessToken;
    private static AccessTokenTracker accessTokenTracker;
    /**
     * Created in onCreate and registered with the Facebook LoginManager; the login callback below
     * runs only when Facebook login results are passed to this manager.
     */
    protected static CallbackManager callbackManager;
    public static boolean mSignInClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView, since a window feature cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Loaded before any field setup because loadEditViews prefills the fields from these
        // preferences.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_login_v3);
        mLoginTitle = findViewById(R.id.login_title);
        mName = findViewById(R.id.nom);
        layoutName = findViewById(R.id.layout_name);
        mFirstname = findViewById(R.id.prenom);
        mPassword = findViewById(R.id.password);
        mMail = findViewById(R.id.mail);
        mPhone = findViewById(R.id.telephone);
        mLostPassword = findViewById(R.id.button_forgot_password);
        mPhoneLayout = findViewById(R.id.telephone_float_label);
        mCGULayout = findViewById(R.id.cgu_layout);
        mCGUCheckbox = findViewById(R.id.cgu_checkbox);
        mCGUText = findViewById(R.id.cgu_text);
        mPrivacyPolicyLayout = findViewById(R.id.privacy_policy_layout);
        mPrivacyPolicyCheckbox = findViewById(R.id.privacy_policy_checkbox);
        mPrivacyPolicyText = findViewById(R.id.privacy_policy_text);
        ImageButton btnFb = findViewById(R.id.btn_fb);
        ImageButton btnG = findViewById(R.id.btn_g);
        mContext = this;

        // Both social buttons start hidden; the Facebook click handler is still attached below and
        // asks for the email and public_profile read permissions.
        btnFb.setVisibility(View.GONE);
        btnG.setVisibility(View.GONE);

        findViewById(R.id.login_back).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        btnFb.setOnClickListener(v -> LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile")));

        // The default 0 equals LOGIN, so a launch without the extra opens the login form; the
        // value is also captured by the Facebook callback to choose between logging in and asking
        // for a phone number.
        int type = getIntent().getIntExtra("type", 0);
        if (type == LOGIN) {
            loadEditViews(LOGIN);
        } else {
            loadEditViews(SIGNIN);
        }

        // A password reset needs the address already typed in the mail field; when it is empty an
        // inline error is shown and no request is sent.
        mLostPassword.setOnClickListener(v -> {
            if (mMail.getText().length() == 0) {
                mMail.setError(getString(R.string.isEmpty));
            } else {
                forgotPasswordRequest();
            }
        });

        // Recherches des emails déjà enregistrés
        setupAccountAutocomplete();

        callbackManager = CallbackManager.Factory.create();
        // On a successful Facebook login, a Graph "me" request fetches the email. The result
        // becomes a SignInModel with SSO type "1" that is stored through saveLoginCredentials and
        // BaseActivity, then used to log in (LOGIN mode) or to start sign-up by asking for a phone
        // number.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                final SignInModel model = new SignInModel();
                // Runs asynchronously after executeAsync below; a Graph error only shows a toast
                // and leaves the preferences untouched.
                GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
                    if (response.getError() != null) {
                        Toast.makeText(mContext, "Une erreur est survenue", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // getString throws when the response has no "email" field, which falls
                            // into the catch below and shows the generic error instead of
                            // continuing.
                            final String email = object.getString("email");
                            final String token = loginResult.getAccessToken().getToken();
                            // The current profile may be null; names are set only when it exists,
                            // and otherwise saveLoginCredentials writes whatever the model returns
                            // for them.
                            final Profile profile = Profile.getCurrentProfile();
                            if (profile != null) {
                                String firstName = profile.getFirstName();
                                String lastName = profile.getLastName();
                                model.setFirstname(firstName);
                                model.setLastname(lastName);
                            }
                            model.setSsoToken(token);
                            model.setSsoType("1");
                            model.setEmail(email);
                            model.setLanguage(Utils.INSTANCE.getLangageIso639());
                            // Saved before either branch below because both follow-up requests
                            // read the identity back from storage rather than from this model.
                            BaseActivity.saveLoginEmail("1", email);
                            saveLoginCredentials(model);
                            if (type == LOGIN) {
                                try {
                                    Utils.INSTANCE.logw(TAG, "User Facebook Callback = " + model.toJsonRequest());
                                } catch (JSONException e) {
                                    Utils.INSTANCE.logw(TAG, "User Facebook Callback log error : " + e.getMessage());
                                }
                                loginRequest(mContext, false);
                            } else {
                                // Sign-up needs a mobile number, which this callback does not
                                // obtain; the dialog collects it and then triggers signInRequest.
                                requestPhoneNumber();
                            }
                        } catch (Exception e) {
                            Utils.INSTANCE.loge(TAG, "Erreur lors de la connexion SSO Facebook : " + e.getMessage());
                            Toast.makeText(mContext, "Une erreur est survenue", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "name, email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // Errors are only logged; the user sees no message and the form stays as it was.
                Utils.INSTANCE.loge(TAG, "Erreur lors de la connexion SSO Facebook : " + exception.getMessage());
            }
        });
        // Keeps the stored login password in step with the Facebook token: each new non-null token
        // replaces it, while a cleared (null) token leaves the previous value.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Utils.INSTANCE.loge(TAG, "Le token Facebook vient de changer !!");
                if (currentAccessToken != null) {
                    BaseActivity.saveLoginPassword(currentAccessToken.getToken());
                }
            }

        };
        accessTokenTracker.startTracking();
        // Copies the Facebook first and last names into the same preference keys the name fields
        // are loaded from; a null profile is ignored.
        ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Utils.INSTANCE.loge(TAG, "Le profil Facebook vient de changer !!");
                if (currentProfile == null) return;
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("firstname", currentProfile.getFirstName());
                editor.putString("lastname", currentProfile.getLastName());
                editor.apply();
            }
        };
        profileTracker.startTracking();
        // Reads any token left from an earlier Facebook session. When there is none, the call on
        // the null result throws and the catch only logs it, so onCreate still finishes.
        try {
            accessToken = AccessToken.getCurrentAccessToken();
            BaseActivity.saveLoginPassword(accessToken.getToken());
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Impossible de récupérer le token - erreur : " + e.getMessage());
        }
    }

    /**
     * Sends a GET to the reset endpoint with the typed address and a fixed redirect value. The
     * loading overlay stays up until one of the two callbacks hides it.
     */
    private void forgotPasswordRequest() {
        setLoadingViewVisible();
        ANRequest.GetRequestBuilder builder = Network.Builder.Companion.get(URL.RESET_PASSWORD)
                .setTag(UrlTag.RESET_PASSWORD)
                .addQueryParameter("email", mMail.getText().toString())
                .addQueryParameter("urlRedirect", "home");
        Network.Companion.request(builder).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Success is read from the body's statusCode, not from the HTTP status. A
                    // missing statusCode or statusMessage throws JSONException and is reported as
                    // a connectivity error.
                    if (response.getInt("statusCode") == 200) {
                        new SnackBar(findViewById(android.R.id.content)).show("Un message vous a été envoyé par mail.", Snackbar.LENGTH_LONG);
                    } else {
                        Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                        new SnackBar(findViewById(android.R.id.content)).show("ERREUR : impossible de réinitialiser le mot de passe", Snackbar.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    Utils.INSTANCE.loge(TAG, "Erreur : " + e.getMessage());
                    new SnackBar(findViewById(android.R.id.content)).show(getString(R.string.error_connectivity), Snackbar.LENGTH_LONG);
                }
                // Placed after the try/catch, so the overlay is hidden whichever message was
                // shown.
                setLoadingViewGone();
            }

            @Override
            public void onError(ANError error) {
                new SnackBar(findViewById(android.R.id.content)).show(getString(R.string.error_connectivity), Snackbar.LENGTH_LONG);
                setLoadingViewGone();
            }
        });
    }

    /**
     * Silent re-login for a returning Facebook user. A current token whose data access has not
     * expired becomes the stored password, and loginRequest runs in auto mode with no overlay and
     * no finish. Otherwise the base activity is switched to its logged-out layout. This relies on
     * mContext having been set by an earlier onCreate.
     */
    public static void loginWithFacebook() {
        accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isDataAccessExpired()) {
            BaseActivity.saveLoginPassword(accessToken.getToken());
            Utils.INSTANCE.logw(TAG, "Le token existe déjà");
            loginRequest(mContext, true);
        } else {
            Utils.INSTANCE.loge(TAG, "Le token Facebook à expiré !");
            Variables.BASE_ACTIVITY.setNotLoggedInLayout();
            Variables.IS_LOGGED_IN = false;
        }
    }

    /**
     * Posts the stored credentials as multipart form data. A false auto means the user pressed the
     * login button here, so the overlay is shown and the screen finishes on success. A true auto
     * is a background attempt: messages are toasts on the given context and mContext's overlay is
     * not touched.
     */
    static void loginRequest(final Activity context, final Boolean auto) {
        Utils.INSTANCE.logd(TAG, "[LOGIN] loginRequest | auto = " + auto);
        if (!auto) {
            mContext.setLoadingViewVisible();
        }
        // The email comes from Utils and the password from BaseActivity, so callers must save them
        // first, as logInSetup and loginWithFacebook do.
        ANRequest.PostRequestBuilder builder = Network.Builder.Companion.post(URL.LOGIN)
                .setTag(UrlTag.LOGIN)
                .setContentType("multipart/form-data")
                .addBodyParameter("email", Utils.INSTANCE.getLoginEmail())
                .addBodyParameter("password", BaseActivity.getLoginPassword())
                .addBodyParameter("language", BaseActivity.getLanguage());
        Network.Companion.request(builder).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any other statusCode is thrown as a JSONException below so it shares the
                    // catch path with an unreadable body. For example,
                    // {"statusCode":500,"statusMessage":"x"} logs "statusCode 500 : x" and shows
                    // the connectivity toast.
                    if (response.getInt("statusCode") == 200) {
                        final Gson gson = new Gson();
                        // Gson maps the subscriber object onto User; a missing "subscriber" key
                        // throws JSONException and is handled as a failure.
                        final User user = gson.fromJson(response.getJSONObject("subscriber").toString(), User.class);
                        final SharedPreferences.Editor editor = BaseActivity.mPreferences.edit();
                        // Defaults to false when the user has no config or the flag is null, so a
                        // definite boolean is stored.
                        boolean akosCbEnabled;
                        Config config = user.getConfig();
                        if (config != null) {
                            Utils.INSTANCE.logw(TAG, "[LOGIN] Config trouvé");
                            Boolean isAkosCbEnabled = config.getAkosCBEnabled();
                            akosCbEnabled = (isAkosCbEnabled != null) ? isAkosCbEnabled : false;
                        } else {
                            akosCbEnabled = false;
                        }
                        Utils.INSTANCE.logw(TAG, "[LOGIN] akosCBEnabled = " + akosCbEnabled);
                        editor.putBoolean("akosCbEnabled", akosCbEnabled);
                        // The id is written only when present, so a null id keeps any previously
                        // stored usr_id.
                        if (user.getUsr_id() != null) {
                            editor.putInt("usr_id", user.getUsr_id());
                        }
                        // Each string field is written as returned; SharedPreferences treats a
                        // null string as removing that key.
                        editor.putString("firstname", user.getUsr_firstname());
                        editor.putString("lastname", user.getUsr_lastname());
                        editor.putString("mobile", user.getUsr_mobile());
                        editor.putString("email", user.getUsr_email());
                        editor.putString("country", user.getUsr_country());
                        Boolean isAkosCbUser = user.isAkosCBUser();
                        editor.putBoolean("isAkosCbUser", (isAkosCbUser != null) ? isAkosCbUser : false);
                        editor.putString("subscriber_code", user.getSubscriber_code());
                        editor.putString("service_code", user.getService_code());
                        fr.calnofen.allexi.model.Profile profile = user.getProfile();
                        if (profile != null) {
                            Utils.INSTANCE.loge("Login", "[LOGIN] " + profile.toString());
                            // Stored as its Gson JSON form under "profile"; when the user has no
                            // profile, any earlier value is left as it was.
                            editor.putString("profile", new Gson().toJson(profile));
                        }
                        // The preference flag, the shared IS_LOGGED_IN variable and the base
                        // activity's layout are updated together, so all three report the user as
                        // logged in.
                        editor.putBoolean("login", true);
                        editor.apply();
                        Variables.IS_LOGGED_IN = true;
                        Variables.BASE_ACTIVITY.setLoggedInLayout();
                        // Si l'utilisateur ne s'est pas connecté automatiquement
                        if (!auto) {
                            // Only a manual login (auto false) closes this screen.
                            mContext.finish();
                        }
                    } else {
                        // Autre statusCode : même suite qu'une réponse illisible (message, écran non connecté)
                        throw new JSONException("statusCode " + response.opt("statusCode") + " : " + response.optString("statusMessage"));
                    }

                } catch (JSONException e) {
                    // Shared failure path for non-200 codes and malformed bodies. It shows a
                    // connectivity toast, sets the logged-out state, and hides the overlay only
                    // for manual logins.
                    Utils.INSTANCE.loge(TAG, "[LOGIN] Erreur login : " + e.getMessage());
                    Toast.makeText(context, context.getString(R.string.error_connectivity), Toast.LENGTH_LONG).show();
                    Variables.IS_LOGGED_IN = false;
                    if (!auto) {
                        mContext.setLoadingViewGone();
                    }
                    Variables.BASE_ACTIVITY.setNotLoggedInLayout();
                }
            }

            @Override
            public void onError(ANError anError) {
                // An HTTP 401 from the networking library means rejected credentials and gets its
                // own message; any other failure is reported as a connectivity problem. Manual
                // logins show a snackbar on this screen, automatic ones a toast on the given
                // context.
                if (anError.getErrorCode() == 401) {
                    Utils.INSTANCE.loge(TAG, "[LOGIN] Erreur login : e-mail ou mot de passe invalide");
                    if (!auto)
                        new SnackBar(mContext.findViewById(android.R.id.content)).show(mContext.getString(R.string.error_login_mdp_pass), Snackbar.LENGTH_LONG);
                    else {
                        Toast.makeText(context, context.getString(R.string.error_login_mdp_pass), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Utils.INSTANCE.loge(TAG, "[LOGIN] Erreur login : " + anError.getErrorDetail());
                    if (!auto)
                        new SnackBar(mContext.findViewById(android.R.id.content)).show(mContext.getString(R.string.error_connectivity), Snackbar.LENGTH_LONG);
                    else {
                        Toast.makeText(context, context.getString(R.string.error_connectivity), Toast.LENGTH_LONG).show();
                    }
                }
                // Both error kinds end logged out, matching the catch path in onResponse.
                Variables.IS_LOGGED_IN = false;
                if (!auto) {
                    mContext.setLoadingViewGone();
                }
                Variables.BASE_ACTIVITY.setNotLoggedInLayout();
            }
        });
    }

    /**
     * Clears the field and turns the current event into a cancel, so the view that handles it next
     * does not complete a normal tap with it.
     */
    private void onClickClear(View v, MotionEvent event) {
        ((TextView) v).setText("");
        event.setAction(MotionEvent.ACTION_CANCEL);
    }

    private View.OnTouchListener loginTouchListener(final TextView v) {
        return (sV, event) -> {
            // Index 2 of getCompoundDrawables is the right-hand drawable. A release counts as a
            // tap on it when its x, measured from the view's left edge, lies within the icon's
            // width of the right edge. With a 600 px field and a 48 px icon, any x from 552 clears
            // the text.
            if (event.getAction() == MotionEvent.ACTION_UP && v.getCompoundDrawables()[2] != null &&
                    event.getX() >= v.getRight() - v.getLeft() - v.getCompoundDrawables()[2].getBounds().width()) {
                onClickClear(v, event);
            }
            // Returns false, so the view still receives and handles the event itself.
            return false;
        };
    }

    /**
     * Shows the clear icon on the right only while the field has text and always restores the
     * given left icon; 0 means no left icon, as used for the phone field. This also replaces any
     * error icon from setEditTextError as soon as the text changes.
     */
    private TextWatcher loginTextWatcher(final TextView v, final int defaultDrawLeft) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    v.setCompoundDrawablesWithIntrinsicBounds(defaultDrawLeft, 0, 0, 0);
                } else {
                    v.setCompoundDrawablesWithIntrinsicBounds(defaultDrawLeft, 0, R.drawable.ic_clear, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Prefills name, first name, phone and email from preferences and wires each one to the shared
     * focus listener, the clear-icon touch listener and a text watcher, then applies the
     * mode-specific setup. Each field's tag doubles as its preference key and its key in
     * mEditTexts.
     */
    private void loadEditViews(int type) {
        mName.setText(mPreferences.getString("lastname", ""));
        mName.setOnFocusChangeListener(this);
        mName.setTag("lastname");
        mName.setOnTouchListener(loginTouchListener(mName));
        mName.addTextChangedListener(loginTextWatcher(mName, R.drawable.ic_user));
        mEditTexts.put("lastname", mName);
        mFirstname.setText(mPreferences.getString("firstname", ""));
        mFirstname.setOnFocusChangeListener(this);
        mFirstname.setTag("firstname");
        mFirstname.setOnTouchListener(loginTouchListener(mFirstname));
        mFirstname.addTextChangedListener(loginTextWatcher(mFirstname, R.drawable.ic_user));
        mEditTexts.put("firstname", mFirstname);
        mPhone.setText(mPreferences.getString("mobile", ""));
        mPhone.setOnFocusChangeListener(this);
        mPhone.setTag("mobile");
        mPhone.setOnTouchListener(loginTouchListener(mPhone));
        mPhone.addTextChangedListener(loginTextWatcher(mPhone, 0));
        mEditTexts.put("mobile", mPhone);
        mPhone.setOnFocusChangeListener(this);
        // The password is masked and not prefilled here. It has no focus listener and is not in
        // mEditTexts, so onFocusChange does not store it.
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.setOnTouchListener(loginTouchListener(mPassword));
        mPassword.addTextChangedListener(loginTextWatcher(mPassword, R.drawable.ic_key));
        mPassword.setTag("password");
        // Looked up here rather than with the other views. It must be set before
        // setLoadingViewVisible or setLoadingViewGone runs, and the request methods call both.
        mLoadingView = findViewById(R.id.loading_layout);
        mMail.setText(mPreferences.getString("email", ""));
        mMail.setOnFocusChangeListener(this);
        mMail.setTag("email");
        mMail.setOnTouchListener(loginTouchListener(mMail));
        mMail.addTextChangedListener(loginTextWatcher(mMail, R.drawable.ic_mail_24dp));
        mEditTexts.put("email", mMail);
        mMail.setOnFocusChangeListener(this);

        // signInSetup declares IOException; the exception is only logged and the screen stays
        // open.
        if (type == LOGIN) {
            logInSetup();
        } else if (type == SIGNIN) {
            try {
                signInSetup();
            } catch (IOException e) {
                Utils.INSTANCE.loge(TAG, "loadEditViews - " + e.getMessage());
            }
        }
    }

    /**
     * Handles both directions of focus. When a registered field loses focus, its icons are reset
     * through setEditTextError with no message and its text is saved under the field's tag. When
     * the mobile or email field gains focus, its autocomplete dropdown opens if the view is
     * attached to a window.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // getTag returns the key set in loadEditViews; a view without an entry gives null and
        // skips the save branch.
        EditText edit = mEditTexts.get(v.getTag());
        if (!hasFocus && edit != null) {
            switch ((String) v.getTag()) {
                case "password":
                    setEditTextError(edit, R.drawable.ic_key, null);
                    break;
                case "email":
                    setEditTextError(edit, R.drawable.ic_mail_24dp, null);
                    break;
                case "lastname":
                case "firstname":
                    setEditTextError(edit, R.drawable.ic_user, null);
                    break;
                case "mobile":
                    setEditTextError(edit, 0, null);
                    // The phone text loses a leading zero before saving, so "0612345678" is both
                    // shown and stored as "612345678".
                    String phone = ((TextView) v).getText().toString();
                    formatPhone(phone);
                    break;
            }
            // Saved under the same key used to prefill the field, so the value reappears the next
            // time the screen opens.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString((String) v.getTag(), edit.getText().toString());
            editor.apply();
        } else if (v.getTag() == "mobile") {
            try {
                if (mPhone.isAttachedToWindow()) {
                    mPhone.showDropDown();
                }
            } catch (Exception e) {
                Utils.INSTANCE.loge(TAG, "Impossible d'afficher le dropdown phone : " + e.getMessage());
            }
        } else if (v.getTag() == "email") {
            try {
                if (mMail.isAttachedToWindow()) {
                    mMail.showDropDown();
                }
            } catch (Exception e) {
                Utils.INSTANCE.loge(TAG, "Impossible d'afficher le dropdown mail : " + e.getMessage());
            }
        }
    }

    /**
     * Removes a single leading '0' and, as a side effect, writes the result into the phone field
     * whatever string was passed. An empty string is returned unchanged, and "0061" becomes "061",
     * not "61".
     */
    private String formatPhone(String phone) {
        if (!phone.isEmpty() && (phone.charAt(0) == '0')) {
            phone = phone.substring(1);
            mPhone.setText(phone);
        }
        return phone;
    }

    /**
     * Configures sign-up mode: links in the legal texts, an email keyboard, a country spinner
     * preselected from the SIM, and a validate button that confirms the phone number before the
     * account is created.
     */
    private void signInSetup() throws IOException {
        // Starts fetching the push token now because signInRequest later reads it from the regId
        // preference. The fetch is asynchronous, so a request sent before it completes carries the
        // previously stored value or an empty string.
        getRegId();
        mLoginTitle.setText(R.string.signin_title);
        mLostPassword.setVisibility(View.GONE);
        // Setup CGU
        HashMap<String, View.OnClickListener> cguMap = new HashMap<>();
        Intent intentCGU = new Intent(this, SimpleWebActivity.class);
        intentCGU.putExtra("web_title", getString(R.string.cgu_title));
        intentCGU.putExtra("web_url", "https://booking.example/cgu");
        // The same handler is registered under the phrase in French, English and Dutch, so the
        // link works whichever of these languages the displayed text uses. makeLinks receives the
        // target TextView and this phrase map.
        cguMap.put("conditions générales d'utilisation", view -> startActivity(intentCGU));
        cguMap.put("General Conditions Of Use", view -> startActivity(intentCGU));
        cguMap.put("gebruiksvoorwaarden van de app", view -> startActivity(intentCGU));
        Utils.INSTANCE.makeLinks(mCGUText, cguMap);
        // Setup Politique de confidentialité
        HashMap<String, View.OnClickListener> privacyMap = new HashMap<>();
        Intent intentPrivacyPolicy = new Intent(this, SimpleWebActivity.class);
        intentPrivacyPolicy.putExtra("web_title", getString(R.string.privacy_policy_title));
        intentPrivacyPolicy.putExtra("web_url", "https://booking.example/politique-de-confidentialite");
        privacyMap.put("politique de confidentialité", view -> startActivity(intentPrivacyPolicy));
        privacyMap.put("privacy policy", view -> startActivity(intentPrivacyPolicy));
        privacyMap.put("privacybeleid", view -> startActivity(intentPrivacyPolicy));
        Utils.INSTANCE.makeLinks(mPrivacyPolicyText, privacyMap);
        // Sign-up uses an email keyboard; login mode switches to plain text because it also
        // accepts a login name.
        mMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mMail.setHint(getString(R.string.mail));

        mSpinnerCountries = findViewById(R.id.countries);
        // May be null when the country file cannot be read; the dial-code stripping below checks
        // for that.
        final List<CountriesModel> countries = getCountries();
        final CountriesAdapter adapter = new CountriesAdapter(this, countries);
        mSpinnerCountries.setAdapter(adapter);
        // getPhoneCode returns the index of the country matching the SIM, or 0 when none matches.
        mSpinnerCountries.setSelection(getPhoneCode(countries));
        mSpinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recolours the country code of the item shown in the closed spinner, which is
                // child 0 of the parent after a selection.
                TextView selectedText = (parent.getChildAt(0).findViewById(R.id.country_code));
                selectedText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Retire l'indicatif s'il figure déjà au début du numéro enregistré
        if (countries != null) {
            // Removes the selected country's dial code from a stored number that starts with it,
            // so getPhoneWithCountry does not add the prefix twice. With dial code "+33", a saved
            // "+33612345678" becomes "612345678".
            String current_dialcode = countries.get(mSpinnerCountries.getSelectedItemPosition()).getDialCode();
            int current_dialcode_length = current_dialcode.length();
            if (!mPhone.getText().toString().isEmpty() && mPhone.getText().toString().startsWith(current_dialcode)) {
                mPhone.setText(mPhone.getText().toString().substring(current_dialcode_length));
            }
        }
        // On clique sur valider
        findViewById(R.id.button_action).setOnClickListener(v -> {
            // The number shown in the confirmation dialog is the dial code followed by the phone
            // text, after getPhoneStr drops its leading zero.
            if (isSignInValid()) {
                String phone = getPhoneWithCountry(getPhoneStr());
                dialogConfirmPhone(phone, SIGNIN);
            }
        });
    }

    /**
     * Configures login mode: it hides everything only sign-up needs (names, phone, both legal
     * layouts), shows the forgotten-password link and relabels the action button.
     */
    private void logInSetup() {
        mMail.setInputType(InputType.TYPE_CLASS_TEXT);
        mMail.setHint(getString(R.string.mail_or_login));
        mLostPassword.setVisibility(View.VISIBLE);
        mCGULayout.setVisibility(View.GONE);
        mPrivacyPolicyLayout.setVisibility(View.GONE);
        layoutName.setVisibility(View.GONE);
        mPhoneLayout.setVisibility(View.GONE);
        Button btnAction = findViewById(R.id.button_action);
        btnAction.setText(getString(R.string.login));
        mLoginTitle.setText(R.string.login_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.login_title));
        }
        // Order matters here: the credentials go to preferences and to BaseActivity before
        // loginRequest runs, because it reads the email and password from storage rather than from
        // the form.
        btnAction.setOnClickListener(view -> {
            if (isLogInValid()) {
                // Enregistrements des identifiants de connexion en cours
                final SignInModel model = new SignInModel();
                // For a plain login, the password is stored as the SSO token with type "0", so
                // saveLoginCredentials also writes it under the "password" key.
                model.setSsoToken(mPassword.getText().toString());
                model.setSsoType("0");
                model.setEmail(mMail.getText().toString());
                model.setLanguage(Utils.INSTANCE.getLangageIso639());
                saveLoginCredentials(model);
                // Sauvegarde de l'e-mail et du mot de passe qui viennent d'être saisis par l'utilisateur
                BaseActivity.saveLoginEmail("0", mMail.getText().toString());
                BaseActivity.saveLoginPassword(mPassword.getText().toString());

                loginRequest(mContext, false);
            }
        });
    }

    /**
     * Requests the Firebase Cloud Messaging token and stores it under regId in BaseActivity's
     * preferences; a failed task is only logged and leaves any earlier value.
     */
    private void getRegId() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Utils.INSTANCE.loge(TAG, "FirebaseMessaging - get token - Impossible de récupérer le token : " + task.getException());
                return;
            }
            String token = task.getResult();
            BaseActivity.mPreferences.edit().putString("regId", token).apply();
            Utils.INSTANCE.loge(TAG, "FirebaseMessaging - get token - TOKEN = " + token);
        });
    }

    /**
     * Loads the country list once per activity instance and returns the same list afterwards. Each
     * JSON entry must have code, name and dial_code, and the list is sorted by name through
     * compare. Any failure while reading or parsing is logged and null is returned.
     */
    private List<CountriesModel> getCountries() {
        if (mCountriesList == null) {
            try {
                mCountriesList = new ArrayList<>();
                String json = Utils.INSTANCE.readEncodedJsonString();
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CountriesModel country = new CountriesModel();
                    country.setNumber(jsonObject.getString("code"));
                    country.setName(jsonObject.getString("name"));
                    country.setDialCode(jsonObject.getString("dial_code"));
                    mCountriesList.add(country);
                }
                Collections.sort(mCountriesList, this);
                return mCountriesList;
            } catch (Exception e) {
                Utils.INSTANCE.loge(TAG, "getCountries error : " + e.getMessage());
                return null;
            }
        } else {
            return mCountriesList;
        }
    }

    /**
     * Finds the list position whose code equals the SIM's country ISO in upper case; a SIM
     * reporting "fr" matches an entry with code "FR". With no telephony service, an empty ISO or
     * no match, it returns 0, the first country by name.
     */
    private int getPhoneCode(List<CountriesModel> countriesModels) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String countryIso = tm.getSimCountryIso().toUpperCase(Locale.getDefault());
            for (int i = 0; i < countriesModels.size(); i++) {
                if (countriesModels.get(i).getNumber().equals(countryIso.toUpperCase(Locale.getDefault()))) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Sauvegarde les identifiants de connexion qui viennent d'être saisis par l'utilisateur
     * @param model Model in the request
     */
    private void saveLoginCredentials(final SignInModel model) {
        // Writes each model field to preferences as the model returns it, and a null string
        // removes that key. The language always comes from the device. The password key is
        // replaced only when the model has a token, so an existing password survives a call
        // without one.
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("firstname", model.getFirstname());
        editor.putString("lastname", model.getLastname());
        editor.putString("mobile", model.getMobile());
        editor.putString("country", model.getCountry());
        editor.putString("email", model.getEmail());
        editor.putString("sso_type", model.getSsoType());
        editor.putString("language", Utils.INSTANCE.getLangageIso639());
        if (model.getSsoToken() != null) {
            editor.putString("password", model.getSsoToken());
        }
        editor.apply();
    }

    /**
     * Après une connexion Facebook en mode inscription, on demande à l'utilisateur son numéro
     * de téléphone
     */
    private void requestPhoneNumber() {
        // Builds a dialog with its own country spinner and phone field. Cancel just closes it.
        // Confirm normalises the number, stores mobile and the selected dial code as country, and
        // starts signInRequest, which reads those keys along with the names and email stored by
        // the Facebook callback.
        final LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            final View dialogView = layoutInflater.inflate(R.layout.dialog_phone, null);
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(new ContextThemeWrapper(this, R.style.AlertDialogMaterialTheme));
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            dialog.show();
            final TextView title = dialogView.findViewById(R.id.dialog_title);
            title.setText(R.string.your_phone_number);
            final EditText editText = dialogView.findViewById(R.id.telephone);
            editText.setOnFocusChangeListener(((view, hasFocus) -> {
                if (hasFocus) {
                    // Forces the soft keyboard open while the dialog's phone field has focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }));
            final Spinner spinner = dialogView.findViewById(R.id._dialog_countries);
            final List<CountriesModel> countries = getCountries();
            final CountriesAdapter adapter = new CountriesAdapter(this, countries);
            spinner.setAdapter(adapter);
            spinner.setSelection(getPhoneCode(countries));
            // Retire l'indicatif s'il figure déjà au début du numéro saisi
            final String current_dialcode = countries.get(spinner.getSelectedItemPosition()).getDialCode();
            final int current_dialcode_length = current_dialcode.length();
            // Strips the selected dial code from a prefilled number that begins with it, by
            // comparing the field's first current_dialcode_length characters with the code.
            if (!editText.getText().toString().isEmpty() && (editText.getText().toString().substring(0, current_dialcode_length)).equals(current_dialcode)) {
                editText.setText(editText.getText().toString().substring(current_dialcode_length));
            }
            Button leftButton = dialogView.findViewById(R.id.btn_left);
            leftButton.setOnClickListener(view -> {
                dialog.dismiss();
            });
            Button rightButton = dialogView.findViewById(R.id.btn_right);
            rightButton.setOnClickListener(view -> {

                String myNumber = editText.getText().toString();
                // Drops one leading zero, as formatPhone does, but on the dialog's own field.
                if (!myNumber.isEmpty() && (myNumber.charAt(0) == '0')) {
                    myNumber = myNumber.substring(1);
                    editText.setText(myNumber);
                }
                // When spinner position 15 is selected, the number must be exactly 9 characters;
                // otherwise an inline error appears, the field is refocused and the dialog stays
                // open.
                if (spinner.getSelectedItemPosition() == 15 && editText.getText().length() != 9) {
                    editText.setError("Le numéro de téléphone n'est pas correct");
                    editText.requestFocus();
                    return;
                }
                String mobile = editText.getText().toString();
                final SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("mobile", mobile);
                // The dial code is read from mCountriesList, already filled by the getCountries
                // call above, and stored under country; signInRequest sends it as is.
                editor.putString("country", mCountriesList.get(spinner.getSelectedItemPosition()).getDialCode());
                editor.apply();
                // The dialog is dismissed after the request starts; the request's overlay and
                // messages appear on this activity.
                signInRequest();
                dialog.dismiss();
            });
        } else {
            Utils.INSTANCE.loge(TAG, "Impossible d'afficher le dialog de téléphone requis");
        }
    }

    /**
     * Goes through formatPhone, so reading the phone also strips a leading zero from the field
     * itself.
     */
    private String getPhoneStr() {
        return formatPhone(mPhone.getText().toString());
    }

    /**
     * Prefixes the dial code of the country selected in the form's spinner; this needs
     * mSpinnerCountries and mCountriesList, which signInSetup sets up.
     */
    private String getPhoneWithCountry(String phone) {
        return mCountriesList.get(mSpinnerCountries.getSelectedItemPosition()).getDialCode() + phone;
    }

    private String getCountry() {
        return mCountriesList.get(mSpinnerCountries.getSelectedItemPosition()).getDialCode();
    }

    /**
     * Runs after the user accepts the number in the confirmation dialog. The form is saved to
     * preferences and BaseActivity first because signInRequest reads its parameters back from
     * preferences. The form is then validated again before the request or the SMS screen starts.
     */
    private void confirmSMS(String phone, int current) {
        final SignInModel model = new SignInModel();
        model.setSsoType("0"); // 0 = pas SSO, 1 = Facebook
        model.setEmail(mMail.getText().toString());
        model.setFirstname(mFirstname.getText().toString());
        model.setLastname(mName.getText().toString());
        model.setMobile(getPhoneStr());
        model.setCountry(getCountry());
        model.setLanguage(Utils.INSTANCE.getLangageIso639());
        saveLoginCredentials(model);
        BaseActivity.saveLoginEmail("0", mMail.getText().toString());
        BaseActivity.saveLoginPassword(mPassword.getText().toString());
        if (current == SIGNIN && isSignInValid()) {
            signInRequest();
        } else if (current == LOGIN && isLogInValid()) {
            startActivityConfirmSMS(getPhoneWithCountry(phone));
        }
    }

    /**
     * Passes the full number to the SMS confirmation screen and finishes this one, so going back
     * does not return to the form.
     */
    private void startActivityConfirmSMS(String phone) {
        final Intent intent = new Intent(this, ConfirmSmsActivity.class);
        intent.putExtra("phone", phone);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the phone editing screen and closes this one.
     */
    private void startActivityEditPhone() {
        final Intent intent = new Intent(this, EditPhoneActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the number for confirmation; tapping outside does not close it, so the user must
     * choose. In sign-up mode, Edit only closes the dialog and returns to the form; in login mode
     * it opens the phone editing screen. OK closes the dialog and continues in confirmSMS with the
     * same mode.
     */
    private void dialogConfirmPhone(String phone, int current) {
        final LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            final View dialogView = layoutInflater.inflate(R.layout.dialog_confirm_phone, null);
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(new ContextThemeWrapper(this, R.style.AlertDialogMaterialTheme));
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            final TextView phoneTextView = dialogView.findViewById(R.id.confirm_phone_number);
            phoneTextView.setText(phone);
            Button editButton = dialogView.findViewById(R.id.btn_edit);
            editButton.setOnClickListener(view -> {
                dialog.dismiss();
                if (current == LOGIN) {
                    startActivityEditPhone();
                }
            });
            Button sendSmsButton = dialogView.findViewById(R.id.btn_ok);
            sendSmsButton.setOnClickListener(view -> {
                dialog.dismiss();
                confirmSMS(phone, current);
            });
        } else {
            Utils.INSTANCE.loge(TAG, "Impossible d'afficher le dialog de confirmationdu numéro de téléphone");
        }
    }

    /**
     * Récupère les identifiants du téléphone et initialise l'autocomplete
     */
    private void setupAccountAutocomplete() {
        // Runs only when both the accounts and contacts permissions are already granted. Nothing
        // here asks for them, so without them the fields get no suggestions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccounts();
            // Pour éviter les doublons
            Set<String> emailSet = new HashSet<>();
            Set<String> phoneSet = new HashSet<>();
            // Each device account name becomes an email suggestion if it looks like an address and
            // a phone suggestion if it matches the phone pattern. The sets drop duplicates, and a
            // name can land in both.
            for (Account account : accounts) {
                Utils.INSTANCE.logd(TAG, "setupAccountAutocomplete : account name = " + account.name);
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    emailSet.add(account.name);
                }
                if (Patterns.PHONE.matcher(account.name).matches()) {
                    phoneSet.add(account.name);
                }
            }
            // E-mail
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.account_dropdown_item, new ArrayList<>(emailSet));
            mMail.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            mPhone.setAdapter(new ArrayAdapter<>(this,
                    R.layout.account_dropdown_item, new ArrayList<>(phoneSet)));
            mMail.requestFocus();
            // Delayed by 700 ms and guarded by an attachment check, since this runs during
            // onCreate, before the field is necessarily on screen; a failure is only logged.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    if (mMail.isAttachedToWindow()) {
                        mMail.showDropDown();
                    }
                } catch (Exception e) {
                    Utils.INSTANCE.loge(TAG, "Impossible d'afficher le dropdown mail : " + e.getMessage());
                }
            }, 700);
        }
    }

    /**
     * These getters read back what saveLoginCredentials, the focus listener and the phone dialog
     * stored, default to an empty string, and supply signInRequest's parameters.
     */
    private String getFirstName() {
        return mPreferences.getString("firstname", "");
    }

    private String getLastName() {
        return mPreferences.getString("lastname", "");
    }

    private String getMobile() {
        return mPreferences.getString("mobile", "");
    }

    private String getSigninEmail() {
        String email = mPreferences.getString("email", "");
        Utils.INSTANCE.loge(TAG, "mail = " + email);
        return email;
    }

    private String getSigninCountry() {
        return mPreferences.getString("country", "");
    }

    /**
     * Creates the account from values stored in preferences rather than from the form, so
     * confirmSMS or requestPhoneNumber must save them first. The body is sent as JSON along with
     * the push token. The response's statusCode selects either the SMS step or one of several
     * error messages.
     */
    private void signInRequest() {
        try {
            setLoadingViewVisible();
            ANRequest.PostRequestBuilder builder = Network.Builder.Companion.post(URL.AUTH)
                    .setTag(UrlTag.AUTH)
                    .setContentType("application/json")
                    .addBodyParameter("firstname", getFirstName())
                    .addBodyParameter("lastname", getLastName())
                    .addBodyParameter("mobile", getMobile())
                    .addBodyParameter("email", getSigninEmail())
                    .addBodyParameter("country", getSigninCountry())
                    .addBodyParameter("language", mPreferences.getString("language", ""))
                    .addBodyParameter("mobileType", "firebase")
                    .addBodyParameter("mobileToken", mPreferences.getString("regId", ""));
            Network.Companion.request(builder).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Object statusCode = response.get("statusCode");
                        // statusCode can arrive as an integer or as a string with a sub-code such
                        // as "400.5"; integers are turned into strings so one switch handles both,
                        // and 200 becomes "200".
                        String status = (String) (statusCode instanceof Integer ? statusCode.toString() : statusCode);
                        switch (status) {
                            case "200":
                                // The new account id is stored as usr_id, then the SMS screen
                                // opens with the stored dial code followed by the stored mobile;
                                // "+33" and "612345678" give "+33612345678".
                                final int userId = response.getInt("id");
                                Utils.INSTANCE.logi(TAG, "IDENTIFIANT DU NOUVEAU COMPTE : " + userId);
                                final SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putInt("usr_id", userId);
                                editor.apply();
                                startActivityConfirmSMS(getSigninCountry() + getMobile());
                                break;
                            case "400.5":
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Numéro de mobile incorrect", Snackbar.LENGTH_LONG);
                                break;
                            case "400.1":
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Adresse e-mail incorrecte", Snackbar.LENGTH_LONG);
                                break;
                            case "400.6":
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Un compte existe déjà avec cette adresse e-mail", Snackbar.LENGTH_LONG);
                                break;
                            case "403":
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Vous avez dépassé la limite d'envoi de SMS", Snackbar.LENGTH_LONG);
                                break;
                            case "400.7":
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Indicatif incorrect", Snackbar.LENGTH_LONG);
                                break;
                            case "400.2":
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Veuillez saisir votre genre (M. ou Mme.)", Snackbar.LENGTH_LONG);
                                break;
                            case "400.3":
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Veuillez entrer votre prénom", Snackbar.LENGTH_LONG);
                                break;
                            case "400.4":
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Veuillez entrer votre nom de famille", Snackbar.LENGTH_LONG);
                                break;
                            // Any unlisted code logs the server's message and shows a generic
                            // error; a missing statusMessage throws and ends in the catch below.
                            default:
                                Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                                new SnackBar(findViewById(android.R.id.content)).show("Une erreur est survenue", Snackbar.LENGTH_LONG);
                                break;
                        }
                    } catch (JSONException e) {
                        Utils.INSTANCE.loge(TAG, "Erreur inscription : " + e.getMessage());
                        new SnackBar(findViewById(android.R.id.content)).show(getString(R.string.error_connectivity), Snackbar.LENGTH_LONG);
                    }
                    // Runs after both the switch and the catch, so the overlay is removed whatever
                    // the outcome.
                    setLoadingViewGone();
                }

                @Override
                public void onError(ANError error) {
                    new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Impossible de finaliser l'inscription", Snackbar.LENGTH_LONG);
                    setLoadingViewGone();
                }
            });
        } catch (Exception e) {
            // Catches failures while building or sending the request and hides the overlay shown
            // at the start.
            Utils.INSTANCE.loge(TAG, "Erreur inscription : " + e.getMessage());
            new SnackBar(findViewById(android.R.id.content)).show(getString(R.string.error_connectivity), Snackbar.LENGTH_LONG);
            setLoadingViewGone();
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields are marked
     * at once. Each failure requests focus, so focus ends on the last failing field in this order:
     * name, first name, phone, email, password.
     */
    private boolean isSignInValid() {
        boolean valid = true;
        if (mName.getText().length() == 0) {
            setEditTextError(mName, R.drawable.ic_user, null);
            mName.startAnimation(Utils.INSTANCE.shakeError());
            mName.requestFocus();
            valid = false;
        }
        if (mFirstname.getText().length() == 0) {
            setEditTextError(mFirstname, R.drawable.ic_user, null);
            mFirstname.startAnimation(Utils.INSTANCE.shakeError());
            mFirstname.requestFocus();
            valid = false;
        }
        if (mPhone.getText().length() == 0) {
            setEditTextError(mPhone,0, null);
            mPhoneLayout.startAnimation(Utils.INSTANCE.shakeError());
            mPhone.requestFocus();
            valid = false;
        }
        // When the selected country's code is "FR", the phone text must be exactly 9 characters.
        // "612345678" passes; "0612345678" fails unless formatPhone has already removed its zero.
        // This check plays no shake animation.
        if ("FR".equals(mCountriesList.get(mSpinnerCountries.getSelectedItemPosition()).getNumber()) && mPhone.getText().length() != 9) {
            setEditTextError(mPhone,0, null);
            mPhone.requestFocus();
            valid = false;
        }
        if (mMail.getText().length() == 0) {
            setEditTextError(mMail, R.drawable.ic_mail_24dp, null);
            mMail.startAnimation(Utils.INSTANCE.shakeError());
            mMail.requestFocus();
            valid = false;
        }
        // Vérification mot de passe
        Editable password = mPassword.getText();
        // The password must be at least 8 characters long and contain an uppercase letter, a
        // lowercase letter, a digit and one of !@#%^&*()+-. "Abcdef1!" passes; "abcdef1!" fails
        // for lack of an uppercase letter.
        Regex regex = new Regex("^(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)(?=.*[!@#%^&*()+-]).{8,}$");
        if (password == null || !regex.matches(password.toString())) {
            setEditTextError(mPassword, R.drawable.ic_key, getString(R.string.create_account_password_error));
            mPassword.startAnimation(Utils.INSTANCE.shakeError());
            mPassword.requestFocus();
            valid = false;
        }

        return valid;
    }

    /**
     * Marks a field by putting the error icon on its right next to the given left icon, except the
     * password field, whose icons are left alone. An error text appears only when one is given,
     * and only the password check passes one.
     */
    private void setEditTextError(EditText editText, int drawableLeft, String error) {
        if (editText != mPassword) {
            editText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, R.drawable.ic_error, 0);
        }
        if (error != null) {
            editText.setError(error);
        }
    }

    /**
     * Login only requires both fields to be non-empty and, unlike sign-up, does not move focus;
     * the server decides whether the credentials are right.
     */
    private boolean isLogInValid() {
        boolean valid = true;
        if (mMail.getText().length() == 0) {
            setEditTextError(mMail, R.drawable.ic_mail_24dp, null);
            mMail.startAnimation(Utils.INSTANCE.shakeError());
            valid = false;
        }
        if (mPassword.getText().length() == 0) {
            setEditTextError(mPassword, R.drawable.ic_key, null);
            mPassword.startAnimation(Utils.INSTANCE.shakeError());
            valid = false;
        }
        return valid;
    }

    /**
     * Shows the overlay with a fade and hides the keyboard; the password field's window token
     * serves for the whole window.
     */
    private void setLoadingViewVisible() {
        mLoadingView.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLoadingView.startAnimation(fadeIn);
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
        }
    }

    /**
     * The overlay stays visible during the fade-out and is set to GONE only when the animation
     * ends, so the fade can be seen.
     */
    private void setLoadingViewGone() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mLoadingView.startAnimation(fadeOut);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the static token tracker so it no longer updates the stored password after this
        // screen is destroyed.
        if (accessTokenTracker != null && accessTokenTracker.isTracking()) {
            accessTokenTracker.stopTracking();
        }
    }

    /**
     * Orders countries by name with String.compareTo, which is case-sensitive and does not depend
     * on the locale; getCountries uses it to sort the list.
     */
    @Override
    public int compare(CountriesModel o1, CountriesModel o2) {
        return o1.getName().compareTo(o2.getName());
    }
}
