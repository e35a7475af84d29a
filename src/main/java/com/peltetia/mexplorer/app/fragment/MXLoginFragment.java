/*
 * Builds a login screen with two modes: normal, where the user types a user name and password, and
 * guest, where a tester name is sent with the configured default credentials. All fields are
 * prefilled from the shared MXConfigs instance. The fragment listens to its own radio buttons,
 * text fields and login button, and every text edit or mode switch reruns the login-button enable
 * check. Pressing login runs an authentication connection and then, only after it succeeds, a
 * host-lookup connection. A failure at either step shows an alert, and a full success tells the
 * hosting MXCreateSessionActivity that login finished, with lockButtons disabling the controls in
 * between.
 */
package com.peltetia.mexplorer.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXAuthenticateConnection;
import com.peltetia.mexplorer.network.connection.MXGetMeXplorerHostConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

/**
 * Acts as its own listener for checks, clicks, editor actions and text edits, so each callback
 * tells its sources apart by comparing the view argument against the stored fields.
 */
public class MXLoginFragment extends MXBaseFragment implements View.OnClickListener,
                                                               CompoundButton.OnCheckedChangeListener,
                                                               TextView.OnEditorActionListener,
                                                               TextWatcher {
    Button _loginButton;

    LinearLayout _qTestView;
    LinearLayout _guessView;

    RadioButton _qTestButton;
    RadioButton _guestButton;

    EditText _qTestHostEditText;
    EditText _qTestUserEditText;
    EditText _qTestPassEditText;
    EditText _guestNameEditText;

    TextView _qTestLabel;
    TextView _guestLabel;

    ProgressBar _loginIndicator;

    /**
     * Decides which fields the enable check reads and which credentials onClick sends;
     * onCreateView overwrites it from configs, and each radio switch overwrites it again.
     */
    MXEnum.MXLoginMode _loginMode = MXEnum.MXLoginMode.MXLoginModeNormal;

    /**
     * Holds the user name from normal mode, saved on each switch to guest mode so switching back
     * can restore it; stays null until the first switch to guest mode.
     */
    String lastSaveUsername;



    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.mx_login_fragment_layout, container ,false);

        // prefill username/password with some configs
        MXConfigs configs = MXConfigs.sharedInstance();
        String userName = configs.getqTestUsername();
        String password = configs.getqTestPassword();
        String tester = configs.getTesterName();
        // This configured mode is forced to normal below when guest mode is disabled.
        _loginMode = configs.getLoginMode();

        // set up two view depends on login mode
        _qTestView = (LinearLayout) _rootView.findViewById(R.id.qTestView);
        _guessView = (LinearLayout) _rootView.findViewById(R.id.guessView);

        _qTestButton = (RadioButton) _rootView.findViewById(R.id.qTestButton);
        _qTestButton.setOnCheckedChangeListener(this);

        _guestButton = (RadioButton) _rootView.findViewById(R.id.guestButton);
        _guestButton.setOnCheckedChangeListener(this);

        _qTestHostEditText = (EditText)_rootView.findViewById(R.id.qTestHostEditText);

        String host = MXConfigs.sharedInstance().getqTestHost();

        // A null or empty configured host leaves the field blank.
        if (TextUtils.isEmpty(host)) {
            _qTestHostEditText.setText("");
        } else {
            _qTestHostEditText.setText(host);
        }

        // when guest mode is disabled, there is no login guess option and host url field is editable
        if (!configs.isGuessModeEnable()) {
            // there is not guess section
            // host url can be edited
            _loginMode = MXEnum.MXLoginMode.MXLoginModeNormal;
            // Without guest mode, the guest choice is disabled and hidden, and the host field
            // becomes editable with the same watcher and editor listener as the credential fields.
            _guestButton.setEnabled(false);
            _guessView.setVisibility(View.GONE);
            _qTestHostEditText.setEnabled(true);
            _qTestHostEditText.addTextChangedListener(this);
            _qTestHostEditText.setOnEditorActionListener(this);

        } else {
            // With guest mode on, the host is fixed: the field is disabled and greyed with the
            // theme's disabled text colour.
            _qTestHostEditText.setEnabled(false);
            final int disableTextColor = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_text_disable_color);
            _qTestHostEditText.setTextColor(getResources().getColor(disableTextColor));
        }

        _qTestUserEditText = (EditText)_rootView.findViewById(R.id.qTestUserEditText);
        _qTestUserEditText.addTextChangedListener(this);
        _qTestUserEditText.setOnEditorActionListener(this);



        _qTestPassEditText = (EditText)_rootView.findViewById(R.id.qTestPassEditText);
        _qTestPassEditText.addTextChangedListener(this);
        _qTestPassEditText.setOnEditorActionListener(this);

        _guestNameEditText = (EditText)_rootView.findViewById(R.id.guestNameEditText);
        _guestNameEditText.addTextChangedListener(this);
        _guestNameEditText.setOnEditorActionListener(this);

        _qTestLabel = (TextView)_rootView.findViewById(R.id.qTestLabel);
        _guestLabel = (TextView)_rootView.findViewById(R.id.guestLabel);

        _loginIndicator = (ProgressBar)_rootView.findViewById(R.id.loginIndicator);

        _loginButton = (Button)_rootView.findViewById(R.id.loginBtn);
        // Starts disabled; updateLoginButtonState at the end sets the real state once all fields
        // are filled.
        _loginButton.setEnabled(false);
        _loginButton.setOnClickListener(this);

        // These run after the text listeners are attached, so each setText fires onTextChanged and
        // reruns the enable check.
        _qTestUserEditText.setText(userName);
        _qTestPassEditText.setText(password);
        _guestNameEditText.setText(tester);

        // set default option
        if (_loginMode == MXEnum.MXLoginMode.MXLoginModeNormal) {
            // Checking a button fires onCheckedChanged, which applies that mode's visibility,
            // colours and user name. For example, guest mode from configs hides the password field
            // and replaces the user name with the default one, saving the configured name in
            // lastSaveUsername.
            _qTestButton.setChecked(true);
        } else {
            _guestButton.setChecked(true);
        }

        // Both calls need the fields and the hosting activity to be set up already.
        updateHeaderBarButton();
        updateLoginButtonState();

        return _rootView;
    }


    /**
     * Close button
     */
    void updateHeaderBarButton(){
        // The cast means this fragment only works inside MXCreateSessionActivity; the left button
        // gets a theme-dependent close image, and the title and right button are hidden.
        MXCreateSessionActivity activity = (MXCreateSessionActivity)getActivity();


        activity.transparentTitleBar();
        // according to current color schema, the color may be different
        int closeBtnRes = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_btn_close);

        // Customize Button.
        activity.getLeftButton().setVisibility(View.VISIBLE);
        activity.getLeftButton().setBackgroundResource(closeBtnRes);

        activity.getTitleTextView().setVisibility(View.GONE);
        activity.getRightButton().setVisibility(View.GONE);
    }




    /**
     * Enables login only when the current mode's fields are non-empty: normal needs both user name
     * and password, guest needs only the tester name. Whitespace counts as content, because
     * TextUtils.isEmpty checks only for null or zero length. Example: user "a" with an empty
     * password gives a disabled button.
     */
    private void updateLoginButtonState() {
        if (_loginMode == MXEnum.MXLoginMode.MXLoginModeNormal) {

            if ((TextUtils.isEmpty(_qTestUserEditText.getText())
                    || TextUtils.isEmpty(_qTestPassEditText.getText()))){
                _loginButton.setEnabled(false);
            } else {
                _loginButton.setEnabled(true);
            }
        } else {
            if (TextUtils.isEmpty(_guestNameEditText.getText())) {
                _loginButton.setEnabled(false);
            } else {
                _loginButton.setEnabled(true);
            }

        }
    }


    /**
     *  switch between different login mode
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking also fires this callback and is ignored, so each switch is handled once, by
        // the newly checked button.
        if (!isChecked) {
            return;
        }
        if (_qTestButton.equals(buttonView)) {
            hideKeyboard();
            _loginMode = MXEnum.MXLoginMode.MXLoginModeNormal;
            _qTestUserEditText.setEnabled(true);
            _qTestPassEditText.setVisibility(View.VISIBLE);
            _guestNameEditText.setVisibility(View.GONE);
            // Unchecking the other button re-enters this method with isChecked false, which
            // returns at once.
            _guestButton.setChecked(false);


            final int enableTextColor = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_text_normal_color);
            final int disableTextColor = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_text_disable_color);

            _qTestLabel.setTextColor(getResources().getColor(enableTextColor));
            _guestLabel.setTextColor(getResources().getColor(disableTextColor));

            // Restores the user name saved when guest mode was chosen, or the configured one if
            // none was saved or it was empty.
            if(TextUtils.isEmpty(lastSaveUsername)){
                _qTestUserEditText.setText(MXConfigs.sharedInstance().getqTestUsername());
            }else{
                _qTestUserEditText.setText(lastSaveUsername   );
            }

            _qTestUserEditText.setTextColor(getResources().getColor(enableTextColor));

        } else if (_guestButton.equals(buttonView)) {
            hideKeyboard();
            _loginMode = MXEnum.MXLoginMode.MXLoginModeGuess;
            _qTestUserEditText.setEnabled(false);
            _qTestPassEditText.setVisibility(View.GONE);
            _guestNameEditText.setVisibility(View.VISIBLE);
            _qTestButton.setChecked(false);


            final int enableTextColor = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_text_normal_color);
            final int disableTextColor = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_text_disable_color);

            _qTestLabel.setTextColor(getResources().getColor(disableTextColor));
            _guestLabel.setTextColor(getResources().getColor(enableTextColor));

            // Saves what was typed before overwriting the field with the default guest user name,
            // which stays shown but disabled and greyed.
            lastSaveUsername =  _qTestUserEditText.getText().toString();
            _qTestUserEditText.setText(MXConfigs.sharedInstance().getqTestDefaultUsername());
            _qTestUserEditText.setTextColor(getResources().getColor(disableTextColor));
        }

        // Rechecks after the swap, because the new mode reads different fields.
        updateLoginButtonState();
    }


    @Override
    public void onClick(View v) {
        if (v.equals(_loginButton)) {

            hideKeyboard();

            String userName = null;
            String password = null;
            String tester = null;

            MXConfigs configs = MXConfigs.sharedInstance();


            // Stores the shown host text in configs before the connections are created.
            if (_qTestHostEditText.getVisibility() == View.VISIBLE) {
                configs.setqTestHost(_qTestHostEditText.getText().toString());
            }

            // Normal mode sends the typed credentials and reuses the user name as the tester name;
            // guest mode sends the configured default credentials with the typed tester name.
            if (_loginMode == MXEnum.MXLoginMode.MXLoginModeNormal) {
                userName = _qTestUserEditText.getText().toString();
                password = _qTestPassEditText.getText().toString();
                tester = userName;
            } else {
                userName = configs.getqTestDefaultUsername();
                password = configs.getqTestDefaultPassword();
                tester = _guestNameEditText.getText().toString();
            }


            // Locks the controls before starting, so the login button can't be tapped again while
            // this login runs.
            lockButtons(true);

            MXAuthenticateConnection authenticateTask = new MXAuthenticateConnection(userName, password, tester, _loginMode,
                    new MXNetworkActionListener() {
                        @Override
                        public void onNetworkTaskFailed(MXNetworkConnection connection, Object data) {
                        /* failed reason */
                            if (getActivity() == null) return;
                            // The failure data is cast to String for the alert text; a value of
                            // another type would throw ClassCastException here.
                            final String failMessage = (String) data;
                            // The alert is posted to the UI thread, and the controls are unlocked
                            // so the user can try again.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MXAlertUtils.alertWithMessage(getActivity(), failMessage);
                                    lockButtons(false);
                                }
                            });
                        }

                        @Override
                        public void onNetworkTaskSucceeded(MXNetworkConnection connection, Object data) {
                            // once authentication success, we may get the host for meXplorer,
                            // then notify activity to update this view
                            MXGetMeXplorerHostConnection getMeXplorerHostTask = new MXGetMeXplorerHostConnection(new MXNetworkActionListener() {
                                @Override
                                public void onNetworkTaskFailed(MXNetworkConnection connection, Object data) {
                                    if (getActivity() == null) return;
                                    final String failMessage = (String) data;

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MXAlertUtils.alertWithMessage(getActivity(), failMessage);
                                            lockButtons(false);
                                        }
                                    });

                                }

                                @Override
                                public void onNetworkTaskSucceeded(MXNetworkConnection connection, Object data) {
                                    // A reply after the user left the screen is dropped.
                                    if (getActivity() == null) return;

                                    // Unlocks the controls before notifying the activity that
                                    // login finished.
                                    lockButtons(false);

                                    // call MXCreateSessionActivity to notify login finish
                                    MXCreateSessionActivity cssActivity  = (MXCreateSessionActivity)getActivity();
                                    cssActivity.didLoginFinished();
                                }
                            });

                            getMeXplorerHostTask.execute();
                        }
                    });


            // Starts authentication; nothing after this line waits for it, as all results arrive
            // through the listeners above.
            authenticateTask.execute();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit in any watched field reruns the enable check, so the button follows the
        // fields as the user types.
        updateLoginButtonState();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    /**
     * Moves focus from host to user to password on Next, and hides the keyboard on Done from the
     * password or tester-name field. Always returns false, so the action is not consumed and the
     * system still applies its default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Kept apart from the chain below; the two can't both match, since each needs a different
        // view.
        if (v.equals(_qTestHostEditText) && actionId == EditorInfo.IME_ACTION_NEXT) {
            _qTestUserEditText.requestFocus();
        }

        if (v.equals(_qTestUserEditText) && actionId == EditorInfo.IME_ACTION_NEXT) {
            _qTestPassEditText.requestFocus();
        } else if (v.equals(_qTestPassEditText) && actionId == EditorInfo.IME_ACTION_DONE) {
            MXUtils.hideKeyboard(getActivity(), _qTestPassEditText);
        } else if (v.equals(_guestNameEditText) && actionId == EditorInfo.IME_ACTION_DONE) {
            MXUtils.hideKeyboard(getActivity(), _guestNameEditText);
        }
        return false;
    }

    @Override
    public void hideKeyboard(){
        // Hides the keyboard for each of the four fields, since any of them may hold focus.
        MXUtils.hideKeyboard(getActivity(), _qTestHostEditText);
        MXUtils.hideKeyboard(getActivity(), _guestNameEditText);
        MXUtils.hideKeyboard(getActivity(), _qTestPassEditText);
        MXUtils.hideKeyboard(getActivity(), _qTestUserEditText);

    }


    /**
     * Safe to call from any thread, because all view changes are posted to the UI thread. The
     * login button is enabled whenever unlocked, whatever the field contents; the guest choice
     * only while guest mode is enabled.
     */
    void lockButtons(final Boolean locked) {
        // True disables login and both mode buttons and shows an indeterminate spinner; false
        // reverses this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _loginButton.setEnabled(!locked);

                _qTestButton.setEnabled(!locked);
                _guestButton.setEnabled(!locked && MXConfigs.sharedInstance().isGuessModeEnable());

                if (locked) {
                    _loginIndicator.setVisibility(View.VISIBLE);
                    _loginIndicator.setIndeterminate(true);
                } else {
                    // INVISIBLE rather than GONE keeps the spinner's space, so the layout does not
                    // shift when it hides.
                    _loginIndicator.setVisibility(View.INVISIBLE);
                    _loginIndicator.setIndeterminate(false);
                }
            }
        } );
    }

}
