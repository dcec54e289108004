/*
 * Inflates the fragment_settings layout and binds sixteen children under its LinearLayout root:
 * four LinearLayout rows, two SwitchMaterial toggles, a toolbar, and a layout, an icon and a text
 * for each of the three theme choices. The path runs from inflate to bind to the private
 * constructor. bind fails with a NullPointerException naming the first child it cannot find, so a
 * holder always has every field set. No state is held beyond these final references, and no
 * listeners or switch states are set here.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.fragment_settings.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * delete, factAddresses, infos and logout are bound as LinearLayout rows, not as the views
   * inside them.
   */
  @NonNull
  public final LinearLayout delete;

  @NonNull
  public final LinearLayout factAddresses;

  @NonNull
  public final LinearLayout infos;

  @NonNull
  public final LinearLayout logout;

  /**
   * This class neither reads nor sets the checked state of the two switches, so they show whatever
   * the inflated layout gives them until other code changes them.
   */
  @NonNull
  public final SwitchMaterial switchCalendar;

  @NonNull
  public final SwitchMaterial switchNotifications;

  /**
   * Each theme option has three bound views (icon, layout and text), so each part can be changed
   * separately. Nothing in this class links the nine fields or keeps one option selected.
   */
  @NonNull
  public final ImageView themeDarkIcon;

  @NonNull
  public final LinearLayout themeDarkLayout;

  @NonNull
  public final TextView themeDarkTxt;

  @NonNull
  public final ImageView themeFollowSystemIcon;

  @NonNull
  public final LinearLayout themeFollowSystemLayout;

  @NonNull
  public final TextView themeFollowSystemTxt;

  @NonNull
  public final ImageView themeLightIcon;

  @NonNull
  public final LinearLayout themeLightLayout;

  @NonNull
  public final TextView themeLightTxt;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Parameter order matches the lookup order in bind. Adding a view means changing the fields,
   * this list, the assignments and the constructor call in bind together.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout delete,
      @NonNull LinearLayout factAddresses, @NonNull LinearLayout infos,
      @NonNull LinearLayout logout, @NonNull SwitchMaterial switchCalendar,
      @NonNull SwitchMaterial switchNotifications, @NonNull ImageView themeDarkIcon,
      @NonNull LinearLayout themeDarkLayout, @NonNull TextView themeDarkTxt,
      @NonNull ImageView themeFollowSystemIcon, @NonNull LinearLayout themeFollowSystemLayout,
      @NonNull TextView themeFollowSystemTxt, @NonNull ImageView themeLightIcon,
      @NonNull LinearLayout themeLightLayout, @NonNull TextView themeLightTxt,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.delete = delete;
    this.factAddresses = factAddresses;
    this.infos = infos;
    this.logout = logout;
    this.switchCalendar = switchCalendar;
    this.switchNotifications = switchNotifications;
    this.themeDarkIcon = themeDarkIcon;
    this.themeDarkLayout = themeDarkLayout;
    this.themeDarkTxt = themeDarkTxt;
    this.themeFollowSystemIcon = themeFollowSystemIcon;
    this.themeFollowSystemLayout = themeFollowSystemLayout;
    this.themeFollowSystemTxt = themeFollowSystemTxt;
    this.themeLightIcon = themeLightIcon;
    this.themeLightLayout = themeLightLayout;
    this.themeLightTxt = themeLightTxt;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // attachToParent true requires a non-null parent; a null one throws NullPointerException at
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    // Lookups run in this order and stop at the first null. For example, if switch_notifications
    // and toolbar were both missing, the block ends with id equal to R.id.switch_notifications,
    // and toolbar is never looked up.
    missingId: {
      id = R.id.delete;
      LinearLayout delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.fact_addresses;
      LinearLayout factAddresses = ViewBindings.findChildViewById(rootView, id);
      if (factAddresses == null) {
        break missingId;
      }

      id = R.id.infos;
      LinearLayout infos = ViewBindings.findChildViewById(rootView, id);
      if (infos == null) {
        break missingId;
      }

      id = R.id.logout;
      LinearLayout logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.switch_calendar;
      SwitchMaterial switchCalendar = ViewBindings.findChildViewById(rootView, id);
      if (switchCalendar == null) {
        break missingId;
      }

      id = R.id.switch_notifications;
      SwitchMaterial switchNotifications = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifications == null) {
        break missingId;
      }

      // The theme views are looked up per option, icon then layout then text, with dark before
      // follow_system before light.
      id = R.id.theme_dark_icon;
      ImageView themeDarkIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeDarkIcon == null) {
        break missingId;
      }

      id = R.id.theme_dark_layout;
      LinearLayout themeDarkLayout = ViewBindings.findChildViewById(rootView, id);
      if (themeDarkLayout == null) {
        break missingId;
      }

      id = R.id.theme_dark_txt;
      TextView themeDarkTxt = ViewBindings.findChildViewById(rootView, id);
      if (themeDarkTxt == null) {
        break missingId;
      }

      id = R.id.theme_follow_system_icon;
      ImageView themeFollowSystemIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeFollowSystemIcon == null) {
        break missingId;
      }

      id = R.id.theme_follow_system_layout;
      LinearLayout themeFollowSystemLayout = ViewBindings.findChildViewById(rootView, id);
      if (themeFollowSystemLayout == null) {
        break missingId;
      }

      id = R.id.theme_follow_system_txt;
      TextView themeFollowSystemTxt = ViewBindings.findChildViewById(rootView, id);
      if (themeFollowSystemTxt == null) {
        break missingId;
      }

      id = R.id.theme_light_icon;
      ImageView themeLightIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeLightIcon == null) {
        break missingId;
      }

      id = R.id.theme_light_layout;
      LinearLayout themeLightLayout = ViewBindings.findChildViewById(rootView, id);
      if (themeLightLayout == null) {
        break missingId;
      }

      id = R.id.theme_light_txt;
      TextView themeLightTxt = ViewBindings.findChildViewById(rootView, id);
      if (themeLightTxt == null) {
        break missingId;
      }

      // toolbar comes last, so a missing toolbar is only reported once all fifteen earlier
      // children were found.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeeded; the cast requires rootView to be a
      // LinearLayout and throws ClassCastException otherwise.
      return new FragmentSettingsBinding((LinearLayout) rootView, delete, factAddresses, infos,
          logout, switchCalendar, switchNotifications, themeDarkIcon, themeDarkLayout, themeDarkTxt,
          themeFollowSystemIcon, themeFollowSystemLayout, themeFollowSystemTxt, themeLightIcon,
          themeLightLayout, themeLightTxt, toolbar);
    }
    // Only a break leads here, so id names the failed lookup; getResourceName turns it into a name
    // of the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    // concat appends that name to the fixed message, so the exception text identifies which
    // required view is absent from the bound tree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
