/*
 * The OK button copies the edited text back and closes; closing any other way leaves the
 * fragment's note unchanged.
 */
package com.quavelio.ppwn.wdg.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.im.ItemViewCourrierFragment;
import com.quavelio.ppwn.hlp.Utility;

/**
 * Dialog for editing a note that is read from and written back to the ItemViewCourrierFragment
 * fragment.
 */
public class InputNoteDialog extends DialogFragment {

    private static final String TAG = "InputNoteDialog";

    /**
     * Must be set through setFragment before the view is built, since onCreateView reads the note
     * from it with no null check.
     */
    public ItemViewCourrierFragment fragment;

    public void setFragment(ItemViewCourrierFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_input_note, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Find UI components
        Button okButton = v.findViewById(R.id.dialog_ok);
        final EditText contentText = v.findViewById(R.id.dialog_content);

        // The field starts from the fragment's current note, so reopening shows the last saved
        // text.
        contentText.setText(fragment.getNoteText());

        Utility.changeBackgroundColor(getContext(), okButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is updated before dismiss, so the new note is already in place when
                // the dialog closes.
                fragment.setNoteText(contentText.getText().toString());
                dismiss();
            }
        });

        return v;
    }
}
