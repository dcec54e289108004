/*
 * Wraps R.layout.activity_edit_phone, whose root is a LinearLayout, as one typed object holding
 * its toolbar, country spinner, phone field and next button. inflate builds the tree and hands its
 * root to bind. bind looks up each view by id under the root, and it either returns a binding with
 * all four fields set or throws, naming the first id it did not find.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.activity_edit_phone.
 */
public final class ActivityEditPhoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonNext;

  /**
   * Here phone is an EditText, while the settings-account binding types its own phone view as a
   * TextView. Each binding follows its own layout.
   */
  @NonNull
  public final EditText phone;

  @NonNull
  public final Spinner spinnerCountries;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityEditPhoneBinding(@NonNull LinearLayout rootView, @NonNull Button buttonNext,
      @NonNull EditText phone, @NonNull Spinner spinnerCountries,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.phone = phone;
    this.spinnerCountries = spinnerCountries;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither given container LayoutParams nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.activity_edit_phone, parent, false);
    if (attachToParent) {
      // Setting attachToParent to true requires a non-null parent, because addView is called on
      // it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditPhoneBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    missingId: {
      // The lookups run in this order: button_next, phone, spinner_countries, toolbar. The first
      // null leaves the block, so the views after it are never looked up.
      id = R.id.button_next;
      Button buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.phone;
      EditText phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.spinner_countries;
      Spinner spinnerCountries = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCountries == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or a ClassCastException is thrown
      // here.
      return new ActivityEditPhoneBinding((LinearLayout) rootView, buttonNext, phone,
          spinnerCountries, toolbar);
    }
    // For example, if phone is missing, id still holds R.id.phone and the exception text ends with
    // that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
