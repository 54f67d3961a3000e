/*
 * Stands for the binding class that the data-binding compiler generates for the layout
 * fragment_loan_offer_declined_error_sheet (named LoanOfferErrorSheetBinding there).
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorio.superapp.R;

/**
 * btnClose and btnDone are typed as View, so any view type in the layout fits; the icon and text
 * must be an ImageView and a TextView.
 */
public class LoanOfferErrorSheetBinding extends PlainBinding {

    public final View btnClose;
    public final View btnDone;
    public final ImageView ivErrorIcon;
    public final TextView tvErrorText;

    public LoanOfferErrorSheetBinding(Object component, View root) {
        super(component, root);
        btnClose = root.findViewById(R.id.btnClose);
        btnDone = root.findViewById(R.id.btnDone);
        ivErrorIcon = root.findViewById(R.id.ivErrorIcon);
        tvErrorText = root.findViewById(R.id.tvErrorText);
    }
}
