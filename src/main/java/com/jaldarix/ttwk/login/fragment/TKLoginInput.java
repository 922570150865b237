/*
 * The user asks for an SMS code for the typed number, then submits the number and the code.
 * Success or cancel is reported to the delegate. Asking for a code disables the code button until
 * the request fails or a 60-step countdown, driven by a TKTimer's idle callback, runs out. Only
 * one timer exists per view: later countdowns reuse it, and onDestroyView stops it.
 */
package com.jaldarix.ttwk.login.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKLoginFragment;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.base.TKTimer;
import com.jaldarix.ttwk.net.MlUserSms_C;
import com.jaldarix.ttwk.net.MlUserSms_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;

/**
 * The first login screen: a phone number and the SMS code sent to it. The server checks both.
 */
public class TKLoginInput extends TKLoginFragment {
    /**
     * Number of ticks the code button stays disabled after the server accepts a code request.
     */
    private static final int CODE_WAIT_SECONDS = 60;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.tklogin_input, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up once and kept for the click handlers and the countdown timer.
        _phoneET = (EditText)view.findViewById(R.id.phoneET);
        _codeET = (EditText)view.findViewById(R.id.codeET);
        _codeBTN = (Button)view.findViewById(R.id.codeBTN);

        getTitleBar().setTitle(R.string.login_title);
        getTitleBar().setLeftButtonTitle(R.string.btn_cancel);
        getTitleBar().getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDelegate().FragmentCancel(TKLoginInput.this);
            }
        });
        _codeBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickCode();
            }
        });
        view.findViewById(R.id.loginBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickLogin();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer so its callback no longer writes to this view's button. Clearing the
        // field lets a recreated view start a fresh timer.
        if (_codeTimer != null) {
            _codeTimer.stop();
            _codeTimer = null;
        }
    }

    //
    // 事件
    //
    private void eventClickCode() {
        MlUserSms_C c = new MlUserSms_C();
        c.setPhone(_phoneET.getText().toString());
        // Disabled before sending so repeated taps cannot ask for several codes. On success it
        // stays disabled until the countdown ends.
        _codeBTN.setEnabled(false);
        netSend(TKNetwork.URI_USER_SMS, c, TKNetwork.TokenUse.NoNeed, MlUserSms_S.class, new TKNetwork.RecvListener() {
            @Override
            public void onCompletion(TKError error, TKNwModel.Response resObj) {
                // A null error means the server accepted the request.
                if (error == null) {
                    startCodeCountdown();
                } else {
                    _codeBTN.setEnabled(true);
                    TKEngine.toastError(getContext(), error);
                }
            }
        });
    }

    private void eventClickLogin() {
        // Stays shown until the login callback dismisses it, on success and failure alike.
        final KProgressHUD hud = KProgressHUD.create(getContext()).
                setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).
                show();
        // The phone number and code are sent exactly as typed, with no trimming.
        TKNetwork.login(this, _phoneET.getText().toString(), _codeET.getText().toString(), new TKNetwork.LoginListener() {
            @Override
            public void onCompletion(TKError error, boolean isNew) {
                hud.dismiss();
                if (error == null) {
                    getDelegate().FragmentSuccess(TKLoginInput.this);
                } else {
                    TKEngine.toastError(getContext(), error);
                }
            }
        });
    }

    //
    // 辅助
    //
    /**
     * The code button stays disabled, showing the seconds left, until another code may be asked for.
     * The timer is stopped only with the view: a timer may not remove itself inside idle(), because
     * TKApplication's tick is then iterating the timer list.
     */
    private void startCodeCountdown() {
        _codeSecondsLeft = CODE_WAIT_SECONDS;
        _codeBTN.setText(getString(R.string.login_code_countdown, _codeSecondsLeft));
        // An existing timer is reused: resetting the counter above is enough to restart it, so a
        // second request never adds a second timer.
        if (_codeTimer != null) {
            return;
        }
        _codeTimer = new TKTimer(1000) {
            @Override
            public void idle() {
                // After reaching zero, the timer keeps firing but does nothing until the counter
                // is set again.
                if (_codeSecondsLeft <= 0) {
                    return;
                }
                _codeSecondsLeft--;
                // Example: starting from 60, the first tick shows 59, and the sixtieth restores
                // the label and re-enables the button.
                if (_codeSecondsLeft > 0) {
                    _codeBTN.setText(getString(R.string.login_code_countdown, _codeSecondsLeft));
                } else {
                    _codeBTN.setText(R.string.login_get_code);
                    _codeBTN.setEnabled(true);
                }
            }
        };
    }

    private EditText _phoneET;
    private EditText _codeET;
    private Button _codeBTN;
    /**
     * Null until the first accepted code request, and null again once the view is destroyed.
     */
    private TKTimer _codeTimer;
    /**
     * Ticks still to wait; zero or less means the button is usable.
     */
    private int _codeSecondsLeft;
}
