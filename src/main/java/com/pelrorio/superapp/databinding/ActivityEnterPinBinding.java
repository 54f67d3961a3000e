/*
 * Stands for the binding class that the data-binding compiler generates for activity_enter_pin:
 * its views, and the layout's bindings of the PIN field's text to viewModel.pin and of the login
 * button's click to viewModel.onSubmit.
 */
package com.pelrorio.superapp.databinding;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.pelrorio.superapp.R;
import com.pelrorio.superapp.activities.enterpin.EnterPinModel;
import com.pelrorio.superapp.activities.enterpin.EnterPinViewModel;

/**
 * Unlike the other PlainBinding classes, it sets up two listeners in its constructor that forward
 * to viewModel. PlainBinding's empty executeBindings means nothing is written back, so a change to
 * the pin value never reaches mpinEdit.
 */
public class ActivityEnterPinBinding extends PlainBinding {
    public final View bannerMain;
    public final View bannerBiometric;
    public final View constraintLayout;
    public final View constraintLayoutBiometric;
    public final View linearFingerprint;
    /**
     * A PinEntryEditText from com.alimuzaffar.lib.pin, which takes the TextWatcher below as a
     * TextView does.
     */
    public final PinEntryEditText mpinEdit;
    public final Button loginBtn;
    public final TextView btnSwitchAcc;
    public final ImageView imgEye;
    public final ImageView imgFingerprint;
    public final TextView txtFingerprint;
    public final TextView txtForgotPin;
    public final CompoundButton fingerPrintToggle;
    public final TextView txtSetPin;
    /**
     * Null until setViewModel; both listeners check it, so typing or a tap before then is dropped.
     */
    private EnterPinViewModel viewModel;
    private EnterPinModel enterPinModel;

    /**
     * Looks up every view before adding listeners, since both listeners are attached to fields set
     * above.
     */
    public ActivityEnterPinBinding(Object component, View root) {
        super(component, root);
        bannerMain = root.findViewById(R.id.bannerMain);
        bannerBiometric = root.findViewById(R.id.bannerBiometric);
        constraintLayout = root.findViewById(R.id.constraintLayout);
        constraintLayoutBiometric = root.findViewById(R.id.constraintLayoutBiometric);
        linearFingerprint = root.findViewById(R.id.linearFingerprint);
        mpinEdit = root.findViewById(R.id.mpinEdit);
        loginBtn = root.findViewById(R.id.loginBtn);
        btnSwitchAcc = root.findViewById(R.id.btnSwitchAcc);
        imgEye = root.findViewById(R.id.imgEye);
        imgFingerprint = root.findViewById(R.id.imgFingerprint);
        txtFingerprint = root.findViewById(R.id.txtFingerprint);
        txtForgotPin = root.findViewById(R.id.txtForgotPin);
        fingerPrintToggle = root.findViewById(R.id.fingerPrintToggle);
        txtSetPin = root.findViewById(R.id.txtSetPin);
        mpinEdit.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged does work; TextWatcher requires the other two callbacks.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (viewModel != null) {
                    // Copies the whole field text on each edit: typing 1 then 2 sets "1" then
                    // "12". Watcher callbacks run on the main thread, which LiveData.setValue
                    // requires.
                    viewModel.getPin().setValue(s.toString());
                }
            }
        });
        loginBtn.setOnClickListener(v -> {
            if (viewModel != null) {
                // Passes the tapped button as the View argument.
                viewModel.onSubmit(v);
            }
        });
    }

    /**
     * Takes effect at once, since the listeners read the field at each event; passing null stops
     * forwarding.
     */
    public void setViewModel(EnterPinViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setEnterPinModel(EnterPinModel enterPinModel) {
        this.enterPinModel = enterPinModel;
    }
}
