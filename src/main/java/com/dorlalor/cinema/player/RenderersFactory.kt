/*
 * Builds an audio sink that sends decoded audio through the controller's audioProcessor, the same
 * instance PrefsCollector configures. It keeps the float-output and playback-params flags the
 * default factory passes in.
 */
package com.dorlalor.cinema.player

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

class RenderersFactory(private val controller: EnigmaPlayerController, context: Context) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf<AudioProcessor>(controller.audioProcessor))
            .build()
}
