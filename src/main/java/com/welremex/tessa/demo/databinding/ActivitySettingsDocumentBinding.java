/*
 * Wraps R.layout.activity_settings_document, whose root is a LinearLayout holding a toolbar, a
 * zoomable image view and an undo button, as one typed object. inflate builds the tree and then
 * calls bind. bind finds the three views by id under the root and either returns a binding with
 * all fields set or throws a NullPointerException naming the first id it did not find.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.welremex.tessa.demo.R;
import fr.calnofen.allexi.components.ZoomImageView;

/**
 * Holds the views of R.layout.activity_settings_document.
 */
public final class ActivitySettingsDocumentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * imgDoc is typed as ZoomImageView, so the layout's img_doc element must be that class or a
   * subclass, or the lookup fails with ClassCastException.
   */
  @NonNull
  public final ZoomImageView imgDoc;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final Button undo;

  private ActivitySettingsDocumentBinding(@NonNull LinearLayout rootView,
      @NonNull ZoomImageView imgDoc, @NonNull MaterialToolbar toolbar, @NonNull Button undo) {
    this.rootView = rootView;
    this.imgDoc = imgDoc;
    this.toolbar = toolbar;
    this.undo = undo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither given container LayoutParams nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsDocumentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.activity_settings_document, parent, false);
    if (attachToParent) {
      // Setting attachToParent to true requires a non-null parent, because addView is called on
      // it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsDocumentBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    missingId: {
      // The lookups run in the order img_doc, toolbar, undo. The first id not found stops the
      // block.
      id = R.id.img_doc;
      ZoomImageView imgDoc = ViewBindings.findChildViewById(rootView, id);
      if (imgDoc == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.undo;
      Button undo = ViewBindings.findChildViewById(rootView, id);
      if (undo == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or a ClassCastException is thrown
      // here.
      return new ActivitySettingsDocumentBinding((LinearLayout) rootView, imgDoc, toolbar, undo);
    }
    // For example, a missing undo button leaves id equal to R.id.undo, and the message ends with
    // that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
