package mh.knoedelbart.metronomerous.playback;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric's ShadowAudioTrack hands only byte writes to its listeners; the app writes shorts.
 * This shadow keeps every short write (returning at once, it does not block) with its track.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
	static final List<AudioTrack> writtenTracks = new ArrayList<AudioTrack>();
	static final List<short[]> writtenFrames = new ArrayList<short[]>();

	@RealObject
	private AudioTrack realTrack;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		synchronized (writtenFrames) {
			writtenTracks.add(realTrack);
			writtenFrames.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
		}
		return sizeInShorts;
	}

	public static void clear() {
		synchronized (writtenFrames) {
			writtenTracks.clear();
			writtenFrames.clear();
		}
	}

	public static int frameCount() {
		synchronized (writtenFrames) {
			return writtenFrames.size();
		}
	}

	/** The samples written to the track (null: to any track) from the given frame on. */
	public static short[] pcm(AudioTrack track, int fromFrame) {
		synchronized (writtenFrames) {
			int length = 0;
			for (int i = fromFrame; i < writtenFrames.size(); i++)
				if (track == null || writtenTracks.get(i) == track) length += writtenFrames.get(i).length;
			short[] pcm = new short[length];
			int pos = 0;
			for (int i = fromFrame; i < writtenFrames.size(); i++) {
				if (track == null || writtenTracks.get(i) == track) {
					System.arraycopy(writtenFrames.get(i), 0, pcm, pos, writtenFrames.get(i).length);
					pos += writtenFrames.get(i).length;
				}
			}
			return pcm;
		}
	}

	/** Sample indexes where a sound starts after at least 100 ms of near silence. */
	public static List<Integer> onsets(short[] pcm) {
		List<Integer> onsets = new ArrayList<Integer>();
		int loudAt = -2206;
		for (int i = 0; i < pcm.length; i++) {
			if (Math.abs(pcm[i]) > 500) {
				if (i - loudAt > 2205) onsets.add(i);
				loudAt = i;
			}
		}
		return onsets;
	}
}
