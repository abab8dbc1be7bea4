import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music and sounds: track 0 the jingle of a cleared stage, 1 the menu music, 2 the game
 * music, read from "/sound" + (first + track) + ".mid". A player that fails, as on a machine
 * without an audio device, leaves the game silent and going.
 */
public class SoundPlayer {

	/** The last {track, loopCount} that play was given; {-1, -1} before any. */
	public int lastPlayed[] = { -1, -1 };
	private Player players[];
	private int first;
	private int current = -1;
	/** The sound level 0..5. */
	private int volume;

	public SoundPlayer(int first, int count) {
		this.first = first;
		players = new Player[count];
	}

	/**
	 * Stops what plays and starts the track; a loopCount of -1 loops it until it is stopped.
	 */
	public void play(int track, int loopCount) {
		stop();
		lastPlayed[0] = track;
		lastPlayed[1] = loopCount;
		current = track;
		try {
			if (players[track] == null) {
				players[track] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + (first + track) + ".mid"), "audio/midi");
				players[track].realize();
			}
			players[track].setLoopCount(loopCount);
			applyVolume();
			players[track].start();
		} catch (Exception ex) {
			System.out.println("sound " + track + " not played: " + ex);
		}
	}

	public void stop() {
		try {
			if (current >= 0 && players[current] != null)
				players[current].stop();
		} catch (Exception ex) {
			System.out.println("sound not stopped: " + ex);
		}
	}

	/**
	 * Stops the sound and frees every player; play makes them again.
	 */
	public void reset() {
		stop();
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null)
				players[i].close();
			players[i] = null;
		}
		current = -1;
	}

	public void rewind(long time) {
		try {
			if (current >= 0 && players[current] != null)
				players[current].setMediaTime(time);
		} catch (Exception ex) {
			System.out.println("sound not rewound: " + ex);
		}
	}

	/**
	 * Sets the volume from the sound level 0..5.
	 */
	public void setVolume(int level) {
		volume = level;
		applyVolume();
	}

	private void applyVolume() {
		if (current >= 0 && players[current] != null) {
			VolumeControl control = (VolumeControl) players[current].getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume * 20);
		}
	}

	/**
	 * The alarm of a challenge that ran out of time: a tone at the set volume.
	 */
	public void playAlarm() {
		try {
			Manager.playTone(84, 600, volume * 20);
		} catch (Exception ex) {
			System.out.println("alarm not played: " + ex);
		}
	}
}
