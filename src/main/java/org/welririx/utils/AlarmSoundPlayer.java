package org.welririx.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

public class AlarmSoundPlayer {
    /** A player of the device's notification sound; null when the device has none. */
    public static MediaPlayer createPlayer(Context context) {
        return MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    public static void play(MediaPlayer player) {
        if (player != null) {
            player.seekTo(0);
            player.start();
        }
    }
}
