/*
 * Serializable holder of a frequency in hz plus sustain and fall-off durations in milliseconds,
 * all public and mutable.
 */
package mh.knoedelbart.metronomerous.sound.settings;

import java.io.Serializable;

public class EditableSoundSetting implements Serializable {
  private static final long serialVersionUID = 1L;

  public float hz;
  public int sustainInMs;
  public int fallOffInMs;

  public EditableSoundSetting(float hz, int sustainInMs, int fallOffInMs)
  {
    this.hz = hz;
    this.sustainInMs = sustainInMs;
    this.fallOffInMs = fallOffInMs;
  }

}
