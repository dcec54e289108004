/*
 * Turns a layout resource id and an inflated root view into the binding object for that layout,
 * and answers the reverse lookups that the binding runtime makes. getDataBinder first maps the
 * public R.layout id through INTERNAL_LAYOUT_ID_LOOKUP to a small local constant. It then checks
 * the root view's tag before constructing BottomSheetBindingImpl or VehicleButtonBindingImpl.
 * getLayoutId and convertBrIdToString read two fixed tables held in nested classes.
 * collectDependencies adds one more mapper from the androidx base adapters library, so a merged
 * mapper consults that one as well.
 */
package com.welremex.tessa.demo;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.welremex.tessa.demo.databinding.BottomSheetBindingImpl;
import com.welremex.tessa.demo.databinding.VehicleButtonBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the app's data binding layouts to their binding classes. A view is bound only when its
 * root tag is the one the processed layout carries (layout/NAME_0).
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can
   * only mean that the layout is not one of these.
   */
  private static final int LAYOUT_BOTTOMSHEET = 1;

  private static final int LAYOUT_VEHICLEBUTTON = 2;

  /**
   * The capacity of 2 matches the two entries put in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.bottom_sheet, LAYOUT_BOTTOMSHEET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.vehicle_button, LAYOUT_VEHICLEBUTTON);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, a layout id from another library gives 0 here, the branch is skipped, and null
    // is returned so the merged mapper can ask its other mappers.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A layout id that is known but comes with an untagged view is treated as an error, not as a
      // miss.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_BOTTOMSHEET: {
          // The tag must match exactly. A view of this layout id carrying any other tag gets an
          // IllegalArgumentException that shows the tag it received.
          if ("layout/bottom_sheet_0".equals(tag)) {
            return new BottomSheetBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for bottom_sheet is invalid. Received: " + tag);
        }
        case  LAYOUT_VEHICLEBUTTON: {
          if ("layout/vehicle_button_0".equals(tag)) {
            return new VehicleButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for vehicle_button is invalid. Received: " + tag);
        }
      }
    }
    // Null tells the caller that this mapper does not know the layout id.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No data binding layout of the app has a <merge> root.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Null and unknown tags both give 0. For example, "layout/vehicle_button_0" gives
    // R.layout.vehicle_button.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids 0 to 2 give the names that match the BR constants, and any other id gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * The JVM fills this table only when the class is first used, which happens on the first
   * convertBrIdToString call.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "img");
      sKeys.put(2, "txt");
    }
  }

  /**
   * The keys are the same tag strings that getDataBinder checks, so the two lookups agree on which
   * tags are valid.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/bottom_sheet_0", R.layout.bottom_sheet);
      sKeys.put("layout/vehicle_button_0", R.layout.vehicle_button);
    }
  }
}
