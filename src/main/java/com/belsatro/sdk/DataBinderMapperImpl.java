/*
 * Data binding mapper that binds no layouts of its own. getDataBinder never returns a binding,
 * getLayoutId finds no layout, and collectDependencies passes lookups on to the base adapters
 * mapper. BR id 0 is the only id it can name.
 */
package com.belsatro.sdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Empty, so get returns 0 for every layout id and the tag checks below never throw.
     */
    public static final SparseIntArray tagRequiredLayouts = new SparseIntArray(0);

    @Override
    public final List collectDependencies() {
        ArrayList result = new ArrayList(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
            View view, int layoutId) {
        if (tagRequiredLayouts.get(layoutId) > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
            View[] view, int layoutId) {
        // A null or empty array returns before view[0] is read.
        if (view == null || view.length == 0) {
            return null;
        }
        if (tagRequiredLayouts.get(layoutId) > 0) {
            Object tag = view[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public final int getLayoutId(String tag) {
        // A null tag gives 0; with the lookup map empty, every other tag gives 0 as well.
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        if (tmpVal == null) {
            return 0;
        }
        return tmpVal.intValue();
    }

    @Override
    public final String convertBrIdToString(int localId) {
        // Only id 0 maps to "_all"; any other id returns null.
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    public static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(1);

        static {
            sKeys.put(0, "_all");
        }

        private InnerBrLookup() {
        }
    }

    public static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);

        private InnerLayoutIdLookup() {
        }
    }
}
