/*
 * Adds extra effect layers to foiled items as ItemFeatureRenderer prepares their foil. The head
 * hook enters the item's display context in CustomGlintRenderContext. For foiled non-GUI items
 * with any item bloom active, it also registers a bloom region. The return hook queues nether
 * portal and end gateway layers, plus bloom mask layers, before it exits the context, so context
 * queries such as isHeldItem still describe this item. Quads are grouped by RenderType in
 * insertion order so that each layer's vertex builder is fetched once. The shader-pack path uses
 * shader-deferred layers, and the other path picks background and effect layers by transparency.
 */
package me.elroto.customglint.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.render.CustomGlintBloomPostProcessor;
import me.elroto.customglint.render.CustomGlintRenderContext;
import me.elroto.customglint.render.CustomGlintRenderLayers;
import me.elroto.customglint.render.FixedColorVertexConsumer;
import me.elroto.customglint.render.IrisPipelineCompat;
import me.elroto.customglint.render.ShaderPackMaterialCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemFeatureRenderer.class)
public abstract class ItemRendererMixin {
    /**
     * Projection scale for SPECIAL foil, equal to 1/128; renderGroupedLayers applies it through
     * SheetedDecalTextureGenerator.
     */
    private static final float SPECIAL_GLINT_SCALE = 0.0078125f;
    private static final float SHADER_EFFECT_TEXTURE_SCALE = 0.82f;

    /**
     * Runs before vanilla foil preparation, so the item context is already set when the return
     * hook queries it.
     */
    @Inject(method = "prepareFoilSubmit", at = @At("HEAD"))
    private void customglint$beforePrepareFoil(ItemFeatureRenderer.Submit submit, CallbackInfo ci) {
        ItemDisplayContext displayContext = submit.displayContext();
        CustomGlintRenderContext.enterItem(displayContext);
        // Items without foil and GUI items never register a bloom region, even when bloom is
        // configured.
        if (submit.foilType() != ItemStackRenderState.FoilType.NONE && displayContext != ItemDisplayContext.GUI) {
            CustomGlintConfig config = CustomGlintConfigManager.get();
            if (CustomGlintBloomPostProcessor.itemGlintBloomActive(config)
                || CustomGlintBloomPostProcessor.itemEndGatewayBloomActive(config)
                || CustomGlintBloomPostProcessor.itemNetherPortalBloomActive(config)) {
                CustomGlintRenderContext.addItemBloomRegion(displayContext);
            }
        }
    }

    /**
     * The extra layers must be queued before exitItem, because the resolve methods read held,
     * dropped and bloom-mode state from the current item context.
     */
    @Inject(method = "prepareFoilSubmit", at = @At("RETURN"))
    private void customglint$afterPrepareFoil(ItemFeatureRenderer.Submit submit, CallbackInfo ci) {
        customglint$renderAdditionalLayers(submit);
        CustomGlintRenderContext.exitItem(submit.displayContext());
    }

    private void customglint$renderAdditionalLayers(ItemFeatureRenderer.Submit submit) {
        // An item without foil gets no extra layers, even when the portal or gateway effects are
        // enabled.
        if (submit.foilType() == ItemStackRenderState.FoilType.NONE) {
            return;
        }

        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean netherPortal = config.itemNetherPortalEffectEnabled;
        boolean endGateway = config.itemEndGatewayEffectEnabled;
        // Bloom also depends on the context entered at the head, so an enabled bloom setting can
        // still be suppressed for this item.
        boolean allowBloom = CustomGlintRenderContext.allowsItemBloom();
        boolean glintBloom = allowBloom && CustomGlintBloomPostProcessor.itemGlintBloomActive(config);
        boolean netherPortalBloom = allowBloom && CustomGlintBloomPostProcessor.itemNetherPortalBloomActive(config);
        boolean endGatewayBloom = allowBloom && CustomGlintBloomPostProcessor.itemEndGatewayBloomActive(config);
        // Nothing is enabled, so the method returns before building a layer map or touching vertex
        // builders.
        if (!netherPortal && !endGateway && !glintBloom && !netherPortalBloom && !endGatewayBloom) {
            return;
        }

        // GUI items never take the shader-pack path.
        boolean specialProjection = submit.foilType() == ItemStackRenderState.FoilType.SPECIAL;
        boolean shaderPackActive = submit.displayContext() != ItemDisplayContext.GUI
            && IrisPipelineCompat.isShaderPackInUse();
        // The invoker interface exposes the renderer's getVertexBuilder, which supplies the
        // VertexConsumer for each grouped layer.
        RenderTypeFeatureRendererAccessor accessor = (RenderTypeFeatureRendererAccessor) this;
        if (shaderPackActive) {
            // With a shader pack enabled, the effects use the shader-deferred item layers,
            // grouped so each layer is drawn once per model.
            Map<RenderType, List<BakedQuad>> shaderLayers = new LinkedHashMap<>();
            // Each quad can land in up to five layers. With both effects on and no bloom, two
            // quads give the map {gateway: [q1, q2], portal: [q1, q2]}, drawn in that key order.
            for (BakedQuad quad : submit.quads()) {
                RenderType sourceLayer = quad.materialInfo().itemRenderType();
                boolean solid = !useTransparentGlint(sourceLayer);
                Identifier itemAtlas = quad.materialInfo().sprite().atlasLocation();
                if (endGateway) {
                    addQuad(shaderLayers, CustomGlintRenderLayers.shaderDeferredItemEndGateway(itemAtlas), quad);
                }
                if (netherPortal) {
                    addQuad(shaderLayers, CustomGlintRenderLayers.shaderDeferredItemNetherPortal(itemAtlas), quad);
                }
                if (glintBloom) {
                    addQuad(shaderLayers, resolveGlintBloomLayer(sourceLayer, solid, itemAtlas), quad);
                }
                // Gateway and portal bloom masks are only added when the matching effect is itself
                // enabled; glint bloom does not depend on either effect.
                if (endGatewayBloom && endGateway) {
                    addQuad(shaderLayers, resolveGatewayBloomLayer(sourceLayer, solid, itemAtlas), quad);
                }
                if (netherPortalBloom && netherPortal) {
                    addQuad(shaderLayers, resolveNetherPortalBloomLayer(sourceLayer, solid, itemAtlas), quad);
                }
            }

            // Returning here keeps the non-shader branch from queuing the same effects a second
            // time.
            renderGroupedLayers(accessor, submit, specialProjection, shaderLayers);
            return;
        }

        Map<RenderType, List<BakedQuad>> groupedLayers = new LinkedHashMap<>();
        // Unlike the shader path, layers here are chosen by the quad's own item RenderType and its
        // transparency, not by the atlas alone.
        for (BakedQuad quad : submit.quads()) {
            RenderType layer = quad.materialInfo().itemRenderType();
            boolean solid = !useTransparentGlint(layer);

            // Backgrounds are queued before the effect layers drawn on top of them.
            if (netherPortal) {
                addQuad(groupedLayers, resolveNetherPortalBackgroundLayer(layer, solid), quad);
            }
            if (endGateway) {
                addQuad(groupedLayers, resolveGatewayBackgroundLayer(layer, solid), quad);
            }
            if (netherPortal) {
                addQuad(groupedLayers, resolveNetherPortalLayer(layer, solid), quad);
            }
            if (endGateway) {
                addQuad(groupedLayers, resolveGatewayLayer(layer, solid), quad);
            }

            // Bloom masks come after every background and effect layer for the quad, so in the map
            // they follow the visible layers added by the first quad.
            if (glintBloom) {
                addQuad(groupedLayers, resolveGlintBloomLayer(layer, solid, quad.materialInfo().sprite().atlasLocation()), quad);
            }
            if (netherPortalBloom && netherPortal) {
                addQuad(groupedLayers, resolveNetherPortalBloomLayer(layer, solid, quad.materialInfo().sprite().atlasLocation()), quad);
            }
            if (endGatewayBloom && endGateway) {
                addQuad(groupedLayers, resolveGatewayBloomLayer(layer, solid, quad.materialInfo().sprite().atlasLocation()), quad);
            }
        }

        renderGroupedLayers(accessor, submit, specialProjection, groupedLayers);
    }

    /**
     * Draws every quad list under its layer using the submit's pose and one shared default
     * QuadInstance. Map iteration order decides the layer order, so backgrounds queued first are
     * drawn first.
     */
    private static void renderGroupedLayers(
        RenderTypeFeatureRendererAccessor accessor,
        ItemFeatureRenderer.Submit submit,
        boolean specialProjection,
        Map<RenderType, List<BakedQuad>> groupedLayers
    ) {
        QuadInstance instance = new QuadInstance();
        for (Map.Entry<RenderType, List<BakedQuad>> entry : groupedLayers.entrySet()) {
            VertexConsumer consumer = accessor.customglint$getVertexBuilder(entry.getKey());
            // SPECIAL foil wraps each consumer so that texture coordinates are regenerated from
            // vertex positions at SPECIAL_GLINT_SCALE rather than taken from the quad UVs.
            if (specialProjection) {
                consumer = new SheetedDecalTextureGenerator(consumer, submit.pose(), SPECIAL_GLINT_SCALE);
            }

            for (BakedQuad quad : entry.getValue()) {
                consumer.putBakedQuad(submit.pose(), quad, instance);
            }
        }
    }

    private static void renderShaderDeferredQuad(
        RenderTypeFeatureRendererAccessor accessor,
        ItemFeatureRenderer.Submit submit,
        boolean solid,
        RenderType layer,
        BakedQuad quad
    ) {
        VertexConsumer consumer = accessor.customglint$getVertexBuilder(layer);
        if (solid) {
            consumer = new SheetedDecalTextureGenerator(consumer, submit.pose(), SPECIAL_GLINT_SCALE);
        }
        consumer.putBakedQuad(submit.pose(), quad, new QuadInstance());
    }

    private static void renderBloomQuads(
        RenderTypeFeatureRendererAccessor accessor,
        ItemFeatureRenderer.Submit submit,
        boolean solid,
        boolean glintBloom,
        boolean netherPortalBloom,
        boolean endGatewayBloom
    ) {
        Map<RenderType, List<BakedQuad>> groupedLayers = new LinkedHashMap<>();
        for (BakedQuad quad : submit.quads()) {
            RenderType layer = quad.materialInfo().itemRenderType();
            if (glintBloom) {
                addQuad(groupedLayers, resolveGlintBloomLayer(layer, solid, quad.materialInfo().sprite().atlasLocation()), quad);
            }
            if (netherPortalBloom) {
                addQuad(groupedLayers, resolveNetherPortalBloomLayer(layer, solid, quad.materialInfo().sprite().atlasLocation()), quad);
            }
            if (endGatewayBloom) {
                addQuad(groupedLayers, resolveGatewayBloomLayer(layer, solid, quad.materialInfo().sprite().atlasLocation()), quad);
            }
        }

        QuadInstance instance = new QuadInstance();
        for (Map.Entry<RenderType, List<BakedQuad>> entry : groupedLayers.entrySet()) {
            VertexConsumer consumer = accessor.customglint$getVertexBuilder(entry.getKey());
            if (solid) {
                consumer = new SheetedDecalTextureGenerator(consumer, submit.pose(), SPECIAL_GLINT_SCALE);
            }
            for (BakedQuad quad : entry.getValue()) {
                consumer.putBakedQuad(submit.pose(), quad, instance);
            }
        }
    }

    private static void renderAllQuads(
        RenderTypeFeatureRendererAccessor accessor,
        ItemFeatureRenderer.Submit submit,
        RenderType layer,
        PoseStack.Pose pose,
        int color
    ) {
        VertexConsumer consumer = accessor.customglint$getVertexBuilder(layer);
        // Force every vertex to the given color.
        consumer = new FixedColorVertexConsumer(consumer, color);
        consumer = new SheetedDecalTextureGenerator(consumer, pose, SHADER_EFFECT_TEXTURE_SCALE);
        QuadInstance instance = new QuadInstance();
        instance.setColor(color);
        instance.setLightCoords(0xF000F0);
        instance.setOverlayCoords(0);

        for (BakedQuad quad : submit.quads()) {
            consumer.putBakedQuad(pose, quad, instance);
        }
    }

    private static void renderShaderMaterialQuads(
        RenderTypeFeatureRendererAccessor accessor,
        ItemFeatureRenderer.Submit submit,
        RenderType layer,
        BlockState materialState,
        boolean projectedTexture
    ) {
        VertexConsumer rawConsumer = accessor.customglint$getVertexBuilder(layer);
        try (
            ShaderPackMaterialCompat.BlockEntityMaterialScope ignoredBlockEntity = ShaderPackMaterialCompat.beginBlockEntity(materialState);
            ShaderPackMaterialCompat.TerrainMaterialScope ignoredTerrain = ShaderPackMaterialCompat.beginTerrain(rawConsumer, materialState)
        ) {
            VertexConsumer consumer = rawConsumer;
            if (projectedTexture) {
                consumer = new SheetedDecalTextureGenerator(consumer, submit.pose(), SHADER_EFFECT_TEXTURE_SCALE);
            }

            QuadInstance instance = new QuadInstance();
            instance.setColor(0xFFFFFFFF);
            instance.setLightCoords(0xF000F0);
            instance.setOverlayCoords(0);

            for (BakedQuad quad : submit.quads()) {
                consumer.putBakedQuad(submit.pose(), quad, instance);
            }
        }
    }

    private static void renderShaderTextureQuads(
        RenderTypeFeatureRendererAccessor accessor,
        ItemFeatureRenderer.Submit submit,
        RenderType layer,
        boolean projectedTexture,
        int color
    ) {
        VertexConsumer consumer = accessor.customglint$getVertexBuilder(layer);
        consumer = new FixedColorVertexConsumer(consumer, color);
        if (projectedTexture) {
            consumer = new SheetedDecalTextureGenerator(consumer, submit.pose(), SHADER_EFFECT_TEXTURE_SCALE);
        }

        QuadInstance instance = new QuadInstance();
        instance.setColor(color);
        instance.setLightCoords(0xF000F0);
        instance.setOverlayCoords(0);

        for (BakedQuad quad : submit.quads()) {
            consumer.putBakedQuad(submit.pose(), quad, instance);
        }
    }

    /**
     * computeIfAbsent creates a layer's list on first use, so a layer keeps the position where its
     * first quad was added.
     */
    private static void addQuad(Map<RenderType, List<BakedQuad>> groupedLayers, RenderType layer, BakedQuad quad) {
        groupedLayers.computeIfAbsent(layer, ignored -> new ArrayList<>()).add(quad);
    }

    // Bloom layers pick their output target by item context: held, dropped (low or full
    // quality) or the default target.
    private static RenderType resolveGlintBloomLayer(RenderType layer, boolean solid, Identifier itemAtlas) {
        // Held takes precedence over dropped. A dropped item in LOW bloom mode uses
        // LOW_DROPPED_GLINT_TARGET, any other dropped item uses DROPPED_GLINT_TARGET, and an item
        // that is neither held nor dropped uses GLINT_TARGET.
        boolean dropped = CustomGlintRenderContext.isDroppedItem();
        boolean held = CustomGlintRenderContext.isHeldItem();
        boolean lowQuality = dropped
            && CustomGlintRenderContext.itemBloomMode() == CustomGlintRenderContext.BloomMode.LOW;
        TextureTransform transform = useTransparentGlint(layer) || solid
            ? TextureTransform.GLINT_TEXTURING
            : TextureTransform.ENTITY_GLINT_TEXTURING;
        OutputTarget target = held
            ? CustomGlintBloomPostProcessor.HELD_GLINT_TARGET
            : dropped
                ? (lowQuality
                    ? CustomGlintBloomPostProcessor.LOW_DROPPED_GLINT_TARGET
                    : CustomGlintBloomPostProcessor.DROPPED_GLINT_TARGET)
                : CustomGlintBloomPostProcessor.GLINT_TARGET;
        return CustomGlintRenderLayers.maskedItemGlintBloom(itemAtlas, transform, target);
    }

    /**
     * Translucent output is checked first, so the solid flag only chooses between the glint and
     * entity-glint backgrounds when shader transparency does not apply.
     */
    private static RenderType resolveGatewayBackgroundLayer(RenderType layer, boolean solid) {
        if (useTransparentGlint(layer)) {
            return CustomGlintRenderLayers.glintTranslucentEndGatewayBackground();
        }
        return solid
            ? CustomGlintRenderLayers.glintEndGatewayBackground()
            : CustomGlintRenderLayers.entityGlintEndGatewayBackground();
    }

    private static RenderType resolveGatewayLayer(RenderType layer, boolean solid) {
        if (useTransparentGlint(layer)) {
            return CustomGlintRenderLayers.glintTranslucentEndGateway();
        }
        return solid
            ? CustomGlintRenderLayers.glintEndGateway()
            : CustomGlintRenderLayers.entityGlintEndGateway();
    }

    /**
     * Uses the same held, dropped and low-quality precedence as glint bloom, but there is no
     * texture transform to choose for the gateway mask.
     */
    private static RenderType resolveGatewayBloomLayer(RenderType layer, boolean solid, Identifier itemAtlas) {
        boolean dropped = CustomGlintRenderContext.isDroppedItem();
        boolean held = CustomGlintRenderContext.isHeldItem();
        boolean lowQuality = dropped
            && CustomGlintRenderContext.itemBloomMode() == CustomGlintRenderContext.BloomMode.LOW;
        OutputTarget target = held
            ? CustomGlintBloomPostProcessor.HELD_END_GATEWAY_TARGET
            : dropped
                ? (lowQuality
                    ? CustomGlintBloomPostProcessor.LOW_DROPPED_END_GATEWAY_TARGET
                    : CustomGlintBloomPostProcessor.DROPPED_END_GATEWAY_TARGET)
                : CustomGlintBloomPostProcessor.END_GATEWAY_TARGET;
        return CustomGlintRenderLayers.maskedItemEndGatewayBloom(itemAtlas, target);
    }

    private static RenderType resolveNetherPortalBackgroundLayer(RenderType layer, boolean solid) {
        if (useTransparentGlint(layer)) {
            return CustomGlintRenderLayers.glintTranslucentNetherPortalBackground();
        }
        return solid
            ? CustomGlintRenderLayers.glintNetherPortalBackground()
            : CustomGlintRenderLayers.entityGlintNetherPortalBackground();
    }

    private static RenderType resolveNetherPortalLayer(RenderType layer, boolean solid) {
        if (useTransparentGlint(layer)) {
            return CustomGlintRenderLayers.glintTranslucentNetherPortal();
        }
        return solid
            ? CustomGlintRenderLayers.glintNetherPortal()
            : CustomGlintRenderLayers.entityGlintNetherPortal();
    }

    /**
     * Uses the same target precedence as the other bloom resolvers, here mapped to the nether
     * portal targets.
     */
    private static RenderType resolveNetherPortalBloomLayer(RenderType layer, boolean solid, Identifier itemAtlas) {
        boolean dropped = CustomGlintRenderContext.isDroppedItem();
        boolean held = CustomGlintRenderContext.isHeldItem();
        boolean lowQuality = dropped
            && CustomGlintRenderContext.itemBloomMode() == CustomGlintRenderContext.BloomMode.LOW;
        OutputTarget target = held
            ? CustomGlintBloomPostProcessor.HELD_NETHER_PORTAL_TARGET
            : dropped
                ? (lowQuality
                    ? CustomGlintBloomPostProcessor.LOW_DROPPED_NETHER_PORTAL_TARGET
                    : CustomGlintBloomPostProcessor.DROPPED_NETHER_PORTAL_TARGET)
                : CustomGlintBloomPostProcessor.NETHER_PORTAL_TARGET;
        return CustomGlintRenderLayers.maskedItemNetherPortalBloom(itemAtlas, target);
    }

    /**
     * Returns true only when a client exists, the game render state uses shader transparency, and
     * the layer writes to ITEM_ENTITY_TARGET. It returns false when getInstance yields no client.
     */
    private static boolean useTransparentGlint(RenderType layer) {
        Minecraft client = Minecraft.getInstance();
        return client != null
            && client.gameRenderer.gameRenderState().useShaderTransparency()
            && layer.outputTarget() == OutputTarget.ITEM_ENTITY_TARGET;
    }

    private static int shaderBaseColor(int visibility, int backgroundVisibility) {
        int alpha = 24 + clamp(visibility, 0, 100) + (clamp(backgroundVisibility, 0, 100) / 2);
        return (clamp(alpha, 24, 174) << 24) | 0x00FFFFFF;
    }

    private static int shaderGlowColor(int visibility, boolean bloomEnabled, int bloomIntensity) {
        int alpha = 44 + clamp(visibility, 0, 100);
        if (bloomEnabled) {
            alpha += clamp(bloomIntensity, 0, 300) / 3;
        }
        return (clamp(alpha, 44, 255) << 24) | 0x00FFFFFF;
    }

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
