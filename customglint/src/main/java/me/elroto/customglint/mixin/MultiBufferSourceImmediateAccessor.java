/*
 * Exposes the buffer source's fixedBuffers map, which pairs each render type with its byte buffer
 * builder.
 */
package me.elroto.customglint.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.SequencedMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiBufferSource.BufferSource.class)
public interface MultiBufferSourceImmediateAccessor {
    /**
     * Mixin generates this getter at load time, and it returns the field's current map.
     */
    @Accessor("fixedBuffers")
    SequencedMap<RenderType, ByteBufferBuilder> customglint$getLayerBuffers();
}
