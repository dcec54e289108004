/*
 * Inflates the fragment_about layout and binds its toolbar, title texts and four LinearLayout rows
 * (legal, mail, phone, website) into one immutable holder. inflate creates the view tree and
 * passes its root to bind. bind finds the nine children under the root by id and only then calls
 * the private constructor, so a holder with a null field cannot exist.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.fragment_about.
 */
public final class FragmentAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView desc;

  /**
   * legal, mail, phone and website are bound as whole LinearLayout rows, so the holder gives
   * access to each row as a container, not to the views inside it.
   */
  @NonNull
  public final LinearLayout legal;

  @NonNull
  public final LinearLayout mail;

  @NonNull
  public final LinearLayout phone;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout website;

  /**
   * Private: instances come only from bind, after every argument has been checked for null.
   */
  private FragmentAboutBinding(@NonNull LinearLayout rootView, @NonNull TextView desc,
      @NonNull LinearLayout legal, @NonNull LinearLayout mail, @NonNull LinearLayout phone,
      @NonNull TextView subtitle, @NonNull TextView title, @NonNull LinearLayout titleLayout,
      @NonNull MaterialToolbar toolbar, @NonNull LinearLayout website) {
    this.rootView = rootView;
    this.desc = desc;
    this.legal = legal;
    this.mail = mail;
    this.phone = phone;
    this.subtitle = subtitle;
    this.title = title;
    this.titleLayout = titleLayout;
    this.toolbar = toolbar;
    this.website = website;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    // A parent is required when attachToParent is true; a null one throws NullPointerException at
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    // The nine lookups run in the order below, and the first one that fails decides the reported
    // name. If desc is present but legal is missing, id is R.id.legal when the block ends and the
    // message names legal.
    missingId: {
      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.legal;
      LinearLayout legal = ViewBindings.findChildViewById(rootView, id);
      if (legal == null) {
        break missingId;
      }

      id = R.id.mail;
      LinearLayout mail = ViewBindings.findChildViewById(rootView, id);
      if (mail == null) {
        break missingId;
      }

      id = R.id.phone;
      LinearLayout phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_layout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      // findChildViewById searches the views below rootView, so the toolbar must be a descendant
      // of the root, not the root itself.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.website;
      LinearLayout website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      // The cast needs rootView to be a LinearLayout, the root type of this layout; bind on
      // another view type throws ClassCastException.
      return new FragmentAboutBinding((LinearLayout) rootView, desc, legal, mail, phone, subtitle,
          title, titleLayout, toolbar, website);
    }
    // id still holds the id of the failed lookup here, since every exit from the block other than
    // the return is a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
