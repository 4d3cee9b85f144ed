/*
 * Builds a number-entry preference. The constructor sets the dialog buttons and a digits-only edit
 * field, setData puts the titles, summary and default on the instance and attaches it to a screen,
 * and onCreateView uses the shared pref_item row.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Main;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

/**
 * Number preference typed in a dialog and stored as a string. Pref.loadOption parses it and turns
 * a negative or non-numeric value into 0.
 */
public final class Numbs extends EditTextPreference {

    public Numbs(Context context) {
        super(context);
        setPositiveButtonText(context.getString(R.string.okay));
        setNegativeButtonText(context.getString(R.string.canc));
        // TYPE_CLASS_NUMBER with no sign or decimal flags asks for a keypad of plain digits only.
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        getEditText().setOnKeyListener(new Main.OnKeyListener());
    }

    public Numbs setData(PreferenceScreen root, int title, String summary, String key, int value) {

        setTitle(title);
        setDialogTitle(title);
        // Unlike the other rows, the summary here is a ready string rather than a resource id, so
        // the caller's text is shown as given.
        setSummary(summary);
        setKey(key);
        // EditTextPreference keeps its value as a string, so the int default is stored as its
        // text: 5 becomes "5".
        setDefaultValue(String.valueOf(value));

        root.addPreference(this);

        return this;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater.inflate(R.layout.pref_item, parent, false);

    }

}
