/*
 * Checks that the alpha-clipping consumers pass a quad on only when it covers opaque pixels. The
 * armor consumer checks against a mask image, and the item consumer against a sprite's pixels
 * placed inside an atlas. Each case writes one quad and counts the vertices that reach the buffer:
 * four when kept and none when dropped.
 */
package me.elroto.customglint.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class AlphaClippedVertexConsumerTest {
    private static final int OPAQUE = 0xFFFFFFFF;

    @Test
    void armorQuadsOverTransparentMaskPixelsAreDropped() {
        NativeImage mask = new NativeImage(2, 1, true);
        // Only the left of the two mask pixels is opaque, so u 0..0.5 is kept and u 0.5..1 is
        // dropped.
        mask.setPixel(0, 0, OPAQUE);

        assertEquals(4, clippedVertices(delegate -> new AlphaClippedArmorVertexConsumer(delegate, mask), 0.0F, 0.5F));
        assertEquals(0, clippedVertices(delegate -> new AlphaClippedArmorVertexConsumer(delegate, mask), 0.5F, 1.0F));
    }

    @Test
    void itemQuadsOverTransparentSpritePixelsAreDropped() {
        NativeImage pixels = new NativeImage(2, 2, true);
        pixels.setPixel(0, 0, OPAQUE);
        // The sprite's left column is opaque. u 0.5..0.75 maps to that column and u 0.75..1 to the
        // transparent one.
        pixels.setPixel(0, 1, OPAQUE);
        // The sprite fills the right half of a 4x2 atlas: u 0.5..1
        TextureAtlasSprite sprite = new TextureAtlasSprite(Identifier.withDefaultNamespace("textures/atlas/items.png"), new SpriteContents(pixels, 2, 2), 4, 2, 2, 0);

        assertEquals(4, clippedVertices(delegate -> new AlphaClippedItemVertexConsumer(delegate, sprite), 0.5F, 0.75F));
        assertEquals(0, clippedVertices(delegate -> new AlphaClippedItemVertexConsumer(delegate, sprite), 0.75F, 1.0F));
    }

    /** Writes one quad spanning u0..u1 and v 0..1 through the clipping consumer; returns how many vertices reach the delegate. */
    private static int clippedVertices(Function<VertexConsumer, VertexConsumer> clipping, float u0, float u1) {
        // Vertices that reach the BufferBuilder land here, and this is what the count reads.
        ByteBufferBuilder written = new ByteBufferBuilder(4);
        VertexConsumer consumer = clipping.apply(new BufferBuilder(written));
        float[][] corners = {{u0, 0.0F}, {u1, 0.0F}, {u1, 1.0F}, {u0, 1.0F}};
        for (float[] uv : corners) {
            consumer.addVertex(uv[0], uv[1], 0.0F).setColor(-1).setUv(uv[0], uv[1]).setNormal(0.0F, 0.0F, 1.0F);
        }
        consumer.addVertex(0.0F, 0.0F, 0.0F); // the next vertex hands the finished quad on
        return written.vertices().size();
    }
}
