/*
 * Implements the vehicle card binding with a dirty-flag bitmask. Setters store the value, set a
 * bit, notify observers and request a rebind; executeBindings later copies only the changed values
 * into the views. The constructor maps the view slots, clears their locating tags and calls
 * invalidateAll, so the first pass writes both image and text. Every read and write of mDirtyFlags
 * is done while synchronized on this.
 */
package com.welremex.tessa.demo.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welremex.tessa.demo.BR;
import com.welremex.tessa.demo.R;

/**
 * Binds a vehicle_button card across 6 view slots: the root (tag layout/vehicle_button_0), the
 * image and text tagged binding_1 and binding_2, and the three views mapped by id. Setting txt or
 * img marks its flag and schedules a pass that writes it into the matching view.
 */
public class VehicleButtonBindingImpl extends VehicleButtonBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 3 to 5 are found by view id rather than by tag. Their indexes must match the casts
        // in the private constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.car_type, 3);
        sViewsWithIds.put(R.id.car_type_check, 4);
        sViewsWithIds.put(R.id.green_img, 5);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public VehicleButtonBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private VehicleButtonBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[5]
            );
        // Clears the tags the layout used to locate these views during mapping.
        this.carTypeImg.setTag(null);
        this.carTypeTxt.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 is covered by both masks in executeBindings (0x5 and 0x6), so this
                // single bit marks image and text dirty. It also replaces the all-ones start value
                // of mDirtyFlags, which Java's field initializer sets before the constructor body
                // runs.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // An unknown id returns false without touching the bitmask. A value of the wrong type for
        // img or txt fails the cast with ClassCastException.
        if (BR.img == variableId) {
            setImg((Drawable) variable);
        }
        else if (BR.txt == variableId) {
            setTxt((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setImg(@Nullable Drawable Img) {
        this.mImg = Img;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.img);
        super.requestRebind();
    }
    public void setTxt(@Nullable String Txt) {
        this.mTxt = Txt;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.txt);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the local field count is 0), so there is never a
        // change to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are taken and reset in one locked step. A setter running after this sets a
        // fresh bit and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Drawable img = mImg;
        String txt = mTxt;

        // Example: after only setTxt the flags are 0x2. Since 0x2 & 0x5 is 0, the image is left
        // alone; since 0x2 & 0x6 is nonzero, the text is written.
        if ((dirtyFlags & 0x5L) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.carTypeImg, img);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.carTypeTxt, txt);
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): img
        flag 1 (0x2L): txt
        flag 2 (0x4L): null
    flag mapping end*/
}
