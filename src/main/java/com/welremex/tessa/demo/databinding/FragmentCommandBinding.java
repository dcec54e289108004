/*
 * Holds typed references to the eighteen required child views of the fragment_command layout,
 * whose root is a CoordinatorLayout. Callers get an instance from inflate, which inflates the
 * layout and passes the root to bind, or they call bind directly on a view already inflated from
 * that layout. bind looks up each id in a fixed order and either builds the binding through the
 * private constructor or throws, naming the first id it could not find. A returned binding
 * therefore never holds a null field, and none of its fields is reassigned afterwards.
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
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.welremex.tessa.demo.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public final class FragmentCommandBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot already typed as CoordinatorLayout, so callers need no
   * cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Like every public view field here, final and set only by the private constructor, so after
   * bind succeeds it stays non-null for the binding's lifetime.
   */
  @NonNull
  public final RelativeLayout addressContainer;

  @NonNull
  public final AppCompatImageButton backAddress;

  @NonNull
  public final LinearLayout bottomsheetTaxiCancel;

  @NonNull
  public final TextView bottomsheetTaxiCancelText;

  @NonNull
  public final LinearLayout bottomsheetTaxiEnd;

  @NonNull
  public final TextView bottomsheetTaxiEndText;

  @NonNull
  public final RelativeLayout cardView;

  @NonNull
  public final AppCompatImageButton clearAddress;

  @NonNull
  public final ViewPager2 container;

  @NonNull
  public final AppCompatImageButton crosshair;

  @NonNull
  public final AppCompatImageView crosshairShadow;

  @NonNull
  public final TextInputEditText editTextAddress;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final LinearLayout orderLayout;

  @NonNull
  public final TextView orderText;

  @NonNull
  public final SlidingUpPanelLayout slidingLayout;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final RelativeLayout toolbar;

  /**
   * Private, so bind is the only way to create an instance. Parameters are positional, and several
   * share a type: three RelativeLayouts, three LinearLayouts, three TextViews and three
   * AppCompatImageButtons. Swapping two of them at the call in bind would still compile but wire
   * the wrong views.
   */
  private FragmentCommandBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RelativeLayout addressContainer, @NonNull AppCompatImageButton backAddress,
      @NonNull LinearLayout bottomsheetTaxiCancel, @NonNull TextView bottomsheetTaxiCancelText,
      @NonNull LinearLayout bottomsheetTaxiEnd, @NonNull TextView bottomsheetTaxiEndText,
      @NonNull RelativeLayout cardView, @NonNull AppCompatImageButton clearAddress,
      @NonNull ViewPager2 container, @NonNull AppCompatImageButton crosshair,
      @NonNull AppCompatImageView crosshairShadow, @NonNull TextInputEditText editTextAddress,
      @NonNull FloatingActionButton fab, @NonNull LinearLayout orderLayout,
      @NonNull TextView orderText, @NonNull SlidingUpPanelLayout slidingLayout,
      @NonNull TabLayout tabs, @NonNull RelativeLayout toolbar) {
    this.rootView = rootView;
    this.addressContainer = addressContainer;
    this.backAddress = backAddress;
    this.bottomsheetTaxiCancel = bottomsheetTaxiCancel;
    this.bottomsheetTaxiCancelText = bottomsheetTaxiCancelText;
    this.bottomsheetTaxiEnd = bottomsheetTaxiEnd;
    this.bottomsheetTaxiEndText = bottomsheetTaxiEndText;
    this.cardView = cardView;
    this.clearAddress = clearAddress;
    this.container = container;
    this.crosshair = crosshair;
    this.crosshairShadow = crosshairShadow;
    this.editTextAddress = editTextAddress;
    this.fab = fab;
    this.orderLayout = orderLayout;
    this.orderText = orderText;
    this.slidingLayout = slidingLayout;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params from the XML are dropped and the view is
   * left detached; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FragmentCommandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced to add the
   * root.
   */
  @NonNull
  public static FragmentCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the root
    // from parent without attaching it. The returned View is then always the layout root, never
    // parent, which is what bind needs.
    View root = inflater.inflate(R.layout.fragment_command, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must itself be a CoordinatorLayout, or the cast at construction throws
   * ClassCastException. A descendant that has a matching id but a different class fails the same
   * way at its own lookup.
   */
  @NonNull
  public static FragmentCommandBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labeled block used as a forward jump. Every failed lookup breaks out to the code after it
    // with id still holding the id being searched for. The block is left normally only by
    // returning.
    missingId: {
      id = R.id.address_container;
      // findChildViewById searches beneath rootView and yields null when no descendant has the id.
      // Because lookups run in this order, if both address_container and toolbar are absent, only
      // address_container is reported.
      RelativeLayout addressContainer = ViewBindings.findChildViewById(rootView, id);
      if (addressContainer == null) {
        break missingId;
      }

      id = R.id.back_address;
      AppCompatImageButton backAddress = ViewBindings.findChildViewById(rootView, id);
      if (backAddress == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_cancel;
      LinearLayout bottomsheetTaxiCancel = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiCancel == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_cancel_text;
      TextView bottomsheetTaxiCancelText = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiCancelText == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_end;
      LinearLayout bottomsheetTaxiEnd = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiEnd == null) {
        break missingId;
      }

      id = R.id.bottomsheet_taxi_end_text;
      TextView bottomsheetTaxiEndText = ViewBindings.findChildViewById(rootView, id);
      if (bottomsheetTaxiEndText == null) {
        break missingId;
      }

      id = R.id.card_view;
      RelativeLayout cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.clear_address;
      AppCompatImageButton clearAddress = ViewBindings.findChildViewById(rootView, id);
      if (clearAddress == null) {
        break missingId;
      }

      id = R.id.container;
      ViewPager2 container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.crosshair;
      AppCompatImageButton crosshair = ViewBindings.findChildViewById(rootView, id);
      if (crosshair == null) {
        break missingId;
      }

      id = R.id.crosshair_shadow;
      AppCompatImageView crosshairShadow = ViewBindings.findChildViewById(rootView, id);
      if (crosshairShadow == null) {
        break missingId;
      }

      id = R.id.edit_text_address;
      TextInputEditText editTextAddress = ViewBindings.findChildViewById(rootView, id);
      if (editTextAddress == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.order_layout;
      LinearLayout orderLayout = ViewBindings.findChildViewById(rootView, id);
      if (orderLayout == null) {
        break missingId;
      }

      id = R.id.order_text;
      TextView orderText = ViewBindings.findChildViewById(rootView, id);
      if (orderText == null) {
        break missingId;
      }

      id = R.id.sliding_layout;
      SlidingUpPanelLayout slidingLayout = ViewBindings.findChildViewById(rootView, id);
      if (slidingLayout == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      RelativeLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups found a view.
      return new FragmentCommandBinding((CoordinatorLayout) rootView, addressContainer, backAddress,
          bottomsheetTaxiCancel, bottomsheetTaxiCancelText, bottomsheetTaxiEnd,
          bottomsheetTaxiEndText, cardView, clearAddress, container, crosshair, crosshairShadow,
          editTextAddress, fab, orderLayout, orderText, slidingLayout, tabs, toolbar);
    }
    // getResourceName turns the integer back into its full resource name, so a missing toolbar
    // yields a name ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned; the caller gets an unchecked exception that carries the
    // missing name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
