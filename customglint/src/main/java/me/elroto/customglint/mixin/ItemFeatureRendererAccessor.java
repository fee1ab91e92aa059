/*
 * Exposes ItemFeatureRenderer's static useTransparentGlint check so other code can call it for a
 * render type.
 */
package me.elroto.customglint.mixin;

import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ItemFeatureRenderer.class)
public interface ItemFeatureRendererAccessor {
    @Invoker("useTransparentGlint")
    static boolean customglint$useTransparentGlint(RenderType renderType) {
        // Mixin replaces this body when applied, so this only throws if the mixin was not applied.
        throw new AssertionError();
    }
}
