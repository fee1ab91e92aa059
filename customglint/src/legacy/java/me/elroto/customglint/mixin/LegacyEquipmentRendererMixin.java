/*
 * After the hooked equipment render method finishes drawing an armor piece's layers, queues extra
 * passes of the same model: End gateway and Nether portal effects, each a background then a
 * foreground, followed by bloom passes. Config flags and the bloom checks in
 * CustomGlintLegacyBloomPostProcessor and CustomGlintRenderContext decide which passes run.
 * Nothing is added unless stack.method_7958() is true and at least one layer resolves to a nonzero
 * color. Every pass reuses the hooked call's model, state, matrices, light and outline color, is
 * tinted with the first visible layer's color, and takes its own batch index counted on from
 * startIndex.
 */
package me.elroto.customglint.mixin;

import java.util.List;
import java.util.Optional;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.render.CustomGlintLegacyBloomPostProcessor;
import me.elroto.customglint.render.CustomGlintLegacyRenderLayers;
import me.elroto.customglint.render.CustomGlintRenderContext;

import net.minecraft.class_10186;
import net.minecraft.class_10197;
import net.minecraft.class_10201;
import net.minecraft.class_10394;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5321;
import net.minecraft.class_8053;
import net.minecraft.class_9282;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10197.class)
public abstract class LegacyEquipmentRendererMixin {
    /**
     * Shadowed field of the hooked class; its method_64087(key).method_63996(layerType) chain
     * supplies the layer list counted below.
     */
    @Shadow @Final private class_10201 field_54179;

    /**
     * TAIL injection, so the hooked method's own body has run before any extra pass is queued.
     */
    @Inject(
            method = "method_64078(Lnet/minecraft/class_10186$class_10190;Lnet/minecraft/class_5321;Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_1799;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_2960;II)V",
            at = @At("TAIL")
    )
    private <S> void customglint$addGatewayArmorOverlay(
            class_10186.class_10190 layerType,
            class_5321<class_10394> equipmentAssetKey,
            class_3879<? super S> model,
            S state,
            class_1799 stack,
            class_4587 matrices,
            class_11659 queue,
            int light,
            class_2960 texture,
            int outlineColor,
            int startIndex,
            CallbackInfo ci
    ) {
        CustomGlintConfig config = CustomGlintConfigManager.get();

        boolean gatewayEnabled = config.armorEndGatewayEffectEnabled;
        boolean netherPortalEnabled = config.armorNetherPortalEffectEnabled;
        boolean allowBloom = CustomGlintRenderContext.allowsArmorBloom();
        boolean rawGlintBloomEnabled = allowBloom && CustomGlintLegacyBloomPostProcessor.armorGlintBloomActive(config);
        boolean rawGatewayBloomEnabled = allowBloom && CustomGlintLegacyBloomPostProcessor.armorEndGatewayBloomActive(config);
        boolean rawNetherPortalBloomEnabled = allowBloom && CustomGlintLegacyBloomPostProcessor.armorNetherPortalBloomActive(config);
        // When no bloom kind is active the mode is fixed at FULL without calling
        // armorBloomMode(state), and the three flags below come out false anyway. Otherwise the
        // per-state mode decides, and NONE turns off all three bloom passes at once.
        CustomGlintRenderContext.BloomMode bloomMode = !rawGlintBloomEnabled && !rawGatewayBloomEnabled && !rawNetherPortalBloomEnabled
                ? CustomGlintRenderContext.BloomMode.FULL
                : CustomGlintRenderContext.armorBloomMode(state);
        boolean glintBloomEnabled = bloomMode != CustomGlintRenderContext.BloomMode.NONE && rawGlintBloomEnabled;
        boolean gatewayBloomEnabled = bloomMode != CustomGlintRenderContext.BloomMode.NONE && rawGatewayBloomEnabled;
        boolean netherPortalBloomEnabled = bloomMode != CustomGlintRenderContext.BloomMode.NONE && rawNetherPortalBloomEnabled;

        // Stop when no effect or bloom pass would run, or when stack.method_7958() is false; in
        // that case no overlay is queued even with effects enabled.
        if ((!gatewayEnabled && !netherPortalEnabled && !glintBloomEnabled && !gatewayBloomEnabled && !netherPortalBloomEnabled) || !stack.method_7958()) {
            return;
        }

        List<class_10186.class_10189> layers = field_54179.method_64087(equipmentAssetKey).method_63996(layerType);
        if (layers.isEmpty()) {
            return;
        }

        // Fallback 0 matters: getDyeColor reads 0 as no dye and falls back to each layer's own
        // undyed color.
        int dyeColor = class_9282.method_57470(stack, 0);
        int visibleLayerCount = 0;
        int firstVisibleColor = 0;
        boolean foundVisibleLayer = false;
        // Counts layers whose color is not 0 and keeps the first such color. Layers without dye
        // info come back as -1, which counts as visible. The count feeds the batch index; the
        // first color tints every overlay.
        for (class_10186.class_10189 layer : layers) {
            int color = getDyeColor(layer, dyeColor);
            if (color == 0) {
                continue;
            }

            visibleLayerCount++;
            if (!foundVisibleLayer) {
                firstVisibleColor = color;
                foundVisibleLayer = true;
            }
        }

        // Every layer resolved to color 0, so there is no tint for the overlays.
        if (!foundVisibleLayer) {
            return;
        }

        class_8053 trim = stack.method_58694(class_9334.field_49607);
        // First free batch index: one slot per visible layer, plus one, plus one more when the
        // trim component is present. Example: startIndex 3, two visible layers and a trim give 3 +
        // 2 + 1 + 1 = 7, so the gateway pair takes 7 and 8 and the portal pair 9 and 10.
        int nextBatchIndex = startIndex + visibleLayerCount + 1 + (trim != null ? 1 : 0);
        // Background goes on the lower index and the foreground on the next; the index moves by
        // two only when the pair was queued, so a disabled effect leaves no gap.
        if (gatewayEnabled) {
            submitArmorLayer(queue, nextBatchIndex, model, state, matrices, light, outlineColor, firstVisibleColor, CustomGlintLegacyRenderLayers.armorEndGatewayBackground());
            submitArmorLayer(queue, nextBatchIndex + 1, model, state, matrices, light, outlineColor, firstVisibleColor, CustomGlintLegacyRenderLayers.armorEndGateway());
            nextBatchIndex += 2;
        }
        if (netherPortalEnabled) {
            submitArmorLayer(queue, nextBatchIndex, model, state, matrices, light, outlineColor, firstVisibleColor, CustomGlintLegacyRenderLayers.armorNetherPortalBackground());
            submitArmorLayer(queue, nextBatchIndex + 1, model, state, matrices, light, outlineColor, firstVisibleColor, CustomGlintLegacyRenderLayers.armorNetherPortal());
            nextBatchIndex += 2;
        }
        // The bloom region is registered once per piece when any bloom pass is on, even if the
        // matching effect bloom pass is skipped below.
        if (glintBloomEnabled || gatewayBloomEnabled || netherPortalBloomEnabled) {
            CustomGlintRenderContext.addArmorBloomRegion(state, matrices);
        }
        if (glintBloomEnabled) {
            submitArmorLayer(queue, nextBatchIndex, model, state, matrices, light, outlineColor, firstVisibleColor, CustomGlintLegacyRenderLayers.armorGlintBloom());
            nextBatchIndex++;
        }
        // An effect's bloom pass also needs the effect itself enabled; glint bloom above does not.
        if (gatewayBloomEnabled && gatewayEnabled) {
            submitArmorLayer(queue, nextBatchIndex, model, state, matrices, light, outlineColor, firstVisibleColor, CustomGlintLegacyRenderLayers.armorEndGatewayBloom());
            nextBatchIndex++;
        }
        // Last pass, so the index is not advanced.
        if (netherPortalBloomEnabled && netherPortalEnabled) {
            submitArmorLayer(queue, nextBatchIndex, model, state, matrices, light, outlineColor, firstVisibleColor, CustomGlintLegacyRenderLayers.armorNetherPortalBloom());
        }
    }

    /**
     * Queues one render of the model with the given layer at batchIndex. A null layer queues
     * nothing. The overlay argument is always class_4608.field_21444, and both nullable slots are
     * passed as null.
     */
    private static <S> void submitArmorLayer(
            class_11659 queue,
            int batchIndex,
            class_3879<? super S> model,
            S state,
            class_4587 matrices,
            int light,
            int outlineColor,
            int color,
            class_1921 layer
    ) {
        if (layer == null) {
            return;
        }

        queue.method_73529(batchIndex).method_73490(
                model,
                state,
                matrices,
                layer,
                light,
                class_4608.field_21444,
                color,
                null,
                outlineColor,
                null
        );
    }

    /**
     * Resolves a layer's tint. Layers with dye info use the stack's dye color when it is nonzero,
     * else their own undyed color with the top byte forced to 0xFF, else 0. Layers without dye
     * info return -1. Example: dyeColor 0 and undyed 0x3366CC give 0xFF3366CC; no undyed color
     * gives 0, which drops the layer from the visible count.
     */
    private static int getDyeColor(class_10186.class_10189 layer, int dyeColor) {
        Optional<class_10186.class_10188> dyeable = layer.comp_3172();
        if (dyeable.isPresent()) {
            int undyedColor = dyeable.get().comp_3170().map(color -> 0xFF000000 | color).orElse(0);
            return dyeColor != 0 ? dyeColor : undyedColor;
        }
        return -1;
    }
}
