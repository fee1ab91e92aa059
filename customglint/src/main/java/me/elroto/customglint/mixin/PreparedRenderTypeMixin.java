/*
 * Wraps each PreparedRenderType.drawFromBuffer call for pipelines in the "customglint" namespace
 * with a shader-pack override bypass, when IrisPipelineCompat allows one. The head hook saves the
 * bypass state that beginShaderOverrideBypass returns. The return hook hands that state back to
 * endShaderOverrideBypass, so the earlier setting is restored after the draw.
 */
package me.elroto.customglint.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import me.elroto.customglint.render.IrisPipelineCompat;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PreparedRenderType.class)
public abstract class PreparedRenderTypeMixin {
    /**
     * Marks whether this instance began a bypass in the current draw, so that only those draws
     * restore it.
     */
    @Unique
    private boolean customglint$irisBypassActive;

    /**
     * The bypass state from before this draw, which the return hook restores.
     */
    @Unique
    private boolean customglint$previousIrisBypass;

    @Shadow
    public abstract RenderPipeline pipeline();

    @Inject(method = "drawFromBuffer(Lnet/minecraft/client/renderer/StagedVertexBuffer$ExecuteInfo;)V", at = @At("HEAD"))
    private void customglint$beforeCustomPipeline(StagedVertexBuffer.ExecuteInfo info, CallbackInfo ci) {
        RenderPipeline pipeline = pipeline();
        // A null pipeline or any other namespace leaves the bypass untouched.
        customglint$irisBypassActive = pipeline != null
            && "customglint".equals(pipeline.getLocation().getNamespace())
            && IrisPipelineCompat.canBypassShaderOverrides();
        if (customglint$irisBypassActive) {
            customglint$previousIrisBypass = IrisPipelineCompat.beginShaderOverrideBypass();
        }
    }

    @Inject(method = "drawFromBuffer(Lnet/minecraft/client/renderer/StagedVertexBuffer$ExecuteInfo;)V", at = @At("RETURN"))
    private void customglint$afterCustomPipeline(StagedVertexBuffer.ExecuteInfo info, CallbackInfo ci) {
        if (customglint$irisBypassActive) {
            IrisPipelineCompat.endShaderOverrideBypass(customglint$previousIrisBypass);
            // Cleared so that a later draw of another pipeline on this instance does not end a
            // bypass it never began.
            customglint$irisBypassActive = false;
        }
    }
}
