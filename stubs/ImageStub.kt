/*
 * Stand-in for the image hosts the catalog names (image.tmdb.org posters, backdrops, stills and
 * profiles; s4.anilist.co covers, banners and characters): every image is one plain PNG of a
 * single colour, drawn here.
 */
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object ImageStub : StubHost {
    private val png: ByteArray by lazy {
        val image = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 60) for (y in 0 until 90) image.setRGB(x, y, 0x2A2F45)
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    override fun handle(request: StubRequest): StubResponse? =
        if (request.path.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp")) StubResponse(png, "image/png") else null
}
