/*
 * Shows a full-screen translucent dialog for choosing an editor grid. A toggle turns the grid on
 * or off, and four circle buttons pick a square grid in red, yellow, blue or gray. The caller must
 * call setGrid before the view is built, because onCreateView ends in init, which reads the stored
 * type and color to set the toggle and highlight the matching button. Toggle changes and button
 * picks update the stored type and color and report them to the single listener set by
 * addGridSettingOnChange: isRebuild is false for the toggle and true for a new button.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXEnum.MXGridType;
import com.peltetia.mexplorer.view.MXCircleGridButton;

import java.util.ArrayList;

public class MXGridSettingDialogFragment extends DialogFragment implements View.OnClickListener,
                                                                            CompoundButton.OnCheckedChangeListener
{
    View _backgroundView;
    View _dialogView;
    ToggleButton _toggleButton;
    View _gridButtonsView;
    MXCircleGridButton _redButton4;
    MXCircleGridButton _yellowButton4;
    MXCircleGridButton _blueButton4;
    MXCircleGridButton _grayButton4;
    /**
     * Current selection, where NoGrid means the grid is off. If setGrid was never called this is
     * null, so init shows the grid as on and highlights no button.
     */
    MXGridType _gridType;
    /**
     * Compared by value with the four resource colors in init; any value that matches none of red,
     * yellow or blue falls through to the gray button.
     */
    int _gridColor;
    int _redColor;
    int _yellowColor;
    int _blueColor;
    int _grayColor;
    /**
     * Holds the four color buttons so a click can clear every selection before marking the new
     * one, which keeps at most one selected.
     */
    ArrayList<MXCircleGridButton> _buttonList;
    /**
     * Only one listener is kept; a later call to addGridSettingOnChange replaces it.
     */
    MXGridSettingListener _delegate;

    public interface MXGridSettingListener
    {
        public void onGridChanged(DialogFragment dialog, boolean isRebuild, MXGridType gridType, int gridColor);
    }

    public MXGridSettingDialogFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The translucent full-screen theme lets _backgroundView cover the whole screen, so a tap
        // outside the dialog card can dismiss it.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View mainView = inflater.inflate(R.layout.mx_grid_setting_layout, container, false);

        _backgroundView = mainView.findViewById(R.id.backgroundView);
        _backgroundView.setOnClickListener(this);

        _dialogView = mainView.findViewById(R.id.dialogView);
        // The card gets the same listener so that onClick swallows its taps instead of treating
        // them as backdrop taps.
        _dialogView.setOnClickListener(this);

        _toggleButton = (ToggleButton) mainView.findViewById(R.id.toggleButton);
        _toggleButton.setOnCheckedChangeListener(this);

        _gridButtonsView = mainView.findViewById(R.id.gridButtonsView);

        // The colors are read before init runs, because init matches _gridColor against them.
        _redColor = getActivity().getResources().getColor(R.color.mx_draw_red);
        _yellowColor = getActivity().getResources().getColor(R.color.mx_draw_yellow);
        _blueColor = getActivity().getResources().getColor(R.color.mx_draw_blue);
        _grayColor = getActivity().getResources().getColor(R.color.mx_draw_gray);

        _buttonList = new ArrayList<MXCircleGridButton>();

        _redButton4 = (MXCircleGridButton) mainView.findViewById(R.id.button4);
        _redButton4.setGridColor(_redColor);
        _redButton4.setGridType(MXGridType.Square);
        _redButton4.setOnClickListener(this);

        _yellowButton4 = (MXCircleGridButton) mainView.findViewById(R.id.button8);
        _yellowButton4.setGridColor(_yellowColor);
        _yellowButton4.setGridType(MXGridType.Square);
        _yellowButton4.setOnClickListener(this);

        _blueButton4 = (MXCircleGridButton) mainView.findViewById(R.id.button12);
        _blueButton4.setGridColor(_blueColor);
        _blueButton4.setGridType(MXGridType.Square);
        _blueButton4.setOnClickListener(this);

        _grayButton4 = (MXCircleGridButton) mainView.findViewById(R.id.button16);
        _grayButton4.setGridColor(_grayColor);
        _grayButton4.setGridType(MXGridType.Square);
        _grayButton4.setOnClickListener(this);

        _buttonList.add(_redButton4);
        _buttonList.add(_yellowButton4);
        _buttonList.add(_blueButton4);
        _buttonList.add(_grayButton4);

        // Must run after every view and color field above has been assigned.
        init();

        return mainView;
    }

    void init()
    {
        // When the grid is off, the button group is faded to 30% opacity and its controls are
        // disabled; when on, it has full opacity and is enabled.
        if (_gridType == MXGridType.NoGrid)
        {
            _toggleButton.setChecked(false);
            _gridButtonsView.setAlpha((float)0.3);
            this.enableControls(false, (ViewGroup)_gridButtonsView);
        }
        else
        {
            _toggleButton.setChecked(true);
            _gridButtonsView.setAlpha((float)1.0);
            this.enableControls(true, (ViewGroup)_gridButtonsView);
        }

        // Only the Square type has buttons, so for any other type nothing is highlighted. For
        // example, a color equal to the yellow resource with type Square selects _yellowButton4.
        if (_gridColor == _redColor)
        {
            if (_gridType == MXGridType.Square)
            {
                _redButton4.setSelected(true);
            }
        }
        else if (_gridColor == _yellowColor)
        {
            if (_gridType == MXGridType.Square)
            {
                _yellowButton4.setSelected(true);
            }
        }
        else if (_gridColor == _blueColor)
        {
            if (_gridType == MXGridType.Square)
            {
                _blueButton4.setSelected(true);
            }
        }
        else
        {
            if (_gridType == MXGridType.Square)
            {
                _grayButton4.setSelected(true);
            }
        }
    }

    /**
     * Only stores the values and does not touch any view, so it takes effect only if called before
     * onCreateView.
     */
    public void setGrid(MXGridType gridType, int gridColor)
    {
        _gridType = gridType;
        _gridColor = gridColor;
    }

    @Override
    public void onClick(View v)
    {
        // Only the backdrop, the dialog card and the four grid buttons are registered with this
        // listener, so any view that reaches the cast below is a grid button.
        if (v.equals(_backgroundView))
        {
            dismiss();
            return;
        }
        else if (v.equals(_dialogView))
        {
            return;
        }

        MXCircleGridButton gridButton = (MXCircleGridButton) v;
        // Tapping the button that is already selected does nothing and sends no callback.
        if (gridButton.isSelected())
            return;

        for (MXCircleGridButton button : _buttonList)
        {
            button.setSelected(false);
        }
        gridButton.setSelected(true);
        _gridType = gridButton.getGridType();
        _gridColor = gridButton.getGridColor();

        if (_delegate != null)
        {
            // isRebuild is true only on this path; both toggle paths pass false.
            _delegate.onGridChanged(this, true, _gridType, _gridColor);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (_toggleButton.isChecked())
        {
            _gridButtonsView.setAlpha((float)1.0);
            this.enableControls(true, (ViewGroup)_gridButtonsView);
            // Opened with the grid off: switching it on turns on the square grid of the kept color.
            if (_gridType == MXGridType.NoGrid)
            {
                _gridType = MXGridType.Square;
                init();
            }

            if (_delegate != null)
            {
                _delegate.onGridChanged(this, false, _gridType, _gridColor);
            }
        }
        else
        {
            _gridButtonsView.setAlpha((float)0.3);
            this.enableControls(false, (ViewGroup)_gridButtonsView);

            if (_delegate != null)
            {
                // The off state is reported as NoGrid while _gridType keeps its last value, so
                // switching back on restores the same type and color.
                _delegate.onGridChanged(this, false, MXGridType.NoGrid, _gridColor);
            }
        }
    }

    /**
     * Walks the view tree depth-first and changes the enabled state of leaf views only; nested
     * ViewGroups are recursed into, but their own enabled state is left as it is.
     */
    private void enableControls(boolean enable, ViewGroup vg)
    {
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup)
            {
                this.enableControls(enable, (ViewGroup) child);
            }
            else
            {
                child.setEnabled(enable);
            }
        }
    }

    public void addGridSettingOnChange(MXGridSettingListener delegate)
    {
        _delegate = delegate;
    }
}
