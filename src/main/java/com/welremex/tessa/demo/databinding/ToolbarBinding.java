/*
 * Wraps an inflated toolbar view tree and exposes its back and send images, title text, bar and
 * background frames as typed fields. Either inflate method builds the tree from the layout and
 * hands it to bind. bind looks up each child by id, throws naming the first missing one, and
 * otherwise builds the binding through the private constructor.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.welremex.tessa.demo.R;

public final class ToolbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView back;

  @NonNull
  public final LinearLayout bar;

  @NonNull
  public final FrameLayout bgColor;

  @NonNull
  public final FrameLayout bgColorRevealAccent;

  @NonNull
  public final FrameLayout bgColorRevealGreen;

  @NonNull
  public final AppCompatImageView send;

  @NonNull
  public final MaterialTextView title;

  /**
   * Holds the root view itself, cast in bind, so it is the same RelativeLayout that getRoot
   * returns.
   */
  @NonNull
  public final RelativeLayout toolbar;

  private ToolbarBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatImageView back,
      @NonNull LinearLayout bar, @NonNull FrameLayout bgColor,
      @NonNull FrameLayout bgColorRevealAccent, @NonNull FrameLayout bgColorRevealGreen,
      @NonNull AppCompatImageView send, @NonNull MaterialTextView title,
      @NonNull RelativeLayout toolbar) {
    this.rootView = rootView;
    this.back = back;
    this.bar = bar;
    this.bgColor = bgColor;
    this.bgColorRevealAccent = bgColorRevealAccent;
    this.bgColorRevealGreen = bgColorRevealGreen;
    this.send = send;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching, so the layout root, not the parent, comes back and parent only
    // lends layout parameters. Attaching follows below only when attachToParent is true, which
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The id variable is rewritten before each lookup, so after a break it names the failed view;
    // the lookups run in order from back to title.
    missingId: {
      id = R.id.back;
      AppCompatImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bar;
      LinearLayout bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.bg_color;
      FrameLayout bgColor = ViewBindings.findChildViewById(rootView, id);
      if (bgColor == null) {
        break missingId;
      }

      id = R.id.bg_color_reveal_accent;
      FrameLayout bgColorRevealAccent = ViewBindings.findChildViewById(rootView, id);
      if (bgColorRevealAccent == null) {
        break missingId;
      }

      id = R.id.bg_color_reveal_green;
      FrameLayout bgColorRevealGreen = ViewBindings.findChildViewById(rootView, id);
      if (bgColorRevealGreen == null) {
        break missingId;
      }

      id = R.id.send;
      AppCompatImageView send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Cast instead of looked up; a root that is not a RelativeLayout throws ClassCastException
      // here, after all seven lookups have passed.
      RelativeLayout toolbar = (RelativeLayout) rootView;

      return new ToolbarBinding((RelativeLayout) rootView, back, bar, bgColor, bgColorRevealAccent,
          bgColorRevealGreen, send, title, toolbar);
    }
    // Reports a name such as com.welremex.tessa.demo:id/back, taken from the id of the failed
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a binding, so every public field of a returned ToolbarBinding is
    // non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
