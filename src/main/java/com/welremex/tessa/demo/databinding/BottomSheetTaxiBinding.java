/*
 * Gives typed access to the views of the taxi bottom sheet, a layout whose root is a
 * MaterialCardView. The inflate methods load the layout and then hand the root to bind. bind looks
 * up each of the 15 child views by ID and passes them, together with the root, to the private
 * constructor. If any child cannot be found, bind throws at once with that view's resource name in
 * the message, so a caller never gets a partly filled binding.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

public final class BottomSheetTaxiBinding implements ViewBinding {
  /**
   * Held separately from the public bottomSheetTaxi field, although bind passes the same root view
   * for both.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView arriveeText;

  @NonNull
  public final MaterialCardView bottomSheetTaxi;

  @NonNull
  public final RelativeLayout bottomSheetThirdView;

  @NonNull
  public final LinearLayout bottomsheetTaxiBody;

  @NonNull
  public final LinearLayout bottomsheetTaxiFooter;

  @NonNull
  public final RelativeLayout bottomsheetTaxiProgress;

  @NonNull
  public final TextView departText;

  @NonNull
  public final RelativeLayout headContainer;

  @NonNull
  public final AppCompatImageView imgPaymentRecap;

  @NonNull
  public final LinearLayout layoutPassengersRecap;

  @NonNull
  public final TextView libelle;

  @NonNull
  public final LinearLayout paymentRecap;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final MaterialTextView textLuggagesRecap;

  @NonNull
  public final MaterialTextView textPassengersRecap;

  @NonNull
  public final MaterialTextView textPaymentRecap;

  private BottomSheetTaxiBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView arriveeText, @NonNull MaterialCardView bottomSheetTaxi,
      @NonNull RelativeLayout bottomSheetThirdView, @NonNull LinearLayout bottomsheetTaxiBody,
      @NonNull LinearLayout bottomsheetTaxiFooter,
      @NonNull RelativeLayout bottomsheetTaxiProgress, @NonNull TextView departText,
      @NonNull RelativeLayout headContainer, @NonNull AppCompatImageView imgPaymentRecap,
      @NonNull LinearLayout layoutPassengersRecap, @NonNull TextView libelle,
      @NonNull LinearLayout paymentRecap, @NonNull LinearProgressIndicator progress,
      @NonNull MaterialTextView textLuggagesRecap,
      @NonNull MaterialTextView textPassengersRecap, @NonNull MaterialTextView textPaymentRecap) {
    this.rootView = rootView;
    this.arriveeText = arriveeText;
    this.bottomSheetTaxi = bottomSheetTaxi;
    this.bottomSheetThirdView = bottomSheetThirdView;
    this.bottomsheetTaxiBody = bottomsheetTaxiBody;
    this.bottomsheetTaxiFooter = bottomsheetTaxiFooter;
    this.bottomsheetTaxiProgress = bottomsheetTaxiProgress;
    this.departText = departText;
    this.headContainer = headContainer;
    this.imgPaymentRecap = imgPaymentRecap;
    this.layoutPassengersRecap = layoutPassengersRecap;
    this.libelle = libelle;
    this.paymentRecap = paymentRecap;
    this.progress = progress;
    this.textLuggagesRecap = textLuggagesRecap;
    this.textPassengersRecap = textPassengersRecap;
    this.textPaymentRecap = textPaymentRecap;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters are not resolved against any
   * container.
   */
  @NonNull
  public static BottomSheetTaxiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always passes false to the inflater and attaches the root by hand afterwards. This way the
   * inflater returns the layout's own root rather than the parent, which bind needs as its
   * MaterialCardView. When attachToParent is true, the code calls parent.addView, so the parent
   * must be non-null in that case.
   */
  @NonNull
  public static BottomSheetTaxiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_taxi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup stores its ID in id before searching, so when a break leaves the labeled block, id
   * still names the view that was missing. The lookups run in a fixed order and stop at the first
   * failure.
   */
  @NonNull
  public static BottomSheetTaxiBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.arrivee_text;
      TextView arriveeText = ViewBindings.findChildViewById(rootView, id);
      if (arriveeText == null) {
        break missingId;
      }

      // The root itself is the bottomSheetTaxi view, so it is cast rather than looked up. A root
      // that is not a MaterialCardView fails here with a ClassCastException, not with the
      // missing-view error.
      MaterialCardView bottomSheetTaxi = (MaterialCardView) rootView;

      id = R.id.bottom_sheet_third_view;
      RelativeLayout bottomSheetThirdView = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetThirdView == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_body;
      LinearLayout bottomsheetTaxiBody = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiBody == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_footer;
      LinearLayout bottomsheetTaxiFooter = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiFooter == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_progress;
      RelativeLayout bottomsheetTaxiProgress = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiProgress == null) {
        break missingId;
      }

      id = R.id.depart_text;
      TextView departText = ViewBindings.findChildViewById(rootView, id);
      if (departText == null) {
        break missingId;
      }

      id = R.id.head_container;
      RelativeLayout headContainer = ViewBindings.findChildViewById(rootView, id);
      if (headContainer == null) {
        break missingId;
      }

      id = R.id.img_payment_recap;
      AppCompatImageView imgPaymentRecap = ViewBindings.findChildViewById(rootView, id);
      if (imgPaymentRecap == null) {
        break missingId;
      }

      id = R.id.layout_passengers_recap;
      LinearLayout layoutPassengersRecap = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassengersRecap == null) {
        break missingId;
      }

      id = R.id.libelle;
      TextView libelle = ViewBindings.findChildViewById(rootView, id);
      if (libelle == null) {
        break missingId;
      }

      id = R.id.payment_recap;
      LinearLayout paymentRecap = ViewBindings.findChildViewById(rootView, id);
      if (paymentRecap == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.text_luggages_recap;
      MaterialTextView textLuggagesRecap = ViewBindings.findChildViewById(rootView, id);
      if (textLuggagesRecap == null) {
        break missingId;
      }

      id = R.id.text_passengers_recap;
      MaterialTextView textPassengersRecap = ViewBindings.findChildViewById(rootView, id);
      if (textPassengersRecap == null) {
        break missingId;
      }

      id = R.id.text_payment_recap;
      MaterialTextView textPaymentRecap = ViewBindings.findChildViewById(rootView, id);
      if (textPaymentRecap == null) {
        break missingId;
      }

      return new BottomSheetTaxiBinding((MaterialCardView) rootView, arriveeText, bottomSheetTaxi,
          bottomSheetThirdView, bottomsheetTaxiBody, bottomsheetTaxiFooter,
          bottomsheetTaxiProgress, departText, headContainer, imgPaymentRecap,
          layoutPassengersRecap, libelle, paymentRecap, progress, textLuggagesRecap,
          textPassengersRecap, textPaymentRecap);
    }
    // Reached only through a break, so id holds the first ID that could not be found. Its resource
    // name is put in the exception message so the failing view can be located in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
