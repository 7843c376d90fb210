package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music and sound effects through MMAPI: one MIDI tune a track. */
public final class Menu {
	public static boolean musicEnabled;
	public static boolean effectsEnabled;

	// tracks below this one are music, the rest are effects
	private static final int firstEffect = 3;

	private final String[] names;
	private final Player[] players;
	private int preload;
	public int currentTrack = -1;

	public Menu(String[] names) {
		this.names = names;
		this.players = new Player[names.length];
	}

	/** With a count above 0 that many tunes are loaded now, the rest when first played. */
	public final void configure(int count) {
		// Clamped so a count above the number of tracks loads every tune and no more; a count of 0
		// or below loads nothing here.
		preload = Math.min(count, names.length);
		for (int track = 0; track < preload; track++) {
			player(track);
		}
	}

	private Player player(int track) {
		if (players[track] == null) {
			try {
				players[track] = Manager.createPlayer(MM.openResource(names[track]), "audio/midi");
				players[track].realize();
			} catch (Exception e) {
				// A tune that fails to load stays null, so play() skips it quietly and the next
				// play() tries to load it again.
				players[track] = null;
			}
		}
		return players[track];
	}

	public final void play(int track, int loopCount) {
		// Tracks 0..2 follow musicEnabled, and every later track follows effectsEnabled.
		if (!(track < firstEffect ? musicEnabled : effectsEnabled)) {
			// a tune that is off still ends the one it would have replaced
			if (track < firstEffect) {
				stop();
			}
			return;
		}
		// Only one track plays at a time, so any effect also ends the music.
		stop();
		Player player = player(track);
		if (player == null) {
			return;
		}
		try {
			player.setLoopCount(loopCount);
			player.start();
			// Set only after start() succeeded; if it throws, currentTrack stays -1 from stop().
			currentTrack = track;
		} catch (Exception e) {
		}
	}

	public final void stop() {
		if (currentTrack >= 0 && players[currentTrack] != null) {
			try {
				players[currentTrack].stop();
			} catch (Exception e) {
			}
		}
		// Cleared even when stopping threw, so a broken player is never stopped twice.
		currentTrack = -1;
	}

	public final void release() {
		stop();
		for (int track = 0; track < players.length; track++) {
			if (players[track] != null) {
				// Nulled after closing, so a later play() builds a new player.
				players[track].close();
				players[track] = null;
			}
		}
	}
}
