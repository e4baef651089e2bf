/*
 * Plays a sound once on its own thread, either from a locator after a 5-second delay or from byte
 * data played as WAV through the stream returned by MainCanvas.decodeImageAndStream. start creates
 * a thread only when none is recorded. run clears the recorded thread when it ends, so isIdle
 * turns true and start can play again, reusing a player that is past UNREALIZED. Errors are
 * ignored.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
	
	public SoundPlayer(String url) {
		path = url;
		if (!path.endsWith(".mid"))
			path.endsWith(".mp3");
	}

	public SoundPlayer(byte[] audioData) {
		data = audioData;
		mimeType = "audio/x-wav";
	}

	public final void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final synchronized boolean isIdle() {
		return thread == null;
	}

	public final void run() {
		// The if covers only the try, so thread = null runs for any caller; calling run directly
		// clears the field without playing.
		if (Thread.currentThread() == thread)
			try {
				if (path != null && data == null) {
					if (player == null || player.getState() == Player.UNREALIZED) {
						Thread.sleep(5000L);
						player = Manager.createPlayer(path);
					}
				} else if (data != null && path == null) {
					if ((player == null || player.getState() == Player.UNREALIZED) && data != null && mimeType != null)
						player = Manager.createPlayer(
								(InputStream) MainCanvas.decodeImageAndStream(data)[1], mimeType);
				}
				player.start();
			} catch (Exception exception) { }
			thread = null;
	}

	private volatile Thread thread;
	private String path;
	private Player player;
	private byte[] data;
	private String mimeType;
}
