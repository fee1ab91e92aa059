/*
 * Hooks two client methods, the GUI resize and the cursor-entered callback, and at the start of
 * each one starts the bloom post-processor's Vulkan resize cooldown before the original method
 * body runs.
 */
package me.elroto.customglint.mixin;

import me.elroto.customglint.render.CustomGlintBloomPostProcessor;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftClientMixin {
    @Inject(method = "resizeGui", at = @At("HEAD"))
    private void customglint$pauseBloomForResolutionChange(CallbackInfo ci) {
        CustomGlintBloomPostProcessor.beginVulkanResizeCooldown();
    }

    /**
     * Injected at HEAD as well, so this callback triggers the same cooldown as a resize.
     */
    @Inject(method = "cursorEntered", at = @At("HEAD"))
    private void customglint$pauseBloomForFocusChange(CallbackInfo ci) {
        CustomGlintBloomPostProcessor.beginVulkanResizeCooldown();
    }
}
