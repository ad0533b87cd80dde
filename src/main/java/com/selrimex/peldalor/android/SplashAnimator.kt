package com.selrimex.peldalor.android

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.VideoView

/**
 * Plays the splash logo video between two still frames: the start frame covers the video until
 * it renders, the end frame stays once the video has finished or could not be played.
 */
class SplashAnimator(
    private val videoView: VideoView,
    private val placeholderStart: ImageView,
    private val placeholderEnd: ImageView,
) {
    private var isFinished = false

    fun initViews(
        context: Context,
        uri: Uri,
        onPrepared: () -> Unit,
        onError: (what: Int, extra: Int) -> Unit,
    ) {
        placeholderStart.visibility = View.VISIBLE
        placeholderEnd.visibility = View.GONE
        videoView.setOnPreparedListener { onPrepared() }
        videoView.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                placeholderStart.visibility = View.GONE
            }
            false
        }
        videoView.setOnCompletionListener { finish() }
        videoView.setOnErrorListener { _, what, extra ->
            finish()
            onError(what, extra)
            true
        }
        videoView.setVideoURI(uri)
    }

    /** A resumed video view shows nothing until it plays again, so a finished splash keeps its end frame. */
    fun onResume() {
        if (isFinished) {
            placeholderEnd.visibility = View.VISIBLE
        }
    }

    fun start() {
        if (!isFinished) {
            videoView.start()
        }
    }

    private fun finish() {
        isFinished = true
        placeholderEnd.visibility = View.VISIBLE
    }
}
