/*
 * Inflates the fragment_coming_trip layout and binds its FrameLayout root with four children: the
 * trip RecyclerView, the empty-state LinearLayout, the SwipeRefreshLayout and a retry button.
 * inflate hands the new root to bind, which finds each child by id. bind builds the holder only if
 * all four exist; otherwise it throws and names the first one it could not find. The holder keeps
 * no other state and sets no adapter or listeners, so that wiring is left to the code that holds
 * the binding.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.fragment_coming_trip, shared by the coming and past trip lists.
 */
public final class FragmentComingTripBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView comingTripRecyclerview;

  @NonNull
  public final LinearLayout noTripLayout;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final MaterialButton retry;

  private FragmentComingTripBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView comingTripRecyclerview, @NonNull LinearLayout noTripLayout,
      @NonNull SwipeRefreshLayout refresh, @NonNull MaterialButton retry) {
    this.rootView = rootView;
    this.comingTripRecyclerview = comingTripRecyclerview;
    this.noTripLayout = noTripLayout;
    this.refresh = refresh;
    this.retry = retry;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentComingTripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentComingTripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.fragment_coming_trip, parent, false);
    // Attaching with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentComingTripBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    // Lookup order is recyclerview, no_trip_layout, refresh, retry. If refresh and retry were both
    // absent, id would be R.id.refresh when the block is left, and only refresh would be named.
    missingId: {
      id = R.id.coming_trip_recyclerview;
      RecyclerView comingTripRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (comingTripRecyclerview == null) {
        break missingId;
      }

      id = R.id.no_trip_layout;
      LinearLayout noTripLayout = ViewBindings.findChildViewById(rootView, id);
      if (noTripLayout == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      // The cast requires the bound view to be this layout's FrameLayout root; another root type
      // throws ClassCastException.
      return new FragmentComingTripBinding((FrameLayout) rootView, comingTripRecyclerview,
          noTripLayout, refresh, retry);
    }
    // Reached only via break, with id set to the failed lookup; getResourceName gives a name of
    // the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
