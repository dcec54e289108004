/*
 * Wraps R.layout.activity_settings_account, a LinearLayout-rooted form, as one object with 43
 * typed public view fields. These cover the address, city, zip and birth-date inputs, the country
 * and nationality spinners, the identity-document pickers and previews, the document-state and
 * refused areas, and the action buttons. inflate builds the tree and passes its root to bind. bind
 * looks up the 43 views one by one in alphabetical order of id name, and only when all are present
 * does it pass them positionally to the private constructor. If any lookup fails, it throws a
 * NullPointerException naming that id, and no instance is created.
 */
package com.welremex.tessa.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welremex.tessa.demo.R;

/**
 * Holds the views of R.layout.activity_settings_account. Every field is non-null because bind()
 * throws before construction if any lookup fails.
 */
public final class ActivitySettingsAccountBinding implements ViewBinding {
  /**
   * The root is private and returned by getRoot typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * addressFloatLabel is a LinearLayout, unlike the TextInputLayout type of the other FloatLabel
   * fields. Changing the element type in the layout requires changing this type too, or bind
   * throws ClassCastException.
   */
  @NonNull
  public final LinearLayout addressFloatLabel;

  @NonNull
  public final TextInputEditText addressLine1;

  /**
   * Each TextInputEditText has a matching TextInputLayout field (addressLine1 with
   * addressLine1FloatLabel, addressLine2 and birthDate likewise). These are separate lookups, so
   * each id must exist on its own.
   */
  @NonNull
  public final TextInputLayout addressLine1FloatLabel;

  @NonNull
  public final TextInputEditText addressLine2;

  @NonNull
  public final TextInputLayout addressLine2FloatLabel;

  @NonNull
  public final TextInputEditText birthDate;

  @NonNull
  public final TextInputLayout birthDateFloatLabel;

  /**
   * There are three ImageViews (passport, recto, verso), one for each document image. Each is
   * found by its own id, independent of the btn fields below.
   */
  @NonNull
  public final ImageView bitmapPassport;

  @NonNull
  public final ImageView bitmapRecto;

  @NonNull
  public final ImageView bitmapVerso;

  /**
   * btnPassport, btnRecto and btnVerso are typed LinearLayout, not Button. The field type must
   * follow the layout element, or the lookup's assignment fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout btnPassport;

  @NonNull
  public final LinearLayout btnRecto;

  @NonNull
  public final LinearLayout btnVerso;

  @NonNull
  public final Button buttonAction;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final TextInputEditText city;

  /**
   * cni and passport are separate RadioButton fields, and selectIdentityLayout is a RadioGroup
   * field. This class does not tie the three together.
   */
  @NonNull
  public final RadioButton cni;

  @NonNull
  public final FrameLayout cniRectoLayout;

  @NonNull
  public final FrameLayout cniVersoLayout;

  @NonNull
  public final LinearLayout content;

  /**
   * countries and nationality are both Spinners with distinct ids. Swapping their ids in the
   * layout would not fail bind, because the types match.
   */
  @NonNull
  public final Spinner countries;

  /**
   * divider is typed as a plain View, so any element class with this id passes the lookup.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout documentStateLayout;

  @NonNull
  public final ImageView documentsExpandCollapse;

  @NonNull
  public final LinearLayout documentsLayout;

  @NonNull
  public final LinearLayout documentsLayoutLayout;

  @NonNull
  public final ImageView documentsStateIcon;

  @NonNull
  public final TextView documentsStateTxt;

  @NonNull
  public final TextView email;

  @NonNull
  public final LinearLayout layoutFlags;

  @NonNull
  public final TextView name;

  @NonNull
  public final Spinner nationality;

  @NonNull
  public final RadioButton passport;

  @NonNull
  public final FrameLayout passportLayout;

  /**
   * phone is a TextView here, while the edit-phone binding uses an EditText. Each binding types
   * its views from its own layout.
   */
  @NonNull
  public final TextView phone;

  @NonNull
  public final ProgressBar progressAkoscbuser;

  @NonNull
  public final LinearLayout refusedLayout;

  @NonNull
  public final TextView refusedMessage;

  @NonNull
  public final TextView refusedReason;

  @NonNull
  public final RadioGroup selectIdentityLayout;

  @NonNull
  public final TextView titleAddress;

  /**
   * R.id.toolbar is shared with the other bindings. Each binding searches only under its own root,
   * so sharing the id causes no clash between screens.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextInputEditText zip;

  /**
   * The constructor is private so that only bind creates instances, with every argument already
   * checked non-null. The 44 parameters are positional, and neighbours of the same type (for
   * example addressLine1 and addressLine2) would be swapped silently if the call in bind and this
   * list went out of step.
   */
  private ActivitySettingsAccountBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout addressFloatLabel, @NonNull TextInputEditText addressLine1,
      @NonNull TextInputLayout addressLine1FloatLabel, @NonNull TextInputEditText addressLine2,
      @NonNull TextInputLayout addressLine2FloatLabel, @NonNull TextInputEditText birthDate,
      @NonNull TextInputLayout birthDateFloatLabel, @NonNull ImageView bitmapPassport,
      @NonNull ImageView bitmapRecto, @NonNull ImageView bitmapVerso,
      @NonNull LinearLayout btnPassport, @NonNull LinearLayout btnRecto,
      @NonNull LinearLayout btnVerso, @NonNull Button buttonAction, @NonNull Button buttonCancel,
      @NonNull TextInputEditText city, @NonNull RadioButton cni,
      @NonNull FrameLayout cniRectoLayout, @NonNull FrameLayout cniVersoLayout,
      @NonNull LinearLayout content, @NonNull Spinner countries, @NonNull View divider,
      @NonNull LinearLayout documentStateLayout, @NonNull ImageView documentsExpandCollapse,
      @NonNull LinearLayout documentsLayout, @NonNull LinearLayout documentsLayoutLayout,
      @NonNull ImageView documentsStateIcon, @NonNull TextView documentsStateTxt,
      @NonNull TextView email, @NonNull LinearLayout layoutFlags, @NonNull TextView name,
      @NonNull Spinner nationality, @NonNull RadioButton passport,
      @NonNull FrameLayout passportLayout, @NonNull TextView phone,
      @NonNull ProgressBar progressAkoscbuser, @NonNull LinearLayout refusedLayout,
      @NonNull TextView refusedMessage, @NonNull TextView refusedReason,
      @NonNull RadioGroup selectIdentityLayout, @NonNull TextView titleAddress,
      @NonNull MaterialToolbar toolbar, @NonNull TextInputEditText zip) {
    this.rootView = rootView;
    this.addressFloatLabel = addressFloatLabel;
    this.addressLine1 = addressLine1;
    this.addressLine1FloatLabel = addressLine1FloatLabel;
    this.addressLine2 = addressLine2;
    this.addressLine2FloatLabel = addressLine2FloatLabel;
    this.birthDate = birthDate;
    this.birthDateFloatLabel = birthDateFloatLabel;
    this.bitmapPassport = bitmapPassport;
    this.bitmapRecto = bitmapRecto;
    this.bitmapVerso = bitmapVerso;
    this.btnPassport = btnPassport;
    this.btnRecto = btnRecto;
    this.btnVerso = btnVerso;
    this.buttonAction = buttonAction;
    this.buttonCancel = buttonCancel;
    this.city = city;
    this.cni = cni;
    this.cniRectoLayout = cniRectoLayout;
    this.cniVersoLayout = cniVersoLayout;
    this.content = content;
    this.countries = countries;
    this.divider = divider;
    this.documentStateLayout = documentStateLayout;
    this.documentsExpandCollapse = documentsExpandCollapse;
    this.documentsLayout = documentsLayout;
    this.documentsLayoutLayout = documentsLayoutLayout;
    this.documentsStateIcon = documentsStateIcon;
    this.documentsStateTxt = documentsStateTxt;
    this.email = email;
    this.layoutFlags = layoutFlags;
    this.name = name;
    this.nationality = nationality;
    this.passport = passport;
    this.passportLayout = passportLayout;
    this.phone = phone;
    this.progressAkoscbuser = progressAkoscbuser;
    this.refusedLayout = refusedLayout;
    this.refusedMessage = refusedMessage;
    this.refusedReason = refusedReason;
    this.selectIdentityLayout = selectIdentityLayout;
    this.titleAddress = titleAddress;
    this.toolbar = toolbar;
    this.zip = zip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither given container LayoutParams nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; the root is added to it below when asked.
    View root = inflater.inflate(R.layout.activity_settings_account, parent, false);
    // Setting attachToParent to true requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsAccountBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the exception after the block names the missing view.
    int id;
    missingId: {
      // The lookups follow alphabetical order of id name, the same as the fields. For example, if
      // both city and zip are missing, the exception names city and the zip lookup never runs.
      id = R.id.address_float_label;
      LinearLayout addressFloatLabel = ViewBindings.findChildViewById(rootView, id);
      if (addressFloatLabel == null) {
        break missingId;
      }

      id = R.id.address_line1;
      // findChildViewById takes its result type from the variable. A view found under this id but
      // of another class fails with ClassCastException at this assignment, not with the
      // missing-view message.
      TextInputEditText addressLine1 = ViewBindings.findChildViewById(rootView, id);
      if (addressLine1 == null) {
        break missingId;
      }

      id = R.id.address_line1_float_label;
      TextInputLayout addressLine1FloatLabel = ViewBindings.findChildViewById(rootView, id);
      if (addressLine1FloatLabel == null) {
        break missingId;
      }

      id = R.id.address_line2;
      TextInputEditText addressLine2 = ViewBindings.findChildViewById(rootView, id);
      if (addressLine2 == null) {
        break missingId;
      }

      id = R.id.address_line2_float_label;
      TextInputLayout addressLine2FloatLabel = ViewBindings.findChildViewById(rootView, id);
      if (addressLine2FloatLabel == null) {
        break missingId;
      }

      id = R.id.birth_date;
      TextInputEditText birthDate = ViewBindings.findChildViewById(rootView, id);
      if (birthDate == null) {
        break missingId;
      }

      id = R.id.birth_date_float_label;
      TextInputLayout birthDateFloatLabel = ViewBindings.findChildViewById(rootView, id);
      if (birthDateFloatLabel == null) {
        break missingId;
      }

      id = R.id.bitmap_passport;
      ImageView bitmapPassport = ViewBindings.findChildViewById(rootView, id);
      if (bitmapPassport == null) {
        break missingId;
      }

      id = R.id.bitmap_recto;
      ImageView bitmapRecto = ViewBindings.findChildViewById(rootView, id);
      if (bitmapRecto == null) {
        break missingId;
      }

      id = R.id.bitmap_verso;
      ImageView bitmapVerso = ViewBindings.findChildViewById(rootView, id);
      if (bitmapVerso == null) {
        break missingId;
      }

      id = R.id.btn_passport;
      LinearLayout btnPassport = ViewBindings.findChildViewById(rootView, id);
      if (btnPassport == null) {
        break missingId;
      }

      id = R.id.btn_recto;
      LinearLayout btnRecto = ViewBindings.findChildViewById(rootView, id);
      if (btnRecto == null) {
        break missingId;
      }

      id = R.id.btn_verso;
      LinearLayout btnVerso = ViewBindings.findChildViewById(rootView, id);
      if (btnVerso == null) {
        break missingId;
      }

      id = R.id.button_action;
      Button buttonAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonAction == null) {
        break missingId;
      }

      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.city;
      TextInputEditText city = ViewBindings.findChildViewById(rootView, id);
      if (city == null) {
        break missingId;
      }

      id = R.id.cni;
      RadioButton cni = ViewBindings.findChildViewById(rootView, id);
      if (cni == null) {
        break missingId;
      }

      id = R.id.cni_recto_layout;
      FrameLayout cniRectoLayout = ViewBindings.findChildViewById(rootView, id);
      if (cniRectoLayout == null) {
        break missingId;
      }

      id = R.id.cni_verso_layout;
      FrameLayout cniVersoLayout = ViewBindings.findChildViewById(rootView, id);
      if (cniVersoLayout == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.countries;
      Spinner countries = ViewBindings.findChildViewById(rootView, id);
      if (countries == null) {
        break missingId;
      }

      // A plain View target means the divider lookup can fail only for a missing id, never for a
      // wrong type.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.document_state_layout;
      LinearLayout documentStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (documentStateLayout == null) {
        break missingId;
      }

      id = R.id.documents_expand_collapse;
      ImageView documentsExpandCollapse = ViewBindings.findChildViewById(rootView, id);
      if (documentsExpandCollapse == null) {
        break missingId;
      }

      id = R.id.documents_layout;
      LinearLayout documentsLayout = ViewBindings.findChildViewById(rootView, id);
      if (documentsLayout == null) {
        break missingId;
      }

      id = R.id.documents_layout_layout;
      LinearLayout documentsLayoutLayout = ViewBindings.findChildViewById(rootView, id);
      if (documentsLayoutLayout == null) {
        break missingId;
      }

      id = R.id.documents_state_icon;
      ImageView documentsStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (documentsStateIcon == null) {
        break missingId;
      }

      id = R.id.documents_state_txt;
      TextView documentsStateTxt = ViewBindings.findChildViewById(rootView, id);
      if (documentsStateTxt == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.layout_flags;
      LinearLayout layoutFlags = ViewBindings.findChildViewById(rootView, id);
      if (layoutFlags == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.nationality;
      Spinner nationality = ViewBindings.findChildViewById(rootView, id);
      if (nationality == null) {
        break missingId;
      }

      id = R.id.passport;
      RadioButton passport = ViewBindings.findChildViewById(rootView, id);
      if (passport == null) {
        break missingId;
      }

      id = R.id.passport_layout;
      FrameLayout passportLayout = ViewBindings.findChildViewById(rootView, id);
      if (passportLayout == null) {
        break missingId;
      }

      // This lookup of R.id.phone expects a TextView (or a subclass such as EditText).
      id = R.id.phone;
      TextView phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.progress_akoscbuser;
      ProgressBar progressAkoscbuser = ViewBindings.findChildViewById(rootView, id);
      if (progressAkoscbuser == null) {
        break missingId;
      }

      id = R.id.refused_layout;
      LinearLayout refusedLayout = ViewBindings.findChildViewById(rootView, id);
      if (refusedLayout == null) {
        break missingId;
      }

      id = R.id.refused_message;
      TextView refusedMessage = ViewBindings.findChildViewById(rootView, id);
      if (refusedMessage == null) {
        break missingId;
      }

      id = R.id.refused_reason;
      TextView refusedReason = ViewBindings.findChildViewById(rootView, id);
      if (refusedReason == null) {
        break missingId;
      }

      id = R.id.select_identity_layout;
      RadioGroup selectIdentityLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectIdentityLayout == null) {
        break missingId;
      }

      id = R.id.title_address;
      TextView titleAddress = ViewBindings.findChildViewById(rootView, id);
      if (titleAddress == null) {
        break missingId;
      }

      // The toolbar lookup comes late in the order, so a layout missing several views reports the
      // earlier ones first.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.zip;
      TextInputEditText zip = ViewBindings.findChildViewById(rootView, id);
      if (zip == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout. The argument list must keep the
      // exact order of the constructor's parameters.
      return new ActivitySettingsAccountBinding((LinearLayout) rootView, addressFloatLabel,
          addressLine1, addressLine1FloatLabel, addressLine2, addressLine2FloatLabel, birthDate,
          birthDateFloatLabel, bitmapPassport, bitmapRecto, bitmapVerso, btnPassport, btnRecto,
          btnVerso, buttonAction, buttonCancel, city, cni, cniRectoLayout, cniVersoLayout, content,
          countries, divider, documentStateLayout, documentsExpandCollapse, documentsLayout,
          documentsLayoutLayout, documentsStateIcon, documentsStateTxt, email, layoutFlags, name,
          nationality, passport, passportLayout, phone, progressAkoscbuser, refusedLayout,
          refusedMessage, refusedReason, selectIdentityLayout, titleAddress, toolbar, zip);
    }
    // For example, if only zip is missing, every earlier lookup has passed, id holds R.id.zip, and
    // the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
