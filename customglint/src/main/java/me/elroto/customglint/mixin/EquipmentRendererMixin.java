package me.elroto.customglint.mixin;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Optional;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.render.AlphaClippedArmorVertexConsumer;
import me.elroto.customglint.render.CustomGlintBloomPostProcessor;
import me.elroto.customglint.render.CustomGlintRenderContext;
import me.elroto.customglint.render.CustomGlintRenderLayers;
import me.elroto.customglint.render.FixedColorVertexConsumer;
import me.elroto.customglint.render.IrisPipelineCompat;
import me.elroto.customglint.render.ShaderCompatibleEffectTextures;
import me.elroto.customglint.render.ShaderPackMaterialCompat;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Adds the extra effect layers to player armor on top of the equipment rendering.
@Mixin(EquipmentLayerRenderer.class)
public abstract class EquipmentRendererMixin {
    // Scale applied to the projected texture coordinates.
    private static final float SHADER_EFFECT_TEXTURE_SCALE = 0.82F;

    @Shadow
    @Final
    private EquipmentAssetManager equipmentAssets;

    /**
     * This runs at the tail of renderLayers, after vanilla has queued its armor layers, so every
     * effect here is queued after them. baseLayerCount is the order vanilla started from.
     */
    @Inject(method = "renderLayers(Lnet/minecraft/client/resources/model/EquipmentClientInfo$LayerType;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/resources/Identifier;II)V",
            at = @At("TAIL"))
    private <S> void customglint$addGatewayArmorOverlay(
            EquipmentClientInfo.LayerType layerType,
            ResourceKey<EquipmentAsset> equipmentAssetKey,
            Model<? super S> model,
            S state,
            ItemStack stack,
            PoseStack matrices,
            SubmitNodeCollector queue,
            int light,
            Identifier texture,
            int outlineColor,
            int baseLayerCount,
            CallbackInfo ci
    ) {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean armorGatewayEnabled = config.armorEndGatewayEffectEnabled;
        boolean armorNetherPortalEnabled = config.armorNetherPortalEffectEnabled;
        boolean bloomAllowed = CustomGlintRenderContext.allowsArmorBloom();
        boolean rawArmorGlintBloom = bloomAllowed && CustomGlintBloomPostProcessor.armorGlintBloomActive(config);
        boolean rawArmorEndGatewayBloom = bloomAllowed && CustomGlintBloomPostProcessor.armorEndGatewayBloomActive(config);
        boolean rawArmorNetherPortalBloom = bloomAllowed && CustomGlintBloomPostProcessor.armorNetherPortalBloomActive(config);
        // The bloom mode is only asked for when some bloom is active. Otherwise FULL is used,
        // which changes nothing because every bloom flag is already false.
        CustomGlintRenderContext.BloomMode bloomMode = rawArmorGlintBloom || rawArmorEndGatewayBloom
                || rawArmorNetherPortalBloom ? CustomGlintRenderContext.armorBloomMode(state)
                : CustomGlintRenderContext.BloomMode.FULL;
        boolean armorGlintBloom = bloomMode != CustomGlintRenderContext.BloomMode.NONE && rawArmorGlintBloom;
        boolean armorEndGatewayBloom = bloomMode != CustomGlintRenderContext.BloomMode.NONE && rawArmorEndGatewayBloom;
        boolean armorNetherPortalBloom = bloomMode != CustomGlintRenderContext.BloomMode.NONE
                && rawArmorNetherPortalBloom;
        // Exit before the asset lookup when nothing would be submitted.
        if (!armorGatewayEnabled && !armorNetherPortalEnabled && !armorGlintBloom && !armorEndGatewayBloom
                && !armorNetherPortalBloom) {
            return;
        }

        // Only stacks that show the glint get the effects.
        if (!stack.hasFoil()) {
            return;
        }

        // This is empty when the asset defines no layers of this type.
        List<EquipmentClientInfo.Layer> armorLayers = this.equipmentAssets.get(equipmentAssetKey).getLayers(layerType);
        if (armorLayers.isEmpty()) {
            return;
        }

        // 0 means the stack carries no dye.
        int dyeColor = DyedItemColor.getOrDefault(stack, 0);
        boolean foundVisibleLayer = false;
        int baseColor = 0;
        Identifier baseTexture = null;
        int visibleLayerCount = 0;

        for (EquipmentClientInfo.Layer armorLayer : armorLayers) {
            // getDyeColor gives 0 for a dyeable layer with neither a dye nor a default color. Such
            // layers are not drawn, so they don't count toward the render orders.
            int color = getDyeColor(armorLayer, dyeColor);
            if (color == 0) {
                continue;
            }

            visibleLayerCount++;
            // The first visible layer supplies the color and texture for every effect layer below.
            if (!foundVisibleLayer) {
                foundVisibleLayer = true;
                baseColor = color;
                baseTexture = armorLayer.usePlayerTexture() && texture != null
                        ? texture
                        : armorLayer.getTextureLocation(layerType);
            }
        }

        if (!foundVisibleLayer) {
            return;
        }

        // Skip the render orders already taken by the vanilla armor layers, the enchantment glint and the trim.
        int trimBatches = stack.get(DataComponents.TRIM) != null ? 1 : 0;
        // For example, baseLayerCount 1, two visible layers and a trim give 1 + 2 + 1 + 1 = 5.
        // Each submit after this takes the next free order, so the effects stay above the glint
        // and trim.
        int batchIndex = baseLayerCount + visibleLayerCount + 1 + trimBatches;

        boolean shaderPack = IrisPipelineCompat.isShaderPackInUse();

        // With a shader pack, each effect is a single deferred layer bound to the armor texture.
        // Gateway and portal bloom are only drawn when their effect is enabled too.
        if (shaderPack) {
            if (armorGatewayEnabled) {
                submitArmorLayer(
                        queue,
                        batchIndex++,
                        model,
                        state,
                        matrices,
                        light,
                        OverlayTexture.NO_OVERLAY,
                        baseColor,
                        CustomGlintRenderLayers.shaderDeferredArmorEndGateway(baseTexture)
                );
            }
            if (armorNetherPortalEnabled) {
                submitArmorLayer(
                        queue,
                        batchIndex++,
                        model,
                        state,
                        matrices,
                        light,
                        OverlayTexture.NO_OVERLAY,
                        baseColor,
                        CustomGlintRenderLayers.shaderDeferredArmorNetherPortal(baseTexture)
                );
            }
            boolean lowQualityArmorBloom = bloomMode == CustomGlintRenderContext.BloomMode.LOW;
            // The bloom region is registered only when at least one bloom layer below will be
            // submitted.
            if (armorGlintBloom || (armorEndGatewayBloom && armorGatewayEnabled)
                    || (armorNetherPortalBloom && armorNetherPortalEnabled)) {
                CustomGlintRenderContext.addArmorBloomRegion(state, matrices);
            }
            boolean shaderBloomReplacesFill = armorGlintBloom;
            if (shaderBloomReplacesFill) {
                submitArmorLayer(
                        queue,
                        batchIndex++,
                        model,
                        state,
                        matrices,
                        light,
                        OverlayTexture.NO_OVERLAY,
                        baseColor,
                        CustomGlintRenderLayers.shaderMaskedArmorGlintBloom(baseTexture, lowQualityArmorBloom)
                );
            }
            if (armorEndGatewayBloom && armorGatewayEnabled) {
                // 15728880 packs 240 into both light halves, so the bloom layer is drawn at full
                // brightness whatever the world light is.
                submitArmorLayer(
                        queue,
                        batchIndex++,
                        model,
                        state,
                        matrices,
                        15728880,
                        OverlayTexture.NO_OVERLAY,
                        baseColor,
                        CustomGlintRenderLayers.shaderMaskedArmorEndGateway(baseTexture, true)
                );
            }
            if (armorNetherPortalBloom && armorNetherPortalEnabled) {
                // Full brightness, as for the gateway bloom above.
                submitArmorLayer(
                        queue,
                        batchIndex++,
                        model,
                        state,
                        matrices,
                        15728880,
                        OverlayTexture.NO_OVERLAY,
                        baseColor,
                        CustomGlintRenderLayers.shaderMaskedArmorNetherPortal(baseTexture, true)
                );
            }
        } else {
            // Each vanilla-path effect uses two orders, background then glint, so batchIndex moves
            // by 2.
            if (armorGatewayEnabled) {
                submitArmorEffect(
                        queue,
                        batchIndex,
                        model,
                        state,
                        matrices,
                        light,
                        outlineColor,
                        baseColor,
                        CustomGlintRenderLayers.armorEntityEndGatewayBackground(),
                        CustomGlintRenderLayers.armorEntityEndGatewayGlint()
                );
                batchIndex += 2;
            }
            if (armorNetherPortalEnabled) {
                submitArmorEffect(
                        queue,
                        batchIndex,
                        model,
                        state,
                        matrices,
                        light,
                        outlineColor,
                        baseColor,
                        CustomGlintRenderLayers.armorEntityNetherPortalBackground(),
                        CustomGlintRenderLayers.armorEntityNetherPortalGlint()
                );
                batchIndex += 2;
            }
            boolean lowQualityArmorBloom = bloomMode == CustomGlintRenderContext.BloomMode.LOW;
            if (armorGlintBloom || armorEndGatewayBloom || armorNetherPortalBloom) {
                CustomGlintRenderContext.addArmorBloomRegion(state, matrices);
            }
            if (armorGlintBloom) {
                submitArmorLayer(
                        queue,
                        batchIndex++,
                        model,
                        state,
                        matrices,
                        light,
                        outlineColor,
                        baseColor,
                        lowQualityArmorBloom
                                ? CustomGlintRenderLayers.armorEntityGlintLowQualityBloom()
                                : CustomGlintRenderLayers.armorEntityGlintBloom()
                );
            }
            if (armorEndGatewayBloom && armorGatewayEnabled) {
                submitArmorLayer(
                        queue,
                        batchIndex++,
                        model,
                        state,
                        matrices,
                        light,
                        outlineColor,
                        baseColor,
                        lowQualityArmorBloom
                                ? CustomGlintRenderLayers.armorEntityEndGatewayLowQualityBloom()
                                : CustomGlintRenderLayers.armorEntityEndGatewayBloom()
                );
            }
            if (armorNetherPortalBloom && armorNetherPortalEnabled) {
                // This is the last submit, so the order is not advanced.
                submitArmorLayer(
                        queue,
                        batchIndex,
                        model,
                        state,
                        matrices,
                        light,
                        outlineColor,
                        baseColor,
                        lowQualityArmorBloom
                                ? CustomGlintRenderLayers.armorEntityNetherPortalLowQualityBloom()
                                : CustomGlintRenderLayers.armorEntityNetherPortalBloom()
                );
            }
        }
    }

    /**
     * The background goes at renderOrder and the glint at renderOrder + 1, so callers must reserve
     * two orders.
     */
    private static <S> void submitArmorEffect(
            SubmitNodeCollector queue,
            int renderOrder,
            Model<? super S> model,
            S state,
            PoseStack matrices,
            int light,
            int outlineColor,
            int color,
            RenderType backgroundLayer,
            RenderType screenLayer
    ) {
        submitArmorLayer(queue, renderOrder, model, state, matrices, light, outlineColor, color, backgroundLayer);
        submitArmorLayer(queue, renderOrder + 1, model, state, matrices, light, outlineColor, color, screenLayer);
    }

    private static <S> void submitArmorLayer(
            SubmitNodeCollector queue,
            int renderOrder,
            Model<? super S> model,
            S state,
            PoseStack matrices,
            int light,
            int outlineColor,
            int color,
            RenderType layer
    ) {
        queue
                .order(renderOrder)
                .submitModel(
                        model,
                        state,
                        matrices,
                        layer,
                        light,
                        OverlayTexture.NO_OVERLAY,
                        color,
                        null,
                        outlineColor,
                        null
                );
    }

    /**
     * The model is drawn through custom geometry so the vertex color can be forced to opacity and
     * the UVs can be replaced. geometryScale scales the copied pose about its origin.
     */
    private static <S> void submitShaderTextureArmorLayer(
            SubmitNodeCollector queue,
            int renderOrder,
            Model<? super S> model,
            S state,
            PoseStack matrices,
            int light,
            RenderType layer,
            boolean projectWorldUv,
            int opacity,
            float geometryScale
    ) {
        queue
                .order(renderOrder)
                .submitCustomGeometry(
                        matrices,
                        layer,
                        (pose, rawConsumer) -> {
                            PoseStack renderMatrices = new PoseStack();
                            renderMatrices.last().set(pose);
                            renderMatrices.scale(geometryScale, geometryScale, geometryScale);
                            // The model is posed again from state inside the callback, so the
                            // geometry matches this entity rather than whatever pose the shared
                            // model had at that moment.
                            model.setupAnim(state);
                            VertexConsumer opacityConsumer = new FixedColorVertexConsumer(rawConsumer, opacity);
                            // SheetedDecalTextureGenerator replaces the model's UVs with
                            // coordinates projected from vertex positions through pose, scaled by
                            // SHADER_EFFECT_TEXTURE_SCALE.
                            VertexConsumer consumer = projectWorldUv
                                    ? new SheetedDecalTextureGenerator(
                                    opacityConsumer,
                                    pose,
                                    SHADER_EFFECT_TEXTURE_SCALE
                            )
                                    : opacityConsumer;
                            model.renderToBuffer(renderMatrices, consumer, light, OverlayTexture.NO_OVERLAY, opacity);
                        }
                );
    }

    private static <S> void submitShaderMaterialArmorLayer(
            SubmitNodeCollector queue,
            int renderOrder,
            Model<? super S> model,
            S state,
            PoseStack matrices,
            int light,
            RenderType layer,
            BlockState materialState,
            boolean projectWorldUv,
            Identifier armorTexture,
            float geometryScale
    ) {
        queue
                .order(renderOrder)
                .submitCustomGeometry(
                        matrices,
                        layer,
                        (pose, rawConsumer) -> {
                            // Both material scopes stay open for the whole draw and close in
                            // reverse order, terrain first.
                            try (ShaderPackMaterialCompat.BlockEntityMaterialScope ignored =
                                         ShaderPackMaterialCompat.beginBlockEntity(materialState);
                                 ShaderPackMaterialCompat.TerrainMaterialScope terrain =
                                         ShaderPackMaterialCompat.beginTerrain(rawConsumer, materialState)) {
                                PoseStack renderMatrices = new PoseStack();
                                renderMatrices.last().set(pose);
                                renderMatrices.scale(geometryScale, geometryScale, geometryScale);
                                model.setupAnim(state);
                                NativeImage alphaMask = ShaderCompatibleEffectTextures.armorMask(armorTexture);
                                // Without a mask, vertices pass through unclipped, and finish is
                                // only called on a clipped consumer. Projection wraps outside the
                                // clipping, so the clipping sees the projected UVs.
                                AlphaClippedArmorVertexConsumer clippedConsumer = alphaMask == null
                                        ? null
                                        : new AlphaClippedArmorVertexConsumer(rawConsumer, alphaMask);
                                VertexConsumer consumer = clippedConsumer == null ? rawConsumer : clippedConsumer;
                                if (projectWorldUv) {
                                    consumer = new SheetedDecalTextureGenerator(
                                            consumer,
                                            pose,
                                            SHADER_EFFECT_TEXTURE_SCALE
                                    );
                                }
                                model.renderToBuffer(
                                        renderMatrices,
                                        consumer,
                                        light,
                                        OverlayTexture.NO_OVERLAY,
                                        -1
                                );
                                if (clippedConsumer != null) {
                                    clippedConsumer.finish();
                                }
                            }
                        }
                );
    }

    private static <S> void submitProjectedArmorLayer(
            SubmitNodeCollector queue,
            int renderOrder,
            Model<? super S> model,
            S state,
            PoseStack matrices,
            int light,
            int color,
            RenderType layer
    ) {
        queue
                .order(renderOrder)
                .submitCustomGeometry(
                        matrices,
                        layer,
                        (pose, consumer) -> {
                            PoseStack renderMatrices = new PoseStack();
                            renderMatrices.last().set(pose);
                            model.setupAnim(state);
                            VertexConsumer forcedColorConsumer = new FixedColorVertexConsumer(consumer, color);
                            VertexConsumer projectedConsumer = new SheetedDecalTextureGenerator(
                                    forcedColorConsumer,
                                    pose,
                                    SHADER_EFFECT_TEXTURE_SCALE
                            );
                            model.renderToBuffer(
                                    renderMatrices,
                                    projectedConsumer,
                                    light,
                                    OverlayTexture.NO_OVERLAY,
                                    color
                            );
                        }
                );
    }

    private static <S> void submitClippedArmorLayer(
            SubmitNodeCollector queue,
            int renderOrder,
            Model<? super S> model,
            S state,
            PoseStack matrices,
            int light,
            int color,
            Identifier layerTexture,
            RenderType layer
    ) {
        queue
                .order(renderOrder)
                .submitCustomGeometry(
                        matrices,
                        layer,
                        (pose, consumer) -> {
                            NativeImage alphaMask = ShaderCompatibleEffectTextures.armorMask(layerTexture);
                            // Here a missing mask means nothing is drawn for this layer at all.
                            if (alphaMask == null) {
                                return;
                            }

                            PoseStack renderMatrices = new PoseStack();
                            renderMatrices.last().set(pose);
                            model.setupAnim(state);
                            AlphaClippedArmorVertexConsumer clippedConsumer =
                                    new AlphaClippedArmorVertexConsumer(consumer, alphaMask);
                            model.renderToBuffer(
                                    renderMatrices,
                                    clippedConsumer,
                                    light,
                                    OverlayTexture.NO_OVERLAY,
                                    color
                            );
                            clippedConsumer.finish();
                        }
                );
    }

    /**
     * The result is white RGB with alpha in the top byte. For example, baseAlpha 50 with bloom and
     * animatedGlowAlpha 300 gives 32 + 50 + 100 = 182. Alpha ranges from 32 to 232.
     */
    private static int shaderGlowColor(int baseAlpha, boolean glowBloom, int animatedGlowAlpha) {
        int alpha = 32 + clamp(baseAlpha, 0, 100);
        if (glowBloom) {
            alpha += clamp(animatedGlowAlpha, 0, 300) / 3;
        }
        return (clamp(alpha, 32, 232) << 24) | 0x00FFFFFF;
    }

    /**
     * The result is white RGB with alpha in the top byte. With both inputs at 100, the sum is 18 +
     * 75 + 33 = 126. With both at 0, it is 18.
     */
    private static int shaderBaseColor(int animatedVisibility, int glowAlpha) {
        int visibilityContribution = clamp(animatedVisibility, 0, 100) * 3 / 4;
        int mixedGlow = clamp(glowAlpha, 0, 100) / 3;
        int alpha = 18 + visibilityContribution + mixedGlow;
        return (clamp(alpha, 18, 132) << 24) | 0x00FFFFFF;
    }

    /**
     * A layer that is not dyeable returns -1, which is opaque white. A dyeable layer uses the
     * stack's dye when it is nonzero, otherwise its undyed color, or 0 when it has none. Callers
     * treat 0 as not drawn.
     */
    private static int getDyeColor(EquipmentClientInfo.Layer layer, int dyeColor) {
        Optional<EquipmentClientInfo.Dyeable> dyeable = layer.dyeable();
        if (dyeable.isPresent()) {
            // The undyed color is RGB only; OR-ing in 0xFF000000 makes it opaque, so it can never
            // be 0.
            int defaultColor = dyeable.get().colorWhenUndyed().map(color -> 0xFF000000 | color).orElse(0);
            return dyeColor != 0 ? dyeColor : defaultColor;
        }
        return -1;
    }

    /**
     * Assumes min <= max. If not, any value below min returns min.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
