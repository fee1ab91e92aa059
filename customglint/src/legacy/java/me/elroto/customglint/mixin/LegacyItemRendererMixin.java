/*
 * Adds Nether portal, End gateway and bloom passes to item renders by hooking the static
 * method_62476 at its head and at its return. The head hook opens an item scope in
 * CustomGlintRenderContext and may register a bloom region. The return hook redraws the same quads
 * once per enabled effect layer and then closes the scope. Those redraws call method_62476 again
 * with glint field_55341, and a thread-local flag plus that glint value keep the nested calls from
 * adding bloom regions or spawning further passes.
 */
package me.elroto.customglint.mixin;

import java.util.List;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.render.CustomGlintLegacyBloomPostProcessor;
import me.elroto.customglint.render.CustomGlintLegacyRenderLayers;
import me.elroto.customglint.render.CustomGlintRenderContext;

import net.minecraft.class_10444;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_918.class)
public abstract class LegacyItemRendererMixin {
    /**
     * True only while renderLegacyDirectItemEffects issues its redraws on this thread; the return
     * hook checks it so re-entering method_62476 cannot recurse. Being per thread, it does not
     * affect renders on other threads.
     */
    private static final ThreadLocal<Boolean> LEGACY_DIRECT_ITEM_EFFECT_RENDER = ThreadLocal.withInitial(() -> false);

    @Inject(
            method = "method_62476(Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;II[ILjava/util/List;Lnet/minecraft/class_1921;Lnet/minecraft/class_10444$class_10445;)V",
            at = @At("HEAD")
    )
    private static void customglint$beforeRenderItem(
            class_811 displayContext,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            int[] tints,
            List<class_777> quads,
            class_1921 layer,
            class_10444.class_10445 glint,
            CallbackInfo ci
    ) {
        // Runs on every call, nested redraws included; exitItem in the return hook's finally block
        // pairs with it.
        CustomGlintRenderContext.enterItem(displayContext);
        // No bloom region for calls with glint field_55341, which also covers the nested redraws,
        // or for display context field_4317.
        if (glint != class_10444.class_10445.field_55341 && displayContext != class_811.field_4317) {
            CustomGlintRenderContext.addItemBloomRegion(matrices, displayContext);
        }
    }

    @Inject(
            method = "method_62476(Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;II[ILjava/util/List;Lnet/minecraft/class_1921;Lnet/minecraft/class_10444$class_10445;)V",
            at = @At("RETURN")
    )
    private static void customglint$afterRenderItem(
            class_811 displayContext,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            int[] tints,
            List<class_777> quads,
            class_1921 layer,
            class_10444.class_10445 glint,
            CallbackInfo ci
    ) {
        try {
            // Skip inside our own redraws or when the call has glint field_55341; the finally
            // block still runs exitItem.
            if (LEGACY_DIRECT_ITEM_EFFECT_RENDER.get() || glint == class_10444.class_10445.field_55341) {
                return;
            }

            renderLegacyDirectItemEffects(displayContext, matrices, vertexConsumers, light, overlay, tints, quads, layer);
        } finally {
            CustomGlintRenderContext.exitItem(displayContext);
        }
    }

    private static void renderLegacyDirectItemEffects(
            class_811 displayContext,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            int[] tints,
            List<class_777> quads,
            class_1921 layer
    ) {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean netherPortal = config.itemNetherPortalEffectEnabled;
        boolean endGateway = config.itemEndGatewayEffectEnabled;
        // Bloom is off in display context field_4317, matching the head hook, and whenever the
        // current item bloom mode is NONE.
        boolean allowBloom = displayContext != class_811.field_4317
                && CustomGlintRenderContext.itemBloomMode() != CustomGlintRenderContext.BloomMode.NONE;
        boolean glintBloom = allowBloom && CustomGlintLegacyBloomPostProcessor.itemGlintBloomActive(config);
        boolean netherPortalBloom = allowBloom && CustomGlintLegacyBloomPostProcessor.itemNetherPortalBloomActive(config);
        boolean endGatewayBloom = allowBloom && CustomGlintLegacyBloomPostProcessor.itemEndGatewayBloomActive(config);
        if (!netherPortal && !endGateway && !glintBloom && !netherPortalBloom && !endGatewayBloom) {
            return;
        }

        // Every layer getter below receives solid set to true.
        boolean solid = true;
        // Set before the first redraw and cleared in finally, so an exception cannot leave the
        // flag stuck and suppress effects for later items on this thread.
        LEGACY_DIRECT_ITEM_EFFECT_RENDER.set(true);
        try {
            // Calls go in this order: both backgrounds, then both foreground effects, then the
            // bloom passes. An effect's bloom pass needs the effect itself enabled; glint bloom
            // does not.
            if (netherPortal) {
                renderLegacyDirectItemLayer(displayContext, matrices, vertexConsumers, light, overlay, tints, quads, CustomGlintLegacyRenderLayers.itemNetherPortalBackground(layer, solid));
            }
            if (endGateway) {
                renderLegacyDirectItemLayer(displayContext, matrices, vertexConsumers, light, overlay, tints, quads, CustomGlintLegacyRenderLayers.itemEndGatewayBackground(layer, solid));
            }
            if (netherPortal) {
                renderLegacyDirectItemLayer(displayContext, matrices, vertexConsumers, light, overlay, tints, quads, CustomGlintLegacyRenderLayers.itemNetherPortal(layer, solid));
            }
            if (endGateway) {
                renderLegacyDirectItemLayer(displayContext, matrices, vertexConsumers, light, overlay, tints, quads, CustomGlintLegacyRenderLayers.itemEndGateway(layer, solid));
            }
            if (glintBloom) {
                renderLegacyDirectItemLayer(displayContext, matrices, vertexConsumers, light, overlay, tints, quads, CustomGlintLegacyRenderLayers.itemGlintBloom(layer, solid));
            }
            if (netherPortalBloom && netherPortal) {
                renderLegacyDirectItemLayer(displayContext, matrices, vertexConsumers, light, overlay, tints, quads, CustomGlintLegacyRenderLayers.itemNetherPortalBloom(layer, solid));
            }
            if (endGatewayBloom && endGateway) {
                renderLegacyDirectItemLayer(displayContext, matrices, vertexConsumers, light, overlay, tints, quads, CustomGlintLegacyRenderLayers.itemEndGatewayBloom(layer, solid));
            }
        } finally {
            LEGACY_DIRECT_ITEM_EFFECT_RENDER.set(false);
        }
    }

    /**
     * Redraws the same quads, tints, light and overlay through method_62476 with the given layer;
     * a null layer is skipped. Passing glint field_55341 makes both hooks skip their extra work
     * for this nested call, apart from the enterItem and exitItem pair.
     */
    private static void renderLegacyDirectItemLayer(
            class_811 displayContext,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            int[] tints,
            List<class_777> quads,
            class_1921 layer
    ) {
        if (layer == null) {
            return;
        }

        class_918.method_62476(
                displayContext,
                matrices,
                vertexConsumers,
                light,
                overlay,
                tints,
                quads,
                layer,
                class_10444.class_10445.field_55341
        );
    }
}
