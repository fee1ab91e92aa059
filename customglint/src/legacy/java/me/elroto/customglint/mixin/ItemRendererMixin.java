/*
 * Adds extra glint layers to foil items as ItemFeatureRenderer prepares them, using a Mixin that
 * wraps prepareFoilSubmit. At the start of the call the item's display context is pushed into
 * CustomGlintRenderContext, and a bloom region is registered when bloom is on. At the end, the
 * same baked quads are drawn again into extra render types for the nether portal and end gateway
 * effects and their bloom variants, and then the context is popped. Each render type is chosen
 * from shader transparency, SPECIAL versus normal foil, dropped or first-person items, and the low
 * bloom mode. With a shader pack the quads go one at a time through an alpha-clipped consumer;
 * otherwise they are grouped by render type and drawn in batches.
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
import me.elroto.customglint.render.AlphaClippedItemVertexConsumer;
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
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemFeatureRenderer.class)
public abstract class ItemRendererMixin {
    /**
     * Texture scale given to SheetedDecalTextureGenerator for SPECIAL foil, which derives texture
     * coordinates from vertex positions under the submit's pose instead of using the quad's own
     * UVs.
     */
    private static final float SPECIAL_GLINT_SCALE = 1.0F / 128.0F;
    /**
     * Decal texture scale shared by the shader-effect quad helpers below; it is larger than the
     * special glint scale.
     */
    private static final float SHADER_EFFECT_TEXTURE_SCALE = 0.82F;

    /**
     * Runs before the vanilla foil preparation, so the context and bloom region exist before any
     * layer for this item is drawn.
     */
    @Inject(method = "prepareFoilSubmit", at = @At("HEAD"))
    private void customglint$beforePrepareFoil(ItemFeatureRenderer.Submit submit, CallbackInfo ci) {
        ItemDisplayContext context = submit.displayContext();
        // The item is entered before the early return below, so every call pairs with the exitItem
        // in the RETURN injection, even for GUI or non-foil items.
        CustomGlintRenderContext.enterItem(context);
        // Items without foil and GUI items never register a bloom region; GUI items are also kept
        // off the shader-pack path later.
        if (submit.foilType() == ItemStackRenderState.FoilType.NONE || context == ItemDisplayContext.GUI) {
            return;
        }

        CustomGlintConfig config = CustomGlintConfigManager.get();
        if (CustomGlintBloomPostProcessor.itemGlintBloomActive(config)
                || CustomGlintBloomPostProcessor.itemEndGatewayBloomActive(config)
                || CustomGlintBloomPostProcessor.itemNetherPortalBloomActive(config)) {
            CustomGlintRenderContext.addItemBloomRegion(context);
        }
    }

    /**
     * Runs after vanilla has built its own foil layers, so the extra layers are added on top of
     * them for the same submit.
     */
    @Inject(method = "prepareFoilSubmit", at = @At("RETURN"))
    private void customglint$afterPrepareFoil(ItemFeatureRenderer.Submit submit, CallbackInfo ci) {
        // Drawing happens before exitItem because the layer resolvers read the dropped,
        // first-person and bloom-mode state that CustomGlintRenderContext still holds for this
        // item.
        customglint$renderAdditionalLayers(submit);
        CustomGlintRenderContext.exitItem(submit.displayContext());
    }

    /**
     * Works out which effects are active, then sends every quad of the submit to one render type
     * per active effect, either quad by quad on the shader-pack path or batched by render type.
     */
    private void customglint$renderAdditionalLayers(ItemFeatureRenderer.Submit submit) {
        ItemStackRenderState.FoilType foilType = submit.foilType();
        if (foilType == ItemStackRenderState.FoilType.NONE) {
            return;
        }

        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean netherPortal = config.itemNetherPortalEffectEnabled;
        boolean endGateway = config.itemEndGatewayEffectEnabled;
        // allowsItemBloom is read from the context set at HEAD and gates all three bloom flags, so
        // bloom can be off for an item even when the config turns it on.
        boolean allowBloom = CustomGlintRenderContext.allowsItemBloom();
        boolean enchantmentGlintBloom = allowBloom && CustomGlintBloomPostProcessor.itemGlintBloomActive(config);
        boolean netherPortalBloom = allowBloom && CustomGlintBloomPostProcessor.itemNetherPortalBloomActive(config);
        boolean endGatewayBloom = allowBloom && CustomGlintBloomPostProcessor.itemEndGatewayBloomActive(config);
        // Returns when no effect and no bloom applies, so no vertex builder is requested at all.
        if (!netherPortal && !endGateway && !enchantmentGlintBloom && !netherPortalBloom && !endGatewayBloom) {
            return;
        }

        boolean specialGlint = foilType == ItemStackRenderState.FoilType.SPECIAL;
        // GUI rendering always takes the batched path, even while a shader pack is active.
        boolean isShaderPackInUse = submit.displayContext() != ItemDisplayContext.GUI && IrisPipelineCompat.isShaderPackInUse();
        // The detour through Object lets the cast compile, since the mixin class and the accessor
        // interface are not related in source; at run time the target class implements the
        // accessor.
        RenderTypeFeatureRendererAccessor accessor = (RenderTypeFeatureRendererAccessor) (Object) this;
        if (isShaderPackInUse) {
            // With a shader pack, each quad is drawn on its own through an alpha-clipped consumer
            for (BakedQuad quad : submit.quads()) {
                // On this path the quad's own render type only picks the bloom variants; the
                // effect layers use fixed shader-deferred render types.
                RenderType defaultLayer = quad.materialInfo().itemRenderType();
                if (endGateway) {
                    customglint$renderShaderDeferredQuad(
                            accessor,
                            submit,
                            specialGlint,
                            CustomGlintRenderLayers.shaderDeferredItemEndGateway(),
                            quad
                    );
                }
                if (netherPortal) {
                    customglint$renderShaderDeferredQuad(
                            accessor,
                            submit,
                            specialGlint,
                            CustomGlintRenderLayers.shaderDeferredItemNetherPortal(),
                            quad
                    );
                }
                // Glint bloom depends only on its bloom flag, while the portal and gateway bloom
                // passes below also need their base effect enabled.
                if (enchantmentGlintBloom) {
                    customglint$renderShaderDeferredQuad(
                            accessor,
                            submit,
                            specialGlint,
                            customglint$resolveGlintBloomLayer(defaultLayer, specialGlint),
                            quad
                    );
                }
                if (endGatewayBloom && endGateway) {
                    customglint$renderShaderDeferredQuad(
                            accessor,
                            submit,
                            specialGlint,
                            customglint$resolveGatewayBloomLayer(defaultLayer, specialGlint),
                            quad
                    );
                }
                if (netherPortalBloom && netherPortal) {
                    customglint$renderShaderDeferredQuad(
                            accessor,
                            submit,
                            specialGlint,
                            customglint$resolveNetherPortalBloomLayer(defaultLayer, specialGlint),
                            quad
                    );
                }
            }
            return;
        }

        // LinkedHashMap keeps the order in which each render type first appears, so for the first
        // quad the backgrounds come before the effect layers and the bloom layers come last. For
        // example, with both effects on and no bloom, two quads give four keys, each holding both
        // quads.
        Map<RenderType, List<BakedQuad>> quadsByLayer = new LinkedHashMap<>();
        for (BakedQuad quad : submit.quads()) {
            RenderType defaultLayer = quad.materialInfo().itemRenderType();
            if (netherPortal) {
                customglint$addQuad(quadsByLayer, customglint$resolveNetherPortalBackgroundLayer(defaultLayer, specialGlint), quad);
            }
            if (endGateway) {
                customglint$addQuad(quadsByLayer, customglint$resolveGatewayBackgroundLayer(defaultLayer, specialGlint), quad);
            }
            if (netherPortal) {
                customglint$addQuad(quadsByLayer, customglint$resolveNetherPortalLayer(defaultLayer, specialGlint), quad);
            }
            if (endGateway) {
                customglint$addQuad(quadsByLayer, customglint$resolveGatewayLayer(defaultLayer, specialGlint), quad);
            }
            if (enchantmentGlintBloom) {
                customglint$addQuad(quadsByLayer, customglint$resolveGlintBloomLayer(defaultLayer, specialGlint), quad);
            }
            if (netherPortalBloom && netherPortal) {
                customglint$addQuad(quadsByLayer, customglint$resolveNetherPortalBloomLayer(defaultLayer, specialGlint), quad);
            }
            if (endGatewayBloom && endGateway) {
                customglint$addQuad(quadsByLayer, customglint$resolveGatewayBloomLayer(defaultLayer, specialGlint), quad);
            }
        }

        // One QuadInstance with default values is shared by every quad in every layer on this
        // path.
        QuadInstance quadInstance = new QuadInstance();
        for (Map.Entry<RenderType, List<BakedQuad>> entry : quadsByLayer.entrySet()) {
            // A vertex builder is requested once per distinct render type, not once per quad.
            VertexConsumer vertexConsumer = accessor.customglint$getVertexBuilder(entry.getKey());
            // Only SPECIAL foil gets decal-projected texture coordinates; other foil types keep
            // the quad's own UVs.
            if (specialGlint) {
                vertexConsumer = new SheetedDecalTextureGenerator(vertexConsumer, submit.pose(), SPECIAL_GLINT_SCALE);
            }
            for (BakedQuad quad : entry.getValue()) {
                vertexConsumer.putBakedQuad(submit.pose(), quad, quadInstance);
            }
        }
    }

    /**
     * Draws one quad into one render type. Each call builds a fresh wrapper chain around the
     * builder: an optional decal projection, then an alpha clip that uses the quad's sprite.
     */
    private static void customglint$renderShaderDeferredQuad(
            RenderTypeFeatureRendererAccessor accessor,
            ItemFeatureRenderer.Submit submit,
            boolean specialGlint,
            RenderType renderType,
            BakedQuad quad
    ) {
        VertexConsumer vertexConsumer = accessor.customglint$getVertexBuilder(renderType);
        if (specialGlint) {
            vertexConsumer = new SheetedDecalTextureGenerator(vertexConsumer, submit.pose(), SPECIAL_GLINT_SCALE);
        }
        AlphaClippedItemVertexConsumer alphaClippedConsumer = new AlphaClippedItemVertexConsumer(vertexConsumer, quad.materialInfo().sprite());
        alphaClippedConsumer.putBakedQuad(submit.pose(), quad, new QuadInstance());
        // finish is called right after the single quad, so each wrapper handles exactly one quad
        // before it is dropped.
        alphaClippedConsumer.finish();
    }

    /**
     * Groups the quads by glint, nether portal and gateway bloom layers in that order of first
     * appearance, then draws each group the same way as the batched path.
     */
    private static void customglint$renderBloomQuads(
            RenderTypeFeatureRendererAccessor accessor,
            ItemFeatureRenderer.Submit submit,
            boolean specialGlint,
            boolean enchantmentGlint,
            boolean netherPortal,
            boolean endGateway
    ) {
        Map<RenderType, List<BakedQuad>> bloomQuads = new LinkedHashMap<>();
        for (BakedQuad quad : submit.quads()) {
            RenderType defaultLayer = quad.materialInfo().itemRenderType();
            if (enchantmentGlint) {
                customglint$addQuad(bloomQuads, customglint$resolveGlintBloomLayer(defaultLayer, specialGlint), quad);
            }
            if (netherPortal) {
                customglint$addQuad(bloomQuads, customglint$resolveNetherPortalBloomLayer(defaultLayer, specialGlint), quad);
            }
            if (endGateway) {
                customglint$addQuad(bloomQuads, customglint$resolveGatewayBloomLayer(defaultLayer, specialGlint), quad);
            }
        }

        QuadInstance quadInstance = new QuadInstance();
        for (Map.Entry<RenderType, List<BakedQuad>> entry : bloomQuads.entrySet()) {
            VertexConsumer vertexConsumer = accessor.customglint$getVertexBuilder(entry.getKey());
            if (specialGlint) {
                vertexConsumer = new SheetedDecalTextureGenerator(vertexConsumer, submit.pose(), SPECIAL_GLINT_SCALE);
            }
            for (BakedQuad quad : entry.getValue()) {
                vertexConsumer.putBakedQuad(submit.pose(), quad, quadInstance);
            }
        }
    }

    /**
     * Draws every quad of the submit with a fixed color, a fixed light value and a zero overlay.
     * The texture is projected through the given pose rather than the submit's pose, while the
     * quads use that same given pose.
     */
    private static void customglint$renderAllQuads(
            RenderTypeFeatureRendererAccessor accessor,
            ItemFeatureRenderer.Submit submit,
            RenderType renderType,
            PoseStack.Pose pose,
            int color
    ) {
        VertexConsumer vertexConsumer = accessor.customglint$getVertexBuilder(renderType);
        // The fixed-color wrapper sits beneath the decal projection, so the projected vertices
        // still pass through it.
        vertexConsumer = new FixedColorVertexConsumer(vertexConsumer, color);
        vertexConsumer = new SheetedDecalTextureGenerator(vertexConsumer, pose, SHADER_EFFECT_TEXTURE_SCALE);
        QuadInstance instance = new QuadInstance();
        instance.setColor(color);
        instance.setLightCoords(15728880);
        instance.setOverlayCoords(0);
        for (BakedQuad quad : submit.quads()) {
            vertexConsumer.putBakedQuad(pose, quad, instance);
        }
    }

    /**
     * Draws every quad inside two nested shader-pack material scopes for the given block state.
     */
    private static void customglint$renderShaderMaterialQuads(
            RenderTypeFeatureRendererAccessor accessor,
            ItemFeatureRenderer.Submit submit,
            RenderType renderType,
            BlockState materialState,
            boolean textureProjected
    ) {
        // The base builder is fetched before the scopes open because the terrain scope is built
        // from it.
        VertexConsumer baseVertexConsumer = accessor.customglint$getVertexBuilder(renderType);
        // Try-with-resources closes the terrain scope first and the block-entity scope second,
        // after every quad has been written.
        try (
                ShaderPackMaterialCompat.BlockEntityMaterialScope ignored =
                        ShaderPackMaterialCompat.beginBlockEntity(materialState);
                ShaderPackMaterialCompat.TerrainMaterialScope terrainScope =
                        ShaderPackMaterialCompat.beginTerrain(baseVertexConsumer, materialState)
        ) {
            VertexConsumer vertexConsumer = baseVertexConsumer;
            if (textureProjected) {
                vertexConsumer = new SheetedDecalTextureGenerator(vertexConsumer, submit.pose(), SHADER_EFFECT_TEXTURE_SCALE);
            }

            QuadInstance instance = new QuadInstance();
            // -1 sets every bit of the packed color, so the quads are drawn in opaque white.
            instance.setColor(-1);
            instance.setLightCoords(15728880);
            instance.setOverlayCoords(0);
            for (BakedQuad quad : submit.quads()) {
                vertexConsumer.putBakedQuad(submit.pose(), quad, instance);
            }
        }
    }

    /**
     * Same as the material variant without the shader-pack scopes: every vertex gets the given
     * color, and decal projection is applied only when textureProjected is true.
     */
    private static void customglint$renderShaderTextureQuads(
            RenderTypeFeatureRendererAccessor accessor,
            ItemFeatureRenderer.Submit submit,
            RenderType renderType,
            boolean textureProjected,
            int color
    ) {
        VertexConsumer vertexConsumer = accessor.customglint$getVertexBuilder(renderType);
        vertexConsumer = new FixedColorVertexConsumer(vertexConsumer, color);
        if (textureProjected) {
            vertexConsumer = new SheetedDecalTextureGenerator(vertexConsumer, submit.pose(), SHADER_EFFECT_TEXTURE_SCALE);
        }

        QuadInstance instance = new QuadInstance();
        instance.setColor(color);
        instance.setLightCoords(15728880);
        instance.setOverlayCoords(0);
        for (BakedQuad quad : submit.quads()) {
            vertexConsumer.putBakedQuad(submit.pose(), quad, instance);
        }
    }

    /**
     * Creates the list the first time a render type is seen, which also fixes that type's position
     * in a LinkedHashMap.
     */
    private static void customglint$addQuad(Map<RenderType, List<BakedQuad>> quadsByLayer, RenderType renderType, BakedQuad quad) {
        quadsByLayer.computeIfAbsent(renderType, ignored -> new ArrayList<>()).add(quad);
    }

    /**
     * Picks the glint bloom render type by checking shader transparency first, then SPECIAL foil,
     * then plain entity glint. In each group a dropped item takes the low or normal dropped
     * variant, and any other item takes the held variant in first person or the plain one
     * otherwise. For example, an opaque SPECIAL-foil item dropped in LOW mode gets
     * glintDroppedLowQualityBloom.
     */
    private static RenderType customglint$resolveGlintBloomLayer(RenderType defaultLayer, boolean specialGlint) {
        boolean droppedItem = CustomGlintRenderContext.isDroppedItem();
        boolean firstPersonItem = CustomGlintRenderContext.isFirstPersonItem();
        // LOW mode only affects dropped items; held or other items never select a low-quality
        // variant.
        boolean lowItemBloom = droppedItem && CustomGlintRenderContext.itemBloomMode() == CustomGlintRenderContext.BloomMode.LOW;
        if (customglint$useTransparentGlint(defaultLayer)) {
            if (droppedItem) {
                return lowItemBloom ? CustomGlintRenderLayers.glintTranslucentDroppedLowQualityBloom()
                        : CustomGlintRenderLayers.glintTranslucentDroppedBloom();
            }
            return firstPersonItem ? CustomGlintRenderLayers.glintTranslucentHeldBloom()
                    : CustomGlintRenderLayers.glintTranslucentBloom();
        }
        if (specialGlint) {
            if (droppedItem) {
                return lowItemBloom ? CustomGlintRenderLayers.glintDroppedLowQualityBloom()
                        : CustomGlintRenderLayers.glintDroppedBloom();
            }
            return firstPersonItem ? CustomGlintRenderLayers.glintHeldBloom() : CustomGlintRenderLayers.glintBloom();
        }
        if (droppedItem) {
            return lowItemBloom ? CustomGlintRenderLayers.entityGlintDroppedLowQualityBloom()
                    : CustomGlintRenderLayers.entityGlintDroppedBloom();
        }
        return firstPersonItem ? CustomGlintRenderLayers.entityGlintHeldBloom() : CustomGlintRenderLayers.entityGlintBloom();
    }

    /**
     * The background layer has no dropped or held variants; transparent glint takes priority over
     * the SPECIAL flag.
     */
    private static RenderType customglint$resolveGatewayBackgroundLayer(RenderType defaultLayer, boolean specialGlint) {
        if (customglint$useTransparentGlint(defaultLayer)) {
            return CustomGlintRenderLayers.glintTranslucentEndGatewayBackground();
        }
        return specialGlint ? CustomGlintRenderLayers.glintEndGatewayBackground()
                : CustomGlintRenderLayers.entityGlintEndGatewayBackground();
    }

    private static RenderType customglint$resolveGatewayLayer(RenderType defaultLayer, boolean specialGlint) {
        if (customglint$useTransparentGlint(defaultLayer)) {
            return CustomGlintRenderLayers.glintTranslucentEndGateway();
        }
        return specialGlint ? CustomGlintRenderLayers.glintEndGateway() : CustomGlintRenderLayers.entityGlintEndGateway();
    }

    /**
     * Same order of checks as the glint bloom resolver, but there is no first-person variant:
     * non-dropped items always get the plain gateway bloom.
     */
    private static RenderType customglint$resolveGatewayBloomLayer(RenderType defaultLayer, boolean specialGlint) {
        boolean droppedItem = CustomGlintRenderContext.isDroppedItem();
        boolean lowItemBloom = droppedItem && CustomGlintRenderContext.itemBloomMode() == CustomGlintRenderContext.BloomMode.LOW;
        if (customglint$useTransparentGlint(defaultLayer)) {
            return droppedItem ? (lowItemBloom ? CustomGlintRenderLayers.glintTranslucentEndGatewayDroppedLowQualityBloom()
                    : CustomGlintRenderLayers.glintTranslucentEndGatewayDroppedBloom())
                    : CustomGlintRenderLayers.glintTranslucentEndGatewayBloom();
        }
        if (specialGlint) {
            return droppedItem ? (lowItemBloom ? CustomGlintRenderLayers.glintEndGatewayDroppedLowQualityBloom()
                    : CustomGlintRenderLayers.glintEndGatewayDroppedBloom())
                    : CustomGlintRenderLayers.glintEndGatewayBloom();
        }
        return droppedItem ? (lowItemBloom ? CustomGlintRenderLayers.entityGlintEndGatewayDroppedLowQualityBloom()
                : CustomGlintRenderLayers.entityGlintEndGatewayDroppedBloom())
                : CustomGlintRenderLayers.entityGlintEndGatewayBloom();
    }

    /**
     * Mirrors the gateway background resolver using the nether portal render types.
     */
    private static RenderType customglint$resolveNetherPortalBackgroundLayer(RenderType defaultLayer, boolean specialGlint) {
        if (customglint$useTransparentGlint(defaultLayer)) {
            return CustomGlintRenderLayers.glintTranslucentNetherPortalBackground();
        }
        return specialGlint ? CustomGlintRenderLayers.glintNetherPortalBackground()
                : CustomGlintRenderLayers.entityGlintNetherPortalBackground();
    }

    private static RenderType customglint$resolveNetherPortalLayer(RenderType defaultLayer, boolean specialGlint) {
        if (customglint$useTransparentGlint(defaultLayer)) {
            return CustomGlintRenderLayers.glintTranslucentNetherPortal();
        }
        return specialGlint ? CustomGlintRenderLayers.glintNetherPortal() : CustomGlintRenderLayers.entityGlintNetherPortal();
    }

    /**
     * Mirrors the gateway bloom resolver with nether portal render types: transparency first, then
     * SPECIAL, then entity glint, each split by dropped and LOW mode.
     */
    private static RenderType customglint$resolveNetherPortalBloomLayer(RenderType defaultLayer, boolean specialGlint) {
        boolean droppedItem = CustomGlintRenderContext.isDroppedItem();
        boolean lowItemBloom = droppedItem && CustomGlintRenderContext.itemBloomMode() == CustomGlintRenderContext.BloomMode.LOW;
        if (customglint$useTransparentGlint(defaultLayer)) {
            return droppedItem ? (lowItemBloom ? CustomGlintRenderLayers.glintTranslucentNetherPortalDroppedLowQualityBloom()
                    : CustomGlintRenderLayers.glintTranslucentNetherPortalDroppedBloom())
                    : CustomGlintRenderLayers.glintTranslucentNetherPortalBloom();
        }
        if (specialGlint) {
            return droppedItem ? (lowItemBloom ? CustomGlintRenderLayers.glintNetherPortalDroppedLowQualityBloom()
                    : CustomGlintRenderLayers.glintNetherPortalDroppedBloom())
                    : CustomGlintRenderLayers.glintNetherPortalBloom();
        }
        return droppedItem ? (lowItemBloom ? CustomGlintRenderLayers.entityGlintNetherPortalDroppedLowQualityBloom()
                : CustomGlintRenderLayers.entityGlintNetherPortalDroppedBloom())
                : CustomGlintRenderLayers.entityGlintNetherPortalBloom();
    }

    /**
     * True only when a client instance exists, its render state reports shader transparency, and
     * the quad's render type writes to the item-entity output target. In every other case the
     * opaque glint variants are chosen.
     */
    private static boolean customglint$useTransparentGlint(RenderType renderType) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null
                && minecraft.gameRenderer.gameRenderState().useShaderTransparency()
                && renderType.outputTarget() == OutputTarget.ITEM_ENTITY_TARGET;
    }

    private static int customglint$shaderBaseColor(int baseVisibility, int backgroundVisibility) {
        // Each input is clamped first, so alpha runs from 24 to 174. For example, baseVisibility
        // 50 and backgroundVisibility 40 give 24 + 50 + 20 = 94.
        int alpha = 24 + clamp(baseVisibility, 0, 100) + clamp(backgroundVisibility, 0, 100) / 2;
        // The shift binds tighter than the OR, so the clamped alpha fills the top byte over white
        // RGB; 94 gives 0x5EFFFFFF.
        return clamp(alpha, 24, 174) << 24 | 0xFFFFFF;
    }

    /**
     * Alpha starts at 44 plus the clamped visibility, and bloom adds up to 100 more. For example,
     * visibility 60 with bloom intensity 150 gives 44 + 60 + 50 = 154, packed over white RGB.
     */
    private static int customglint$shaderGlowColor(int effectVisibility, boolean bloomEnabled, int bloomIntensity) {
        int alpha = 44 + clamp(effectVisibility, 0, 100);
        if (bloomEnabled) {
            alpha += clamp(bloomIntensity, 0, 300) / 3;
        }
        return clamp(alpha, 44, 255) << 24 | 0xFFFFFF;
    }

    /**
     * Checks the lower bound first, so callers must pass min no greater than max; every caller
     * here uses constant bounds that meet this.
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
