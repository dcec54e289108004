/*
 * Hosts the app's main screen and the navigation drawer that switches between its content
 * fragments. onCreate loads the default preferences into a static field and publishes the activity
 * through Variables. It also registers three non-exported broadcast receivers, builds the drawer
 * and its DrawerItems, initialises the Places client and adds the command fragment as the first
 * content. Switching hides the fragment of mCurrentDrawerItem and shows another in the same
 * container, while back presses and the toolbar icon step through the command fragment's panel
 * phases. Variables.IS_LOGGED_IN decides between the logged-out layout (locked drawer, login
 * buttons) and the logged-in one, and logout clears preferences and the local database.
 * onCreateDrawer must run before setUpFragment, because it creates mCommand and mCommandFragment.
 */
package fr.calnofen.allexi.main;

import android.Manifest;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welremex.tessa.demo.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.calnofen.allexi.command.Command;
import fr.calnofen.allexi.command.CommandType;
import fr.calnofen.allexi.components.CalendarHelper;
import fr.calnofen.allexi.components.place.PlacesService;
import fr.calnofen.allexi.config.ConfigData;
import fr.calnofen.allexi.database.SqlDatabase;
import fr.calnofen.allexi.helper.AlertHelper;
import fr.calnofen.allexi.main.dialog.CustomDialog;
import fr.calnofen.allexi.main.start.SimpleWebActivity;
import fr.calnofen.allexi.main.start.StartActivity;
import fr.calnofen.allexi.main.tripFragment.TripFragment;
import fr.calnofen.allexi.model.CalendarModel;
import fr.calnofen.allexi.model.DrawerItem;
import fr.calnofen.allexi.threads.CheckValidCbManager;
import fr.calnofen.allexi.utils.PermissionsUtils;
import fr.calnofen.allexi.utils.ThemeUtils;
import fr.calnofen.allexi.utils.Utils;
import fr.calnofen.allexi.utils.Variables;

import kotlin.Unit;

public class BaseActivity extends AppCompatActivity {

  private static final String TAG = "BaseActivity";

  public static final int REQUEST_CALL_PERMISSION = 5;
  public static final int REQUEST_ACCESS_LOCATION = 1;
  public static final int REQUEST_EXTERNAL_STORAGE = 6;
  /**
   * Static so the package-level helpers below (getLoginPassword, saveLoginEmail and so on) can
   * reach it without an instance; they need onCreate to have assigned it first.
   */
  public static SharedPreferences mPreferences;
  public FusedLocationProviderClient fusedLocationClient;
  public static PlacesClient placesClient;
  private static ImageView logo;
  public static DrawerLayout mDrawerLayout;
  public static ActionBarDrawerToggle drawerToggle;
  /**
   * Drawer header views, filled from the "firstname" and "email" preferences when uiReceiver gets
   * the updateDrawer action.
   */
  private TextView nameTaxi;
  private TextView accountTaxi;
  private ProgressBar splashProgress;
  /**
   * Loaded once in onCreate and shared by the logo fade-in, the launch-screen fade-out and the
   * splash progress fade.
   */
  public static TimeInterpolator interpolatorIn;
  public static TimeInterpolator interpolatorOut;
  MaterialToolbar toolbar;
  /**
   * Assigned only in addEnventIntoCalendar, so the calendar branches of onActivityResult assume an
   * event was added earlier in this process.
   */
  public static CalendarHelper mCalendarHelper;
  /**
   * Drawer item whose fragment is on screen; switchFragment hides this item's fragment, so
   * setUpFragment has to set it before the first switch.
   */
  public DrawerItem mCurrentDrawerItem;
  /**
   * Each DrawerItem pairs a fragment with its drawer row, icon and label; its added flag records
   * whether the fragment is already in the container, so switchFragment adds it at most once.
   */
  private DrawerItem mCommand;
  public CommandFragment mCommandFragment;
  private DrawerItem mTrip;
  private DrawerItem mFav;
  private DrawerItem mContact;
  private DrawerItem mSettings;
  /**
   * onDestroy stops its worker by queueing a CtShutdown command rather than by calling it
   * directly.
   */
  public CheckValidCbManager checkValidCbMgr;
  private FirebaseAnalytics mFirebaseAnalytics;
  /**
   * Visible only in the logged-out layout; setLoggedInLayout hides it again.
   */
  private View mLoginButtonsContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Preferences are read before anything else so that the static field is ready for every later
    // step, including the login flag read further down.
    mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Passing null instead of savedInstanceState means the framework restores no fragments, so
    // setUpFragment adds a fresh command fragment on every creation.
    super.onCreate(null);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

    setContentView(R.layout.base_activity);

    toolbar = findViewById(R.id.android_toolbar);
    setSupportActionBar(toolbar);

    mLoginButtonsContainer = findViewById(R.id.login_buttons);

    // Other methods (hideLaunchScreen, runLogoAnimation, the dialog builders) look up views and
    // contexts through Variables.BASE_ACTIVITY rather than this, so it must point here before they
    // run.
    Variables.BASE_ACTIVITY = this;
    Variables.IS_APP_RUNNING = true;
    // The three receivers registered here are unregistered in onDestroy; each registration failure
    // is only logged.
    registerDestroyAppReceiver();
    registerUiReceiver();
    registerPermissionsReceiver();

    checkValidCbMgr = new CheckValidCbManager();

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    interpolatorIn = AnimationUtils.loadInterpolator(this, android.R.interpolator.fast_out_slow_in);
    interpolatorOut = AnimationUtils.loadInterpolator(this, android.R.interpolator.fast_out_linear_in);

    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int code = apiAvailability.isGooglePlayServicesAvailable(this);
    // When Play services are missing or outdated, the library's resolution dialog is shown and
    // cannot be cancelled; if getErrorDialog returns null, nothing is shown and creation carries
    // on.
    if (code != ConnectionResult.SUCCESS) {
      Dialog dialog = apiAvailability.getErrorDialog(this, code, 0);
      if (dialog != null) {
        dialog.setCancelable(false);
        dialog.show();
      }
    }

    fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplication());

    // Must come before setUpFragment, which dereferences mCommand created inside onCreateDrawer.
    onCreateDrawer();

    buildPlaces();

    logo = findViewById(R.id.logo);
    splashProgress = findViewById(R.id.splash_progress);

    // Logo goes from alpha 0 to 1 over 850 ms; runLogoAnimation cancels this if it starts earlier.
    fadeInImageView();

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        back();
      }
    });

    // Get login status
    Variables.IS_LOGGED_IN = mPreferences.getBoolean("login", false);
    // Adds the command fragment whatever the login state; only the logo animation depends on it.
    setUpFragment();
    // For a logged-in user the logo animation is left to setLoggedInLayout, which also calls
    // runLogoAnimation.
    if (!Variables.IS_LOGGED_IN) {
      // Not logged in, translate logo to top
      runLogoAnimation();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Utils.INSTANCE.logw(TAG, "onResume");
    // Re-published on each resume, so Variables.BASE_ACTIVITY refers to the resumed instance even
    // if another instance assigned it in between.
    Variables.BASE_ACTIVITY = this;
  }

  @Override
  protected void onPause() {
    super.onPause();
    Utils.INSTANCE.logw(TAG, "onPause");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cleared before the receivers are unregistered, so code checking the flag sees the app as
    // stopped during the rest of the teardown.
    Variables.IS_APP_RUNNING = false;
    AlertHelper.Companion.get().cancelAll();
    unregisterUiReceiver();
    unregisterPermissionsReceiver();
    unregisterDestroyApp();

    // Stop the CheckValidCb thread
    checkValidCbMgr.getFromThreadCommands().add(new Command(CommandType.CtShutdown, null));
  }

  /**
   * Shows the dialog only when both title and message are non-null and non-empty; any other input
   * is dropped without logging.
   */
  public void showInformationMessage(String title, String message) {

    if ((title != null && !title.isEmpty()) && (message != null && !message
        .isEmpty())) {

      CustomDialog builderError = new CustomDialog(this);
      builderError.setCancelable(true);
      builderError.backButtonVisibility(View.GONE);
      builderError.getTitle().setText(title);
      builderError.getMessage().setText(message);
      builderError.getHeaderIcon().setImageResource(R.drawable.ic_info_24dp);
      builderError.getHeader().setBackgroundColor(ContextCompat.getColor(this, R.color.green));

      // The dialog is created before the OK listener is set because the listener dismisses this
      // instance; the lambda returns Unit.INSTANCE to satisfy the Kotlin function type of
      // okButtonClickListener.
      final AlertDialog alertDialogError = builderError.create();

      builderError.okButtonClickListener(getString(R.string.right_ok), () -> {
        alertDialogError.dismiss();
        return Unit.INSTANCE;
      });

      alertDialogError.show();

    }
  }

  /**
   * Returns an empty string when no password has been stored.
   */
  static String getLoginPassword() {
    return mPreferences.getString("password", "");
  }

  static String getLanguage() {
    return mPreferences.getString("language", "");
  }

  static void saveLoginPassword(String loginPassword) {
    mPreferences.edit().putString("password", loginPassword).apply();
  }

  static void saveLoginEmail(String hwid, String email) {
    switch (hwid) {
      case "0":
        break;
      case "1":
        email = "1_" + email;
        break;
      case "2":
        email = "2_" + email;
        break;
      default:
        email = null;
        break;
    }
    if (email != null) {
      mPreferences.edit().putString("reqEmail", email).apply();
    }
  }

  /**
   * This function is called in onCreate() Set the DrawerItem state to true to simulate that they
   * are already added Add mCommand DrawerItem to fragment which will serve as the default fragment
   * when your activity loads Highlight the mCommand item in the navigation drawer to indicate that
   * its fragment is loaded
   */
  public void setUpFragment() {
    Utils.INSTANCE.loge(TAG, "setUpFragment()");
    // Guarded so that a second call does nothing once the command fragment is in the container.
    if (!mCommand.fragment.isAdded()) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      Utils.INSTANCE.loge(TAG, "setUpFragment : ADD");
      fragmentTransaction.add(R.id.contentFragment, mCommand.fragment);
      // commitAllowingStateLoss lets the transaction go through even after the state has been
      // saved, at the cost that it may not survive a restore.
      fragmentTransaction.commitAllowingStateLoss();
      Utils.INSTANCE.setIsCommandFragment(true);
      // Setting added here stops switchFragment from adding the same fragment again, which
      // FragmentManager would reject.
      mCommand.added = true;
      mCurrentDrawerItem = mCommand;
      drawerItemHighlight(mCurrentDrawerItem);
    }
  }

  private void fadeInImageView() {
    // Faire apparaître logo
    logo.setVisibility(View.VISIBLE);
    logo.setAlpha(0f);
    logo.animate().alpha(1f).setDuration(850).setInterpolator(interpolatorIn).start();
  }

  public void hideLaunchScreen() {
    Variables.BASE_ACTIVITY.findViewById(R.id.launchscreen).setVisibility(View.GONE);
  }

  /**
   * Timeline: the push_up animation starts at once and fades the splash progress over 300 ms, the
   * launch screen fades over 400 ms starting at 850 ms, and at 1250 ms (850 + 400) it is set to
   * GONE. The cancel and setAlpha(1f) stop an unfinished fade-in, so the logo starts fully
   * visible.
   */
  public void runLogoAnimation() {
    logo.clearAnimation();
    logo.animate().cancel();
    logo.setAlpha(1f);
    // Faire disparaître le launchscreen
    final View launchScreen = Variables.BASE_ACTIVITY.findViewById(R.id.launchscreen);
    try {
      Animation push_up = AnimationUtils.loadAnimation(this, R.anim.push_up);
      // fillAfter keeps the logo at the animation's end position instead of jumping back when it
      // finishes.
      push_up.setFillAfter(true);
      push_up.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          splashProgress.animate().alpha(0f).setDuration(300).setInterpolator(interpolatorOut)
              .start();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      logo.startAnimation(push_up);
      // Both delays are posted on the main looper because they touch views; they are not cancelled
      // if the activity goes away first.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        launchScreen.animate().alpha(0f).setDuration(400).setInterpolator(interpolatorOut).start();
      }, 850);

      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        launchScreen.setVisibility(View.GONE);
        if (!Variables.IS_LOGGED_IN) {
          // StartActivity opens if any one of the four checks fails, e.g. terms and privacy
          // accepted and permissions granted but start_ignore_tuto still false.
          if (!mPreferences.getBoolean("start_cgu_accepted", false)
              || !mPreferences.getBoolean("start_privacy_policy_accepted", false)
              || !PermissionsUtils.INSTANCE.allPermissionsGranted(this)
              || !mPreferences.getBoolean("start_ignore_tuto", false)

          ) {
            startActivity(new Intent(this, StartActivity.class));
          }
        }
      }, 1250);
    } catch (Exception e) {
      // Any exception during the animation setup hides the launch screen at once and skips the
      // StartActivity check.
      launchScreen.setVisibility(View.GONE);
    }
  }

  /**
   * SharedPreferences has no double type, so the value is stored as its 64-bit pattern in a long,
   * and getDouble reverses this exactly, e.g. 43.6 comes back as 43.6.
   */
  SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key,
      final double value) {
    return edit.putLong(key, Double.doubleToRawLongBits(value));
  }

  double getDouble(final SharedPreferences prefs, final String key, final double defaultValue) {
    // The default is converted the same way, so a missing key returns defaultValue unchanged.
    return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
  }

  /**
   * Fetches the helper instance, queues the event, then lets canAddInCalendar decide whether it is
   * sent now.
   */
  public void addEnventIntoCalendar(CalendarModel calendarModel) {
    mCalendarHelper = CalendarHelper.Companion.getInstance(Variables.BASE_ACTIVITY);
    mCalendarHelper.addEvent(calendarModel);
    canAddInCalendar();
  }

  /**
   * "calendar_publish" has three states: 1 sends at once, -1 (not asked yet) shows the prompt, and
   * 0 sends nothing. Cancel stores 0 and OK stores 1 and sends, while dismissing the dialog any
   * other way leaves -1, so the prompt comes back next time.
   */
  private void canAddInCalendar() {
    if (mPreferences.getInt("calendar_publish", -1) == 1) {
      mCalendarHelper.send();
    } else if (mPreferences.getInt("calendar_publish", -1) == -1) {
      // Inflated with a null parent because the dialog supplies its own container, hence the
      // suppressed lint warning.
      LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

      @SuppressLint("InflateParams") final View dialogLayout =
          inflater.inflate(R.layout.dialog_add_calendar, null);
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
          new ContextThemeWrapper(Variables.BASE_ACTIVITY, R.style.AlertDialogMaterialTheme));

      builder.setView(dialogLayout);
      AlertDialog alert_dialog = builder.create();
      alert_dialog.show();

      Button cancelButton = dialogLayout.findViewById(R.id.button_cancel);
      cancelButton.setOnClickListener(v -> {
        mPreferences.edit().putInt("calendar_publish", 0).apply();
        alert_dialog.dismiss();
      });

      Button okButton = dialogLayout.findViewById(R.id.button_action);
      okButton.setOnClickListener(v -> {
        mPreferences.edit().putInt("calendar_publish", 1).apply();
        mCalendarHelper.send();
        alert_dialog.dismiss();
      });
    }
  }

  public void onCreateDrawer() {
    // Find our drawer view
    mDrawerLayout = findViewById(R.id.drawerLayout);
    nameTaxi = mDrawerLayout.findViewById(R.id.name_taxi);
    accountTaxi = mDrawerLayout.findViewById(R.id.account_taxi);

    // Setup drawer view
    drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open,
        R.string.drawer_close) {

      // If the command fragment is showing and its panel was hidden while the drawer was open, the
      // panel is brought back to COLLAPSED; the options menu is refreshed in both open and close.
      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        if (mCurrentDrawerItem.fragment == mCommandFragment && mCommandFragment.getPanelState()
            == SlidingUpPanelLayout.PanelState.HIDDEN) {
          mCommandFragment.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        BaseActivity.this.supportInvalidateOptionsMenu();
      }

      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        BaseActivity.this.supportInvalidateOptionsMenu();
        // Runs whichever fragment is on screen, because mCommandFragment stays alive while hidden.
        mCommandFragment.updateCrosshair();
      }
    };
    drawerToggle.setDrawerIndicatorEnabled(true);
    // The toggle must be a drawer listener to animate the indicator; onPostCreate and
    // onConfigurationChanged keep it in sync afterwards.
    mDrawerLayout.addDrawerListener(drawerToggle);

    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayShowTitleEnabled(false);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setHomeButtonEnabled(true);
    }

    // Set after the toggle is built, so this replaces the toggle's own navigation-icon click
    // handling.
    toolbar.setNavigationOnClickListener(v -> {
      // The idle phase is the only state where the navigation icon opens the drawer; in any other phase
      // it behaves like system back and goes through back().
      if (CommandFragment.Companion.getPANEL_CURRENT_PHASE() == CommandFragment.PANEL_PHASE_IDLE) {
        mDrawerLayout.openDrawer(GravityCompat.START);
      } else {
        getOnBackPressedDispatcher().onBackPressed();
      }
    });

    // Drawer Item click listeners
    View commandDrawer = mDrawerLayout.findViewById(R.id.command);
    ImageView commandIcon = mDrawerLayout.findViewById(R.id.command_image);
    TextView commandTextValue = mDrawerLayout.findViewById(R.id.command_text);
    mCommand = new DrawerItem(CommandFragment.Companion.getInstance(), commandDrawer, commandIcon,
        commandTextValue);
    // Cached cast of the command fragment; back(), the drawer callbacks and the receivers all go
    // through this field.
    mCommandFragment = (CommandFragment) mCommand.fragment;
    commandDrawer.setOnClickListener(view -> commandSwitch());

    View missionsDrawer = mDrawerLayout.findViewById(R.id.trip);
    ImageView missionsIcon = mDrawerLayout.findViewById(R.id.trip_image);
    TextView missionsTextValue = mDrawerLayout.findViewById(R.id.trip_text);
    mTrip = new DrawerItem(TripFragment.Companion.getInstance(), missionsDrawer, missionsIcon,
        missionsTextValue);
    // switchFragment reads added before it is set to true, so the first click adds the fragment
    // inside the transaction; setting the flag first would show a fragment that was never added.
    missionsDrawer.setOnClickListener(view -> {
      switchFragment(mTrip);
      ((CommandFragment) mCommand.fragment).displayCommandFragment(false);
      if (!mTrip.added) {
        mTrip.added = true;
      }
    });

    // Same pattern as the trip item: switch, hide the command view, then mark the fragment added.
    View favorisDrawer = mDrawerLayout.findViewById(R.id.favoris);
    ImageView favorisIcon = mDrawerLayout.findViewById(R.id.favoris_image);
    TextView favorisTextValue = mDrawerLayout.findViewById(R.id.favoris_text);
    mFav = new DrawerItem(FavoritesFragment.Companion.newInstance(), favorisDrawer, favorisIcon,
        favorisTextValue);
    favorisDrawer.setOnClickListener(view -> {
      switchFragment(mFav);
      ((CommandFragment) mCommand.fragment).displayCommandFragment(false);
      if (!mFav.added) {
        mFav.added = true;
      }
    });

    // Same pattern as the trip item, for the contact fragment.
    View contactDrawer = mDrawerLayout.findViewById(R.id.contact);
    ImageView contactIcon = mDrawerLayout.findViewById(R.id.contact_image);
    TextView contactTextValue = mDrawerLayout.findViewById(R.id.contact_text);
    mContact = new DrawerItem(AboutFragment.Companion.newInstance(), contactDrawer, contactIcon,
        contactTextValue);
    contactDrawer.setOnClickListener(view -> {
      switchFragment(mContact);
      ((CommandFragment) mCommand.fragment).displayCommandFragment(false);
      if (!mContact.added) {
        mContact.added = true;
      }
    });

    // Same pattern as the trip item, for the settings fragment.
    View settingsDrawer = mDrawerLayout.findViewById(R.id.settings);
    ImageView settingsIcon = mDrawerLayout.findViewById(R.id.settings_image);
    TextView settingsTextValue = mDrawerLayout.findViewById(R.id.settings_text);
    mSettings = new DrawerItem(SettingsFragment.Companion.getInstance(), settingsDrawer,
        settingsIcon, settingsTextValue);
    settingsDrawer.setOnClickListener(v -> {
      switchFragment(mSettings);
      ((CommandFragment) mCommand.fragment).displayCommandFragment(false);
      if (!mSettings.added) {
        mSettings.added = true;
      }
    });

    View links = mDrawerLayout.findViewById(R.id.share);
    // Logs a VIEW_ITEM analytics event with category "Share", then opens a system chooser with a
    // plain-text store link built from the package name.
    links.setOnClickListener(v -> {
      Bundle params = new Bundle();
      params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Share");
      params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share" + getPackageName());
      mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
      Intent link = new Intent(android.content.Intent.ACTION_SEND);
      link.setType("text/plain");
      String shareBody =
          "Regarde cette application : https://play.google.com/store/apps/details?id="
              + getPackageName();
      String subject = "Subject Here";
      link.putExtra(Intent.EXTRA_SUBJECT, subject);
      link.putExtra(Intent.EXTRA_TEXT, shareBody);

      startActivity(Intent.createChooser(link, "Share via"));
    });

    View privacyPolicyView = mDrawerLayout.findViewById(R.id.privacy_policy);
    // Opens the privacy policy in SimpleWebActivity, which receives the title and page address
    // through the "web_title" and "web_url" extras.
    privacyPolicyView.setOnClickListener(v -> {
      // On lance directement la vue WEB
      Intent webIntent = new Intent(BaseActivity.this, SimpleWebActivity.class);
      webIntent.putExtra("web_title",
          this.getString(R.string.privacy_policy_title));
      webIntent.putExtra("web_url",
          "https://booking.example/politique-de-confidentialite");
      startActivity(webIntent);
    });
  }

  /**
   * The credit-card row is visible only when "akosCbEnabled" is true; a click closes the drawer
   * before opening CreditCardsActivity. It is called only from setLoggedInLayout.
   */
  private void initDrawerCbActions() {
    View drawer_cb_layout = mDrawerLayout.findViewById(R.id.drawer_cb_layout);
    if (!mPreferences.getBoolean("akosCbEnabled", false)) {
      drawer_cb_layout.setVisibility(View.GONE);
    } else {
      drawer_cb_layout.setOnClickListener(v -> {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(this, CreditCardsActivity.class));
      });
      drawer_cb_layout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Handles the drawer mCommand selection: switch to the mCommand Fragment View
   */
  public void commandSwitch() {
    // Unlike followSwitch, this also asks the command fragment to show its command view again.
    switchFragment(mCommand);
    ((CommandFragment) mCommand.fragment).displayCommandFragment(true);

    if (!mCommand.added) {
      mCommand.added = true;
    }
  }

  /**
   * Switch to the mCommand Fragment without redisplaying the command view
   */
  public void followSwitch() {
    // Selects the command item and its highlight but leaves the fragment's command view as it is.
    switchFragment(mCommand);

    if (!mCommand.added) {
      mCommand.added = true;
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Run after restore so the hamburger indicator matches the drawer's actual open or closed
    // state.
    drawerToggle.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    drawerToggle.onConfigurationChanged(newConfig);
  }

  /**
   * Does nothing once the user has chosen "never again" ("rateTrip" false); the default true lets
   * it show on first use.
   */
  public void showEndTripDialog() {
    if (!mPreferences.getBoolean("rateTrip", true)) {
      return;
    }
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

    @SuppressLint("InflateParams") final View dialogLayout =
        inflater.inflate(R.layout.dialog_end_trip, null);
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
        new ContextThemeWrapper(Variables.BASE_ACTIVITY, R.style.AlertDialogMaterialTheme));

    builder.setView(dialogLayout);

    AlertDialog alert_dialog = builder.create();

    alert_dialog.show();

    TextView textView = dialogLayout.findViewById(R.id.order_end_message);

    String defaultMessage =
        getString(R.string.booking_saved_desc, getString(R.string.app_name));

    // A null config message falls back to the default text formatted with the app name.
    String configMessage = ConfigData.INSTANCE.getMessageEndBooking();
    Utils.INSTANCE.loge(TAG, "message : " + configMessage);

    // Voir si prendre le message de la config sinon prendre le message par défaut
    textView.setText(configMessage != null ? configMessage : defaultMessage);

    // Prennent une note
    Button okButton = dialogLayout.findViewById(R.id.button_action);
    okButton.setOnClickListener(v -> {
      alert_dialog.dismiss();
      // "last_trip" is read before it is cleared on the next line; reversing the order would hand
      // the rating dialog an empty string.
      TripFragment.Companion.getInstance()
          .createRatingDialog(mPreferences.getString("last_trip", ""), 0, null);
      mPreferences.edit().putString("last_trip", "").apply();
    });

    // Ne plus jamais demander
    Button cancelActionButton = dialogLayout.findViewById(R.id.never_again_action);
    // Each of the three buttons clears "last_trip", so a finished trip is offered for rating only
    // once.
    cancelActionButton.setOnClickListener(v -> {
      alert_dialog.dismiss();
      mPreferences.edit().putString("last_trip", "").apply();
      mPreferences.edit().putBoolean("rateTrip", false).apply();
    });

    // Ne pas notter
    Button neVerRateButton = dialogLayout.findViewById(R.id.cancel_action);
    neVerRateButton.setOnClickListener(v -> {
      mPreferences.edit().putString("last_trip", "").apply();
      alert_dialog.dismiss();
    });
  }

  /**
   * Not cancellable by back press or outside touch, so the OK button is the only way to close it.
   */
  public void showAuthErrorPopup() {
    // Ne pas afficher si on est déconnecté
    if (!Variables.IS_LOGGED_IN) {
      return;
    }

    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

    @SuppressLint("InflateParams") final View dialogLayout =
        inflater.inflate(R.layout.dialog_authentification_error, null);
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
        new ContextThemeWrapper(Variables.BASE_ACTIVITY, R.style.AlertDialogMaterialTheme));
    builder.setCancelable(false);
    builder.setView(dialogLayout);

    AlertDialog alert_dialog = builder.create();
    alert_dialog.setCanceledOnTouchOutside(false);
    alert_dialog.show();

    Button okButton = dialogLayout.findViewById(R.id.button_action);
    okButton.setOnClickListener(v -> alert_dialog.dismiss());
  }

  /**
   * Order matters: clear() wipes every key, including the login flag and "rateTrip", and "tuto" is
   * written afterwards so that it survives; both edits are applied in the order they are made.
   */
  public void logout() {
    // Seulement si on est connecté
    if (!Variables.IS_LOGGED_IN) {
      return;
    }
    Utils.INSTANCE.logw(TAG, "LOGOUT");

    Variables.AKOSCB.USER = null;
    // Supprimer les informations du localStorage
    mPreferences.edit().clear().apply();

    // Supprimer les données du backup
    SqlDatabase.getInstance(this).resetDatabase();

    // Réactiver le tuto
    mPreferences.edit().putBoolean("tuto", true).apply();

    // Stops the fragment's upcoming-trip checks before the login flag drops, so they do not run
    // for a user who has logged out.
    mCommandFragment.stopCheckCommingTripsState();

    Variables.IS_LOGGED_IN = false;

    // Switch le fragment à mCommande pour re-construire la vue
    try {
      switchFragment(mCommand);
      setNotLoggedInLayout();
    } catch (Exception e) {
      Utils.INSTANCE.loge(TAG, "Impossible de switcher le fragment");
    }
  }

  /**
   * Example: current mCommand, target mFav not yet added — the transaction adds, hides Command and
   * shows Fav. Because the commit runs asynchronously, Fav has no view yet on that first visit, so
   * canShowLayout is skipped. Choosing the current item hides and shows the same fragment, which
   * leaves it visible.
   */
  public void switchFragment(DrawerItem drawerItem) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    if (!drawerItem.added) {
      fragmentTransaction.add(R.id.contentFragment, drawerItem.fragment);
    }
    // The command flag is true only when the target is the command item.
    Utils.INSTANCE.setIsCommandFragment(drawerItem == mCommand);
    fragmentTransaction.hide(mCurrentDrawerItem.fragment);
    fragmentTransaction.show(drawerItem.fragment);

    fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
    fragmentTransaction.commitAllowingStateLoss();
    drawerItemStateNormal(mCurrentDrawerItem);

    if (mCurrentDrawerItem != mFav && drawerItem == mFav && mFav.fragment.getView() != null) {
      FavoritesFragment favoritesFragment = (FavoritesFragment) drawerItem.fragment;
      favoritesFragment.canShowLayout(mFav.fragment.getView());
    }

    drawerItemHighlight(drawerItem);
    // Updated only after the transaction is built, because hide() above must use the previous
    // item.
    mCurrentDrawerItem = drawerItem;
    // Closes the drawer for every switch, including those started from back() or logout.
    mDrawerLayout.closeDrawer(GravityCompat.START);

  }

  /**
   * Each view is null-checked; the colour comes from ThemeUtils.getColorControlNormal and goes
   * through getColorBis, which treats it as a resource id.
   */
  private void drawerItemStateNormal(DrawerItem drawerItem) {
    if (drawerItem.text != null) {
      drawerItem.text
          .setTextColor(getColorBis(ThemeUtils.INSTANCE.getColorControlNormal(BaseActivity.this)));
    }
    if (drawerItem.image != null) {
      drawerItem.image
          .setColorFilter(getColorBis(ThemeUtils.INSTANCE.getColorControlNormal(BaseActivity.this)));
    }
  }

  private void drawerItemHighlight(DrawerItem drawerItem) {
    // Unlike drawerItemStateNormal, the text view is used without a null check, so every item that
    // can be highlighted needs one.
    drawerItem.text.setTextColor(getColorBis(R.color.colorAccent));
    if (drawerItem.image != null) {
      drawerItem.image.setColorFilter(getColorBis(R.color.colorAccent));
    }
  }

  // Back navigation: close the drawer if open (and nothing else), else step back through the
  // command panel phases, or return to the command fragment from any other fragment.
  private void back() {
    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
      mDrawerLayout.closeDrawer(GravityCompat.START);
      return;
    }
    // Checks run in order: an expanded panel is collapsed first, then an open address search is
    // closed, then the phase decides. For example, back in RECAP with the panel expanded collapses
    // it, and a second back returns to the idle phase.
    if (mCurrentDrawerItem != null && mCurrentDrawerItem.fragment == mCommandFragment) {
      if (mCommandFragment.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
        mCommandFragment.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
      } else if (CommandFragment.Companion.getIS_SEARCHING_ADDRESS()) {
        mCommandFragment.closeAddressSearch();
      } else if (CommandFragment.Companion.getPANEL_CURRENT_PHASE() == CommandFragment.PANEL_PHASE_RECAP
          || CommandFragment.Companion.getPANEL_CURRENT_PHASE() == CommandFragment.PANEL_PHASE_ESTIMATION) {
        mCommandFragment.backToIdlePhase();
      } else if (CommandFragment.Companion.getPANEL_CURRENT_PHASE() == CommandFragment.PANEL_PHASE_TRIP_SEARCHING
          || CommandFragment.Companion.getPANEL_CURRENT_PHASE() == CommandFragment.PANEL_PHASE_PENDING_TRIP) {
        mCommandFragment.removeTaxiAndBackToIdlePhase();
      } else {
        // Sends the whole task to the background instead of finishing, so the activity and its
        // state stay alive.
        moveTaskToBack(true);
      }
    } else {
      // From any other fragment, back returns to the command fragment and shows its command view
      // again.
      switchFragment(mCommand);
      ((CommandFragment) mCommand.fragment).displayCommandFragment(true);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  public void setNotLoggedInLayout() {
    Utils.INSTANCE.logd(TAG, "[LOGIN] setNotLoggedInLayout()");
    // Désactiver le menu drawer
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    // Faire apparaitre les boutons du haut
    mLoginButtonsContainer.setVisibility(View.VISIBLE);

    // The launch screen is hidden at once here, without the animated exit that runLogoAnimation
    // gives.
    hideLaunchScreen();

    mCommandFragment.launch();

    // Faire la gestion du clic du bouton Login
    LinearLayout login = findViewById(R.id.login);
    // Listeners are set on every call, each call replacing the previous one; LoginActivity tells
    // the two flows apart by the "type" extra.
    login.setOnClickListener(v -> {
      Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
      // 0 = Login
      intent.putExtra("type", 0);
      startActivity(intent);
    });
    // Faire la gestion du clic du bouton Sign in
    LinearLayout signin = findViewById(R.id.signin);
    signin.setVisibility(View.VISIBLE);
    signin.setOnClickListener(v -> {
      Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
      // 1 = Sign in
      intent.putExtra("type", 1);
      startActivity(intent);
    });
  }

  public void setLoggedInLayout() {
    Utils.INSTANCE.logd(TAG, "[LOGIN] setLoggedInLayout()");
    // runLogoAnimation's StartActivity check runs only when IS_LOGGED_IN is false when its delay
    // ends, 1250 ms later.
    runLogoAnimation();

    // Activer le contrôleur de carte de crédit
    initDrawerCbActions();

    // Réactiver le menu drawer
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    // Masquer les vues login/signin
    mLoginButtonsContainer.setVisibility(View.GONE);

    // Launch comes before the phase reset, so any phase set by launch is overwritten with idle.
    mCommandFragment.launch();
    Utils.INSTANCE.logw(TAG,
        "setLoggedInLayout() [AVANT] PANEL_CURRENT_PHASE = " + CommandFragment.Companion.getPANEL_CURRENT_PHASE());
    // The panel phase is reset to idle after launch so the toolbar navigation icon opens the drawer
    // instead of acting as back.
    mCommandFragment.setPanelPhase(CommandFragment.PANEL_PHASE_IDLE);

    // Runs last, once the panel is back in its idle phase.
    mCommandFragment.checkGPS(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Gives the drawer toggle the first chance to consume the home item before normal menu
    // handling.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Remplacement de la fonction getColor(), deprecated
   */
  @SuppressWarnings("deprecation")
  private int getColorBis(int resId) {
    int color;
    // On API 23 and above the framework getColor is used; older devices get the same result
    // through ContextCompat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      color = getColor(resId);
    } else {
      color = ContextCompat.getColor(this, resId);
    }

    return color;
  }

  /**
   * Places must be initialised before createClient; the client is kept in a static field for use
   * outside this class.
   */
  protected synchronized void buildPlaces() {
    // Initialize the SDK
    Places.initializeWithNewPlacesApiEnabled(getApplicationContext(),
        PlacesService.getGoogleMapsApiKey());

    // Create a new PlacesClient instance
    placesClient = Places.createClient(this);
  }

  private final BroadcastReceiver destroyApp = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (action == null) {
        return;
      }

      if (action.equals("com.welremex.tessa.taxi_toulouse.destroyApp")) {
        // Ends the activity and removes its task from the recent-apps list; broadcasts with a null
        // or other action are ignored.
        finishAndRemoveTask();
      }
    }
  };

  private void registerDestroyAppReceiver() {
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.welremex.tessa.taxi_toulouse.destroyApp");
      // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; a failure is only logged,
      // leaving the receiver unregistered.
      ContextCompat.registerReceiver(this, destroyApp, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    } catch (Exception ignored) {
      Utils.INSTANCE.loge(TAG,
          "Impossible d'enregistrer destroyAppReceiver : " + ignored.getMessage());
    }
  }

  private void unregisterDestroyApp() {
    try {
      // Unregistering a receiver that is not registered throws, so this is caught to let onDestroy
      // finish even when registration failed.
      unregisterReceiver(destroyApp);
    } catch (Exception ignored) {
      Utils.INSTANCE.logi(TAG, "destroyApp is already unregistered");
    }
  }

  private final BroadcastReceiver uiReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (action == null) {
        return;
      }

      switch (action) {
        case "com.welremex.tessa.taxi_toulouse.updateDrawer":
          // Header texts fall back to empty strings when the preferences hold no name or email.
          nameTaxi.setText(mPreferences.getString("firstname", ""));
          accountTaxi.setText(mPreferences.getString("email", ""));
          break;
        case "com.welremex.tessa.taxi_toulouse.displayMsgInfo":
          Utils.INSTANCE.logd(TAG,
              "[FIREBASE] uiReceiver | DISPLAY_MSG_INFO action");
          String title = intent.getStringExtra("extraMsgInfoTitle");
          String message = intent.getStringExtra("extraMsgInfoBody");
          Utils.INSTANCE.logd(TAG,
              "[FIREBASE] uiReceiver | DISPLAY_MSG_INFO action | title = " + title
                  + " - body = " + message);
          // Missing extras arrive as null, which showInformationMessage drops without showing
          // anything.
          showInformationMessage(title, message);
          break;
        default:
          break;
      }
    }
  };

  private void registerUiReceiver() {
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.welremex.tessa.taxi_toulouse.updateDrawer");
      filter.addAction("com.welremex.tessa.taxi_toulouse.displayMsgInfo");
      ContextCompat.registerReceiver(this, uiReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    } catch (Exception ignored) {
      Utils.INSTANCE.loge(TAG, "Impossible d'enregistrer uiReceiver : " + ignored.getMessage());
    }
  }

  private void unregisterUiReceiver() {
    try {
      unregisterReceiver(uiReceiver);
    } catch (Exception ignored) {
      Utils.INSTANCE.logi(TAG, "uiReceiver is already unregistered");
    }
  }

  private final BroadcastReceiver permissionsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (action == null) {
        return;
      }
      // A missing "granted" extra reads as false and takes the not-granted branch, which stores
      // access_location as false.
      boolean granted = intent.getBooleanExtra("granted", false);
      switch (action) {
        case "com.welremex.tessa.taxi_toulouse.reqLoc":
          if (granted) {
            Utils.INSTANCE.logd(TAG, "Location permissions granted");
            mPreferences.edit().putBoolean("access_location", true).apply();
            if (ActivityCompat.checkSelfPermission(
                BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                BaseActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
              // The success callback can run after the activity state has changed, so the
              // permissions are checked again before enabling the map's location layer.
              fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                Variables.LOCATION = location;
                mCommandFragment.setLocation(location);
                if (mCommandFragment.getMMap() != null) {
                  if (ActivityCompat.checkSelfPermission(
                      BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                      == PackageManager.PERMISSION_GRANTED
                      && ActivityCompat.checkSelfPermission(
                      BaseActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                      == PackageManager.PERMISSION_GRANTED) {
                    mCommandFragment.getMMap().setMyLocationEnabled(true);
                  }
                  boolean FAB_POSITION_CLICKED = Variables.FAB_POSITION_CLICKED;
                  Utils.INSTANCE.logd(TAG, "FAB_POSITION_CLICKED = " + FAB_POSITION_CLICKED);
                  // The flag is cleared after checkGPS, so one tap on the position button triggers
                  // at most one GPS check.
                  if (FAB_POSITION_CLICKED) {
                    mCommandFragment.checkGPS(BaseActivity.this);
                    Variables.FAB_POSITION_CLICKED = false;
                  }
                }
              });
            }
          } else {
            Utils.INSTANCE.logd(TAG, "Location permissions NOT granted");
            mPreferences.edit().putBoolean("access_location", false).apply();
          }
          break;
        default:
          break;
      }
    }
  };

  private void registerPermissionsReceiver() {
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.welremex.tessa.taxi_toulouse.reqLoc");
      filter.addAction("com.welremex.tessa.taxi_toulouse.reqAccount");
      // Registered for both actions, but onReceive handles only reqLoc; any other action falls
      // through to default.
      ContextCompat.registerReceiver(this, permissionsReceiver, filter,
          ContextCompat.RECEIVER_NOT_EXPORTED);
    } catch (Exception ignored) {
      Utils.INSTANCE.loge(TAG, "Impossible d'enregistrer permissionsReceiver : "
          + ignored.getMessage());
    }
  }

  private void unregisterPermissionsReceiver() {
    try {
      unregisterReceiver(permissionsReceiver);
    } catch (Exception ignored) {
      Utils.INSTANCE.logi(TAG, "permissionsReceiver is already unregistered");
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the three request codes below are handled; every other result is passed to super and
    // otherwise ignored.
    switch (requestCode) {
      // REQUEST_CHECK_SETTINGS re-runs the GPS check only when the user accepted; any other result
      // is ignored.
      case CommandFragment.REQUEST_CHECK_SETTINGS:
        switch (resultCode) {
          case Activity.RESULT_OK:
            Utils.INSTANCE.logw(TAG, "L'utilisateur a accepté de modifier les paramètres"
                + " d'emplacement requis.");
            mCommandFragment.checkGPS(this);
            break;
        }
        break;
      // Request 1001 acts only on a non-OK result, by calling chooseAccount; an OK result does
      // nothing here.
      case 1001:
        if (resultCode != Activity.RESULT_OK) {
          mCalendarHelper.chooseAccount();
        }
        break;
      case 1002:
        // The result data and its extras are checked before reading, since a cancelled or empty
        // result may carry none.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
          String account = data.getStringExtra("authAccount");
          if (account != null) {
            mCalendarHelper.selectCalendarAccount(account);
            // The account name is stored before sending, so it stays saved even if send fails.
            mPreferences.edit().putString("accountName", account).apply();
            mCalendarHelper.send();
          }
        }
        break;
    }
  }
}
