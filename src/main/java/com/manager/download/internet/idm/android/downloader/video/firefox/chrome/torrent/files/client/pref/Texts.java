/*
 * Implements a text-entry preference whose dialog keeps its OK button disabled while the input is
 * empty or only whitespace. onBindDialogView keeps the edit field and adds a watcher to it.
 * showDialog grabs the positive button once the dialog exists and sets the button's first state
 * from the field's text. From then on, the watcher enables or disables that button as the user
 * types.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Main;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

public final class Texts extends EditTextPreference {

    private EditText edittext = null;
    private Button buttonok = null;

    public Texts(Context context) {
        super(context);
    }

    /**
     * The current value is shown as the row title, and the summary resource becomes the dialog
     * title.
     */
    public Texts setData(PreferenceScreen root, int summary, String key, String value) {

        setTitle(value);
        setDialogTitle(summary);
        setKey(key);
        setDefaultValue(value);

        root.addPreference(this);

        return this;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.pref_item, parent, false);

        return view;

    }

    @Override
    protected void showDialog(Bundle state) {

        // The positive button can only be fetched after the superclass has created and shown the
        // dialog.
        super.showDialog(state);

        try {

            Dialog dialog = getDialog();

            if (dialog instanceof AlertDialog) {

                AlertDialog alert_dialog = (AlertDialog) dialog;
                buttonok = alert_dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                // Text of three spaces trims to length 0, so OK starts disabled.
                if (edittext != null)
                    buttonok.setEnabled(edittext.getText().toString().trim().length() != 0);

            }

        } catch (Throwable err) {
            // On any failure the reference is dropped, so the watcher stops updating the button.
            buttonok = null;
        }

    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        // Kept so that showDialog and the watcher can check the current text. The field stays the
        // same across openings, so its watcher is added once.
        boolean bound = edittext == getEditText();
        edittext = getEditText();

        try {
            // Places the cursor after the existing text; a failure here is ignored.
            edittext.setSelection(edittext.length());
        } catch (Throwable err) {
        }

        edittext.setOnKeyListener(new Main.OnKeyListener());

        if (!bound) edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable dst) {

                // Nothing to update until showDialog has captured the button.
                if (buttonok == null) return;

                try {
                    buttonok.setEnabled(dst.toString().trim().length() != 0);
                } catch (Throwable err) {
                    // If updating the button fails, the reference is dropped so later edits skip
                    // it.
                    buttonok = null;
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }


        });

    }

}
