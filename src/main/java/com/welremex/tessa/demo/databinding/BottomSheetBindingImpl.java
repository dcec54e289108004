/*
 * Connects the bottom sheet layout to typed view fields and fills six included vehicle buttons
 * with their labels and icons. The static tables tell mapBindings how to collect 84 view slots,
 * and the private constructor passes those slots to the parent type, adopts the six included
 * bindings and calls invalidateAll. A 64-bit dirty mask, guarded by the object lock, links the
 * parts: invalidateAll and the change callbacks from the included bindings set bits, and
 * executeBindings reads and clears them in one step before running each included binding's pending
 * work. Lifecycle owner, invalidation and pending-state checks all cover the six included bindings
 * as well.
 */
package com.welremex.tessa.demo.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welremex.tessa.demo.BR;
import com.welremex.tessa.demo.R;

public class BottomSheetBindingImpl extends BottomSheetBinding  {

    /**
     * Describes the include tags inside the layout: all six entries are placed under slot 1, the
     * car type container, and each becomes a vehicle_button binding at slots 2 through 7.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view resource ID to its slot in the bindings array. The 76 entries cover slots 8
     * through 83, so together with slots 0 to 7 they fill the 84-slot array that the constructor
     * reads.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The size 84 must match the slot count passed to mapBindings and the highest index read
        // in the constructor, which is 83.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(84);
        // The string array gives the layout name of each include, the first int array gives the
        // slot it fills, and the last array gives the layout resource to bind. The three arrays
        // line up by position, so the first entry goes to slot 2 and the sixth to slot 7.
        sIncludes.setIncludes(1, 
            new String[] {"vehicle_button", "vehicle_button", "vehicle_button", "vehicle_button", "vehicle_button", "vehicle_button"},
            new int[] {2, 3, 4, 5, 6, 7},
            new int[] {com.welremex.tessa.demo.R.layout.vehicle_button,
                com.welremex.tessa.demo.R.layout.vehicle_button,
                com.welremex.tessa.demo.R.layout.vehicle_button,
                com.welremex.tessa.demo.R.layout.vehicle_button,
                com.welremex.tessa.demo.R.layout.vehicle_button,
                com.welremex.tessa.demo.R.layout.vehicle_button});
        // Slots 0 and 1 are not listed here because mapBindings finds the root card and the car
        // type container by their binding tags, not by ID.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bottom_sheet_no_coverage, 8);
        sViewsWithIds.put(R.id.image, 9);
        sViewsWithIds.put(R.id.text_no_coverage, 10);
        sViewsWithIds.put(R.id.bottom_sheet_actions, 11);
        sViewsWithIds.put(R.id.button_commander_now, 12);
        sViewsWithIds.put(R.id.text_commander_now, 13);
        sViewsWithIds.put(R.id.text_commander_now_desc, 14);
        sViewsWithIds.put(R.id.button_commander_resa, 15);
        sViewsWithIds.put(R.id.text_reserver_now, 16);
        sViewsWithIds.put(R.id.bottom_sheet_second_view, 17);
        sViewsWithIds.put(R.id.header_payment_layout, 18);
        sViewsWithIds.put(R.id.header_payment_sub, 19);
        sViewsWithIds.put(R.id.header_payment_image, 20);
        sViewsWithIds.put(R.id.header_payment_text, 21);
        sViewsWithIds.put(R.id.header_passengers_sub, 22);
        sViewsWithIds.put(R.id.header_passengers_image, 23);
        sViewsWithIds.put(R.id.header_passengers_text, 24);
        sViewsWithIds.put(R.id.bottom_sheet_progress, 25);
        sViewsWithIds.put(R.id.bottomsheet_head, 26);
        sViewsWithIds.put(R.id.eta, 27);
        sViewsWithIds.put(R.id.progress_eta, 28);
        sViewsWithIds.put(R.id.libelle_eta, 29);
        sViewsWithIds.put(R.id.bottomsheet_head_resa, 30);
        sViewsWithIds.put(R.id.date, 31);
        sViewsWithIds.put(R.id.libelle_date, 32);
        sViewsWithIds.put(R.id.price_layout, 33);
        sViewsWithIds.put(R.id.price_container, 34);
        sViewsWithIds.put(R.id.price, 35);
        sViewsWithIds.put(R.id.price_desc, 36);
        sViewsWithIds.put(R.id.price_info, 37);
        sViewsWithIds.put(R.id.price_loader, 38);
        sViewsWithIds.put(R.id.header_available_companies, 39);
        sViewsWithIds.put(R.id.header_available_companies_image, 40);
        sViewsWithIds.put(R.id.header_available_companies_text, 41);
        sViewsWithIds.put(R.id.sub_options_layout, 42);
        sViewsWithIds.put(R.id.sub_options, 43);
        sViewsWithIds.put(R.id.sub_options_icon, 44);
        sViewsWithIds.put(R.id.bottom_sheet_srcollview, 45);
        sViewsWithIds.put(R.id.bottom_sheet_srcollview_child_container, 46);
        sViewsWithIds.put(R.id.payment_layout, 47);
        sViewsWithIds.put(R.id.payment_method_container, 48);
        sViewsWithIds.put(R.id.payment_method, 49);
        sViewsWithIds.put(R.id.payment_method_image, 50);
        sViewsWithIds.put(R.id.payment_method_text, 51);
        sViewsWithIds.put(R.id.payment_especes, 52);
        sViewsWithIds.put(R.id.payment_especes_image, 53);
        sViewsWithIds.put(R.id.payment_especes_text, 54);
        sViewsWithIds.put(R.id.payment_cb_onboard, 55);
        sViewsWithIds.put(R.id.payment_cb_onboard_image, 56);
        sViewsWithIds.put(R.id.payment_cb_onboard_text, 57);
        sViewsWithIds.put(R.id.payment_amex, 58);
        sViewsWithIds.put(R.id.payment_amex_image, 59);
        sViewsWithIds.put(R.id.payment_amex_text, 60);
        sViewsWithIds.put(R.id.payment_method_cc, 61);
        sViewsWithIds.put(R.id.payment_method_cc_image, 62);
        sViewsWithIds.put(R.id.payment_method_cc_text, 63);
        sViewsWithIds.put(R.id.payment_method_en_compte, 64);
        sViewsWithIds.put(R.id.payment_method_en_compte_image, 65);
        sViewsWithIds.put(R.id.payment_method_en_compte_text, 66);
        sViewsWithIds.put(R.id.payment_addresses, 67);
        sViewsWithIds.put(R.id.payment_addresses_image, 68);
        sViewsWithIds.put(R.id.payment_addresses_text, 69);
        sViewsWithIds.put(R.id.bottomsheet_footer, 70);
        sViewsWithIds.put(R.id.passengers, 71);
        sViewsWithIds.put(R.id.text_passengers, 72);
        sViewsWithIds.put(R.id.luggages, 73);
        sViewsWithIds.put(R.id.text_luggages, 74);
        sViewsWithIds.put(R.id.recycler_constraints, 75);
        sViewsWithIds.put(R.id.codepromo_layout, 76);
        sViewsWithIds.put(R.id.codepromo_chipgroup, 77);
        sViewsWithIds.put(R.id.codepromo_chip, 78);
        sViewsWithIds.put(R.id.codepromo_saisie_layout, 79);
        sViewsWithIds.put(R.id.codepromo_img, 80);
        sViewsWithIds.put(R.id.codepromo_txt, 81);
        sViewsWithIds.put(R.id.codepromo_add_btn, 82);
        sViewsWithIds.put(R.id.comment, 83);
    }

    /**
     * Walks the inflated tree once with mapBindings to build the 84-slot array, then delegates to
     * the private constructor, which casts each slot to its declared view type.
     */
    public BottomSheetBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 84, sIncludes, sViewsWithIds));
    }
    /**
     * Relies on every slot having been filled with the view type named in its cast; a layout whose
     * views differ would fail here with a ClassCastException.
     */
    private BottomSheetBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 6 is the number of local field IDs that onFieldChange can receive, one for each
        // included vehicle button (IDs 0 to 5). The slots after it are passed in the order the
        // parent constructor declares its fields, not in slot order.
        super(bindingComponent, root, 6
            , (com.google.android.material.card.MaterialCardView) bindings[0]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.ProgressBar) bindings[25]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.ScrollView) bindings[45]
            , (android.widget.RelativeLayout) bindings[46]
            , (android.widget.LinearLayout) bindings[70]
            , (android.widget.RelativeLayout) bindings[26]
            , (android.widget.RelativeLayout) bindings[30]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.RelativeLayout) bindings[15]
            , (com.welremex.tessa.demo.databinding.VehicleButtonBinding) bindings[2]
            , (com.welremex.tessa.demo.databinding.VehicleButtonBinding) bindings[3]
            , (android.widget.LinearLayout) bindings[1]
            , (com.welremex.tessa.demo.databinding.VehicleButtonBinding) bindings[7]
            , (com.welremex.tessa.demo.databinding.VehicleButtonBinding) bindings[4]
            , (com.welremex.tessa.demo.databinding.VehicleButtonBinding) bindings[6]
            , (com.welremex.tessa.demo.databinding.VehicleButtonBinding) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[82]
            , (com.google.android.material.chip.Chip) bindings[78]
            , (com.google.android.material.chip.ChipGroup) bindings[77]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[80]
            , (android.widget.LinearLayout) bindings[76]
            , (android.widget.LinearLayout) bindings[79]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[81]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[83]
            , (com.google.android.material.textview.MaterialTextView) bindings[31]
            , (com.google.android.material.textview.MaterialTextView) bindings[27]
            , (android.widget.LinearLayout) bindings[39]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[40]
            , (com.google.android.material.textview.MaterialTextView) bindings[41]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[23]
            , (android.widget.LinearLayout) bindings[22]
            , (com.google.android.material.textview.MaterialTextView) bindings[24]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[20]
            , (android.widget.RelativeLayout) bindings[18]
            , (android.widget.LinearLayout) bindings[19]
            , (com.google.android.material.textview.MaterialTextView) bindings[21]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[9]
            , (com.google.android.material.textview.MaterialTextView) bindings[32]
            , (com.google.android.material.textview.MaterialTextView) bindings[29]
            , (android.widget.LinearLayout) bindings[73]
            , (android.widget.LinearLayout) bindings[71]
            , (android.widget.LinearLayout) bindings[67]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[68]
            , (com.google.android.material.textview.MaterialTextView) bindings[69]
            , (android.widget.LinearLayout) bindings[58]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[59]
            , (com.google.android.material.textview.MaterialTextView) bindings[60]
            , (android.widget.LinearLayout) bindings[55]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[56]
            , (com.google.android.material.textview.MaterialTextView) bindings[57]
            , (android.widget.LinearLayout) bindings[52]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[53]
            , (com.google.android.material.textview.MaterialTextView) bindings[54]
            , (android.widget.LinearLayout) bindings[47]
            , (android.widget.LinearLayout) bindings[49]
            , (android.widget.LinearLayout) bindings[61]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[62]
            , (com.google.android.material.textview.MaterialTextView) bindings[63]
            , (android.widget.LinearLayout) bindings[48]
            , (android.widget.LinearLayout) bindings[64]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[65]
            , (com.google.android.material.textview.MaterialTextView) bindings[66]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[50]
            , (com.google.android.material.textview.MaterialTextView) bindings[51]
            , (com.google.android.material.textview.MaterialTextView) bindings[35]
            , (android.widget.LinearLayout) bindings[34]
            , (com.google.android.material.textview.MaterialTextView) bindings[36]
            , (com.google.android.material.textview.MaterialTextView) bindings[37]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.ProgressBar) bindings[38]
            , (android.widget.ProgressBar) bindings[28]
            , (androidx.recyclerview.widget.RecyclerView) bindings[75]
            , (com.google.android.material.textview.MaterialTextView) bindings[43]
            , (android.widget.ImageView) bindings[44]
            , (android.widget.LinearLayout) bindings[42]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (com.google.android.material.textview.MaterialTextView) bindings[74]
            , (android.widget.TextView) bindings[10]
            , (com.google.android.material.textview.MaterialTextView) bindings[72]
            , (android.widget.TextView) bindings[16]
            );
        // The root card and the container carried binding tags only so that mapBindings could find
        // them, so the tags are cleared once the views are held in fields.
        this.bottomSheet.setTag(null);
        // Registers each included binding as a child of this one, so the child's changes come back
        // through onFieldChange instead of being handled on their own.
        setContainedBinding(this.carTypeBerline);
        setContainedBinding(this.carTypeBreak);
        this.carTypeContainer.setTag(null);
        setContainedBinding(this.carTypeGreen);
        setContainedBinding(this.carTypeMonospace);
        setContainedBinding(this.carTypePmr);
        setContainedBinding(this.carTypeVan);
        // Stores this binding on the root view so the binding can later be found from that view.
        setRootTag(root);
        // Runs last so that every field and child is in place before the first rebind is
        // requested. It also replaces the all-ones starting mask with 0x40.
        invalidateAll();
    }

    /**
     * Marks every value of this binding and of its six included bindings as stale and schedules a
     * rebind.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x40 instead of ORing it in, so any child-change bits still pending are
                // dropped; this is harmless because the children are invalidated directly just
                // below.
                mDirtyFlags = 0x40L;
        }
        carTypeBerline.invalidateAll();
        carTypeBreak.invalidateAll();
        carTypeMonospace.invalidateAll();
        carTypeVan.invalidateAll();
        carTypePmr.invalidateAll();
        carTypeGreen.invalidateAll();
        // Asks for executeBindings to run; invalidating only the flags would not refresh the views
        // by itself.
        requestRebind();
    }

    /**
     * Reports pending work if this binding's mask has any bit set or any included binding has work
     * of its own, checking the children only after the lock is released.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (carTypeBerline.hasPendingBindings()) {
            return true;
        }
        if (carTypeBreak.hasPendingBindings()) {
            return true;
        }
        if (carTypeMonospace.hasPendingBindings()) {
            return true;
        }
        if (carTypeVan.hasPendingBindings()) {
            return true;
        }
        if (carTypePmr.hasPendingBindings()) {
            return true;
        }
        if (carTypeGreen.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Accepts every variable ID, since this layout declares no variables of its own.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    /**
     * Passes the owner to the parent and to each included binding so that all six observe the same
     * lifecycle.
     */
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        carTypeBerline.setLifecycleOwner(lifecycleOwner);
        carTypeBreak.setLifecycleOwner(lifecycleOwner);
        carTypeMonospace.setLifecycleOwner(lifecycleOwner);
        carTypeVan.setLifecycleOwner(lifecycleOwner);
        carTypePmr.setLifecycleOwner(lifecycleOwner);
        carTypeGreen.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Routes a change from an observed child by its local field ID. The IDs run 0 to 5 in the
     * order pmr, green, monospace, break, berline, van, which matches bits 0x1 to 0x20 in the
     * dirty mask. An unknown ID returns false, so no rebind follows.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeCarTypePmr((com.welremex.tessa.demo.databinding.VehicleButtonBinding) object, fieldId);
            case 1 :
                return onChangeCarTypeGreen((com.welremex.tessa.demo.databinding.VehicleButtonBinding) object, fieldId);
            case 2 :
                return onChangeCarTypeMonospace((com.welremex.tessa.demo.databinding.VehicleButtonBinding) object, fieldId);
            case 3 :
                return onChangeCarTypeBreak((com.welremex.tessa.demo.databinding.VehicleButtonBinding) object, fieldId);
            case 4 :
                return onChangeCarTypeBerline((com.welremex.tessa.demo.databinding.VehicleButtonBinding) object, fieldId);
            case 5 :
                return onChangeCarTypeVan((com.welremex.tessa.demo.databinding.VehicleButtonBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Responds only to a whole-object change (BR._all). It then sets that child's bit and returns
     * true so that a rebind is requested. A change to a single property returns false and leaves
     * the mask alone.
     */
    private boolean onChangeCarTypePmr(com.welremex.tessa.demo.databinding.VehicleButtonBinding CarTypeObj, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCarTypeGreen(com.welremex.tessa.demo.databinding.VehicleButtonBinding CarTypeObj, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCarTypeMonospace(com.welremex.tessa.demo.databinding.VehicleButtonBinding CarTypeObj, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCarTypeBreak(com.welremex.tessa.demo.databinding.VehicleButtonBinding CarTypeObj, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCarTypeBerline(com.welremex.tessa.demo.databinding.VehicleButtonBinding CarTypeObj, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCarTypeVan(com.welremex.tessa.demo.databinding.VehicleButtonBinding CarTypeObj, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the pending changes. It copies and zeroes the mask under the lock, so bits set by
     * another thread during the pass survive for the next pass. For example, if invalidateAll has
     * set the mask to 0x40 and the van binding has then reported a whole-object change (0x20), the
     * copy is 0x60. The 0x40 bit is set, so the text and icon of all six buttons are reset.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only bit 0x40, set by invalidateAll, reapplies the static labels and icons. The child
        // bits 0x1 to 0x20 are cleared here without any step of their own in this block.
        if ((dirtyFlags & 0x40L) != 0) {
                // Labels and icons are read from resources on the root view's context on each
                // pass, so a resource change such as a locale change is picked up by the next
                // invalidation.
                this.carTypeBerline.setTxt(this.getRoot().getResources().getString(R.string.car_type_berline));
                this.carTypeBerline.setImg(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.getRoot().getContext(), R.drawable.ic_type_berline));
                this.carTypeBreak.setTxt(this.getRoot().getResources().getString(R.string.car_type_break));
                this.carTypeBreak.setImg(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.getRoot().getContext(), R.drawable.ic_type_break));
                this.carTypeGreen.setTxt(this.getRoot().getResources().getString(R.string.car_type_green));
                this.carTypeGreen.setImg(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.getRoot().getContext(), R.drawable.ic_type_berline));
                this.carTypeMonospace.setTxt(this.getRoot().getResources().getString(R.string.car_type_mpv));
                this.carTypeMonospace.setImg(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.getRoot().getContext(), R.drawable.ic_type_mono));
                this.carTypePmr.setTxt(this.getRoot().getResources().getString(R.string.car_type_pmr));
                this.carTypePmr.setImg(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.getRoot().getContext(), R.drawable.ic_type_pmr));
                this.carTypeVan.setTxt(this.getRoot().getResources().getString(R.string.car_type_van));
                this.carTypeVan.setImg(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.getRoot().getContext(), R.drawable.ic_type_van));
        }
        // Runs after the setters above so that each included binding applies the new text and
        // image in this same pass, not on a later frame.
        executeBindingsOn(carTypeBerline);
        executeBindingsOn(carTypeBreak);
        executeBindingsOn(carTypeMonospace);
        executeBindingsOn(carTypeVan);
        executeBindingsOn(carTypePmr);
        executeBindingsOn(carTypeGreen);
    }
    /**
     * Starts with every bit set, but the constructor's invalidateAll overwrites it with 0x40
     * before any pass can run. The bit layout is listed in the comment below, and all reads and
     * writes of this field go through the object lock.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): carTypePmr
        flag 1 (0x2L): carTypeGreen
        flag 2 (0x4L): carTypeMonospace
        flag 3 (0x8L): carTypeBreak
        flag 4 (0x10L): carTypeBerline
        flag 5 (0x20L): carTypeVan
        flag 6 (0x40L): null
    flag mapping end*/
}
