/*
 * Inflates the dialog_duplicate_trip_error layout and resolves twenty-one child views under its
 * LinearLayout root into one immutable holder: the trip detail texts, the vehicle and payment
 * views, and the cancel and send buttons. inflate inflates the layout against the optional parent,
 * attaches it only on request and passes the root to bind. bind looks up each child in a fixed
 * order and then either builds the holder or throws. Since the constructor is private and only
 * bind calls it, every public field is non-null for the holder's whole life, and no state is
 * shared between holders.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.dialog_duplicate_trip_error: the trip details of row_trip_detail
 * plus the two buttons of the warning.
 */
public final class DialogDuplicateTripErrorBinding implements ViewBinding {
  /**
   * Root of the inflated layout; kept private and exposed through getRoot, which returns it typed
   * as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * This class sets no click listeners on the two buttons; it only exposes them.
   */
  @NonNull
  public final MaterialButton buttonCancel;

  @NonNull
  public final MaterialButton buttonSend;

  @NonNull
  public final MaterialTextView comment;

  @NonNull
  public final MaterialTextView constraints;

  @NonNull
  public final MaterialTextView detailDate;

  @NonNull
  public final MaterialTextView detailFrom;

  /**
   * detailHeader and vehicleLayout are LinearLayout containers found like the text fields, so
   * callers can change a container's visibility or content as a whole.
   */
  @NonNull
  public final LinearLayout detailHeader;

  @NonNull
  public final MaterialTextView detailReference;

  @NonNull
  public final MaterialTextView detailState;

  @NonNull
  public final MaterialTextView detailTo;

  @NonNull
  public final FrameLayout dividerDetails;

  @NonNull
  public final MaterialTextView luggages;

  @NonNull
  public final MaterialTextView passengers;

  @NonNull
  public final MaterialTextView paymentMethod;

  /**
   * A ConstraintLayout Group draws nothing itself and passes visibility changes on to the views it
   * references by id.
   */
  @NonNull
  public final Group paymentMethodGroup;

  @NonNull
  public final ImageView paymentMethodImg;

  @NonNull
  public final MaterialTextView price;

  @NonNull
  public final MaterialTextView taxi;

  @NonNull
  public final ImageView vehicleImg;

  @NonNull
  public final LinearLayout vehicleLayout;

  @NonNull
  public final MaterialTextView vehicleTxt;

  /**
   * Parameters follow the same order as the lookups in bind, which run alphabetically by id name.
   * Adding a view means changing the fields, this parameter list, the assignments and the
   * constructor call in bind together.
   */
  private DialogDuplicateTripErrorBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonCancel, @NonNull MaterialButton buttonSend,
      @NonNull MaterialTextView comment, @NonNull MaterialTextView constraints,
      @NonNull MaterialTextView detailDate, @NonNull MaterialTextView detailFrom,
      @NonNull LinearLayout detailHeader, @NonNull MaterialTextView detailReference,
      @NonNull MaterialTextView detailState, @NonNull MaterialTextView detailTo,
      @NonNull FrameLayout dividerDetails, @NonNull MaterialTextView luggages,
      @NonNull MaterialTextView passengers, @NonNull MaterialTextView paymentMethod,
      @NonNull Group paymentMethodGroup, @NonNull ImageView paymentMethodImg,
      @NonNull MaterialTextView price, @NonNull MaterialTextView taxi,
      @NonNull ImageView vehicleImg, @NonNull LinearLayout vehicleLayout,
      @NonNull MaterialTextView vehicleTxt) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonSend = buttonSend;
    this.comment = comment;
    this.constraints = constraints;
    this.detailDate = detailDate;
    this.detailFrom = detailFrom;
    this.detailHeader = detailHeader;
    this.detailReference = detailReference;
    this.detailState = detailState;
    this.detailTo = detailTo;
    this.dividerDetails = dividerDetails;
    this.luggages = luggages;
    this.passengers = passengers;
    this.paymentMethod = paymentMethod;
    this.paymentMethodGroup = paymentMethodGroup;
    this.paymentMethodImg = paymentMethodImg;
    this.price = price;
    this.taxi = taxi;
    this.vehicleImg = vehicleImg;
    this.vehicleLayout = vehicleLayout;
    this.vehicleTxt = vehicleTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDuplicateTripErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater cannot turn the root's layout_ attributes into LayoutParams,
    // and the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDuplicateTripErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.dialog_duplicate_trip_error, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView, so attaching
    // needs a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDuplicateTripErrorBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    // Lookups run in field order, and the first one that returns null ends the block. Later views
    // are not checked, so only one missing id is reported even when several are absent. For
    // example, if both detail_date and price were absent, the exception names detail_date.
    missingId: {
      id = R.id.button_cancel;
      MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_send;
      MaterialButton buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.comment;
      MaterialTextView comment = ViewBindings.findChildViewById(rootView, id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.constraints;
      MaterialTextView constraints = ViewBindings.findChildViewById(rootView, id);
      if (constraints == null) {
        break missingId;
      }

      id = R.id.detail_date;
      MaterialTextView detailDate = ViewBindings.findChildViewById(rootView, id);
      if (detailDate == null) {
        break missingId;
      }

      id = R.id.detail_from;
      MaterialTextView detailFrom = ViewBindings.findChildViewById(rootView, id);
      if (detailFrom == null) {
        break missingId;
      }

      id = R.id.detail_header;
      LinearLayout detailHeader = ViewBindings.findChildViewById(rootView, id);
      if (detailHeader == null) {
        break missingId;
      }

      id = R.id.detail_reference;
      MaterialTextView detailReference = ViewBindings.findChildViewById(rootView, id);
      if (detailReference == null) {
        break missingId;
      }

      id = R.id.detail_state;
      MaterialTextView detailState = ViewBindings.findChildViewById(rootView, id);
      if (detailState == null) {
        break missingId;
      }

      id = R.id.detail_to;
      MaterialTextView detailTo = ViewBindings.findChildViewById(rootView, id);
      if (detailTo == null) {
        break missingId;
      }

      id = R.id.divider_details;
      FrameLayout dividerDetails = ViewBindings.findChildViewById(rootView, id);
      if (dividerDetails == null) {
        break missingId;
      }

      id = R.id.luggages;
      MaterialTextView luggages = ViewBindings.findChildViewById(rootView, id);
      if (luggages == null) {
        break missingId;
      }

      id = R.id.passengers;
      MaterialTextView passengers = ViewBindings.findChildViewById(rootView, id);
      if (passengers == null) {
        break missingId;
      }

      id = R.id.payment_method;
      MaterialTextView paymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethod == null) {
        break missingId;
      }

      id = R.id.payment_method_group;
      // Group is found like any other child because it is itself a View subclass with an id.
      Group paymentMethodGroup = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodGroup == null) {
        break missingId;
      }

      id = R.id.payment_method_img;
      ImageView paymentMethodImg = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodImg == null) {
        break missingId;
      }

      id = R.id.price;
      MaterialTextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.taxi;
      MaterialTextView taxi = ViewBindings.findChildViewById(rootView, id);
      if (taxi == null) {
        break missingId;
      }

      id = R.id.vehicle_img;
      ImageView vehicleImg = ViewBindings.findChildViewById(rootView, id);
      if (vehicleImg == null) {
        break missingId;
      }

      id = R.id.vehicle_layout;
      LinearLayout vehicleLayout = ViewBindings.findChildViewById(rootView, id);
      if (vehicleLayout == null) {
        break missingId;
      }

      id = R.id.vehicle_txt;
      MaterialTextView vehicleTxt = ViewBindings.findChildViewById(rootView, id);
      if (vehicleTxt == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeeded; the cast requires rootView to be the
      // layout's LinearLayout root and throws ClassCastException otherwise.
      return new DialogDuplicateTripErrorBinding((LinearLayout) rootView, buttonCancel, buttonSend,
          comment, constraints, detailDate, detailFrom, detailHeader, detailReference, detailState,
          detailTo, dividerDetails, luggages, passengers, paymentMethod, paymentMethodGroup,
          paymentMethodImg, price, taxi, vehicleImg, vehicleLayout, vehicleTxt);
    }
    // Only a break reaches this line, so id holds the first id that was not found; getResourceName
    // turns it into a readable name of the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException makes the failure surface at bind time instead of as a
    // null field later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
