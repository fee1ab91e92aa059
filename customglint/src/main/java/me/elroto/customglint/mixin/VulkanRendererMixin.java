/*
 * Adds a hook to an optional Vulkan renderer that starts the bloom post-processor's resize
 * cooldown at the start of swapchain recreation.
 */
package me.elroto.customglint.mixin;

import me.elroto.customglint.render.CustomGlintBloomPostProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.vulkanmod.vulkan.Renderer", remap = false)
public abstract class VulkanRendererMixin {
    /**
     * require = 0 lets the game keep loading when this method is absent.
     */
    @Inject(method = "recreateSwapChain", at = @At("HEAD"), remap = false, require = 0)
    private void customglint$releaseBloomTargetsBeforeSwapchainRecreate(CallbackInfo ci) {
        CustomGlintBloomPostProcessor.beginVulkanResizeCooldown();
    }
}
