/*
 * Declares the typed views and the two bindable variables of the vehicle card, leaving setTxt and
 * setImg abstract for the implementation. The inflate overloads without a component fetch
 * DataBindingUtil's default component and forward to the deprecated ones, which call
 * inflateInternal with the layout id. bind does the same for an existing view. The getters return
 * whatever the implementation's setters last stored in mTxt and mImg.
 */
package com.welremex.tessa.demo.databinding;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.welremex.tessa.demo.R;

/**
 * Data binding class for vehicle_button, one vehicle type card of the bottom sheet. Its two
 * variables, txt and img, are shown by car_type_txt and car_type_img. Instances come only from
 * inflate or bind, which hand R.layout.vehicle_button to the data binding library.
 */
public abstract class VehicleButtonBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout carType;

  @NonNull
  public final ImageView carTypeCheck;

  @NonNull
  public final ImageView carTypeImg;

  @NonNull
  public final TextView carTypeTxt;

  @NonNull
  public final ImageView greenImg;

  @Bindable
  protected String mTxt;

  @Bindable
  protected Drawable mImg;

  /**
   * _localFieldCount is the number of observable fields the binding tracks; the implementation
   * passes 0.
   */
  protected VehicleButtonBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout carType, ImageView carTypeCheck, ImageView carTypeImg, TextView carTypeTxt,
      ImageView greenImg) {
    super(_bindingComponent, _root, _localFieldCount);
    this.carType = carType;
    this.carTypeCheck = carTypeCheck;
    this.carTypeImg = carTypeImg;
    this.carTypeTxt = carTypeTxt;
    this.greenImg = greenImg;
  }

  public abstract void setTxt(@Nullable String txt);

  @Nullable
  public String getTxt() {
    return mTxt;
  }

  public abstract void setImg(@Nullable Drawable img);

  @Nullable
  public Drawable getImg() {
    return mImg;
  }

  @NonNull
  public static VehicleButtonBinding inflate(@NonNull LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static VehicleButtonBinding inflate(@NonNull LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<VehicleButtonBinding>inflateInternal(inflater, R.layout.vehicle_button, root, attachToRoot, component);
  }

  @NonNull
  public static VehicleButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static VehicleButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<VehicleButtonBinding>inflateInternal(inflater, R.layout.vehicle_button, null, false, component);
  }

  public static VehicleButtonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static VehicleButtonBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from vehicle_button; the library picks the concrete
    // binding class from that layout id.
    return (VehicleButtonBinding)bind(component, view, R.layout.vehicle_button);
  }
}
