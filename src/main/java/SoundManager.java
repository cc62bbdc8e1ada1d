/*
 * Plays sound effects and one background MIDI track through the MIDP media API. init creates the
 * single listener instance and preloads one Player per name in sfxFiles. It must run before
 * playSfx, which indexes sfxPlayers and registers that instance. playSfx restarts a preloaded
 * player, and playerUpdate's endOfMedia callback keeps count of effects still playing. playMusic
 * builds a new looping player whenever the track number changes. The volume setters clamp to 0-100
 * and also switch sound on and off: zero disables effects or stops music, while a positive music
 * volume restarts Game.musicTrack.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.util.ContextHolder;

public final class SoundManager implements PlayerListener {
	public static boolean sfxEnabled = false;
	public static boolean musicEnabled = false;
	public static byte sfxVolume = 0;
	public static byte musicVolume = 30;
	private static SoundManager instance = null;
	private static VolumeControl sfxControl = null;
	private static VolumeControl musicControl = null;
	private static final String[] sfxFiles = { "a1.wav", "a2.wav", "a3.wav",
			"a4.wav", "ac.wav", "am.wav", "hurt.wav", "skill.wav", "sprint.wav",
			"levup.wav", "dialog.wav" };
	private static Player[] sfxPlayers = null;
	/**
	 * Effects started with a listener whose endOfMedia has not arrived yet; playSfx drops requests
	 * while this exceeds 1.
	 */
	private static byte sfxActiveCount = 0;
	/**
	 * Counts refused playSfx calls; the sixth refusal resets both counters, so a count left high
	 * by a lost end event does not block effects indefinitely.
	 */
	private static byte sfxSkipCount = 0;
	private static Player musicPlayer = null;
	/**
	 * -1 means no music player is loaded, so the next playMusic builds one.
	 */
	private static int musicTrack = -1;
	private static final String[][] mimeTypes = {
			{ "mid", "audio/midi" },
			{ "amr", "audio/amr" },
			{ "wav", "audio/x-wav" }
	};

	private static Player createPlayer(String resourcePath) {
		// The String class serves as the anchor for the resource lookup. On any failure the player
		// is null, so callers must check it; the stream is closed either way after prefetch.
		InputStream is = ContextHolder.getResourceAsStream("".getClass(), resourcePath);
		Player player = null;
		try {
			player = Manager.createPlayer(is, getMimeType(resourcePath));
			player.realize();
			player.prefetch();
		} catch (Exception ex) {
			ex.printStackTrace();
			player = null;
		}
		try {
			is.close();
		} catch (Exception ignored) {
		}
		return player;
	}

	public static final void init() {
		instance = new SoundManager();
		loadAllSfx();
	}

	private static void startPlayer(Player player, PlayerListener listener, int loopCount) {
		try {
			// REALIZED or PREFETCHED players restart from time 0. A STARTED player is rewound once
			// it is past 50 microseconds, and other states do nothing.
			switch (player.getState()) {
			case 200: // Player.REALIZED
			case 300: // Player.PREFETCHED
				if (listener != null) {
					player.addPlayerListener(listener);
					// Only effects pass a listener, so sfxActiveCount counts effects and not
					// music.
					sfxActiveCount++;
				}
				player.setLoopCount(loopCount);
				player.setMediaTime(0L);
				player.start();
				break;
			case 400: // Player.STARTED
				if (player.getMediaTime() > 50L) {
					player.setMediaTime(0L);
				}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void playerUpdate(Player player, String action, Object data) {
		if (!action.equals("started")) {
			// The listener is removed on each end because startPlayer adds it again on every
			// start.
			if (action.equals("endOfMedia")) {
				sfxActiveCount = (byte) (sfxActiveCount - 1);
				player.removePlayerListener(instance);
			}
		}
	}

	public static final void playSfx(byte sfxIndex) {
		if ((!sfxEnabled) || (sfxActiveCount > 1)) {
			sfxSkipCount = (byte) (sfxSkipCount + 1);
			if (sfxSkipCount > 5) {
				sfxSkipCount = 0;
				sfxActiveCount = 0;
			}
			return;
		}

		if (sfxPlayers[sfxIndex] == null) {
			return;
		}
		startPlayer(sfxPlayers[sfxIndex], instance, 1);
		// The volume is reapplied on every play, so a changed sfxVolume takes effect on the next
		// effect.
		sfxControl = null;
		sfxControl = (VolumeControl) ((Controllable) sfxPlayers[sfxIndex])
				.getControl("VolumeControl");
		if (sfxControl != null) {
			sfxControl.setLevel(sfxVolume);
		}
	}

	private static String getMimeType(String filename) {
		// Scans from the end and the first suffix match wins; an unknown suffix yields null, which
		// is passed as the content type.
		for (int i = mimeTypes.length - 1; i >= 0; i--) {
			if (filename.endsWith(mimeTypes[i][0])) {
				return mimeTypes[i][1];
			}
		}
		return null;
	}

	private static Player loadSfxPlayer(int idx) {
		return createPlayer(new StringBuffer().append("/bin/sound/")
				.append(sfxFiles[idx]).toString());
	}

	public static final void loadAllSfx() {
		if (sfxPlayers == null) {
			sfxPlayers = new Player[sfxFiles.length];
			for (int i = 0; i < sfxPlayers.length; i++) {
				sfxPlayers[i] = loadSfxPlayer(i);
			}
		}
	}

	public static final void setSfxVolume(byte volume) {
		if (volume <= 0) {
			sfxVolume = 0;
			sfxEnabled = false;
			return;
		}

		// For example, 120 is clamped to 100; any positive value turns effects on.
		sfxVolume = volume > 100 ? 100 : volume;
		sfxEnabled = true;
	}

	public static final void stopPlayer(Player player, PlayerListener listener) {
		try {
			player.stop();
			if (listener != null) {
				player.removePlayerListener(listener);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void stopMusic() {
		musicEnabled = false;
		if (musicPlayer != null) {
			stopPlayer(musicPlayer, null);
			musicPlayer.close();
			musicPlayer = null;
			// Resetting the track forces playMusic to create a new player later.
			musicTrack = -1;
		}
	}

	public static final void setMusicVolume(byte volume) {
		if (volume <= 0) {
			musicVolume = 0;
			if (musicEnabled) {
				stopMusic();
			}
		} else {
			musicVolume = volume > 100 ? 100 : volume;
			if (!musicEnabled) {
				musicEnabled = true;
				// Turning music on from silence restarts the game's current track.
				playMusic((int) Game.musicTrack);
			}
			if (musicControl != null) {
				musicControl.setLevel(musicVolume);
			}
		}
	}

	public static final void playMusic(int track) {
		if (!musicEnabled) {
			return;
		}
		if (track != musicTrack) {
			stopMusic();
			// stopMusic clears musicEnabled, so it is set again here.
			musicEnabled = true;
			musicPlayer = createPlayer(new StringBuffer().append("/bin/sound/")
					.append(track).append(".mid").toString());
		}
		musicTrack = track;
		musicControl = null;
		if (musicPlayer == null) {
			return;
		}
		// A loop count of -1 repeats without end.
		startPlayer(musicPlayer, null, -1);
		musicControl = (VolumeControl) ((Controllable) musicPlayer)
				.getControl("VolumeControl");
		musicControl.setMute(false);
		musicControl.setLevel(musicVolume);
	}

	public static final void pauseMusic() {
		if (musicEnabled) {
			try {
				// Stopping without closing keeps the player, so resumeMusic reuses it. Because the
				// stopped player is PREFETCHED, startPlayer rewinds it and resume plays from the
				// start.
				musicPlayer.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static final void resumeMusic() {
		if (musicEnabled)
			try {
				playMusic((int) Game.musicTrack);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}
}
