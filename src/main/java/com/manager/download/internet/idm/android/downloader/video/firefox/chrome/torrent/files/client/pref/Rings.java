/*
 * Provides a ringtone-picker preference that uses the app's shared row layout and hides the
 * "default" ringtone entry. setData configures the preference, adds it to a screen and returns it
 * for chaining.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref;

import android.content.Context;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

public final class Rings extends RingtonePreference {

    public Rings(Context context) {
        super(context);
    }

    public Rings setData(PreferenceScreen root, int title, String summary, String key, String value) {

        setShowDefault(false);

        setTitle(title);
        setSummary(summary);
        setKey(key);
        setDefaultValue(value);

        root.addPreference(this);

        return this;
    }

    @Override
    protected View onCreateView(ViewGroup parent){

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.pref_item, parent, false);

        return view;

    }

    @Override
    protected void onClick() {
        // Any exception thrown while the picker is being launched is swallowed, so the tap does
        // nothing instead of crashing.
        try {
            super.onClick();
        } catch (Throwable err) {
        }
    }

}
