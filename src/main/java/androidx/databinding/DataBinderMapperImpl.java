/*
 * Stands for the class that the data-binding compiler generates, which no build step here runs:
 * it maps each data-binding layout of the app to its binding class. DataBindingUtil creates it.
 */
package androidx.databinding;

import android.view.View;

import com.pelrorio.superapp.R;
import com.pelrorio.superapp.databinding.ActivityEditUserBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_edit_user: return new ActivityEditUserBinding(component, view);
            default:
                return null;
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only merge layouts bind several root views, and the app has none.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
