/*
 * Holds typed references to the views of the base activity layout, whose root is a DrawerLayout.
 * inflate builds the tree from the layout resource and passes its root to bind. bind finds each
 * required child by ID, wraps the included message layout in its own CustomMessageBinding and then
 * builds the instance. A missing ID stops the lookups at once and throws an exception naming that
 * resource, so every field is set whenever construction succeeds. getRoot and the drawerLayout
 * field return the same DrawerLayout object.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welremex.tessa.demo.R;

public final class BaseActivityBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FrameLayout contentFragment;

  /**
   * This is an included layout exposed as its own binding rather than as a bare view, and its
   * children are reached through that binding.
   */
  @NonNull
  public final CustomMessageBinding customMessageBase;

  /**
   * This is the same object as rootView, because bind takes it from the root itself and not from a
   * child lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final RelativeLayout launchscreen;

  @NonNull
  public final LinearLayout login;

  @NonNull
  public final LinearLayout loginButtons;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LinearLayout signin;

  @NonNull
  public final ProgressBar splashProgress;

  private BaseActivityBinding(@NonNull DrawerLayout rootView,
      @NonNull FrameLayout contentFragment, @NonNull CustomMessageBinding customMessageBase,
      @NonNull DrawerLayout drawerLayout, @NonNull RelativeLayout launchscreen,
      @NonNull LinearLayout login, @NonNull LinearLayout loginButtons, @NonNull ImageView logo,
      @NonNull LinearLayout signin, @NonNull ProgressBar splashProgress) {
    this.rootView = rootView;
    this.contentFragment = contentFragment;
    this.customMessageBase = customMessageBase;
    this.drawerLayout = drawerLayout;
    this.launchscreen = launchscreen;
    this.login = login;
    this.loginButtons = loginButtons;
    this.logo = logo;
    this.signin = signin;
    this.splashProgress = splashProgress;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BaseActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BaseActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and lets the branch below add the view, so the binding is always
    // built from the layout's own root; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.base_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BaseActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.contentFragment;
      FrameLayout contentFragment = ViewBindings.findChildViewById(rootView, id);
      if (contentFragment == null) {
        break missingId;
      }

      id = R.id.custom_message_base;
      // Found as a plain View because only its ID is checked here; the nested bind below resolves
      // the included layout's children.
      View customMessageBase = ViewBindings.findChildViewById(rootView, id);
      if (customMessageBase == null) {
        break missingId;
      }
      // This runs before the remaining lookups, so it happens before launchscreen and the later
      // IDs are checked.
      CustomMessageBinding binding_customMessageBase = CustomMessageBinding.bind(customMessageBase);

      // There is no lookup for the drawer because the root view is itself the DrawerLayout, and
      // findChildViewById searches only the root's children.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.launchscreen;
      RelativeLayout launchscreen = ViewBindings.findChildViewById(rootView, id);
      if (launchscreen == null) {
        break missingId;
      }

      id = R.id.login;
      LinearLayout login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.login_buttons;
      LinearLayout loginButtons = ViewBindings.findChildViewById(rootView, id);
      if (loginButtons == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.signin;
      LinearLayout signin = ViewBindings.findChildViewById(rootView, id);
      if (signin == null) {
        break missingId;
      }

      id = R.id.splash_progress;
      ProgressBar splashProgress = ViewBindings.findChildViewById(rootView, id);
      if (splashProgress == null) {
        break missingId;
      }

      return new BaseActivityBinding((DrawerLayout) rootView, contentFragment,
          binding_customMessageBase, drawerLayout, launchscreen, login, loginButtons, logo, signin,
          splashProgress);
    }
    // id still holds the last ID tried, so the message names the first missing view; for example,
    // when only the logo is absent it names R.id.logo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
