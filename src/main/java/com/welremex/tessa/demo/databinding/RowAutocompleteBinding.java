/*
 * Gives typed access to one list row: two texts, a favourite ImageButton with its FrameLayout, and
 * an inner LinearLayout, all under a LinearLayout root. inflate builds R.layout.row_autocomplete
 * without attaching it, adds it to the parent only when asked, and passes the root to bind. bind
 * finds each view by id in a fixed order and either builds the binding or throws naming the first
 * absent id.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.row_autocomplete, one address search result.
 */
public final class RowAutocompleteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView desc;

  @NonNull
  public final TextView descMore;

  @NonNull
  public final ImageButton favButton;

  @NonNull
  public final FrameLayout favButtonLayout;

  /**
   * bind looks this up among the root's children and their descendants, so it is never rootView
   * itself even though both are LinearLayouts.
   */
  @NonNull
  public final LinearLayout layoutAutocomplete;

  private RowAutocompleteBinding(@NonNull LinearLayout rootView, @NonNull TextView desc,
      @NonNull TextView descMore, @NonNull ImageButton favButton,
      @NonNull FrameLayout favButtonLayout, @NonNull LinearLayout layoutAutocomplete) {
    this.rootView = rootView;
    this.desc = desc;
    this.descMore = descMore;
    this.favButton = favButton;
    this.favButtonLayout = favButtonLayout;
    this.layoutAutocomplete = layoutAutocomplete;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAutocompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the row gets no LayoutParams from a parent and is
    // not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAutocompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.row_autocomplete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAutocompleteBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    // Checked in the order desc, desc_more, fav_button, fav_button_layout, layout_autocomplete.
    // bind stops at the first null, so if both favourite views are missing, only fav_button is
    // named.
    missingId: {
      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.desc_more;
      TextView descMore = ViewBindings.findChildViewById(rootView, id);
      if (descMore == null) {
        break missingId;
      }

      id = R.id.fav_button;
      ImageButton favButton = ViewBindings.findChildViewById(rootView, id);
      if (favButton == null) {
        break missingId;
      }

      id = R.id.fav_button_layout;
      FrameLayout favButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (favButtonLayout == null) {
        break missingId;
      }

      id = R.id.layout_autocomplete;
      LinearLayout layoutAutocomplete = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutocomplete == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root. Any other root type throws ClassCastException here
      // rather than the missing-view exception.
      return new RowAutocompleteBinding((LinearLayout) rootView, desc, descMore, favButton,
          favButtonLayout, layoutAutocomplete);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
