/*
 * Makes mono 16-bit PCM sounds and plays them through one static AudioTrack shared by all
 * instances. A sound is either synthesised from a frequency, a sustain and a falloff time by
 * generateSound, or loaded as raw little-endian samples from an app resource; either way it ends
 * up in data, with samples giving the count. startPlayMode must create the track before play has
 * any effect, and every play call queues exactly one 500 ms slot. edit opens a dialog that changes
 * a temporary copy. Only OK copies the values back into this sound, regenerates it and stores the
 * setting through the activity's sound arranger.
 */
package mh.knoedelbart.metronomerous.sound;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.sound.settings.EditableSoundSetting;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.StandardButton;
import mh.knoedelbart.metronomerous.views.SustainFalloffView;

public class RawSound {

    /**
     * The pitch in Hz and the envelope times in milliseconds that generateSound reads; a loaded
     * sound leaves them unset.
     */
    float hz;
    int sustainInMs;
    int fallOffInMs;
    int lengthInMs;
    private GenerateType generateType;

    /**
     * Equal-tempered tone table with indices 0..108, filled once in the static block. Index i is
     * 440·2^((i−57)/12), since the factor is the twelfth root of 2. Index 0 is about 16.35 Hz (c0)
     * and index 108 is about 8372 Hz (c9), which matches the tone-wheel names built in edit.
     */
    static final ArrayList<Float> frequencies = new ArrayList<Float>();
    private boolean isEditable = true;

    static {
        for(int i = 0; i <= 108; i++) {
            float f = (float) Math.pow(1.0594631433486938, i - 57) * 440.0f; // a4 = 440 Hz at index 57
            frequencies.add(f);
        }
    }

    /**
     * The sample count works out to SAMPLE_RATE·lengthInMs/1000; at 44100 samples per second, 500
     * ms gives 22050 samples. A length of 0 makes oneHz infinite and the count 0. The data array
     * must exist before generateSound fills it.
     */
    public RawSound(int lengthInMs,  EditableSoundSetting setting, GenerateType type) {

        this.lengthInMs = lengthInMs;
        this.hz = setting.hz;
        this.sustainInMs = setting.sustainInMs;
        this.fallOffInMs = setting.fallOffInMs;
        this.generateType = type;

        double samplingFrequency = MetronomiconActivity.SAMPLE_RATE;
        double oneHz = 1000.0 / lengthInMs; // frequency whose period is lengthInMs
        int samples = (int) (samplingFrequency / oneHz);
        this.samples = samples;
        data = new short[samples];

        generateSound();

    }


    /**
     * Needs the static resources field to be set first. Read errors are only printed, and the
     * bytes read so far are kept. An odd byte count loses its last byte through the integer
     * halving. Sounds loaded here cannot be edited.
     */
    public RawSound(int resId) {
        isEditable = false;
        InputStream inputStream = resources.openRawResource(resId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int i = 0;
        try {
            while ((i = inputStream.read(buf, 0, buf.length)) >= 0) {
                out.write(buf, 0, i);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ByteBuffer byteBuf = ByteBuffer.wrap(out.toByteArray());
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuf = byteBuf.asShortBuffer();
        short[] shortData = new short[out.size() / 2];

        shortBuf.get(shortData);

        samples = shortData.length;
        data = new short[samples];

        for(int s = 0; s < samples; s++) {
            insertValue(shortData[s], s);
        }
    }




    /**
     * max is the 500 ms slot in samples. A longer sound is cut at max, and a shorter one is padded
     * with zeros, so each call queues exactly max samples on the shared stream. Without
     * startPlayMode the track is null and nothing happens.
     */
    public void play() {
        if(track != null) {

            int max =  (int) (MetronomiconActivity.SAMPLE_RATE / (1000.0 / longestSoundInMs)); // in samples

            track.write(data, 0, Math.min(samples, max));

            if(max > samples)
            {
                short[] stopData = new short[max - samples];
                track.write(stopData, 0, max - samples);
            }
        }
    }


    /**
     * The track is null outside play mode; startPlayMode creates it and stopPlayMode releases it
     * and sets it back to null.
     */
    private static AudioTrack track;
    private static float longestSoundInMs = 500.0f;

    /**
     * An existing track is stopped and released before a new one is made. The buffer size is max·2
     * bytes, which is one 500 ms slot of 16-bit mono audio.
     */
    public static void startPlayMode()
    {

        int max =  (int) (MetronomiconActivity.SAMPLE_RATE / (1000.0 / longestSoundInMs)); // in samples

        if(track != null) {
           stopPlayMode();
        }

        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

        AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
        formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        formatBuilder.setSampleRate(MetronomiconActivity.SAMPLE_RATE);
        formatBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_MONO);

        track = new AudioTrack(attributesBuilder.build(), formatBuilder.build(), max*2, AudioTrack.MODE_STREAM, 0);

        track.play();
    }

    public static void stopPlayMode()
    {
        // With no track there is nothing to stop, so repeated calls are harmless.
        if(track == null)
        {
            return;
        }

        if(track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
        {
            track.stop();
        }

        // Drops queued samples before releasing the track; play then does nothing until the next
        // startPlayMode.
        track.flush();
        track.release();
        track = null;
    }

    /**
     * The float-to-short cast truncates toward zero; generateSound clamps the value to the short
     * range first, and loaded samples are shorts already.
     */
    private void insertValue(float val, int sampleIdx) {
        data[sampleIdx] = (short) val;
    }

    public int samples;
    public short[] data;

    /**
     * Static and never assigned in this class, so it must be set before the resource constructor
     * is used.
     */
    static Resources resources;


    /**
     * Loaded sounds return at once. The dialog works on tempSound, a copy built from this sound's
     * settings, so Reset, Play and the buttons never change this sound; only the OK handler copies
     * the values back.
     */
    public void edit(SoundResManager.RawSoundId id, MetronomiconActivity context) {
        if(!isEditable) {
            return;
        }

        final RawSound tempSound = new RawSound(this.lengthInMs, new EditableSoundSetting(this.hz, this.sustainInMs, this.fallOffInMs), generateType);

        final TextView tvFrequency = new TextView(context);
        final HorizSlideWheel toneWheel = new HorizSlideWheel(context, null);

        // The view's scale uses MAX_EDITABLE_LENGTH, the same 400 ms cap that the plus handlers
        // enforce on sustain plus falloff.
        final SustainFalloffView volView = new SustainFalloffView(tempSound.sustainInMs, tempSound.fallOffInMs, MAX_EDITABLE_LENGTH, context);

        View.OnClickListener onReset = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset asks the sound arranger for the stored default of this id and pushes it
                // into tempSound and all three controls, then regenerates.
                EditableSoundSetting defaultEditableSoundSetting = context.getSoundArranger().getDefaultEditableSoundSetting(id);
                tempSound.hz = defaultEditableSoundSetting.hz;
                tempSound.sustainInMs = defaultEditableSoundSetting.sustainInMs;
                tempSound.fallOffInMs = defaultEditableSoundSetting.fallOffInMs;

                toneWheel.setValue(getToneForFrequency(tempSound.hz));
                tvFrequency.setText(getFreqencyString(tempSound.hz));
                volView.setSustain(tempSound.sustainInMs);
                volView.setFalloff(tempSound.fallOffInMs);

                tempSound.generateSound();
            }

        };

        // Play regenerates before playing, so tone changes, which do not regenerate by themselves,
        // are still heard.
        View.OnClickListener onPlay = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tempSound.generateSound();
                tempSound.play();
            }
        };

        HorizSlideWheel.ValueChangedEventListener onToneValueChanged = new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                // The wheel index picks an exact table frequency, and any fine offset is replaced.
                // The label update is posted to the text view's message queue instead of being set
                // directly.
                tempSound.hz = frequencies.get(event.value);
                tvFrequency.post(new Runnable() {
                    @Override
                    public void run() { tvFrequency.setText(getFreqencyString(tempSound.hz)); }
                });
            }
        };

        // The four frequency buttons pass modes 1 to 4 (--, -, +, ++) to fineChangeFrequency.
        View.OnClickListener onDownCoarse = new View.OnClickListener() {
            public void onClick(View v) { fineChangeFrequency(tempSound, tvFrequency, toneWheel, 1); }
        };

        View.OnClickListener onDownFine = new View.OnClickListener() {
            public void onClick(View v) { fineChangeFrequency(tempSound, tvFrequency, toneWheel, 2); }
        };

        View.OnClickListener onUpFine = new View.OnClickListener() {
            public void onClick(View v) { fineChangeFrequency(tempSound, tvFrequency, toneWheel, 3); }
        };

        View.OnClickListener onUpCoarse = new View.OnClickListener() {
            public void onClick(View v) { fineChangeFrequency(tempSound, tvFrequency, toneWheel, 4); }
        };

        // Each minus step takes 20 ms off and stops at 0.
        View.OnClickListener onVolDownSustain = new View.OnClickListener() {
            public void onClick(View v) {
                tempSound.sustainInMs = Math.max(0, tempSound.sustainInMs - 20);
                volView.setSustain(tempSound.sustainInMs);
                tempSound.generateSound();
            }
        };

        View.OnClickListener onVolDownFalloff = new View.OnClickListener() {
            public void onClick(View v) {
                tempSound.fallOffInMs = Math.max(0, tempSound.fallOffInMs - 20);
                volView.setFalloff(tempSound.fallOffInMs);
                tempSound.generateSound();
            }
        };

        // Sustain goes up by 20 ms up to 400, and falloff is cut so that the sum stays at or below
        // 400. For example, sustain 300 and falloff 100 become 320 and 80.
        View.OnClickListener onVolUpSustain = new View.OnClickListener() {
            public void onClick(View v) {
                final int MAX_LENGTH = MAX_EDITABLE_LENGTH;

                tempSound.sustainInMs = Math.min(MAX_LENGTH, tempSound.sustainInMs + 20);

                volView.setSustain(tempSound.sustainInMs);

                if(tempSound.sustainInMs + tempSound.fallOffInMs > MAX_LENGTH)
                {
                    tempSound.fallOffInMs = MAX_LENGTH - tempSound.sustainInMs;
                    volView.setFalloff(tempSound.fallOffInMs);
                }
                tempSound.generateSound();
            }
        };

        // Falloff goes up by 20 ms and is then cut to 400 minus sustain if needed. For example,
        // sustain 350 and falloff 50 try 70 and end at 50 again.
        View.OnClickListener onVolUpFalloff = new View.OnClickListener() {
            public void onClick(View v) {
                final int MAX_LENGTH = MAX_EDITABLE_LENGTH;

                tempSound.fallOffInMs = Math.min(MAX_LENGTH, tempSound.fallOffInMs + 20);

                if(tempSound.sustainInMs + tempSound.fallOffInMs > MAX_LENGTH)
                {
                    tempSound.fallOffInMs = MAX_LENGTH - tempSound.sustainInMs;
                }


                volView.setFalloff(tempSound.fallOffInMs);
                tempSound.generateSound();
            }
        };

        // These assignments set the outer sound's fields, not tempSound's. The outer sound is
        // regenerated so that later play calls use the new settings, and the setting is then
        // stored under this id.
        DialogInterface.OnClickListener Ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                hz = tempSound.hz;
                sustainInMs = tempSound.sustainInMs;
                fallOffInMs = tempSound.fallOffInMs;
                generateSound();

                context.getSoundArranger().setEditableSound(id, new EditableSoundSetting(hz, sustainInMs, fallOffInMs));
            }
        };


        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout buttons = new LinearLayout(context); buttons.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout layoutWheelAndLineFreq = new LinearLayout(context);
        layoutWheelAndLineFreq.setOrientation(LinearLayout.VERTICAL);


        LinearLayout layoutSustainFallofView = new LinearLayout(context);
        layoutSustainFallofView.setOrientation(LinearLayout.VERTICAL);


        LinearLayout layoutButtonsSoundEdit = new LinearLayout(context);
        UIHelper.AddHorizontalLayoutToDialog(main, layoutButtonsSoundEdit);

        StandardButton btnReset = new StandardButton(context, null);
        layoutButtonsSoundEdit.addView(btnReset);
        btnReset.setText(R.string.dialog_sound_Reset);
        btnReset.setOnClickListener(onReset);
        UIHelper.setViewHeightWidthWeight(btnReset, UIHelper.NO_CHANGE, 0, 1);

        StandardButton btnPreview = new StandardButton(context, null);
        layoutButtonsSoundEdit.addView(btnPreview);
        btnPreview.setBitmap(R.drawable.symbol_sound, context.getImageProvider());
        UIHelper.setViewHeightWidthWeight(btnPreview, UIHelper.NO_CHANGE, 0, 1);
        btnPreview.setOnClickListener(onPlay);
        btnPreview.setImageCenterMode(StandardButton.CenterImageMode.FitHeight);



        // tones

        final HashMap<Integer, String> freqIndexNameMap = new HashMap<Integer, String>();
        // Names index 12·octave+k with the k-th note of the octave, for octaves 0 to 8; for
        // example, 57 becomes "a4". Index 108 is added separately so that every wheel position
        // from 0 to 108 has a name.
        for(int octave = 0; octave < 9; octave++)
        {
            int oct = octave * 12;
            freqIndexNameMap.put(0+oct, "c"+ String.valueOf(octave));
            freqIndexNameMap.put(1+oct, "c#"+ String.valueOf(octave));
            freqIndexNameMap.put(2+oct, "d"+ String.valueOf(octave));
            freqIndexNameMap.put(3+oct, "d#"+ String.valueOf(octave));
            freqIndexNameMap.put(4+oct, "e"+ String.valueOf(octave));
            freqIndexNameMap.put(5+oct, "f"+ String.valueOf(octave));
            freqIndexNameMap.put(6+oct, "f#"+ String.valueOf(octave));
            freqIndexNameMap.put(7+oct, "g"+ String.valueOf(octave));
            freqIndexNameMap.put(8+oct, "g#"+ String.valueOf(octave));
            freqIndexNameMap.put(9+oct, "a"+ String.valueOf(octave));
            freqIndexNameMap.put(10+oct, "a#"+ String.valueOf(octave));
            freqIndexNameMap.put(11+oct, "b"+ String.valueOf(octave));
        }
        freqIndexNameMap.put(12*9, "c9"); // last

        int tone = getToneForFrequency(tempSound.hz);

        ImageProvider imageProvider = context.getImageProvider();

        // The wheel range 0..108 matches the indices of the frequencies table, so event.value can
        // index it directly.
        toneWheel.init(0, 108, tone, false, imageProvider, freqIndexNameMap, true);
        toneWheel.addValueChangedListener(onToneValueChanged);

        UIHelper.AddWheelToDialog(main, toneWheel, R.string.dialog_sound_Tone, (int)(MetronomiconActivity.screenFactor * 80.0f));


        // freq line -- - Hz + ++

        LinearLayout layoutLineFreq = new LinearLayout(context);
        UIHelper.AddHorizontalLayoutToDialog(main, layoutLineFreq);
        UIHelper.setViewMargin(layoutLineFreq, (int)(MetronomiconActivity.screenFactor * 1.0f), (int)(MetronomiconActivity.screenFactor * -10.0f), (int)(MetronomiconActivity.screenFactor * 1.0f), 0);


            StandardButton btnDownCoarse = new StandardButton(context);
            btnDownCoarse.setText("--");
            btnDownCoarse.setOnClickListener(onDownCoarse);
            layoutLineFreq.addView(btnDownCoarse);
            UIHelper.setViewHeightWidthWeight(btnDownCoarse, UIHelper.NO_CHANGE, 0, 1);

            StandardButton btnDownFine = new StandardButton(context);
            btnDownFine.setText("-");
            btnDownFine.setOnClickListener(onDownFine);
            layoutLineFreq.addView(btnDownFine);
            UIHelper.setViewHeightWidthWeight(btnDownFine, UIHelper.NO_CHANGE, 0, 1);

            layoutLineFreq.addView(tvFrequency);
            tvFrequency.setText(getFreqencyString(tempSound.hz));
            tvFrequency.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));

            StandardButton btnUpFine = new StandardButton(context);
            btnUpFine.setText("+");
            btnUpFine.setOnClickListener(onUpFine);
            layoutLineFreq.addView(btnUpFine);
            UIHelper.setViewHeightWidthWeight(btnUpFine, UIHelper.NO_CHANGE, 0, 1);

            StandardButton btnUpCoarse = new StandardButton(context);
            btnUpCoarse.setText("++");
            btnUpCoarse.setOnClickListener(onUpCoarse);
            layoutLineFreq.addView(btnUpCoarse);
            UIHelper.setViewHeightWidthWeight(btnUpCoarse, UIHelper.NO_CHANGE, 0, 1);


        // Sustain falloff line -  sustain/-  sustainview  sustain/+
        //                              falloff/- falloffview falloff/+

        LinearLayout layoutTouchLine = new LinearLayout(context);
        UIHelper.AddHorizontalLayoutToDialog(main, layoutTouchLine);
        UIHelper.setViewMargin(layoutTouchLine, (int)(MetronomiconActivity.screenFactor * 1.0f), (int)(MetronomiconActivity.screenFactor * 20.0f), (int)(MetronomiconActivity.screenFactor * 1.0f), 0);


            LinearLayout layoutLeftMinus = new LinearLayout(context);
            layoutLeftMinus.setOrientation(LinearLayout.VERTICAL);
            layoutTouchLine.addView(layoutLeftMinus);
            UIHelper.setViewHeightWidthWeight(layoutLeftMinus, UIHelper.NO_CHANGE, 0, 1);


                StandardButton btnVolDownSustain = new StandardButton(context);
                btnVolDownSustain.setText("-");
                btnVolDownSustain.setOnClickListener(onVolDownSustain);
                layoutLeftMinus.addView(btnVolDownSustain);
                btnVolDownSustain.setMargin(1, 20, 1, 1);

                StandardButton btnVolDownFalloff = new StandardButton(context);
                btnVolDownFalloff.setText("-");
                btnVolDownFalloff.setOnClickListener(onVolDownFalloff);
                layoutLeftMinus.addView(btnVolDownFalloff);

            layoutTouchLine.addView(volView);
            UIHelper.setViewHeightWidthWeight(volView, LinearLayout.LayoutParams.MATCH_PARENT, 0, 3);
            UIHelper.setViewMargin(volView, 1,1,1,2);


            LinearLayout layoutRightPlus = new LinearLayout(context);
            layoutRightPlus.setOrientation(LinearLayout.VERTICAL);
            layoutTouchLine.addView(layoutRightPlus);
            UIHelper.setViewHeightWidthWeight(layoutRightPlus, UIHelper.NO_CHANGE, 0, 1);

                StandardButton btnVolUpSustain = new StandardButton(context);
                btnVolUpSustain.setText("+");
                btnVolUpSustain.setOnClickListener(onVolUpSustain);
                layoutRightPlus.addView(btnVolUpSustain);
                btnVolUpSustain.setMargin(1, 20,1, 1);

                StandardButton btnVolUpFalloff = new StandardButton(context);
                btnVolUpFalloff.setText("+");
                btnVolUpFalloff.setOnClickListener(onVolUpFalloff);
                layoutRightPlus.addView(btnVolUpFalloff);


        // The dialog shows main, and only its OK button runs the Ok listener that saves the
        // changes.
        UIHelper.ShowOkDialog(0, main, context, Ok);
    }


    /**
     * Mode 1..4 is --, -, +, ++. Step grows with frequency: 440 Hz moves by 1 (fine) or 10
     * (coarse), 50 Hz by 0.1 or 1. Down steps stop at the lowest tone, c0.
     */
    private static void fineChangeFrequency(RawSound sound, TextView tvFrequency, HorizSlideWheel toneWheel, int mode) {
        float coarse = 1.0f;
        float fine = 0.1f;

        // The thresholds are checked in rising order and each later one overrides the earlier
        // ones; for example, 1500 Hz steps by 10 fine and 100 coarse.
        if(sound.hz >= 100) {
            fine = 1.0f;
            coarse = 10.0f;
        }
        if(sound.hz >= 1000) {
            fine = 10.0f;
            coarse = 100.0f;
        }
        if(sound.hz >= 10000) {
            fine = 100.0f;
            coarse = 1000.0f;
        }

        switch(mode)
        {
            case 1: sound.hz = Math.max(frequencies.get(0), sound.hz - coarse); break;
            case 2: sound.hz = Math.max(frequencies.get(0), sound.hz - fine); break;
            // Up steps have no ceiling. Above the last table midpoint the wheel stays at 108 while
            // hz keeps rising.
            case 3: sound.hz = sound.hz + fine; break;
            case 4: sound.hz = sound.hz + coarse; break;
        }

        // The wheel snaps to the nearest tone, but hz keeps its exact value; for example, 445 Hz
        // shows tone 57 on the wheel and "445 Hz" in the label.
        toneWheel.setValue(getToneForFrequency(sound.hz));
        tvFrequency.setText(getFreqencyString(sound.hz));
    }

    /**
     * Picks the nearest semitone by comparing against the midpoint of neighbouring entries, e.g.
     * 445 Hz gives 57 since the 57/58 midpoint is about 453 Hz; above the last midpoint it is 108.
     */
    private static int getToneForFrequency(float hz)
    {
        // Anything below the first midpoint, including 0 or negative values, gives 0.
        for(int i = 0; i < frequencies.size()-1; ++i)
        {
            float between =  (frequencies.get(i) + frequencies.get(i+1)) / 2.0f ;

            if(hz < between)
            {
                return i;
            }
        }

        return frequencies.size()-1;
    }

    /**
     * Below 100 Hz one decimal is shown, for example "27.5 Hz". From 100 Hz up the value is cut to
     * a whole number, so 440.7 shows as "440 Hz".
     */
    private static String getFreqencyString(float hz) {
        String r;
        if(hz < 100) {
            DecimalFormat format = new DecimalFormat("0.0");
            r = format.format(hz);
        }
        else
        {
            r = String.valueOf((int)hz);
        }

        r += " Hz";
        return  r;
    }

    /**
     * Upper limit in milliseconds for sustain plus falloff in the edit dialog.
     */
    private static final int MAX_EDITABLE_LENGTH = 400;

    /**
     * Fills all of data using the current hz, sustain, falloff and type. Full volume holds up to
     * sustain_samples, then falls linearly to 0 at sustain_samples+falloff_samples and stays at 0.
     * At 44100 samples per second, a 100 ms sustain gives 4410 samples and a 50 ms falloff gives
     * 2205, so sample 5512 plays at about half volume.
     */
    private void generateSound() {
        float sample_hz = MetronomiconActivity.SAMPLE_RATE;
        // resolution is the period in samples; at 44100 samples per second, 441 Hz gives 100.
        float resolution = sample_hz / hz; // samples per period
        float twopi = (float) (Math.PI * 2);
        // u is the phase step in radians per sample, used by the sine and square shapes.
        float u = twopi * hz  / MetronomiconActivity.SAMPLE_RATE;


        int sustain_samples = (int) (MetronomiconActivity.SAMPLE_RATE * (sustainInMs / 1000.0));
        int falloff_samples = (int) (MetronomiconActivity.SAMPLE_RATE * (fallOffInMs / 1000.0));


        float wave = 0;

        // Sawtooth and square start from 0.4 of full scale instead of 1.0.
        float vol = 1.0f;
        if(generateType == GenerateType.Sawtooth )
        {
            vol = 0.4f;
        }

        if(generateType == GenerateType.Square )
        {
            vol = 0.4f;
        }

        float phase = 0.0f;

        for(int s = 0; s < samples; s++) {
            float volume = vol * 32767.0f;
            if (s > sustain_samples) {
                volume = (float) (volume * (1.0 - (s - sustain_samples) / (float) falloff_samples));
            }

            // With a falloff of 0, the division above yields an infinite factor, but this check
            // sets every sample after the sustain to 0, so the sound cuts off sharply.
            if(s > (sustain_samples + falloff_samples))
            {
                volume = 0;
            }

            switch(generateType) {
                case Sinus:
                    wave = (float) Math.sin(phase) * volume;
                    phase += u;
                    break;

                // Derived from the sample index rather than a running phase: a ramp rises from
                // −volume to +volume over 80 % of each period and falls back over the remaining 20
                // %. With a resolution of 100, pos 40 gives 0 on the rise and pos 90 gives 0 on
                // the fall.
                case Sawtooth:

                    float waveLenUp = resolution * 0.80f;
                    float p = s / resolution;
                    int n = (int)p;
                    float pos = (p - n)* resolution;
                    if(pos <= waveLenUp) {
                        wave = -volume + pos / waveLenUp * 2.0f * volume;
                    }
                    else
                    {
                        wave = volume - (pos - waveLenUp) / (resolution * 0.2f) * 2.0f * volume;
                    }
                    break;

                // Takes the square root of the sine's magnitude and keeps its sign, which flattens
                // the wave toward a square. For example, a sine value of 0.25 becomes 0.5 of
                // volume.
                case Square:
                {
                    if(Math.sin(phase) > 0){
                        wave = (float) Math.pow(Math.sin(phase), 0.5) * volume;
                    }
                    else
                    {
                        wave = -((float) Math.pow(-Math.sin(phase), 0.5) * volume);
                    }
                    phase += u;
                    break;
                }
            }

            // Clamps to the short range before insertValue casts the value, so the cast cannot
            // wrap around.
            wave = Math.min(wave, 32767);
            wave = Math.max(wave, -32768);

            insertValue(wave, s);
        }
    }

    /**
     * Selects the branch that shapes the waveform in generateSound and the starting volume there.
     */
    public enum GenerateType {
        Sinus,
        Sawtooth,
        Square
    }
}
