package com.quanetia.trainchinese.platform;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class TCPlatformMediaUtils {
	
	private static final String LOG_TAG = "TCMediaUtils";
	
	/**
	 * One shared player, so starting a new file stops whatever is playing.
	 */
	private static MediaPlayer player;
	
	public static boolean playAudioFile(final File file) {
		try {
			FileInputStream fis = new FileInputStream(file);

			// a single player object is reused and reset before each new file
			if(player == null)
				player = new MediaPlayer();
			else
				try {
					// reset throws IllegalStateException when the player is in an error state.
					player.reset();
				} catch(IllegalStateException ex) {
					/* ignored; the player is set up again below */
				}
			player.setDataSource(fis.getFD());
			player.prepare();
			player.start();
		} catch(Exception e) {
			Log.e(LOG_TAG, "<< ERROR PLAYING AUDIO FILE >>", e);
			// Any failure to open, prepare or start returns false instead of throwing.
			return false;
		}
		return true;
	}
	
}
