package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;

/**
 * Colour preference stored as an int and chosen in a dialog: a hue strip, a square whose width
 * gives the saturation and whose height gives the brightness, and the old and the new colour side
 * by side. The summary shows the stored colour as #AARRGGBB.
 */
public class Colors extends DialogPreference {

    private int mDefaultValue = 0xff000000;
    private final float[] mHsv = new float[3];
    private View mSatBri, mNewColor;

    public Colors(Context context) {
        super(context, null, 0);
        setPositiveButtonText(context.getString(R.string.okay));
        setNegativeButtonText(context.getString(R.string.canc));
    }

    public Colors setData(PreferenceScreen root, int title, String key, int value) {

        setTitle(title);
        setDialogTitle(title);
        setSummary(String.format("#%08X", value));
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

        super.onCreateDialogView();

        // Each time the dialog opens, it starts from the persisted colour.
        int color = getPersistedInt(mDefaultValue);
        Color.colorToHSV(color, mHsv);

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.pref_color, null);
        ImageView hue = (ImageView) view.findViewById(R.id.ambilwarna_viewHue);
        mSatBri = view.findViewById(R.id.ambilwarna_viewSatBri);
        mNewColor = view.findViewById(R.id.ambilwarna_warnaBaru);
        view.findViewById(R.id.ambilwarna_warnaLama).setBackgroundColor(color);

        // The strip runs from hue 360 at the top down to hue 0 at the bottom.
        hue.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000}));
        hue.setScaleType(ImageView.ScaleType.FIT_XY);

        hue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHsv[0] = 360f - 360f * clamp(event.getY() / v.getHeight());
                if (mHsv[0] == 360f) mHsv[0] = 0f;
                showColor();
                return true;
            }
        });

        mSatBri.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHsv[1] = clamp(event.getX() / v.getWidth());
                mHsv[2] = 1f - clamp(event.getY() / v.getHeight());
                showColor();
                return true;
            }
        });

        showColor();

        return view;

    }

    private static float clamp(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }

    private void showColor() {
        // The square shows the shades of the hue: white to the hue from left to right, then
        // darkening to black from top to bottom.
        mSatBri.setBackground(new LayerDrawable(new Drawable[] {
                new ColorDrawable(Color.HSVToColor(new float[] {mHsv[0], 1f, 1f})),
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xffffffff, 0x00ffffff}),
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00000000, 0xff000000})}));
        mNewColor.setBackgroundColor(Color.HSVToColor(mHsv));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            int color = Color.HSVToColor(mHsv);
            persistInt(color);
            setSummary(String.format("#%08X", color));
        }
    }

    @Override
    public void setDefaultValue(Object value) {
        mDefaultValue = (Integer) value;
    }

}
