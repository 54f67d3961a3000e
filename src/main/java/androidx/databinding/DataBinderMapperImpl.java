/*
 * Stands for the class that the data-binding compiler generates, which no build step here runs:
 * it maps each data-binding layout of the app to its binding class. DataBindingUtil creates it.
 */
package androidx.databinding;

import android.view.View;

import com.pelrorio.superapp.R;
import com.pelrorio.superapp.databinding.ActivityEnterPinBinding;
import com.pelrorio.superapp.databinding.ActivityRegisterBinding;
import com.pelrorio.superapp.databinding.ActivityAddOutletBinding;
import com.pelrorio.superapp.databinding.ActivityLocationMapBinding;
import com.pelrorio.superapp.databinding.PopupDialogBinding;
import com.pelrorio.superapp.databinding.LoanOfferErrorSheetBinding;
import com.pelrorio.superapp.databinding.NewTransansactionSummaryListItemBinding;
import com.pelrorio.superapp.databinding.NewTransansactionSummaryListItemDashboardBinding;
import com.pelrorio.superapp.databinding.ActivityEditUserBinding;

/**
 * DataBindingUtil asks this mapper for a binding by layout id. Every method here answers from a
 * fixed table or a constant and keeps no state.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Each case builds the binding from the single inflated root view and the given component.
        // A binding class need not share its layout's name: register_login_activity gives
        // ActivityRegisterBinding, and fragment_loan_offer_declined_error_sheet gives
        // LoanOfferErrorSheetBinding.
        switch (layoutId) {
            case R.layout.activity_enter_pin:
                return new ActivityEnterPinBinding(component, view);
            case R.layout.register_login_activity:
                return new ActivityRegisterBinding(component, view);
            case R.layout.activity_add_outlet:
                return new ActivityAddOutletBinding(component, view);
            case R.layout.activity_location_map:
                return new ActivityLocationMapBinding(component, view);
            case R.layout.popup_dialog:
                return new PopupDialogBinding(component, view);
            case R.layout.new_transansaction_summary_list_item:
                return new NewTransansactionSummaryListItemBinding(component, view);
            case R.layout.new_transansaction_summary_list_item_dashboard:
                return new NewTransansactionSummaryListItemDashboardBinding(component, view);
            case R.layout.fragment_loan_offer_declined_error_sheet:
                return new LoanOfferErrorSheetBinding(component, view);
            case R.layout.activity_edit_user: return new ActivityEditUserBinding(component, view);
            // Any layout id not listed here yields null rather than an exception, including a
            // layout inflated without data binding.
            default:
                return null;
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only merge layouts bind several root views, and the app has none.
        return null;
    }

    /**
     * Every tag gives 0, so no layout is ever found from a view's tag string.
     */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    /**
     * Every id gives null, so this mapper returns a name for none of them.
     */
    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
