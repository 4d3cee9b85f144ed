package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

/**
 * Check box preference stored as a boolean, drawn with the shared pref_item row, whose widget
 * frame holds the box.
 */
public final class Checks extends CheckBoxPreference {

    public Checks(Context context) {
        super(context);
    }

    public Checks setData(PreferenceScreen root, int title, int summary, String key, boolean value) {

        setLayoutResource(R.layout.pref_item);

        setTitle(title);
        // A summary of 0 means the entry has none.
        if (summary != 0) setSummary(summary);
        setKey(key);
        setDefaultValue(value);

        root.addPreference(this);

        return this;
    }

}
