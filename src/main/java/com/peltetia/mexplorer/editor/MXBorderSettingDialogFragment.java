/*
 * Shows a full-screen translucent dialog with a four-by-four grid of circular line buttons. Each
 * row is one color (red, yellow, blue, gray) and each column is one border width: 2, 4, 6 or 8 dp
 * converted to pixels. The caller passes the current width and color through setBorder and a
 * listener through addBorderSettingOnChange before the view is built. onCreateView resolves the
 * colors and configures all sixteen buttons, then init highlights the button matching the stored
 * color and width. A tap on an unselected button makes it the only selected one and reports that
 * button's own width and color. A tap on the backdrop dismisses the dialog, and taps on the dialog
 * body are ignored.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXCircleLineButton;

import java.util.ArrayList;

public class MXBorderSettingDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * These thresholds are pixel values computed when the fragment is constructed, using the
     * application context from MXApplicationManager. The size given to setBorder must therefore
     * also be in pixels for init to pick the right column.
     */
    float _borderSize1 = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 2.0f);
    float _borderSize2 = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 4.0f);
    float _borderSize3 = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 6.0f);
    float _borderSize4 = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 8.0f);

    View _backgroundView;
    View _dialogView;

    MXCircleLineButton _redButton1;
    MXCircleLineButton _redButton2;
    MXCircleLineButton _redButton3;
    MXCircleLineButton _redButton4;

    MXCircleLineButton _yellowButton1;
    MXCircleLineButton _yellowButton2;
    MXCircleLineButton _yellowButton3;
    MXCircleLineButton _yellowButton4;

    MXCircleLineButton _blueButton1;
    MXCircleLineButton _blueButton2;
    MXCircleLineButton _blueButton3;
    MXCircleLineButton _blueButton4;

    MXCircleLineButton _grayButton1;
    MXCircleLineButton _grayButton2;
    MXCircleLineButton _grayButton3;
    MXCircleLineButton _grayButton4;

    ArrayList<MXCircleLineButton> _buttonList;

    /**
     * Both values are 0 until setBorder is called.
     */
    float _borderSize;
    int _borderColor;

    int _redColor;
    int _yellowColor;
    int _blueColor;
    int _grayColor;

    MXBorderSettingListener _delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mx_border_setting_layout, container, false);

        _backgroundView = view.findViewById(R.id.backgroundView);
        _backgroundView.setOnClickListener(this);

        _dialogView = view.findViewById(R.id.dialogView);
        _dialogView.setOnClickListener(this);

        // The palette colors exist only after this point, so init, which compares _borderColor
        // against them, has to run after these lines.
        _redColor = getActivity().getResources().getColor(R.color.mx_draw_red);
        _yellowColor = getActivity().getResources().getColor(R.color.mx_draw_yellow);
        _blueColor = getActivity().getResources().getColor(R.color.mx_draw_blue);
        _grayColor = getActivity().getResources().getColor(R.color.mx_draw_gray);

        _buttonList = new ArrayList<MXCircleLineButton>();

        // =================== draw red color border line ===================
        _redButton1 = (MXCircleLineButton)view.findViewById(R.id.button1);
        // Within each row the four buttons use _borderSize1 to _borderSize4 from left to right.
        // The layout ids button1 to button16 run row by row: red, yellow, blue, then gray.
        _redButton1.setBorderColor(_redColor);
        _redButton1.setBorderSize(_borderSize1);
        _redButton1.setOnClickListener(this);

        _redButton2 = (MXCircleLineButton)view.findViewById(R.id.button2);
        _redButton2.setBorderColor(_redColor);
        _redButton2.setBorderSize(_borderSize2);
        _redButton2.setOnClickListener(this);

        _redButton3 = (MXCircleLineButton)view.findViewById(R.id.button3);
        _redButton3.setBorderColor(_redColor);
        _redButton3.setBorderSize(_borderSize3);
        _redButton3.setOnClickListener(this);

        _redButton4 = (MXCircleLineButton)view.findViewById(R.id.button4);
        _redButton4.setBorderColor(_redColor);
        _redButton4.setBorderSize(_borderSize4);
        _redButton4.setOnClickListener(this);

        // =================== draw yellow color border line ===================
        _yellowButton1 = (MXCircleLineButton)view.findViewById(R.id.button5);
        _yellowButton1.setBorderColor(_yellowColor);
        _yellowButton1.setBorderSize(_borderSize1);
        _yellowButton1.setOnClickListener(this);

        _yellowButton2 = (MXCircleLineButton)view.findViewById(R.id.button6);
        _yellowButton2.setBorderColor(_yellowColor);
        _yellowButton2.setBorderSize(_borderSize2);
        _yellowButton2.setOnClickListener(this);

        _yellowButton3 = (MXCircleLineButton)view.findViewById(R.id.button7);
        _yellowButton3.setBorderColor(_yellowColor);
        _yellowButton3.setBorderSize(_borderSize3);
        _yellowButton3.setOnClickListener(this);

        _yellowButton4 = (MXCircleLineButton)view.findViewById(R.id.button8);
        _yellowButton4.setBorderColor(_yellowColor);
        _yellowButton4.setBorderSize(_borderSize4);
        _yellowButton4.setOnClickListener(this);

        // =================== draw blue color border line ===================
        _blueButton1 = (MXCircleLineButton)view.findViewById(R.id.button9);
        _blueButton1.setBorderColor(_blueColor);
        _blueButton1.setBorderSize(_borderSize1);
        _blueButton1.setOnClickListener(this);

        _blueButton2 = (MXCircleLineButton)view.findViewById(R.id.button10);
        _blueButton2.setBorderColor(_blueColor);
        _blueButton2.setBorderSize(_borderSize2);
        _blueButton2.setOnClickListener(this);

        _blueButton3 = (MXCircleLineButton)view.findViewById(R.id.button11);
        _blueButton3.setBorderColor(_blueColor);
        _blueButton3.setBorderSize(_borderSize3);
        _blueButton3.setOnClickListener(this);

        _blueButton4 = (MXCircleLineButton)view.findViewById(R.id.button12);
        _blueButton4.setBorderColor(_blueColor);
        _blueButton4.setBorderSize(_borderSize4);
        _blueButton4.setOnClickListener(this);

        // =================== draw gray color border line ===================
        _grayButton1 = (MXCircleLineButton)view.findViewById(R.id.button13);
        _grayButton1.setBorderColor(_grayColor);
        _grayButton1.setBorderSize(_borderSize1);
        _grayButton1.setOnClickListener(this);

        _grayButton2 = (MXCircleLineButton)view.findViewById(R.id.button14);
        _grayButton2.setBorderColor(_grayColor);
        _grayButton2.setBorderSize(_borderSize2);
        _grayButton2.setOnClickListener(this);

        _grayButton3 = (MXCircleLineButton)view.findViewById(R.id.button15);
        _grayButton3.setBorderColor(_grayColor);
        _grayButton3.setBorderSize(_borderSize3);
        _grayButton3.setOnClickListener(this);

        _grayButton4 = (MXCircleLineButton)view.findViewById(R.id.button16);
        _grayButton4.setBorderColor(_grayColor);
        _grayButton4.setBorderSize(_borderSize4);
        _grayButton4.setOnClickListener(this);

        // onClick uses this list only to clear every selection, so the order here does not affect
        // behaviour.
        _buttonList.add(_redButton1);
        _buttonList.add(_redButton2);
        _buttonList.add(_redButton3);
        _buttonList.add(_redButton4);

        _buttonList.add(_yellowButton1);
        _buttonList.add(_yellowButton2);
        _buttonList.add(_yellowButton3);
        _buttonList.add(_yellowButton4);

        _buttonList.add(_blueButton1);
        _buttonList.add(_blueButton2);
        _buttonList.add(_blueButton3);
        _buttonList.add(_blueButton4);

        _buttonList.add(_grayButton1);
        _buttonList.add(_grayButton2);
        _buttonList.add(_grayButton3);
        _buttonList.add(_grayButton4);

        init();

        return view;
    }

    /**
     * The color picks the row; any color that is not exactly the red, yellow or blue palette value
     * falls into the gray row. The width then picks the column: up to 2 dp selects the first, (2,
     * 4] dp the second, (4, 6] dp the third, and anything above 6 dp the fourth. For example, a
     * width equal to 5 dp in pixels, with the blue color, selects _blueButton3.
     */
    void init() {
        if(_borderColor == _redColor) {
            if(_borderSize <= _borderSize1) {
                _redButton1.setSelected(true);
            }
            else if(_borderSize > _borderSize1 && _borderSize <= _borderSize2) {
                _redButton2.setSelected(true);
            }
            else if(_borderSize > _borderSize2 && _borderSize <= _borderSize3) {
                _redButton3.setSelected(true);
            }
            else {
                _redButton4.setSelected(true);
            }
        }
        else if(_borderColor == _yellowColor) {
            if(_borderSize <= _borderSize1) {
                _yellowButton1.setSelected(true);
            }
            else if(_borderSize > _borderSize1 && _borderSize <= _borderSize2) {
                _yellowButton2.setSelected(true);
            }
            else if(_borderSize > _borderSize2 && _borderSize <= _borderSize3) {
                _yellowButton3.setSelected(true);
            }
            else {
                _yellowButton4.setSelected(true);
            }
        }
        else if(_borderColor == _blueColor) {
            if(_borderSize <= _borderSize1) {
                _blueButton1.setSelected(true);
            }
            else if(_borderSize > _borderSize1 && _borderSize <= _borderSize2) {
                _blueButton2.setSelected(true);
            }
            else if(_borderSize > _borderSize2 && _borderSize <= _borderSize3) {
                _blueButton3.setSelected(true);
            }
            else {
                _blueButton4.setSelected(true);
            }
        }
        else {
            if(_borderSize <= _borderSize1) {
                _grayButton1.setSelected(true);
            }
            else if(_borderSize > _borderSize1 && _borderSize <= _borderSize2) {
                _grayButton2.setSelected(true);
            }
            else if(_borderSize > _borderSize2 && _borderSize <= _borderSize3) {
                _grayButton3.setSelected(true);
            }
            else {
                _grayButton4.setSelected(true);
            }
        }
    }

    /**
     * Read only by init during onCreateView, so it must be called before the view is created.
     * borderSize is compared against the pixel thresholds above.
     */
    public void setBorder(float borderSize, int borderColor) {
        _borderSize = borderSize;
        _borderColor = borderColor;
    }

    public void onClick(View view) {
        if(view.equals(_backgroundView)) {
            dismiss();
            return;
        }
        else if(view.equals(_dialogView)) {
            return;
        }

        // Any view other than the backdrop or the body is taken to be one of the sixteen grid
        // buttons.
        MXCircleLineButton button = (MXCircleLineButton)view;
        // Tapping the already selected button neither changes the selection nor notifies the
        // listener.
        if(button.isSelected()) {
            return;
        }

        for(MXCircleLineButton b : _buttonList) {
            b.setSelected(false);
        }
        button.setSelected(true);

        if(_delegate != null) {
            // Reports the preset values stored on the tapped button, not the values passed to
            // setBorder. For example, after setBorder with 5 dp, tapping the third red button
            // reports _borderSize3 and _redColor.
            _delegate.onBorderChanged(this, button.getBorderSize(), button.getBorderColor());
        }
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void addBorderSettingOnChange(MXBorderSettingListener delegate) {
        _delegate = delegate;
    }

    public interface MXBorderSettingListener {
        void onBorderChanged(DialogFragment fragment, float size, int color);
    }
}
