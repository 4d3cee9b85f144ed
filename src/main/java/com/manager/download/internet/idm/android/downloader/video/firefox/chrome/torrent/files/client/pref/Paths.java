/*
 * Implements a folder-picker preference: a dialog lets the user move through the file system one
 * folder at a time, and the chosen directory path is saved as a string. Each time the dialog is
 * built, it reloads the saved path. Binding the dialog then creates that directory and fills the
 * list with a ".." row followed by the directory's subfolders, sorted by name regardless of case.
 * Tapping a row makes that row's path the working path and refills the list, so all navigation
 * happens inside one dialog. mStartPath holds the last confirmed path and mChosenPath the one
 * being browsed; the browsed path survives view recreation through SavedState.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The class acts as its own list click listener and as the comparator passed to Arrays.sort.
 */
public class Paths extends DialogPreference implements AdapterView.OnItemClickListener, Comparator<File> {

    /**
     * Last confirmed path; cancel falls back to it, and onSetInitialValue uses it as the fallback
     * when restoring.
     */
    private String mStartPath = "";
    /**
     * Path currently shown in the dialog; it changes with every row tap and is saved only on
     * confirm.
     */
    private String mChosenPath = "";
    /**
     * Fallback passed to getPersistedString when nothing has been stored under the key yet.
     */
    private String mDefaultValue = "";
    /**
     * Both views belong to the current dialog and stay null until its view is first created, which
     * onRestoreInstanceState checks.
     */
    private ListView List = null;
    private TextView Text = null;

    public Paths(Context context) {
        super(context, null, 0);
        setPositiveButtonText(context.getString(R.string.okay));
        setNegativeButtonText(context.getString(R.string.canc));
    }

    /**
     * Configures the row, attaches it to the screen and returns this so calls can be chained; the
     * initial value doubles as the summary.
     */
    public Paths setData(PreferenceScreen root, int title, String key, String value) {

        setTitle(title);
        setSummary(value);
        setKey(key);
        // The override below only records the string as a fallback for reading the stored value.
        setDefaultValue(value);

        root.addPreference(this);

        return this;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The parent is passed for layout parameters only; the preference list adds the row
        // itself.
        View view = inflater.inflate(R.layout.pref_item, parent, false);

        return view;

    }

    @Override
    protected View onCreateDialogView() {

        super.onCreateDialogView();

        // Every opening starts from the stored value, not from wherever an earlier cancelled
        // browse ended.
        mChosenPath = getPersistedString(mDefaultValue);

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent is given because the dialog builder attaches this view.
        View dialog = inflater.inflate(R.layout.pref_path, null);

        Text = (TextView) dialog.findViewById(R.id.pref_path);
        List = (ListView) dialog.findViewById(R.id.pref_dirs);

        // Row taps go to onItemClick, which navigates.
        List.setOnItemClickListener(this);

        return dialog;

    }

    @Override
    protected void onBindDialogView(View view) {

        // Creates the directory and any missing parents so the listing has something to show; if
        // this fails, the failure is ignored and the list may end up holding only "..".
        try {new File(mChosenPath).mkdirs();} catch (Throwable e) {}

        FillFolderList();

        super.onBindDialogView(view);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel drops browsing and returns to the last confirmed path. Any other button stores
        // the path and makes it the new fallback for cancel.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            mChosenPath = mStartPath;
        } else {
            persistString(mChosenPath);
            mStartPath = mChosenPath;
        }
    }

    @Override
    public void setDefaultValue(Object value) {
        mDefaultValue = (String) value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the stored string is used, with mStartPath (empty at construction) as
        // the fallback; otherwise the framework's default value is used.
        mStartPath = restore ? getPersistedString(mStartPath) : (String) defaultValue;
        mChosenPath = mStartPath;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Parcelable super_state = super.onSaveInstanceState();

        SavedState state = new SavedState(super_state);

        // Saves the path being browsed, not the confirmed one, so recreation keeps the user's
        // place in the tree.
        state.newPath = mChosenPath.substring(0);

        return state;

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Matches the exact class, so only state written by this preference is unpacked; anything
        // else goes straight to the superclass.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;

        super.onRestoreInstanceState(myState.getSuperState());

        mChosenPath = myState.newPath.substring(0);
        // List is only set once a dialog view exists; in that case the restored directory is
        // recreated and the list refreshed to match it.
        if (List != null) {
            new File(mChosenPath).mkdirs();
            FillFolderList();
        }

    }

    /**
     * Carries the browsed path through a Parcel; the field is read in the same position
     * writeToParcel writes it.
     */
    private static class SavedState extends BaseSavedState {

        String newPath;

        public SavedState(Parcelable source) {
            super(source);
        }

        public SavedState(Parcel source) {
            super(source);
            newPath = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            super.writeToParcel(dst, flags);
            dst.writeString(newPath);
        }

        /**
         * Parcelable needs this static creator to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The second text view of each row is bound to the "Path" value, so tapping ".." moves to
        // the parent and tapping a folder enters it.
        TextView item = (TextView) view.findViewById(R.id.folder_item2);
        mChosenPath = item.getText().toString();
        FillFolderList();
    }

    @Override
    public int compare(File file1, File file2) {
        // Orders by name regardless of case, so "apps", "Books" and "cache" sort in that order.
        return file1.getName().compareToIgnoreCase(file2.getName());
    }

    private void FillFolderList() {

        // Falls back to the file-system root when no path is set.
        if (mChosenPath == null) mChosenPath = "/";

        Text.setText(mChosenPath);

        File dir = null;
        File[] folders = null;

        try {

            dir = new File(mChosenPath);

            // listFiles returns null for a path that is not a readable directory; sorting null
            // then throws, the catch absorbs it, and folders stays null.
            folders = dir.listFiles();

            Arrays.sort(folders, this);

        } catch (Throwable err) {
        }

        List<Map<String, ?>> items = new Vector<>();

        HashMap<String, String> item;

        String path = "/";

        // Derives the ".." target: "/sdcard/Download" gives pos 7 and "/sdcard"; "/sdcard" gives
        // pos 0, so path stays "/".
        int pos = mChosenPath.lastIndexOf("/");

        if (pos > 0) path = mChosenPath.substring(0, pos);

        // The ".." row is always first, even at the root, where it points back to "/".
        item = new HashMap<>();
        item.put("Name", "..");
        item.put("Path", path);

        items.add(item);

        try {

            // If folders is null this throws; the catch below then leaves only the ".." row.
            int all_folders_count = folders.length;

            for (int i = 0; i < all_folders_count; i++) {

                File folder = folders[i];

                // Plain files are skipped; only directories are listed.
                if (folder.isDirectory()) {

                    String folder_name = folder.getName();
                    String folder_path = folder.getAbsolutePath();

                    item = new HashMap<>();
                    item.put("Name", folder_name);
                    item.put("Path", folder_path);

                    items.add(item);

                }

            }

        } catch (Throwable err) {
        }

        // Binds "Name" to the visible label and "Path" to folder_item2, which is the value
        // onItemClick reads.
        SimpleAdapter adapter = new SimpleAdapter(getContext(), items,
                R.layout.pref_path_item, new String[] { "Name", "Path" },
                new int[] { R.id.folder_item1, R.id.folder_item2 });

        List.setAdapter(adapter);

    }

}
