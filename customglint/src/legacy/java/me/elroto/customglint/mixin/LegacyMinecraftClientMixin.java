/*
 * Starts the bloom post-processor's Vulkan resize cooldown at the head of two client methods,
 * method_15993 and method_15995, before either body runs.
 */
package me.elroto.customglint.mixin;

import me.elroto.customglint.render.CustomGlintLegacyBloomPostProcessor;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class LegacyMinecraftClientMixin {
    @Inject(method = "method_15993()V", at = @At("HEAD"))
    private void customglint$pauseBloomForResolutionChange(CallbackInfo ci) {
        CustomGlintLegacyBloomPostProcessor.beginVulkanResizeCooldown();
    }

    /**
     * Fires for both values of focused; the flag is not read.
     */
    @Inject(method = "method_15995(Z)V", at = @At("HEAD"))
    private void customglint$pauseBloomForFocusChange(boolean focused, CallbackInfo ci) {
        CustomGlintLegacyBloomPostProcessor.beginVulkanResizeCooldown();
    }
}
