/*
 * Shows a full-screen translucent dialog with four circular buttons for choosing a blur opacity of
 * 25%, 50%, 75% or 100%. The caller stores the current opacity with setOpacity and a listener with
 * addBlurSettingOnChange before the view is built. onCreateView then wires the buttons, and init
 * highlights the button whose range holds the stored opacity. A tap on an unselected button makes
 * it the only selected one and reports that button's fixed opacity to the listener. A tap on the
 * backdrop dismisses the dialog, and taps on the dialog body are ignored.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.view.MXCircleTextButton;

import java.util.ArrayList;

public class MXBlurSettingDialogFragment extends DialogFragment implements View.OnClickListener {

    View _backgroundView;
    View _dialogView;

    MXCircleTextButton _button1;
    MXCircleTextButton _button2;
    MXCircleTextButton _button3;
    MXCircleTextButton _button4;
    ArrayList<MXCircleTextButton> _buttonList;

    /**
     * Stays 0 if setOpacity is never called, so init then selects the 25% button.
     */
    float _opacity;
    MXBlurSettingListener _delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent, no-title fullscreen theme lets backgroundView fill the screen, so a tap
        // anywhere outside the dialog body reaches onClick and dismisses.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mx_blur_setting_layout, container, false);

        _backgroundView = view.findViewById(R.id.backgroundView);
        _backgroundView.setOnClickListener(this);

        _dialogView = view.findViewById(R.id.dialogView);
        // Gives taps on the dialog body their own branch in onClick, which returns without doing
        // anything.
        _dialogView.setOnClickListener(this);

        _buttonList = new ArrayList<MXCircleTextButton>();

        int resID = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_text_normal_color);
        int textColor = getResources().getColor(resID);

        _button1 = (MXCircleTextButton)view.findViewById(R.id.button1);
        _button1.setText("25%");
        _button1.setTextColor(textColor);
        _button1.setOnClickListener(this);

        _button2 = (MXCircleTextButton)view.findViewById(R.id.button2);
        _button2.setText("50%");
        _button2.setTextColor(textColor);
        _button2.setOnClickListener(this);

        _button3 = (MXCircleTextButton)view.findViewById(R.id.button3);
        _button3.setText("75%");
        _button3.setTextColor(textColor);
        _button3.setOnClickListener(this);

        _button4 = (MXCircleTextButton)view.findViewById(R.id.button4);
        _button4.setText("100%");
        _button4.setTextColor(textColor);
        _button4.setOnClickListener(this);

        _buttonList.add(_button1);
        _buttonList.add(_button2);
        _buttonList.add(_button3);
        _buttonList.add(_button4);

        init();

        return view;
    }

    /**
     * Each button covers the range up to its label. For example, 0.4 falls in (0.25, 0.5] and
     * selects the 50% button. Zero or negative values select 25%, and anything above 0.75,
     * including values over 1, selects 100%.
     */
    void init() {
        if(_opacity <= 0.25f) {
            _button1.setSelected(true);
        }
        else if(_opacity > 0.25f && _opacity <= 0.5f) {
            _button2.setSelected(true);
        }
        else if(_opacity > 0.5f && _opacity <= 0.75f) {
            _button3.setSelected(true);
        }
        else {
            _button4.setSelected(true);
        }
    }

    /**
     * Read only by init during onCreateView, so it must be set before the view is created; later
     * calls do not move the highlight.
     */
    public void setOpacity(float opacity) {
        _opacity = opacity;
    }

    public void onClick(View view) {
        if(view.equals(_backgroundView)) {
            dismiss();
            return;
        }
        else if(view.equals(_dialogView)) {
            return;
        }

        // Any view other than the backdrop or the body is taken to be one of the four buttons.
        MXCircleTextButton button = (MXCircleTextButton)view;
        // Tapping the already selected button neither changes the selection nor notifies the
        // listener.
        if(button.isSelected()) {
            return;
        }

        for(MXCircleTextButton b : _buttonList) {
            b.setSelected(false);
        }
        button.setSelected(true);

        if(_delegate != null) {
            // Stays 0 only if the clicked view matched none of the four buttons.
            float opacity = 0f;

            if(view.equals(_button1)) {
                opacity = 0.25f;
            }
            else if(view.equals(_button2)) {
                opacity = 0.5f;
            }
            else if(view.equals(_button3)) {
                opacity = 0.75f;
            }
            else if(view.equals(_button4)) {
                opacity = 1.0f;
            }

            _delegate.onBlurChanged(this, opacity);
        }
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void addBlurSettingOnChange(MXBlurSettingListener delegate) {
        _delegate = delegate;
    }

    public interface MXBlurSettingListener {
        void onBlurChanged(DialogFragment fragment, float opacity);
    }

}
