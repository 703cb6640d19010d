package com.galtevik.males.utils

import android.content.Context
import android.media.MediaPlayer

/**
 *
 * This Class is responsible for playing a sound from the raw folder.
 */
class AudioPlayer {

    /**
     * Holds at most one player; it is null whenever nothing is playing.
     */
    private var mMediaPlayer: MediaPlayer? = null

    /**
     * method used for releasing the media player; called before [play] starts
     * a new sound and when playback completes
     */
    fun stop() {
        // Release frees the native player; nulling afterwards keeps a second stop() from releasing
        // it twice.
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }

    /**
     *
     * This method is used to create media player for the raw sound and start playing
     * it.
     *
     * @param c   This is the context used to create the media player.
     * @param rid This is the resource corresponding to the raw sound
     */
    fun play(c: Context, rid: Int) {
        // Releasing any previous sound first means only one sound plays at a time.
        stop()
        mMediaPlayer = MediaPlayer.create(c, rid)
        // Releasing on completion frees the player as soon as the sound ends without the caller
        // having to call stop().
        mMediaPlayer!!.setOnCompletionListener {
            stop()
        }
        mMediaPlayer!!.start()
    }
}
