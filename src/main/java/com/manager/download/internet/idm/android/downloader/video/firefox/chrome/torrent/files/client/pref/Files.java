package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceScreen;
import android.view.View;

/**
 * Folder preference for an import or export file: the folder is chosen in the Paths dialog and
 * stored as a string, and the row shows the folder with the file name. OK stores the folder and
 * then runs the given listener, which does the import or export.
 */
public final class Files extends Paths {

    private String mFileName = "";
    private View.OnClickListener mListener = null;

    public Files(Context context) {
        super(context);
    }

    public Files setData(PreferenceScreen root, int title, String key, String folder, String fileName) {

        mFileName = fileName;
        super.setData(root, title, key, folder);
        setSummary(folder + "/" + fileName);

        return this;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            setSummary(getPersistedString("") + "/" + mFileName);
            if (mListener != null) mListener.onClick(null);
        }
    }

}
