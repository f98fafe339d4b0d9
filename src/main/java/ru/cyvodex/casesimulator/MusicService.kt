/*
 * Loops a music asset, starting and pausing it on ResumeMusic and PauseMusic events from the
 * EventBus. It registers in onCreate and unregisters before releasing the player, so no event
 * reaches a released player. Every start first checks the music preference, which defaults to on.
 */
package ru.cyvodex.casesimulator

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.preference.PreferenceManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MusicService : Service() {
    val player = MediaPlayer()

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        assets.openFd("uploaded_data/music.ogg").use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        player.isLooping = true
        player.prepare()
        // The activity's first ResumeMusic came before this service was created.
        resume(ResumeMusic())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pause(pauseMusic: PauseMusic) {
        // MediaPlayer.pause is valid only while started or paused, so a player that is prepared
        // but never started is left alone.
        if (player.isPlaying) player.pause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun resume(resumeMusic: ResumeMusic) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MainActivity.MUSIC_KEY, true)) player.start()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        player.release()
        super.onDestroy()
    }
}
