/*
 * Inflates or wraps R.layout.activity_add_credit_card and exposes its required child views as
 * typed final fields. Callers either use inflate, which builds the view tree and passes its root
 * to bind, or call bind on a root they already have. bind looks up five views by id under the root
 * and builds the object only when every one of them is found. Otherwise it throws a
 * NullPointerException that names the first id it could not find.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.activity_add_credit_card. The card itself (card_entry) is included
 * without an id, so its views are looked up by the activity and have no field here.
 */
public final class ActivityAddCreditCardBinding implements ViewBinding {
  /**
   * The root is private and reached through getRoot, which returns it typed as RelativeLayout
   * rather than as a plain View.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final LinearLayout cardConfirmed;

  @NonNull
  public final LinearLayout cardLoading;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityAddCreditCardBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull MaterialButton btnOk,
      @NonNull LinearLayout cardConfirmed, @NonNull LinearLayout cardLoading,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.btnOk = btnOk;
    this.cardConfirmed = cardConfirmed;
    this.cardLoading = cardLoading;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddCreditCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container and is never attached.
    // Passing false also keeps the addView branch away from the null parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddCreditCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.activity_add_credit_card, parent, false);
    if (attachToParent) {
      // Setting attachToParent to true requires a non-null parent, because addView is called on
      // it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddCreditCardBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    missingId: {
      id = R.id.appbar;
      // The views are looked up in field order. If both appbar and toolbar are missing, the
      // message names appbar, and no lookup after the first failure runs.
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.card_confirmed;
      LinearLayout cardConfirmed = ViewBindings.findChildViewById(rootView, id);
      if (cardConfirmed == null) {
        break missingId;
      }

      id = R.id.card_loading;
      LinearLayout cardLoading = ViewBindings.findChildViewById(rootView, id);
      if (cardLoading == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout. Binding a root of another type
      // throws ClassCastException here, after every lookup has succeeded.
      return new ActivityAddCreditCardBinding((RelativeLayout) rootView, appbar, btnOk,
          cardConfirmed, cardLoading, toolbar);
    }
    // getResourceName gives the full package:type/entry name of the id, so the message identifies
    // the view by its resource name rather than by a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
