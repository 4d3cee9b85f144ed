/*
 * Builds a list preference row. setData puts the titles, entries, summary and stored default on
 * the instance and attaches it to the given screen, and onCreateView swaps in the shared pref_item
 * row.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

/**
 * List preference stored as the chosen value's string ("0", "1", ...). Its summary shows the
 * chosen entry.
 */
public final class Lists extends ListPreference {

    public Lists(Context context) {
        super(context);
        setNegativeButtonText(context.getString(R.string.canc));
    }

    public Lists setData(PreferenceScreen root, int title, String key, int value,
                         CharSequence[] entries, CharSequence[] values) {

        setTitle(title);
        setDialogTitle(title);
        setEntries(entries);
        setEntryValues(values);
        // value indexes entries directly, so it must lie within 0 to entries.length - 1 or the
        // array access throws; value 2 shows entries[2].
        setSummary(entries[value]);
        setKey(key);
        // The default is kept as text, so 2 becomes "2" and must match one of the entry values to
        // show as chosen.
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
