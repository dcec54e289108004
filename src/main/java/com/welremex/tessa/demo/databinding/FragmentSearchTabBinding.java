/*
 * Inflates the fragment_search_tab layout and binds its FrameLayout root to seven children: a
 * title, the result RecyclerView, a ProgressBar, and an empty-state LinearLayout with an icon, a
 * title and a description. Control runs from either inflate overload to bind. bind looks the
 * children up by id in a fixed order and calls the private constructor only when all seven were
 * found. The holder has only final fields and no static state, so several tabs can each hold their
 * own instance of the same layout.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.fragment_search_tab, shared by the address search tabs.
 */
public final class FragmentSearchTabBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView nothingDesc;

  @NonNull
  public final ImageView nothingIcon;

  /**
   * nothingLayout is bound separately from nothingIcon, nothingTitle and nothingDesc, so the
   * container and each of these views can be addressed on its own.
   */
  @NonNull
  public final LinearLayout nothingLayout;

  @NonNull
  public final TextView nothingTitle;

  @NonNull
  public final ProgressBar progressRecycler;

  @NonNull
  public final RecyclerView recyclerViewSearch;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, after all seven lookups returned non-null views.
   */
  private FragmentSearchTabBinding(@NonNull FrameLayout rootView, @NonNull TextView nothingDesc,
      @NonNull ImageView nothingIcon, @NonNull LinearLayout nothingLayout,
      @NonNull TextView nothingTitle, @NonNull ProgressBar progressRecycler,
      @NonNull RecyclerView recyclerViewSearch, @NonNull TextView title) {
    this.rootView = rootView;
    this.nothingDesc = nothingDesc;
    this.nothingIcon = nothingIcon;
    this.nothingLayout = nothingLayout;
    this.nothingTitle = nothingTitle;
    this.progressRecycler = progressRecycler;
    this.recyclerViewSearch = recyclerViewSearch;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.fragment_search_tab, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchTabBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    // The first failed lookup in this order is the one reported. With nothing_desc present and
    // nothing_icon absent, the block ends with id set to R.id.nothing_icon.
    missingId: {
      id = R.id.nothing_desc;
      TextView nothingDesc = ViewBindings.findChildViewById(rootView, id);
      if (nothingDesc == null) {
        break missingId;
      }

      id = R.id.nothing_icon;
      ImageView nothingIcon = ViewBindings.findChildViewById(rootView, id);
      if (nothingIcon == null) {
        break missingId;
      }

      id = R.id.nothing_layout;
      LinearLayout nothingLayout = ViewBindings.findChildViewById(rootView, id);
      if (nothingLayout == null) {
        break missingId;
      }

      id = R.id.nothing_title;
      TextView nothingTitle = ViewBindings.findChildViewById(rootView, id);
      if (nothingTitle == null) {
        break missingId;
      }

      id = R.id.progress_recycler;
      ProgressBar progressRecycler = ViewBindings.findChildViewById(rootView, id);
      if (progressRecycler == null) {
        break missingId;
      }

      id = R.id.recycler_view_search;
      RecyclerView recyclerViewSearch = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewSearch == null) {
        break missingId;
      }

      // title is looked up last, after recycler_view_search, so it is checked only when every
      // earlier child was found.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast needs the bound view to be a FrameLayout; a different root type throws
      // ClassCastException.
      return new FragmentSearchTabBinding((FrameLayout) rootView, nothingDesc, nothingIcon,
          nothingLayout, nothingTitle, progressRecycler, recyclerViewSearch, title);
    }
    // Only a break reaches this line, so id is the first child not found; the message then ends
    // with a name like package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
