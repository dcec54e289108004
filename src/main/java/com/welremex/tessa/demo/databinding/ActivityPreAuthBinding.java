/*
 * Wraps R.layout.activity_pre_auth, whose root is a LinearLayout holding a toolbar, a WebView and
 * an info area made of a layout and a text view, as one typed object. inflate builds the tree and
 * then calls bind. bind finds the four views by id under the root and either returns a fully set
 * binding or throws a NullPointerException naming the first id it did not find.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.activity_pre_auth.
 */
public final class ActivityPreAuthBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout preAuthInfosLayout;

  @NonNull
  public final TextView preAuthInfosTxt;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The WebView is held as a field like any other view. This class never loads content into it.
   */
  @NonNull
  public final WebView webview;

  private ActivityPreAuthBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout preAuthInfosLayout, @NonNull TextView preAuthInfosTxt,
      @NonNull MaterialToolbar toolbar, @NonNull WebView webview) {
    this.rootView = rootView;
    this.preAuthInfosLayout = preAuthInfosLayout;
    this.preAuthInfosTxt = preAuthInfosTxt;
    this.toolbar = toolbar;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither given container LayoutParams nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.activity_pre_auth, parent, false);
    if (attachToParent) {
      // Setting attachToParent to true requires a non-null parent, because addView is called on
      // it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreAuthBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    missingId: {
      // The lookups run in the order pre_auth_infos_layout, pre_auth_infos_txt, toolbar, webview.
      // If both txt and webview are missing, only txt is reported.
      id = R.id.pre_auth_infos_layout;
      LinearLayout preAuthInfosLayout = ViewBindings.findChildViewById(rootView, id);
      if (preAuthInfosLayout == null) {
        break missingId;
      }

      id = R.id.pre_auth_infos_txt;
      TextView preAuthInfosTxt = ViewBindings.findChildViewById(rootView, id);
      if (preAuthInfosTxt == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or a ClassCastException is thrown
      // here after all four lookups succeed.
      return new ActivityPreAuthBinding((LinearLayout) rootView, preAuthInfosLayout,
          preAuthInfosTxt, toolbar, webview);
    }
    // For example, a missing webview leaves id equal to R.id.webview, and the message ends with
    // that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
