/*
 * Implements a time-of-day preference that uses a 24-hour TimePicker and stores the time as a
 * zero-padded "HH:mm" string. The dialog view is a bare TimePicker built from the stored value,
 * and binding splits that string on ":" to set the hour and minute. Confirming formats the picker
 * back into a string and saves it; cancelling reverts to mStartTime. Saving instance state reads
 * the picker first, so an unconfirmed change survives view recreation.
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
import android.widget.TimePicker;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

public class Times extends DialogPreference {

    /**
     * Last confirmed time; cancel falls back to it.
     */
    private String mStartTime = "";
    /**
     * Time being edited; it is rewritten from the picker on confirm and on save.
     */
    private String mChosenTime = "";
    private String mDefaultValue = "";
    /**
     * Null until the dialog view has been built; onSaveInstanceState and onRestoreInstanceState
     * check this.
     */
    private TimePicker picker = null;

    public Times(Context context) {
        super(context, null, 0);
        setPositiveButtonText(context.getString(R.string.okay));
        setNegativeButtonText(context.getString(R.string.canc));
    }

    /**
     * The row title is also used as the dialog title, and the initial value is shown as the
     * summary.
     */
    public Times setData(PreferenceScreen root, int title, String key, String value) {

        setTitle(title);

        setDialogTitle(title);

        setSummary(value);
        setKey(key);
        setDefaultValue(value);

        root.addPreference(this);

        return this;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater.inflate(R.layout.pref_item, parent, false);

    }

    @Override
    protected View onCreateDialogView() {
        // Every opening starts from the stored string, with mDefaultValue as the fallback.
        mChosenTime = getPersistedString(mDefaultValue);
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return (picker);
    }

    @Override
    protected void onBindDialogView(View view) {
        // Expects hour and minute separated by ":": "07:30" gives hour 7 and minute 30.
        String[] components = mChosenTime.split(":");
        picker.setCurrentHour(Integer.parseInt(components[0]));
        picker.setCurrentMinute(Integer.parseInt(components[1]));
        super.onBindDialogView(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            mChosenTime = mStartTime;
        } else {
            // Zero-pads both parts: hour 7 and minute 5 become "07:05".
            mChosenTime =
                    String.format("%02d:%02d", picker.getCurrentHour(),
                            picker.getCurrentMinute());
            persistString(mChosenTime);
            mStartTime = mChosenTime;
        }
    }

    @Override
    public void setDefaultValue(Object value) {
        mDefaultValue = (String) value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as a string.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the stored string is used, with mStartTime (empty at construction) as
        // the fallback; otherwise the framework's default value is used.
        mStartTime = restore ? getPersistedString(mStartTime) : (String) defaultValue;
        mChosenTime = mStartTime;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Parcelable super_state = super.onSaveInstanceState();
        SavedState state = new SavedState(super_state);

        // While the dialog is open, the picker's current hour and minute replace mChosenTime so
        // the unconfirmed choice is saved.
        if (picker != null) {
            mChosenTime = String.format("%02d:%02d", picker.getCurrentHour(),
                    picker.getCurrentMinute());
        }

        state.newTime = mChosenTime.substring(0);

        return state;

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Matches the exact class, so foreign state goes straight to the superclass.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;

        super.onRestoreInstanceState(myState.getSuperState());

        mChosenTime = myState.newTime.substring(0);

        // When a picker exists, the restored "HH:mm" string is pushed back into it using the same
        // split as onBindDialogView.
        if (picker != null) {
            String[] components = mChosenTime.split(":");
            picker.setCurrentHour(Integer.parseInt(components[0]));
            picker.setCurrentMinute(Integer.parseInt(components[1]));
        }

    }

    /**
     * Carries the edited time through a Parcel, in the same position writeToParcel writes it.
     */
    private static class SavedState extends BaseSavedState {

        String newTime;

        public SavedState(Parcelable source) {
            super(source);
        }

        public SavedState(Parcel source) {
            super(source);
            newTime = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            super.writeToParcel(dst, flags);
            dst.writeString(newTime);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

}
