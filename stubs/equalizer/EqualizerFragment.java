// Stand-in for the EqualizerFragment of the "equalizer" library (not served by any registry here): one slider per band of an android.media.audiofx.Equalizer.
package equalizer;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class EqualizerFragment extends Fragment {
    private static final String ARG_ACCENT_COLOR = "accent_color";
    private static final String ARG_AUDIO_SESSION_ID = "audio_session_id";
    // Used when the device reports no usable level range (millibels).
    private static final short DEFAULT_MIN_LEVEL = -1500;
    private static final short DEFAULT_MAX_LEVEL = 1500;

    private Equalizer equalizer;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int accentColor = args.getInt(ARG_ACCENT_COLOR, Color.DKGRAY);
        int sessionId = args.getInt(ARG_AUDIO_SESSION_ID, 0);

        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(windowBackgroundColor());
        root.setClickable(true);

        equalizer = new Equalizer(0, sessionId);
        equalizer.setEnabled(true);

        ColorStateList tint = ColorStateList.valueOf(accentColor);
        short[] range = equalizer.getBandLevelRange();
        if (range == null || range.length < 2 || range[0] >= range[1]) {
            range = new short[] {DEFAULT_MIN_LEVEL, DEFAULT_MAX_LEVEL};
        }
        final short min = range[0];
        final short max = range[1];
        short bands = equalizer.getNumberOfBands();
        for (short b = 0; b < bands; b++) {
            final short band = b;
            TextView label = new TextView(requireContext());
            label.setText(bandLabel(band));
            root.addView(label);

            SeekBar seekBar = new SeekBar(requireContext());
            seekBar.setMax(max - min);
            seekBar.setProgress(currentLevel(band, min, max) - min);
            seekBar.setProgressTintList(tint);
            seekBar.setThumbTintList(tint);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && equalizer != null) {
                        equalizer.setBandLevel(band, (short) (progress + min));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            root.addView(seekBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    private int windowBackgroundColor() {
        TypedArray a = requireContext().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color | 0xFF000000;
    }

    private short currentLevel(short band, short min, short max) {
        short level;
        try {
            level = equalizer.getBandLevel(band);
        } catch (RuntimeException e) {
            level = 0; // the device cannot tell: show the band flat
        }
        return (short) Math.max(min, Math.min(max, level));
    }

    private String bandLabel(short band) {
        int hertz = equalizer.getCenterFreq(band) / 1000;
        if (hertz <= 0) {
            return "Band " + (band + 1);
        }
        return hertz >= 1000 ? (hertz / 1000f) + " kHz" : hertz + " Hz";
    }

    public static class Builder {
        private int accentColor = Color.DKGRAY;
        private int audioSessionId;

        private Builder() {
        }

        public Builder setAccentColor(int accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public Builder setAudioSessionId(int audioSessionId) {
            this.audioSessionId = audioSessionId;
            return this;
        }

        public EqualizerFragment build() {
            Bundle args = new Bundle();
            args.putInt(ARG_ACCENT_COLOR, accentColor);
            args.putInt(ARG_AUDIO_SESSION_ID, audioSessionId);
            EqualizerFragment fragment = new EqualizerFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
