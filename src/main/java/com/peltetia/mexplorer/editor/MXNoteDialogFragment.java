/*
 * Shows a full-screen translucent dialog for writing a note and choosing its type. init builds one
 * round button for each note type of the current project; each is labelled with the upper-cased
 * first letter of the type name and tagged with the type itself. Picking a type selects only that
 * button, records its id and enables the text field. Create is shown for a new note and Save for
 * an existing one, and both stay disabled while the text is empty. setNote must be called before
 * the view is built. The text and the type id go to the single listener set by addOnNoteListener.
 */
package com.peltetia.mexplorer.editor;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXNoteCircleButton;

import java.util.ArrayList;

public class MXNoteDialogFragment extends DialogFragment implements View.OnClickListener,
                                                                    TextWatcher, TextView.OnEditorActionListener
{
    View _backgroundView;
    View _dialogView;
    LinearLayout _buttonsLayout;
    EditText _noteEditText;
    Button _createButton;
    Button _saveButton;
    /**
     * Id of the chosen note type; set by setNote and replaced whenever a type button is picked.
     */
    String _noteTypeId;
    /**
     * Note text to edit. Null or empty means a new note, which decides whether Create or Save is
     * shown.
     */
    String _note;
    MXNoteListener _delegate;

    /**
     * Filled in init with the generated type buttons so that a pick can clear every other
     * selection.
     */
    ArrayList<Button> _buttonList;

    public interface MXNoteListener
    {
        public void onCreateNote(DialogFragment dialog, String note, String noteTypeId);
        public void onSaveNote(DialogFragment dialog, String note, String noteTypeId);
    }

    public MXNoteDialogFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View mainView = inflater.inflate(R.layout.mx_note_layout, container, false);

        _backgroundView = mainView.findViewById(R.id.rootView);
        _backgroundView.setOnClickListener(this);

        _dialogView = mainView.findViewById(R.id.contentView);
        _dialogView.setOnClickListener(this);

        _buttonsLayout = (LinearLayout) mainView.findViewById(R.id.buttonsLayout);

        _noteEditText = (EditText) mainView.findViewById(R.id.noteEditText);
        _noteEditText.addTextChangedListener(this);
        _noteEditText.setOnEditorActionListener(this);
        // The text field, Create and Save all start disabled. A type pick enables the field, and
        // onTextChanged enables both buttons once there is text.
        _noteEditText.setEnabled(false);

        _createButton = (Button) mainView.findViewById(R.id.createButton);
        _createButton.setOnClickListener(this);
        _createButton.setEnabled(false);

        _saveButton = (Button) mainView.findViewById(R.id.saveButton);
        _saveButton.setOnClickListener(this);
        _saveButton.setEnabled(false);

        _buttonList = new ArrayList<Button>();

        init();

        return mainView;
    }

    void init()
    {
        // Note types come from the project currently held by MXConfigs. If the project has none,
        // no type buttons are added and the text field can never be enabled.
        String projectId = MXConfigs.sharedInstance().getProject().projectId;
        ArrayList<MXNoteType> noteTypes = MXDataManager.sharedInstance().
                noteTypeOfProject(projectId);

        if (noteTypes.size() > 0)
        {
            int w = MXUtils.convertDpToPixel(getActivity(), 50);
            int h = MXUtils.convertDpToPixel(getActivity(), 50);
            // A single LayoutParams, 50 dp square with 10 dp margins, is shared by every button.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
            int m = MXUtils.convertDpToPixel(getActivity(), 10);
            layoutParams.setMargins(m, m, m, m);

            for (int i = 0 ; i < noteTypes.size(); i++)
            {
                MXNoteCircleButton button = new MXNoteCircleButton(getActivity());
                MXNoteType noteType = noteTypes.get(i);
                button.setButtonColor(noteType.noteColor);
                if (!TextUtils.isEmpty(noteType.noteName))
                {
                    // Only the first character is used; for example, a type named "memo" gets the
                    // label "M".
                    String text = String.copyValueOf(noteType.noteName.toCharArray(), 0, 1).toUpperCase();
                    button.setButtonText(text);
                }
                else
                {
                    button.setText("");
                }

                button.setOnClickListener(this);
                // The tag carries the MXNoteType so that onClick and the preselection loop can
                // read its id back.
                button.setTag(noteType);

                _buttonsLayout.addView(button, layoutParams);
                _buttonList.add(button);
            }
        }

        // Setting the text fires onTextChanged, which enables Create and Save when the text is
        // non-empty.
        if (!TextUtils.isEmpty(_note))
        {
            _noteEditText.setText(_note);
        }

        if (TextUtils.isEmpty(_note))
        {
            _createButton.setVisibility(View.VISIBLE);
            _saveButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            _createButton.setVisibility(View.INVISIBLE);
            _saveButton.setVisibility(View.VISIBLE);
        }

        // Preselects the stored type by simulating a click, which runs the type-button branch of
        // onClick to select the button and enable the text field. If no button matches, the field
        // stays disabled.
        if (!TextUtils.isEmpty(_noteTypeId))
        {
            boolean found = false;
            for (Button button : _buttonList)
            {
                MXNoteType noteType = (MXNoteType) button.getTag();
                if (noteType != null & !TextUtils.isEmpty(_noteTypeId) & noteType.noteTypeId.equals(_noteTypeId))
                {
                    found = true;
                    button.performClick();
                    break;
                }
            }

            if (!found)
            {
                _noteEditText.setEnabled(false);
            }
        }
        else
        {
            _noteEditText.setEnabled(false);
        }
    }

    public void setNote(String note, String noteTypeId)
    {
        _note = note;
        _noteTypeId = noteTypeId;
    }

    @Override
    public void onClick(View v)
    {
        if (v.equals(_backgroundView))
        {
            hideSoftKeyboard();
            dismiss();
            return;
        }
        else if (v.equals(_dialogView))
        {
            return;
        }
        else if (v.equals(_createButton))
        {
            // Create and Save only report to the listener and do not dismiss the dialog; only the
            // backdrop tap dismisses it here.
            hideSoftKeyboard();
            if (_delegate != null)
            {
                String note = _noteEditText.getText().toString();
                _delegate.onCreateNote(this, note, _noteTypeId);
            }
        }
        else if (v.equals(_saveButton))
        {
            hideSoftKeyboard();
            if (_delegate != null)
            {
                String note = _noteEditText.getText().toString();
                _delegate.onSaveNote(this, note, _noteTypeId);
            }
        }
        else if (v instanceof MXNoteCircleButton)
        {
            MXNoteCircleButton button = (MXNoteCircleButton) v;
            MXNoteType noteType = (MXNoteType) button.getTag();

            // Tapping the type that is already selected is ignored.
            if (button.isSelected())
                return;

            for (Button tmpButton : _buttonList)
            {
                tmpButton.setSelected(false);
            }
            button.setSelected(true);
            _noteTypeId = noteType.noteTypeId;

            // The first type pick unlocks the text field, and nothing here disables it again.
            if (!_noteEditText.isEnabled())
            {
                _noteEditText.setEnabled(true);
            }

            return;
        }
    }

    private void hideSoftKeyboard()
    {
        Activity activity = getActivity();
        InputMethodManager inputManager = (InputMethodManager) activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Relies on the text field's window token and on getActivity, so the fragment must still
        // be attached to an activity.
        inputManager.hideSoftInputFromWindow(_noteEditText.getWindowToken(), 0);
    }

    @Override
    public void afterTextChanged(Editable s) {}
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Both buttons are switched together, although init leaves only one of them visible.
        if (TextUtils.isEmpty(_noteEditText.getText().toString()))
        {
            _createButton.setEnabled(false);
            _saveButton.setEnabled(false);
        }
        else
        {
            _createButton.setEnabled(true);
            _saveButton.setEnabled(true);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (v.equals(_noteEditText))
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                _noteEditText.clearFocus();
                hideSoftKeyboard();
            }
        }
        // Returning false lets the default editor-action handling run as well.
        return false;
    }

    public void addOnNoteListener(MXNoteListener delegate)
    {
        _delegate = delegate;
    }
}
