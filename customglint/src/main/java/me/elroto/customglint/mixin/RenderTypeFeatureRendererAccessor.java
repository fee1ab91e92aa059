/*
 * Mixin invoker exposing RenderTypeFeatureRenderer's getVertexBuilder, so other mixins can fetch
 * the VertexConsumer for a RenderType and queue extra geometry.
 */
package me.elroto.customglint.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderTypeFeatureRenderer.class)
public interface RenderTypeFeatureRendererAccessor {
    @Invoker("getVertexBuilder")
    VertexConsumer customglint$getVertexBuilder(RenderType renderType);
}
