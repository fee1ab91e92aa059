/*
 * Hooks the bloom post-processor into each world frame. beginFrame runs at the start of
 * GameRenderer.renderLevel, and render then endFrame run at its end, after the level has been
 * drawn.
 */
package me.elroto.customglint.mixin;

import me.elroto.customglint.render.CustomGlintBloomPostProcessor;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V", at = @At("HEAD"))
    private void customglint$beginWorldFrame(DeltaTracker deltaTracker, CallbackInfo ci) {
        CustomGlintBloomPostProcessor.beginFrame();
    }

    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V", at = @At("TAIL"))
    private void customglint$finishWorldFrame(DeltaTracker deltaTracker, CallbackInfo ci) {
        // render runs while the frame begun at the head is still open, and endFrame then closes
        // it.
        CustomGlintBloomPostProcessor.render();
        CustomGlintBloomPostProcessor.endFrame();
    }
}
