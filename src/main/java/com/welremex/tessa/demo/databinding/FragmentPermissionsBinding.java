/*
 * Holds typed references to the twenty required views of the fragment_permissions layout, whose
 * root is a RelativeLayout. Besides a top-level button with its container, two text views and a
 * ScrollView, the fields form five parallel groups, each made of a MaterialButton, a
 * MaterialCardView and a LinearLayout. inflate inflates the layout and hands the root to bind, and
 * bind can also be called directly on a view already inflated from that layout. bind resolves each
 * id in a fixed order and either builds the binding through the private constructor or throws with
 * the name of the first missing id. A returned binding therefore never holds a null field.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.welremex.tessa.demo.R;

public final class FragmentPermissionsBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns it as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Like the other nineteen public fields, final and assigned once in the private constructor, so
   * it cannot point at a view from another inflation later.
   */
  @NonNull
  public final MaterialButton acceptBtn;

  @NonNull
  public final LinearLayout acceptBtnLayout;

  /**
   * Each permission group follows the pattern of an accept button, a card view and a layout, and
   * bind checks the three members of a group one after another.
   */
  @NonNull
  public final MaterialButton permissionContactsAccept;

  @NonNull
  public final MaterialCardView permissionContactsCv;

  @NonNull
  public final LinearLayout permissionContactsLayout;

  @NonNull
  public final MaterialButton permissionLocAccept;

  @NonNull
  public final MaterialCardView permissionLocCv;

  @NonNull
  public final LinearLayout permissionLocLayout;

  @NonNull
  public final MaterialButton permissionNotificationsAccept;

  @NonNull
  public final MaterialCardView permissionNotificationsCv;

  @NonNull
  public final LinearLayout permissionNotificationsLayout;

  @NonNull
  public final MaterialButton permissionStockageAccept;

  @NonNull
  public final MaterialCardView permissionStockageCv;

  @NonNull
  public final LinearLayout permissionStockageLayout;

  @NonNull
  public final MaterialButton permissionTelAccept;

  @NonNull
  public final MaterialCardView permissionTelCv;

  @NonNull
  public final LinearLayout permissionTelLayout;

  @NonNull
  public final TextView permissionsTitleDesc;

  @NonNull
  public final TextView permissionsTitleTxt;

  /**
   * Last view looked up in bind, so it is reported as missing only when every earlier id was
   * found.
   */
  @NonNull
  public final ScrollView svPermissions;

  /**
   * Only bind calls this constructor. The six MaterialButtons, six LinearLayouts, five
   * MaterialCardViews and two TextViews share types, so arguments placed out of order would
   * compile yet bind fields to the wrong views.
   */
  private FragmentPermissionsBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton acceptBtn, @NonNull LinearLayout acceptBtnLayout,
      @NonNull MaterialButton permissionContactsAccept,
      @NonNull MaterialCardView permissionContactsCv,
      @NonNull LinearLayout permissionContactsLayout, @NonNull MaterialButton permissionLocAccept,
      @NonNull MaterialCardView permissionLocCv, @NonNull LinearLayout permissionLocLayout,
      @NonNull MaterialButton permissionNotificationsAccept,
      @NonNull MaterialCardView permissionNotificationsCv,
      @NonNull LinearLayout permissionNotificationsLayout,
      @NonNull MaterialButton permissionStockageAccept,
      @NonNull MaterialCardView permissionStockageCv,
      @NonNull LinearLayout permissionStockageLayout,
      @NonNull MaterialButton permissionTelAccept, @NonNull MaterialCardView permissionTelCv,
      @NonNull LinearLayout permissionTelLayout, @NonNull TextView permissionsTitleDesc,
      @NonNull TextView permissionsTitleTxt, @NonNull ScrollView svPermissions) {
    this.rootView = rootView;
    this.acceptBtn = acceptBtn;
    this.acceptBtnLayout = acceptBtnLayout;
    this.permissionContactsAccept = permissionContactsAccept;
    this.permissionContactsCv = permissionContactsCv;
    this.permissionContactsLayout = permissionContactsLayout;
    this.permissionLocAccept = permissionLocAccept;
    this.permissionLocCv = permissionLocCv;
    this.permissionLocLayout = permissionLocLayout;
    this.permissionNotificationsAccept = permissionNotificationsAccept;
    this.permissionNotificationsCv = permissionNotificationsCv;
    this.permissionNotificationsLayout = permissionNotificationsLayout;
    this.permissionStockageAccept = permissionStockageAccept;
    this.permissionStockageCv = permissionStockageCv;
    this.permissionStockageLayout = permissionStockageLayout;
    this.permissionTelAccept = permissionTelAccept;
    this.permissionTelCv = permissionTelCv;
    this.permissionTelLayout = permissionTelLayout;
    this.permissionsTitleDesc = permissionsTitleDesc;
    this.permissionsTitleTxt = permissionsTitleTxt;
    this.svPermissions = svPermissions;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout params from the XML are not applied to the root and the
   * result is detached until the caller adds getRoot() to a container.
   */
  @NonNull
  public static FragmentPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true, the addView call needs a real
   * parent.
   */
  @NonNull
  public static FragmentPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned View as the layout root, which bind
    // requires, while parent still supplies layout params. Attaching is done separately just
    // below.
    View root = inflater.inflate(R.layout.fragment_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attachment, so lookups search the same subtree either way.
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout, or the cast at construction throws ClassCastException. Each
   * descendant found must also match the type its local variable declares, or that assignment
   * throws.
   */
  @NonNull
  public static FragmentPermissionsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Every failed check breaks out of this block with id still set to the id that was not found.
    // The only way to finish the block normally is the return at its end.
    missingId: {
      id = R.id.accept_btn;
      // Searches the subtree under rootView for the id and yields null if nothing matches. Failing
      // here skips all nineteen later lookups, so only the first gap is ever reported.
      MaterialButton acceptBtn = ViewBindings.findChildViewById(rootView, id);
      if (acceptBtn == null) {
        break missingId;
      }

      id = R.id.accept_btn_layout;
      LinearLayout acceptBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (acceptBtnLayout == null) {
        break missingId;
      }

      // The group checks run in the order contacts, loc, notifications, stockage, tel. If both
      // permission_contacts_accept and permission_tel_cv are absent, the error names
      // permission_contacts_accept.
      id = R.id.permission_contacts_accept;
      MaterialButton permissionContactsAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionContactsAccept == null) {
        break missingId;
      }

      id = R.id.permission_contacts_cv;
      MaterialCardView permissionContactsCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionContactsCv == null) {
        break missingId;
      }

      id = R.id.permission_contacts_layout;
      LinearLayout permissionContactsLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionContactsLayout == null) {
        break missingId;
      }

      id = R.id.permission_loc_accept;
      MaterialButton permissionLocAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionLocAccept == null) {
        break missingId;
      }

      id = R.id.permission_loc_cv;
      MaterialCardView permissionLocCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionLocCv == null) {
        break missingId;
      }

      id = R.id.permission_loc_layout;
      LinearLayout permissionLocLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionLocLayout == null) {
        break missingId;
      }

      id = R.id.permission_notifications_accept;
      MaterialButton permissionNotificationsAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionNotificationsAccept == null) {
        break missingId;
      }

      id = R.id.permission_notifications_cv;
      MaterialCardView permissionNotificationsCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionNotificationsCv == null) {
        break missingId;
      }

      id = R.id.permission_notifications_layout;
      LinearLayout permissionNotificationsLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionNotificationsLayout == null) {
        break missingId;
      }

      id = R.id.permission_stockage_accept;
      MaterialButton permissionStockageAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionStockageAccept == null) {
        break missingId;
      }

      id = R.id.permission_stockage_cv;
      MaterialCardView permissionStockageCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionStockageCv == null) {
        break missingId;
      }

      id = R.id.permission_stockage_layout;
      LinearLayout permissionStockageLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionStockageLayout == null) {
        break missingId;
      }

      id = R.id.permission_tel_accept;
      MaterialButton permissionTelAccept = ViewBindings.findChildViewById(rootView, id);
      if (permissionTelAccept == null) {
        break missingId;
      }

      id = R.id.permission_tel_cv;
      MaterialCardView permissionTelCv = ViewBindings.findChildViewById(rootView, id);
      if (permissionTelCv == null) {
        break missingId;
      }

      id = R.id.permission_tel_layout;
      LinearLayout permissionTelLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionTelLayout == null) {
        break missingId;
      }

      id = R.id.permissions_title_desc;
      TextView permissionsTitleDesc = ViewBindings.findChildViewById(rootView, id);
      if (permissionsTitleDesc == null) {
        break missingId;
      }

      id = R.id.permissions_title_txt;
      TextView permissionsTitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (permissionsTitleTxt == null) {
        break missingId;
      }

      id = R.id.sv_permissions;
      ScrollView svPermissions = ViewBindings.findChildViewById(rootView, id);
      if (svPermissions == null) {
        break missingId;
      }

      // Runs only when all twenty lookups succeeded. The arguments follow the constructor's
      // parameter order exactly.
      return new FragmentPermissionsBinding((RelativeLayout) rootView, acceptBtn, acceptBtnLayout,
          permissionContactsAccept, permissionContactsCv, permissionContactsLayout,
          permissionLocAccept, permissionLocCv, permissionLocLayout, permissionNotificationsAccept,
          permissionNotificationsCv, permissionNotificationsLayout, permissionStockageAccept,
          permissionStockageCv, permissionStockageLayout, permissionTelAccept, permissionTelCv,
          permissionTelLayout, permissionsTitleDesc, permissionsTitleTxt, svPermissions);
    }
    // Converts the stored integer into its package-qualified resource name, so a missing
    // sv_permissions gives a name ending in id/sv_permissions rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning a binding with gaps, so callers never receive an instance with a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
