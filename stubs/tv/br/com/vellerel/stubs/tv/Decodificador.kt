// Stand-in for the TV's hardware video/audio decoders: Robolectric's MediaCodec and MediaCodecList shadows,
// so ExoPlayer finds a decoder for the stand-in servers' clip and plays it (frames are consumed, nothing is drawn).
package br.com.vellerel.stubs.tv

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Registers an H.264 and an AAC decoder; call it inside a Robolectric test before ExoPlayer starts. */
fun instalarDecodificador() {
    val avc = listOf(
        CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
        CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCProfileConstrainedHigh,
    ).map { perfil(it, CodecProfileLevel.AVCLevel52) }
    decodificador(MediaFormat.MIMETYPE_VIDEO_AVC, "tv.avc.decoder", avc, intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
    decodificador(MediaFormat.MIMETYPE_AUDIO_AAC, "tv.aac.decoder", listOf(perfil(CodecProfileLevel.AACObjectLC, 0)), intArrayOf())
}

private fun perfil(profile: Int, level: Int) = CodecProfileLevel().also { it.profile = profile; it.level = level }

private fun decodificador(mime: String, nome: String, perfis: List<CodecProfileLevel>, cores: IntArray) {
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
        .setIsEncoder(false)
        .setProfileLevels(perfis.toTypedArray())
    if (cores.isNotEmpty()) caps.setColorFormats(cores)
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(nome).setIsEncoder(false).setCapabilities(caps.build()).build(),
    )
    // each input buffer becomes one output buffer of the same bytes
    ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(200_000, 200_000) { entrada, saida -> saida.put(entrada) })
}
