/*
 * Starts the bloom post-processor's resize cooldown at the head of two class_310 methods:
 * method_15993, which takes no arguments, and method_15995, which takes a boolean. Both events
 * feed the same cooldown. With require = 0, a target missing from the running game skips that hook
 * instead of failing.
 */
package me.elroto.customglint.mixin;

import me.elroto.customglint.render.CustomGlintOldBloomPostProcessor;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class OldMinecraftClientMixin {
    @Inject(
            method = "method_15993()V",
            at = @At("HEAD"),
            require = 0)
    private void customglint$oldOnResolutionChanged(CallbackInfo ci) {
        CustomGlintOldBloomPostProcessor.beginVulkanResizeCooldown();
    }

    @Inject(
            method = "method_15995(Z)V",
            at = @At("HEAD"),
            require = 0)
    private void customglint$oldOnWindowFocusChanged(boolean focused, CallbackInfo ci) {
        // The focused value is ignored, so a change either way starts the cooldown.
        CustomGlintOldBloomPostProcessor.beginVulkanResizeCooldown();
    }
}
