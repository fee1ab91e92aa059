/*
 * Brackets every call to method_70909 of class_11235 with
 * CustomGlintRenderContext.enterGuiEntityRender at its start and exitGuiEntityRender at its end,
 * so code reached in between runs inside that pair.
 */
package me.elroto.customglint.mixin;

import me.elroto.customglint.render.CustomGlintRenderContext;

import net.minecraft.class_11235;
import net.minecraft.class_11252;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11235.class)
public abstract class EntityGuiElementRendererMixin {

	/**
	 * HEAD runs before the method body, so the enter call comes before anything the method draws.
	 */
	@Inject(method = "method_70909(Lnet/minecraft/class_11252;Lnet/minecraft/class_4587;)V", at = @At("HEAD"))
	private void customglint$enterGuiEntityRender(
			class_11252 state,
			class_4587 matrices,
			CallbackInfo ci
	) {
		CustomGlintRenderContext.enterGuiEntityRender();
	}

	/**
	 * This fires at each normal return, so an exception thrown from the method leaves the exit
	 * call unrun.
	 */
	@Inject(method = "method_70909(Lnet/minecraft/class_11252;Lnet/minecraft/class_4587;)V", at = @At("RETURN"))
	private void customglint$exitGuiEntityRender(
			class_11252 state,
			class_4587 matrices,
			CallbackInfo ci
	) {
		CustomGlintRenderContext.exitGuiEntityRender();
	}
}
