/*
 * Declares the typed view holder for the bottom_sheet layout under Android data binding. It
 * extends ViewDataBinding and exposes each view with an ID as a public final field, and the six
 * vehicle-type entries are nested VehicleButtonBinding objects instead of views. The class is
 * abstract, so instances come only from the static inflate and bind methods. These go through
 * ViewDataBinding's inflateInternal and bind helpers with R.layout.bottom_sheet and return the
 * result cast to this type. The overloads without a component argument fill it in with
 * DataBindingUtil.getDefaultComponent(), while the deprecated overloads let the caller pass one
 * explicitly.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

public abstract class BottomSheetBinding extends ViewDataBinding {
  /**
   * Every view field is final and set once by the constructor, so a binding's views never change
   * after it is created.
   */
  @NonNull
  public final MaterialCardView bottomSheet;

  @NonNull
  public final LinearLayout bottomSheetActions;

  @NonNull
  public final LinearLayout bottomSheetNoCoverage;

  @NonNull
  public final ProgressBar bottomSheetProgress;

  @NonNull
  public final LinearLayout bottomSheetSecondView;

  @NonNull
  public final ScrollView bottomSheetSrcollview;

  @NonNull
  public final RelativeLayout bottomSheetSrcollviewChildContainer;

  @NonNull
  public final LinearLayout bottomsheetFooter;

  @NonNull
  public final RelativeLayout bottomsheetHead;

  @NonNull
  public final RelativeLayout bottomsheetHeadResa;

  @NonNull
  public final RelativeLayout buttonCommanderNow;

  @NonNull
  public final RelativeLayout buttonCommanderResa;

  /**
   * The six carType entries (Berline, Break, Green, Monospace, Pmr, Van) are VehicleButtonBinding
   * objects, each standing for an included layout whose own children are reached through that
   * binding.
   */
  @NonNull
  public final VehicleButtonBinding carTypeBerline;

  @NonNull
  public final VehicleButtonBinding carTypeBreak;

  /**
   * This is a plain LinearLayout, unlike the carType fields around it, which are nested bindings.
   */
  @NonNull
  public final LinearLayout carTypeContainer;

  @NonNull
  public final VehicleButtonBinding carTypeGreen;

  @NonNull
  public final VehicleButtonBinding carTypeMonospace;

  @NonNull
  public final VehicleButtonBinding carTypePmr;

  @NonNull
  public final VehicleButtonBinding carTypeVan;

  @NonNull
  public final MaterialButton codepromoAddBtn;

  @NonNull
  public final Chip codepromoChip;

  @NonNull
  public final ChipGroup codepromoChipgroup;

  @NonNull
  public final AppCompatImageView codepromoImg;

  @NonNull
  public final LinearLayout codepromoLayout;

  @NonNull
  public final LinearLayout codepromoSaisieLayout;

  /**
   * codepromoTxt and comment are the only AppCompatEditText fields, so they are the two views in
   * this sheet that accept typed input.
   */
  @NonNull
  public final AppCompatEditText codepromoTxt;

  @NonNull
  public final AppCompatEditText comment;

  @NonNull
  public final MaterialTextView date;

  @NonNull
  public final MaterialTextView eta;

  /**
   * Header rows pair an AppCompatImageView with a MaterialTextView. headerPassengers and
   * headerPayment each add a LinearLayout Sub container, and headerPayment also has a
   * RelativeLayout.
   */
  @NonNull
  public final LinearLayout headerAvailableCompanies;

  @NonNull
  public final AppCompatImageView headerAvailableCompaniesImage;

  @NonNull
  public final MaterialTextView headerAvailableCompaniesText;

  @NonNull
  public final AppCompatImageView headerPassengersImage;

  @NonNull
  public final LinearLayout headerPassengersSub;

  @NonNull
  public final MaterialTextView headerPassengersText;

  @NonNull
  public final AppCompatImageView headerPaymentImage;

  @NonNull
  public final RelativeLayout headerPaymentLayout;

  @NonNull
  public final LinearLayout headerPaymentSub;

  @NonNull
  public final MaterialTextView headerPaymentText;

  @NonNull
  public final AppCompatImageView image;

  @NonNull
  public final MaterialTextView libelleDate;

  @NonNull
  public final MaterialTextView libelleEta;

  @NonNull
  public final LinearLayout luggages;

  @NonNull
  public final LinearLayout passengers;

  /**
   * Payment options follow one pattern: a LinearLayout container plus an AppCompatImageView and a
   * MaterialTextView named with Image and Text suffixes, as with paymentAmex, paymentAmexImage and
   * paymentAmexText; paymentLayout and paymentMethodContainer are extra containers outside that
   * pattern.
   */
  @NonNull
  public final LinearLayout paymentAddresses;

  @NonNull
  public final AppCompatImageView paymentAddressesImage;

  @NonNull
  public final MaterialTextView paymentAddressesText;

  @NonNull
  public final LinearLayout paymentAmex;

  @NonNull
  public final AppCompatImageView paymentAmexImage;

  @NonNull
  public final MaterialTextView paymentAmexText;

  @NonNull
  public final LinearLayout paymentCbOnboard;

  @NonNull
  public final AppCompatImageView paymentCbOnboardImage;

  @NonNull
  public final MaterialTextView paymentCbOnboardText;

  @NonNull
  public final LinearLayout paymentEspeces;

  @NonNull
  public final AppCompatImageView paymentEspecesImage;

  @NonNull
  public final MaterialTextView paymentEspecesText;

  @NonNull
  public final LinearLayout paymentLayout;

  @NonNull
  public final LinearLayout paymentMethod;

  @NonNull
  public final LinearLayout paymentMethodCc;

  @NonNull
  public final AppCompatImageView paymentMethodCcImage;

  @NonNull
  public final MaterialTextView paymentMethodCcText;

  @NonNull
  public final LinearLayout paymentMethodContainer;

  @NonNull
  public final LinearLayout paymentMethodEnCompte;

  @NonNull
  public final AppCompatImageView paymentMethodEnCompteImage;

  @NonNull
  public final MaterialTextView paymentMethodEnCompteText;

  @NonNull
  public final AppCompatImageView paymentMethodImage;

  @NonNull
  public final MaterialTextView paymentMethodText;

  /**
   * price, priceDesc and priceInfo are MaterialTextView fields, and priceLoader and progressEta
   * are ProgressBar fields separate from the price and eta texts, so text and progress indicator
   * are distinct views.
   */
  @NonNull
  public final MaterialTextView price;

  @NonNull
  public final LinearLayout priceContainer;

  @NonNull
  public final MaterialTextView priceDesc;

  @NonNull
  public final MaterialTextView priceInfo;

  @NonNull
  public final LinearLayout priceLayout;

  @NonNull
  public final ProgressBar priceLoader;

  @NonNull
  public final ProgressBar progressEta;

  /**
   * This is the only RecyclerView field in the sheet.
   */
  @NonNull
  public final RecyclerView recyclerConstraints;

  @NonNull
  public final MaterialTextView subOptions;

  @NonNull
  public final ImageView subOptionsIcon;

  @NonNull
  public final LinearLayout subOptionsLayout;

  /**
   * textCommanderNow, textCommanderNowDesc, textNoCoverage and textReserverNow are declared as
   * plain TextView, while textLuggages and textPassengers are MaterialTextView; code using them
   * should go by each declared type.
   */
  @NonNull
  public final TextView textCommanderNow;

  @NonNull
  public final TextView textCommanderNowDesc;

  @NonNull
  public final MaterialTextView textLuggages;

  @NonNull
  public final TextView textNoCoverage;

  @NonNull
  public final MaterialTextView textPassengers;

  @NonNull
  public final TextView textReserverNow;

  /**
   * Protected, so only subclasses create instances. The first three arguments go to
   * ViewDataBinding unchanged, and the rest arrive in the same order as the field declarations,
   * one per field.
   */
  protected BottomSheetBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView bottomSheet, LinearLayout bottomSheetActions,
      LinearLayout bottomSheetNoCoverage, ProgressBar bottomSheetProgress,
      LinearLayout bottomSheetSecondView, ScrollView bottomSheetSrcollview,
      RelativeLayout bottomSheetSrcollviewChildContainer, LinearLayout bottomsheetFooter,
      RelativeLayout bottomsheetHead, RelativeLayout bottomsheetHeadResa,
      RelativeLayout buttonCommanderNow, RelativeLayout buttonCommanderResa,
      VehicleButtonBinding carTypeBerline, VehicleButtonBinding carTypeBreak,
      LinearLayout carTypeContainer, VehicleButtonBinding carTypeGreen,
      VehicleButtonBinding carTypeMonospace, VehicleButtonBinding carTypePmr,
      VehicleButtonBinding carTypeVan, MaterialButton codepromoAddBtn, Chip codepromoChip,
      ChipGroup codepromoChipgroup, AppCompatImageView codepromoImg, LinearLayout codepromoLayout,
      LinearLayout codepromoSaisieLayout, AppCompatEditText codepromoTxt, AppCompatEditText comment,
      MaterialTextView date, MaterialTextView eta, LinearLayout headerAvailableCompanies,
      AppCompatImageView headerAvailableCompaniesImage,
      MaterialTextView headerAvailableCompaniesText, AppCompatImageView headerPassengersImage,
      LinearLayout headerPassengersSub, MaterialTextView headerPassengersText,
      AppCompatImageView headerPaymentImage, RelativeLayout headerPaymentLayout,
      LinearLayout headerPaymentSub, MaterialTextView headerPaymentText, AppCompatImageView image,
      MaterialTextView libelleDate, MaterialTextView libelleEta, LinearLayout luggages,
      LinearLayout passengers, LinearLayout paymentAddresses,
      AppCompatImageView paymentAddressesImage, MaterialTextView paymentAddressesText,
      LinearLayout paymentAmex, AppCompatImageView paymentAmexImage,
      MaterialTextView paymentAmexText, LinearLayout paymentCbOnboard,
      AppCompatImageView paymentCbOnboardImage, MaterialTextView paymentCbOnboardText,
      LinearLayout paymentEspeces, AppCompatImageView paymentEspecesImage,
      MaterialTextView paymentEspecesText, LinearLayout paymentLayout, LinearLayout paymentMethod,
      LinearLayout paymentMethodCc, AppCompatImageView paymentMethodCcImage,
      MaterialTextView paymentMethodCcText, LinearLayout paymentMethodContainer,
      LinearLayout paymentMethodEnCompte, AppCompatImageView paymentMethodEnCompteImage,
      MaterialTextView paymentMethodEnCompteText, AppCompatImageView paymentMethodImage,
      MaterialTextView paymentMethodText, MaterialTextView price, LinearLayout priceContainer,
      MaterialTextView priceDesc, MaterialTextView priceInfo, LinearLayout priceLayout,
      ProgressBar priceLoader, ProgressBar progressEta, RecyclerView recyclerConstraints,
      MaterialTextView subOptions, ImageView subOptionsIcon, LinearLayout subOptionsLayout,
      TextView textCommanderNow, TextView textCommanderNowDesc, MaterialTextView textLuggages,
      TextView textNoCoverage, MaterialTextView textPassengers, TextView textReserverNow) {
    // The base constructor must run first, as Java requires. It receives the binding component,
    // the root view and the count of observed local fields before any view is stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomSheet = bottomSheet;
    this.bottomSheetActions = bottomSheetActions;
    this.bottomSheetNoCoverage = bottomSheetNoCoverage;
    this.bottomSheetProgress = bottomSheetProgress;
    this.bottomSheetSecondView = bottomSheetSecondView;
    this.bottomSheetSrcollview = bottomSheetSrcollview;
    this.bottomSheetSrcollviewChildContainer = bottomSheetSrcollviewChildContainer;
    this.bottomsheetFooter = bottomsheetFooter;
    this.bottomsheetHead = bottomsheetHead;
    this.bottomsheetHeadResa = bottomsheetHeadResa;
    this.buttonCommanderNow = buttonCommanderNow;
    this.buttonCommanderResa = buttonCommanderResa;
    this.carTypeBerline = carTypeBerline;
    this.carTypeBreak = carTypeBreak;
    this.carTypeContainer = carTypeContainer;
    this.carTypeGreen = carTypeGreen;
    this.carTypeMonospace = carTypeMonospace;
    this.carTypePmr = carTypePmr;
    this.carTypeVan = carTypeVan;
    this.codepromoAddBtn = codepromoAddBtn;
    this.codepromoChip = codepromoChip;
    this.codepromoChipgroup = codepromoChipgroup;
    this.codepromoImg = codepromoImg;
    this.codepromoLayout = codepromoLayout;
    this.codepromoSaisieLayout = codepromoSaisieLayout;
    this.codepromoTxt = codepromoTxt;
    this.comment = comment;
    this.date = date;
    this.eta = eta;
    this.headerAvailableCompanies = headerAvailableCompanies;
    this.headerAvailableCompaniesImage = headerAvailableCompaniesImage;
    this.headerAvailableCompaniesText = headerAvailableCompaniesText;
    this.headerPassengersImage = headerPassengersImage;
    this.headerPassengersSub = headerPassengersSub;
    this.headerPassengersText = headerPassengersText;
    this.headerPaymentImage = headerPaymentImage;
    this.headerPaymentLayout = headerPaymentLayout;
    this.headerPaymentSub = headerPaymentSub;
    this.headerPaymentText = headerPaymentText;
    this.image = image;
    this.libelleDate = libelleDate;
    this.libelleEta = libelleEta;
    this.luggages = luggages;
    this.passengers = passengers;
    this.paymentAddresses = paymentAddresses;
    this.paymentAddressesImage = paymentAddressesImage;
    this.paymentAddressesText = paymentAddressesText;
    this.paymentAmex = paymentAmex;
    this.paymentAmexImage = paymentAmexImage;
    this.paymentAmexText = paymentAmexText;
    this.paymentCbOnboard = paymentCbOnboard;
    this.paymentCbOnboardImage = paymentCbOnboardImage;
    this.paymentCbOnboardText = paymentCbOnboardText;
    this.paymentEspeces = paymentEspeces;
    this.paymentEspecesImage = paymentEspecesImage;
    this.paymentEspecesText = paymentEspecesText;
    this.paymentLayout = paymentLayout;
    this.paymentMethod = paymentMethod;
    this.paymentMethodCc = paymentMethodCc;
    this.paymentMethodCcImage = paymentMethodCcImage;
    this.paymentMethodCcText = paymentMethodCcText;
    this.paymentMethodContainer = paymentMethodContainer;
    this.paymentMethodEnCompte = paymentMethodEnCompte;
    this.paymentMethodEnCompteImage = paymentMethodEnCompteImage;
    this.paymentMethodEnCompteText = paymentMethodEnCompteText;
    this.paymentMethodImage = paymentMethodImage;
    this.paymentMethodText = paymentMethodText;
    this.price = price;
    this.priceContainer = priceContainer;
    this.priceDesc = priceDesc;
    this.priceInfo = priceInfo;
    this.priceLayout = priceLayout;
    this.priceLoader = priceLoader;
    this.progressEta = progressEta;
    this.recyclerConstraints = recyclerConstraints;
    this.subOptions = subOptions;
    this.subOptionsIcon = subOptionsIcon;
    this.subOptionsLayout = subOptionsLayout;
    this.textCommanderNow = textCommanderNow;
    this.textCommanderNowDesc = textCommanderNowDesc;
    this.textLuggages = textLuggages;
    this.textNoCoverage = textNoCoverage;
    this.textPassengers = textPassengers;
    this.textReserverNow = textReserverNow;
  }

  @NonNull
  public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // This non-deprecated entry point supplies the default binding component and defers to the
    // four-argument form, which does the inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.bottom_sheet, attaching to root only when attachToRoot is
    // true, and returns the binding; the explicit type witness fixes the generic return type as
    // BottomSheetBinding.
    return ViewDataBinding.<BottomSheetBinding>inflateInternal(inflater, R.layout.bottom_sheet, root, attachToRoot, component);
  }

  @NonNull
  public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, still using the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing null and false leaves the new view without a parent and without parent-derived
    // layout params until the caller adds it somewhere.
    return ViewDataBinding.<BottomSheetBinding>inflateInternal(inflater, R.layout.bottom_sheet, null, false, component);
  }

  public static BottomSheetBinding bind(@NonNull View view) {
    // Binds a view that is already inflated from bottom_sheet, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BottomSheetBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout ID lets ViewDataBinding.bind match the view to this layout. The result is cast,
    // so passing a view from another layout is not caught at compile time.
    return (BottomSheetBinding)bind(component, view, R.layout.bottom_sheet);
  }
}
