/*
 * Wraps one inflated row_trip_detail view tree and exposes its child views as typed final fields,
 * so callers need no repeated id lookups. Both inflate methods build the view tree from the layout
 * and end in bind. bind looks up every required child by id, stops at the first one that is absent
 * and throws with its resource name, and otherwise passes all of them to the private constructor.
 * The resulting object holds view references only and keeps no other state; the root is reachable
 * through getRoot.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

public final class RowTripDetailBinding implements ViewBinding {
  /**
   * Same object as layoutTripDetail; kept private and exposed through getRoot with the
   * ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView cancel;

  @NonNull
  public final Chip codepromoChip;

  @NonNull
  public final ChipGroup codepromoChipgroup;

  @NonNull
  public final MaterialTextView comment;

  @NonNull
  public final MaterialTextView constraints;

  @NonNull
  public final MaterialTextView detailDate;

  @NonNull
  public final MaterialTextView detailFrom;

  @NonNull
  public final LinearLayout detailHeader;

  @NonNull
  public final MaterialTextView detailReference;

  @NonNull
  public final MaterialTextView detailState;

  @NonNull
  public final MaterialTextView detailTo;

  @NonNull
  public final MaterialTextView details;

  @NonNull
  public final View divider;

  @NonNull
  public final View divider1;

  @NonNull
  public final FrameLayout dividerDetails;

  @NonNull
  public final MaterialTextView follow;

  /**
   * Not a child found by id but the root view itself, cast in bind, so it is the same instance
   * that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout layoutTripDetail;

  @NonNull
  public final MaterialTextView luggages;

  @NonNull
  public final MaterialTextView note;

  @NonNull
  public final MaterialTextView passengers;

  @NonNull
  public final MaterialTextView paymentMethod;

  /**
   * A ConstraintLayout helper rather than a drawn view; it references other views by id, so
   * setting its visibility changes all of them together.
   */
  @NonNull
  public final Group paymentMethodGroup;

  @NonNull
  public final ImageView paymentMethodImg;

  @NonNull
  public final MaterialTextView price;

  @NonNull
  public final MaterialTextView receipt;

  @NonNull
  public final MaterialTextView replay;

  @NonNull
  public final MaterialTextView taxi;

  @NonNull
  public final MaterialTextView update;

  @NonNull
  public final ImageView vehicleImg;

  @NonNull
  public final LinearLayout vehicleLayout;

  @NonNull
  public final MaterialTextView vehicleTxt;

  /**
   * Stores the views exactly as bind found them and performs no checks of its own, so the non-null
   * guarantee of every field rests on bind having rejected each missing view first.
   */
  private RowTripDetailBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialTextView cancel,
      @NonNull Chip codepromoChip, @NonNull ChipGroup codepromoChipgroup,
      @NonNull MaterialTextView comment, @NonNull MaterialTextView constraints,
      @NonNull MaterialTextView detailDate, @NonNull MaterialTextView detailFrom,
      @NonNull LinearLayout detailHeader, @NonNull MaterialTextView detailReference,
      @NonNull MaterialTextView detailState, @NonNull MaterialTextView detailTo,
      @NonNull MaterialTextView details, @NonNull View divider, @NonNull View divider1,
      @NonNull FrameLayout dividerDetails, @NonNull MaterialTextView follow,
      @NonNull ConstraintLayout layoutTripDetail, @NonNull MaterialTextView luggages,
      @NonNull MaterialTextView note, @NonNull MaterialTextView passengers,
      @NonNull MaterialTextView paymentMethod, @NonNull Group paymentMethodGroup,
      @NonNull ImageView paymentMethodImg, @NonNull MaterialTextView price,
      @NonNull MaterialTextView receipt, @NonNull MaterialTextView replay,
      @NonNull MaterialTextView taxi, @NonNull MaterialTextView update,
      @NonNull ImageView vehicleImg, @NonNull LinearLayout vehicleLayout,
      @NonNull MaterialTextView vehicleTxt) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.codepromoChip = codepromoChip;
    this.codepromoChipgroup = codepromoChipgroup;
    this.comment = comment;
    this.constraints = constraints;
    this.detailDate = detailDate;
    this.detailFrom = detailFrom;
    this.detailHeader = detailHeader;
    this.detailReference = detailReference;
    this.detailState = detailState;
    this.detailTo = detailTo;
    this.details = details;
    this.divider = divider;
    this.divider1 = divider1;
    this.dividerDetails = dividerDetails;
    this.follow = follow;
    this.layoutTripDetail = layoutTripDetail;
    this.luggages = luggages;
    this.note = note;
    this.passengers = passengers;
    this.paymentMethod = paymentMethod;
    this.paymentMethodGroup = paymentMethodGroup;
    this.paymentMethodImg = paymentMethodImg;
    this.price = price;
    this.receipt = receipt;
    this.replay = replay;
    this.taxi = taxi;
    this.update = update;
    this.vehicleImg = vehicleImg;
    this.vehicleLayout = vehicleLayout;
    this.vehicleTxt = vehicleTxt;
  }

  /**
   * Returns the root passed to bind, typed as ConstraintLayout through a covariant return on the
   * ViewBinding method.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout parameters from a
   * container; the caller adds getRoot to a hierarchy if it should be shown.
   */
  @NonNull
  public static RowTripDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTripDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, even when attachToParent is true, so this returns the
    // layout root itself rather than the parent; a non-null parent still supplies layout
    // parameters for that root.
    View root = inflater.inflate(R.layout.row_trip_detail, parent, false);
    // Attaching is done here by hand instead, which requires a non-null parent whenever
    // attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing view throws only once the root has already been
    // added to the parent.
    return bind(root);
  }

  /**
   * Accepts a root from any source, not only from inflate; it must be a ConstraintLayout holding
   * every required id beneath it, or this throws.
   */
  @NonNull
  public static RowTripDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup first stores its id in the shared variable, so a break leaves exactly the failed
    // id behind for the error message; only a full pass reaches the return.
    missingId: {
      id = R.id.cancel;
      // For example, a row layout without the cancel view stops here, and no later lookup runs.
      MaterialTextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.codepromo_chip;
      Chip codepromoChip = ViewBindings.findChildViewById(rootView, id);
      if (codepromoChip == null) {
        break missingId;
      }

      id = R.id.codepromo_chipgroup;
      ChipGroup codepromoChipgroup = ViewBindings.findChildViewById(rootView, id);
      if (codepromoChipgroup == null) {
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

      id = R.id.details;
      MaterialTextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider_details;
      FrameLayout dividerDetails = ViewBindings.findChildViewById(rootView, id);
      if (dividerDetails == null) {
        break missingId;
      }

      id = R.id.follow;
      MaterialTextView follow = ViewBindings.findChildViewById(rootView, id);
      if (follow == null) {
        break missingId;
      }

      // The root is cast here rather than looked up, so a root that is not a ConstraintLayout
      // fails with ClassCastException, but only after the sixteen lookups above have succeeded; a
      // view missing among those is reported first.
      ConstraintLayout layoutTripDetail = (ConstraintLayout) rootView;

      id = R.id.luggages;
      MaterialTextView luggages = ViewBindings.findChildViewById(rootView, id);
      if (luggages == null) {
        break missingId;
      }

      id = R.id.note;
      MaterialTextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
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

      id = R.id.receipt;
      MaterialTextView receipt = ViewBindings.findChildViewById(rootView, id);
      if (receipt == null) {
        break missingId;
      }

      id = R.id.replay;
      MaterialTextView replay = ViewBindings.findChildViewById(rootView, id);
      if (replay == null) {
        break missingId;
      }

      id = R.id.taxi;
      MaterialTextView taxi = ViewBindings.findChildViewById(rootView, id);
      if (taxi == null) {
        break missingId;
      }

      id = R.id.update;
      MaterialTextView update = ViewBindings.findChildViewById(rootView, id);
      if (update == null) {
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

      // The root is cast once more for the constructor's first argument, so rootView and
      // layoutTripDetail end up as the same instance.
      return new RowTripDetailBinding((ConstraintLayout) rootView, cancel, codepromoChip,
          codepromoChipgroup, comment, constraints, detailDate, detailFrom, detailHeader,
          detailReference, detailState, detailTo, details, divider, divider1, dividerDetails,
          follow, layoutTripDetail, luggages, note, passengers, paymentMethod, paymentMethodGroup,
          paymentMethodImg, price, receipt, replay, taxi, update, vehicleImg, vehicleLayout,
          vehicleTxt);
    }
    // The resource name has the form package:type/entry, for example "Missing required view with
    // ID: com.welremex.tessa.demo:id/cancel". The id always comes from the last assignment
    // before the break.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no binding with a null field is ever returned; the message joins the
    // fixed prefix and the resource name with concat.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
