/*
 * Implements a dialog preference that picks an integer between a minimum and a maximum with a
 * SeekBar and stores it as an int. The bar works in offsets from the minimum: its range is max
 * minus min, its progress is the value minus min, and onProgressChanged adds the minimum back and
 * clamps the result. mStartValue holds the last confirmed value and mCurrentValue the one being
 * dragged; onClick commits or reverts. The dragged value survives view recreation through
 * SavedState. When the flag is set, both the right-hand label and a value of 961 are shown as
 * "MAX".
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

public class Seeks extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private TextView mStatusText, mUnitsLeft, mUnitsRight;
    private SeekBar mSeekBar;

    private int mMaxValue = 0;
    /**
     * This initial value is replaced by the constructor argument.
     */
    private int mMinValue = 1;
    private int mStartValue = 0;
    private int mCurrentValue = 0;
    /**
     * Fallback passed to getPersistedInt when nothing has been stored under the key.
     */
    private int mDefaultValue = 1;

    /**
     * Fixed in the constructor; the status text also requires the current value to equal 961
     * before it shows "MAX".
     */
    private boolean mMaxFlag = false;

    public Seeks(Context context, int min, int max) {
        super(context, null, 0);
        setPositiveButtonText(context.getString(R.string.okay));
        setNegativeButtonText(context.getString(R.string.canc));
        mMinValue = min;
        mMaxValue = max;
        // a maximum of 961 is shown as "MAX"
        mMaxFlag = mMaxValue == 961;
    }

    /**
     * The row title is also used as the dialog title; the int is boxed to Integer for
     * setDefaultValue.
     */
    public Seeks setData(PreferenceScreen root, int title, String summary, String key, int value) {

        setTitle(title);
        setDialogTitle(title);
        setSummary(summary);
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
    protected View onCreateDialogView() {

        super.onCreateDialogView();

        // Every opening starts from the stored value, so a drag left over from an earlier cancel
        // is discarded.
        mCurrentValue = getPersistedInt(mDefaultValue);

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.pref_seek, null);
        mSeekBar = view.findViewById(R.id.seekBarPrefSeekBar);
        // The bar starts at zero, so a range of 1 to 10 gives it a maximum of 9.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        mStatusText = view.findViewById(R.id.seekBarPrefValue);
        mUnitsLeft = view.findViewById(R.id.seekBarPrefUnitsLeft);
        mUnitsRight = view.findViewById(R.id.seekBarPrefUnitsRight);

        return view;

    }

    @Override
    protected void onBindDialogView(View view) {

        mUnitsLeft.setText(String.valueOf(mMinValue));
        mUnitsRight.setText(mMaxFlag ? "MAX" : String.valueOf(mMaxValue));
        // With the flag set, 961 is shown as "MAX" and 960 as "960"; without the flag, the number
        // is always shown.
        mStatusText.setText(mMaxFlag & (mCurrentValue == 961) ? "MAX" :
                String.valueOf(mCurrentValue));
        // Converts the value to a bar offset: value 5 with minimum 1 gives progress 4.
        mSeekBar.setProgress(mCurrentValue - mMinValue);

        super.onBindDialogView(view);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // if the button is positive, save the value, otherwise restore the saved value.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            mCurrentValue = mStartValue;
        } else {
            persistInt(mCurrentValue);
            mStartValue = mCurrentValue;
        }
    }

    @Override
    public void setDefaultValue(Object value) {
        // The value must be an Integer; setData passes a boxed int.
        mDefaultValue = (Integer) value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default, keeping the current fallback if the attribute has no integer.
        return a.getInt(index, mDefaultValue);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the stored int is used, with mStartValue (0 at construction) as the
        // fallback; otherwise the framework's default value is used.
        mStartValue = restore ? getPersistedInt(mStartValue) : (Integer) defaultValue;
        mCurrentValue = mStartValue;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Parcelable super_state = super.onSaveInstanceState();

        SavedState state = new SavedState(super_state);

        // Saves the dragged value, not the confirmed one, so an unconfirmed change survives
        // recreation.
        state.newSeek = mCurrentValue;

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

        mCurrentValue = myState.newSeek;
        // The views exist only after the dialog has been built; then the label and bar are synced
        // to the restored value, and notifyChanged refreshes the row.
        if (mSeekBar != null) {
            mStatusText.setText(mMaxFlag & (mCurrentValue == 961) ? "MAX" :
                    String.valueOf(mCurrentValue));
            mSeekBar.setProgress(mCurrentValue - mMinValue);
            notifyChanged();
        }

    }

    /**
     * Carries the dragged value through a Parcel, in the same position writeToParcel writes it.
     */
    private static class SavedState extends BaseSavedState {

        int newSeek;

        public SavedState(Parcelable source) {
            super(source);
        }

        public SavedState(Parcel source) {
            super(source);
            newSeek = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            super.writeToParcel(dst, flags);
            dst.writeInt(newSeek);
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

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // Converts the offset back to a value: progress 4 with minimum 1 gives 5; the clamping
        // keeps it inside the range.
        newValue += mMinValue;
        if (newValue > mMaxValue) newValue = mMaxValue;
        else if (newValue < mMinValue) newValue = mMinValue;
        // A rejected value is neither stored nor shown.
        if (!callChangeListener(newValue)) {
            // revert any changes take by calling the progress bars respective
            // setProgress() methods with the stored equivalent preference value
            seek.setProgress(mCurrentValue - mMinValue);
            return;
        }
        // The accepted value is only held until onClick persists or discards it.
        mCurrentValue = newValue;
        mStatusText.setText(mMaxFlag & (mCurrentValue == 961) ? "MAX" :
                String.valueOf(mCurrentValue));
    }

    /**
     * Present only because the listener interface requires it; all work happens in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

}
