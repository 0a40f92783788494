// Stand-in for the TV's hardware video decoder: Robolectric's MediaCodec and MediaCodecList shadows, so ExoPlayer
// finds an H.264 decoder for the stand-in servers' clip (video only) and plays it; frames are consumed, nothing is drawn.
// A stream with an audio track plays its video alone (no audio decoder is offered).
package br.com.vellerel.stubs.tv

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Registers the H.264 decoder; call it inside a Robolectric test before ExoPlayer starts. */
fun instalarDecodificador() {
    val mime = MediaFormat.MIMETYPE_VIDEO_AVC
    val perfis = intArrayOf(
        CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
        CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCProfileConstrainedHigh,
    ).map { p -> CodecProfileLevel().also { it.profile = p; it.level = CodecProfileLevel.AVCLevel52 } }
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
        .setIsEncoder(false)
        .setProfileLevels(perfis.toTypedArray())
        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        .build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("tv.avc.decoder").setIsEncoder(false).setCapabilities(caps).build())
    // each input buffer becomes one output frame of the same bytes
    ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(200_000, 200_000) { entrada, saida -> saida.put(entrada) })
}
