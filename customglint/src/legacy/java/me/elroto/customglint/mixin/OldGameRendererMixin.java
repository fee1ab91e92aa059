/*
 * Brackets the world-frame call method_3188 on class_757 with the bloom post-processor: its start
 * begins a frame, and its end renders the bloom and then ends the frame. Both hooks use require =
 * 0, so a game without that target skips the hook instead of failing.
 */
package me.elroto.customglint.mixin;

import me.elroto.customglint.render.CustomGlintOldBloomPostProcessor;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class OldGameRendererMixin {
    @Inject(method =
                    "method_3188(Lnet/minecraft/class_9779;)V",
            at = @At("HEAD"),
            require = 0)
    private void customglint$oldBeginWorldFrame(class_9779 tickCounter, CallbackInfo ci) {
        CustomGlintOldBloomPostProcessor.beginFrame();
    }

    @Inject(method =
                    "method_3188(Lnet/minecraft/class_9779;)V",
            at = @At("TAIL"),
            require = 0)
    private void customglint$oldFinishWorldFrame(class_9779 tickCounter, CallbackInfo ci) {
        // TAIL runs before the method's final return, so this bloom pass comes after the method's
        // own drawing, and render is called before endFrame.
        CustomGlintOldBloomPostProcessor.render();
        CustomGlintOldBloomPostProcessor.endFrame();
    }
}
