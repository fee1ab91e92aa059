/*
 * Builds and caches the render types and pipelines that draw enchantment glint, end gateway and
 * nether portal effects on armor and items, along with additive bloom variants that write into the
 * output targets of CustomGlintBloomPostProcessor. Public accessors either create a fixed glint
 * bloom layer on first use or derive a LayerSettings from the current CustomGlintConfigManager
 * config and look it up in a cache keyed by those clamped settings, plus texture, target or
 * transform for the masked variants. On a cache miss, the factory methods register new
 * RenderPipelines whose shader defines carry the clamped values, then wrap them in RenderTypes.
 * The names and pipeline locations embed the settings, so each distinct configuration gets its own
 * registrations. Entries built for earlier settings stay in their maps after the config changes,
 * and a later call with the same settings returns them again.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.HashMap;
import java.util.Map;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.config.CustomGlintTextures;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.blockentity.AbstractEndPortalRenderer;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.joml.Matrix4f;

/**
 * Holds only static caches and factory methods; the private constructor below keeps it from being
 * instantiated.
 */
public final class CustomGlintRenderLayers {
    /**
     * Vanilla nether portal block texture, bound as the overlay sampler for every nether portal
     * layer in the same way AbstractEndPortalRenderer.END_PORTAL_LOCATION is bound for end gateway
     * layers.
     */
    private static final Identifier NETHER_PORTAL_TEXTURE = Identifier.withDefaultNamespace("textures/block/nether_portal.png");
    /**
     * Maps each distinct clamped end gateway LayerSettings to one full set of twenty render types.
     * Because the key is the settings value, a config change adds a new entry instead of replacing
     * the old one, and switching back reuses the earlier entry without registering anything again.
     */
    private static final Map<LayerSettings, VisibilityLayers> END_GATEWAY_LAYERS = new HashMap<>();
    /**
     * Nether portal counterpart of END_GATEWAY_LAYERS, filled by getNetherPortalLayers with the
     * same one-entry-per-settings rule.
     */
    private static final Map<LayerSettings, VisibilityLayers> NETHER_PORTAL_LAYERS = new HashMap<>();
    /**
     * Sampler layout for masked armor pipelines: Sampler1 receives the effect or glint texture and
     * Sampler2 the armor texture. The RenderSetups that use this layout bind textures under
     * exactly these names, so a rename on one side alone would leave a declared sampler without a
     * texture.
     */
    private static final BindGroupLayout ARMOR_EFFECT_MASK_SAMPLERS = BindGroupLayout.builder()
        .withSampler("Sampler1")
        .withSampler("Sampler2")
        .build();
    /**
     * Sampler layout for masked item pipelines: Sampler0 receives the overlay or glint texture and
     * Sampler2 the item atlas, matching the withTexture calls in createMaskedItemEffectLayer and
     * createMaskedItemGlintBloomLayer.
     */
    private static final BindGroupLayout ITEM_EFFECT_MASK_SAMPLERS = BindGroupLayout.builder()
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .build();
    /**
     * Keyed by effect name, armor texture and settings; each value holds the visible, emissive and
     * deferred layers built together by createMaskedArmorLayers.
     */
    private static final Map<MaskedArmorKey, MaskedArmorLayers> MASKED_ARMOR_LAYERS = new HashMap<>();
    /**
     * Keyed only by armor texture and quality flag, because the masked armor glint bloom pipeline
     * has no config-driven defines.
     */
    private static final Map<MaskedArmorGlintKey, RenderType> MASKED_ARMOR_GLINT_BLOOM_LAYERS = new HashMap<>();
    /**
     * Keyed by effect name, item atlas, output target, bloom flag and settings, so the same atlas
     * drawn to a held and to a non-held target produces two separate entries.
     */
    private static final Map<MaskedItemEffectKey, RenderType> MASKED_ITEM_EFFECT_LAYERS = new HashMap<>();
    /**
     * Keyed by item atlas, texture transform and output target; none of these come from the
     * config.
     */
    private static final Map<MaskedItemGlintKey, RenderType> MASKED_ITEM_GLINT_LAYERS = new HashMap<>();

    /**
     * Each field holds a glint bloom layer that its accessor builds on the first call and returns
     * on every later call. None of them depend on the config, so they are never rebuilt.
     */
    private static RenderType armorGlintBloom;
    private static RenderType armorGlintLowQualityBloom;
    private static RenderType glintTranslucentBloom;
    private static RenderType glintBloom;
    private static RenderType entityGlintBloom;
    private static RenderType glintTranslucentHeldBloom;
    private static RenderType glintHeldBloom;
    private static RenderType entityGlintHeldBloom;
    private static RenderType glintTranslucentDroppedBloom;
    private static RenderType glintDroppedBloom;
    private static RenderType entityGlintDroppedBloom;
    private static RenderType glintTranslucentDroppedLowQualityBloom;
    private static RenderType glintDroppedLowQualityBloom;
    private static RenderType entityGlintDroppedLowQualityBloom;

    /**
     * Prevents instantiation; every member is static.
     */
    private CustomGlintRenderLayers() {
    }

    /**
     * Has no body. Calling it still triggers class initialization, which builds the two bind group
     * layouts and the empty cache maps before the first accessor runs.
     */
    public static void bootstrap() {
    }

    /**
     * Builds the armor glint bloom layer on the first call, writing to GLINT_TARGET. The
     * low-quality twin below is built the same way and differs only in name and in writing to
     * LOW_GLINT_TARGET.
     */
    public static RenderType armorEntityGlintBloom() {
        if (armorGlintBloom == null) {
            armorGlintBloom = createArmorGlintBloomLayer("armor_entity_glint_bloom", CustomGlintBloomPostProcessor.GLINT_TARGET);
        }
        return armorGlintBloom;
    }

    public static RenderType armorEntityGlintLowQualityBloom() {
        if (armorGlintLowQualityBloom == null) {
            armorGlintLowQualityBloom = createArmorGlintBloomLayer("armor_entity_glint_low_quality_bloom", CustomGlintBloomPostProcessor.LOW_GLINT_TARGET);
        }
        return armorGlintLowQualityBloom;
    }

    /**
     * Returns one layer per armor texture and quality flag. The factory lambda reads both values
     * back from the key, so the layer built on a miss always matches the key it is stored under.
     */
    public static RenderType shaderMaskedArmorGlintBloom(Identifier armorTexture, boolean lowQuality) {
        return MASKED_ARMOR_GLINT_BLOOM_LAYERS.computeIfAbsent(
            new MaskedArmorGlintKey(armorTexture, lowQuality),
            key -> createMaskedArmorGlintBloomLayer(key.armorTexture(), key.lowQuality())
        );
    }

    /**
     * Built with the same pipeline settings as glintBloom: GLINT_TEXTURING and GLINT_TARGET. The
     * distinct name alone gives each its own pipeline location and RenderType.
     */
    public static RenderType glintTranslucentBloom() {
        if (glintTranslucentBloom == null) {
            glintTranslucentBloom = createItemGlintBloomLayer("glint_translucent_bloom", TextureTransform.GLINT_TEXTURING);
        }
        return glintTranslucentBloom;
    }

    public static RenderType glintBloom() {
        if (glintBloom == null) {
            glintBloom = createItemGlintBloomLayer("glint_bloom", TextureTransform.GLINT_TEXTURING);
        }
        return glintBloom;
    }

    /**
     * Differs from glintBloom only by using ENTITY_GLINT_TEXTURING for the texture scroll.
     */
    public static RenderType entityGlintBloom() {
        if (entityGlintBloom == null) {
            entityGlintBloom = createItemGlintBloomLayer("entity_glint_bloom", TextureTransform.ENTITY_GLINT_TEXTURING);
        }
        return entityGlintBloom;
    }

    /**
     * Held variants pass HELD_GLINT_TARGET. That identity check inside createItemGlintBloomLayer
     * switches the depth state from the EQUAL test to deferredEffectDepthState.
     */
    public static RenderType glintTranslucentHeldBloom() {
        if (glintTranslucentHeldBloom == null) {
            glintTranslucentHeldBloom = createItemGlintBloomLayer(
                "glint_translucent_held_bloom",
                TextureTransform.GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.HELD_GLINT_TARGET
            );
        }
        return glintTranslucentHeldBloom;
    }

    public static RenderType glintHeldBloom() {
        if (glintHeldBloom == null) {
            glintHeldBloom = createItemGlintBloomLayer(
                "glint_held_bloom",
                TextureTransform.GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.HELD_GLINT_TARGET
            );
        }
        return glintHeldBloom;
    }

    public static RenderType entityGlintHeldBloom() {
        if (entityGlintHeldBloom == null) {
            entityGlintHeldBloom = createItemGlintBloomLayer(
                "entity_glint_held_bloom",
                TextureTransform.ENTITY_GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.HELD_GLINT_TARGET
            );
        }
        return entityGlintHeldBloom;
    }

    /**
     * Dropped variants go through createDroppedItemGlintBloomLayer, which always uses the EQUAL,
     * non-writing depth test whatever target is passed. The output is DROPPED_GLINT_TARGET here.
     */
    public static RenderType glintTranslucentDroppedBloom() {
        if (glintTranslucentDroppedBloom == null) {
            glintTranslucentDroppedBloom = createDroppedItemGlintBloomLayer(
                "glint_translucent_dropped_bloom",
                TextureTransform.GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.DROPPED_GLINT_TARGET
            );
        }
        return glintTranslucentDroppedBloom;
    }

    public static RenderType glintDroppedBloom() {
        if (glintDroppedBloom == null) {
            glintDroppedBloom = createDroppedItemGlintBloomLayer(
                "glint_dropped_bloom",
                TextureTransform.GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.DROPPED_GLINT_TARGET
            );
        }
        return glintDroppedBloom;
    }

    public static RenderType entityGlintDroppedBloom() {
        if (entityGlintDroppedBloom == null) {
            entityGlintDroppedBloom = createDroppedItemGlintBloomLayer(
                "entity_glint_dropped_bloom",
                TextureTransform.ENTITY_GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.DROPPED_GLINT_TARGET
            );
        }
        return entityGlintDroppedBloom;
    }

    /**
     * Low-quality dropped variants write to LOW_DROPPED_GLINT_TARGET and are otherwise identical
     * to their dropped counterparts.
     */
    public static RenderType glintTranslucentDroppedLowQualityBloom() {
        if (glintTranslucentDroppedLowQualityBloom == null) {
            glintTranslucentDroppedLowQualityBloom = createDroppedItemGlintBloomLayer(
                "glint_translucent_dropped_low_quality_bloom",
                TextureTransform.GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.LOW_DROPPED_GLINT_TARGET
            );
        }
        return glintTranslucentDroppedLowQualityBloom;
    }

    public static RenderType glintDroppedLowQualityBloom() {
        if (glintDroppedLowQualityBloom == null) {
            glintDroppedLowQualityBloom = createDroppedItemGlintBloomLayer(
                "glint_dropped_low_quality_bloom",
                TextureTransform.GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.LOW_DROPPED_GLINT_TARGET
            );
        }
        return glintDroppedLowQualityBloom;
    }

    public static RenderType entityGlintDroppedLowQualityBloom() {
        if (entityGlintDroppedLowQualityBloom == null) {
            entityGlintDroppedLowQualityBloom = createDroppedItemGlintBloomLayer(
                "entity_glint_dropped_low_quality_bloom",
                TextureTransform.ENTITY_GLINT_TEXTURING,
                CustomGlintBloomPostProcessor.LOW_DROPPED_GLINT_TARGET
            );
        }
        return entityGlintDroppedLowQualityBloom;
    }

    /**
     * Rebuilds LayerSettings from the current config on every call, so the returned layer follows
     * config changes the next time a frame asks for it. All end gateway and nether portal
     * accessors below behave this way.
     */
    public static RenderType armorEntityEndGatewayGlint() {
        return getEndGatewayLayers().armorEntity();
    }

    /**
     * Masked armor always passes usePortalLayers true for end gateway, so these pipelines get
     * PORTAL_LAYERS 16. emissive selects the additive layer that writes to END_GATEWAY_TARGET;
     * otherwise the GLINT-blended visible layer, which sets no output target, is returned.
     */
    public static RenderType shaderMaskedArmorEndGateway(Identifier armorTexture, boolean emissive) {
        MaskedArmorLayers layers = getMaskedArmorLayers(
            "end_gateway",
            armorTexture,
            true,
            AbstractEndPortalRenderer.END_PORTAL_LOCATION
        );
        return emissive ? layers.emissive() : layers.visible();
    }

    /**
     * Returns the third layer of the same cached trio, which writes depth and targets
     * SHADER_VISIBLE_END_GATEWAY_TARGET. It shares its cache entry with
     * shaderMaskedArmorEndGateway for the same texture and settings.
     */
    public static RenderType shaderDeferredArmorEndGateway(Identifier armorTexture) {
        return getMaskedArmorLayers(
            "end_gateway",
            armorTexture,
            true,
            AbstractEndPortalRenderer.END_PORTAL_LOCATION
        ).deferredVisible();
    }

    /**
     * The held-item flag is read on each call and picks the output target. Because the target is
     * part of the cache key, held and non-held draws of one atlas get separate layers. bloom false
     * selects the deferred-composite pipeline with depth writes and the DEFAULT color state.
     */
    public static RenderType shaderDeferredItemEndGateway(Identifier itemAtlas) {
        return maskedItemEffect(
            "end_gateway",
            itemAtlas,
            CustomGlintRenderContext.isHeldItem()
                ? CustomGlintBloomPostProcessor.SHADER_VISIBLE_HELD_END_GATEWAY_TARGET
                : CustomGlintBloomPostProcessor.SHADER_VISIBLE_END_GATEWAY_TARGET,
            false
        );
    }

    /**
     * Passes usePortalLayers false, so nether portal armor shaders are compiled without
     * PORTAL_LAYERS; emissive output goes to NETHER_PORTAL_TARGET.
     */
    public static RenderType shaderMaskedArmorNetherPortal(Identifier armorTexture, boolean emissive) {
        MaskedArmorLayers layers = getMaskedArmorLayers("nether_portal", armorTexture, false, NETHER_PORTAL_TEXTURE);
        return emissive ? layers.emissive() : layers.visible();
    }

    /**
     * Deferred nether portal armor layer, targeting SHADER_VISIBLE_NETHER_PORTAL_TARGET from the
     * same cached trio as shaderMaskedArmorNetherPortal.
     */
    public static RenderType shaderDeferredArmorNetherPortal(Identifier armorTexture) {
        return getMaskedArmorLayers("nether_portal", armorTexture, false, NETHER_PORTAL_TEXTURE).deferredVisible();
    }

    /**
     * Mirrors shaderDeferredItemEndGateway, choosing between the held and non-held nether portal
     * visible targets at call time.
     */
    public static RenderType shaderDeferredItemNetherPortal(Identifier itemAtlas) {
        return maskedItemEffect(
            "nether_portal",
            itemAtlas,
            CustomGlintRenderContext.isHeldItem()
                ? CustomGlintBloomPostProcessor.SHADER_VISIBLE_HELD_NETHER_PORTAL_TARGET
                : CustomGlintBloomPostProcessor.SHADER_VISIBLE_NETHER_PORTAL_TARGET,
            false
        );
    }

    /**
     * bloom true gives additive blending, the EQUAL depth test without writes and
     * CUSTOMGLINT_BLOOM_MASK 1. The output target is whatever the caller passes, and it becomes
     * part of the cache key.
     */
    public static RenderType maskedItemEndGatewayBloom(Identifier itemAtlas, OutputTarget outputTarget) {
        return maskedItemEffect("end_gateway", itemAtlas, outputTarget, true);
    }

    public static RenderType maskedItemNetherPortalBloom(Identifier itemAtlas, OutputTarget outputTarget) {
        return maskedItemEffect("nether_portal", itemAtlas, outputTarget, true);
    }

    /**
     * The key is built once; the lambda ignores its argument and passes the same key object to the
     * factory.
     */
    public static RenderType maskedItemGlintBloom(Identifier itemAtlas, TextureTransform textureTransform, OutputTarget outputTarget) {
        MaskedItemGlintKey key = new MaskedItemGlintKey(itemAtlas, textureTransform, outputTarget);
        return MASKED_ITEM_GLINT_LAYERS.computeIfAbsent(key, ignored -> createMaskedItemGlintBloomLayer(key));
    }

    /**
     * Each remaining end gateway accessor returns one component of the cached VisibilityLayers, so
     * all armor, background, glint, entity and bloom variants for one settings value come from a
     * single createLayers call.
     */
    public static RenderType armorEntityEndGatewayBackground() {
        return getEndGatewayLayers().armorEntityBackground();
    }

    public static RenderType armorEntityEndGatewayBloom() {
        return getEndGatewayLayers().armorBloom();
    }

    public static RenderType armorEntityEndGatewayLowQualityBloom() {
        return getEndGatewayLayers().armorLowQualityBloom();
    }

    /**
     * Translucent background and translucent glint layers are the only non-bloom item layers here
     * that write to ITEM_ENTITY_TARGET.
     */
    public static RenderType glintTranslucentEndGatewayBackground() {
        return getEndGatewayLayers().translucentBackground();
    }

    public static RenderType glintTranslucentEndGateway() {
        return getEndGatewayLayers().translucent();
    }

    public static RenderType glintTranslucentEndGatewayBloom() {
        return getEndGatewayLayers().translucentBloom();
    }

    /**
     * Dropped bloom layers write to DROPPED_END_GATEWAY_TARGET, and their low-quality forms write
     * to the target that lowQualityTargetFor maps it to.
     */
    public static RenderType glintTranslucentEndGatewayDroppedBloom() {
        return getEndGatewayLayers().droppedTranslucentBloom();
    }

    public static RenderType glintTranslucentEndGatewayDroppedLowQualityBloom() {
        return getEndGatewayLayers().droppedTranslucentLowQualityBloom();
    }

    public static RenderType glintEndGatewayBackground() {
        return getEndGatewayLayers().glintBackground();
    }

    public static RenderType glintEndGateway() {
        return getEndGatewayLayers().glint();
    }

    /**
     * The plain glint bloom layer writes to END_GATEWAY_TARGET, the bloomTarget given to
     * createLayers.
     */
    public static RenderType glintEndGatewayBloom() {
        return getEndGatewayLayers().glintBloom();
    }

    public static RenderType glintEndGatewayDroppedBloom() {
        return getEndGatewayLayers().droppedGlintBloom();
    }

    public static RenderType glintEndGatewayDroppedLowQualityBloom() {
        return getEndGatewayLayers().droppedGlintLowQualityBloom();
    }

    public static RenderType entityGlintEndGatewayBackground() {
        return getEndGatewayLayers().entityBackground();
    }

    public static RenderType entityGlintEndGateway() {
        return getEndGatewayLayers().entity();
    }

    public static RenderType entityGlintEndGatewayBloom() {
        return getEndGatewayLayers().entityBloom();
    }

    public static RenderType entityGlintEndGatewayDroppedBloom() {
        return getEndGatewayLayers().droppedEntityBloom();
    }

    public static RenderType entityGlintEndGatewayDroppedLowQualityBloom() {
        return getEndGatewayLayers().droppedEntityLowQualityBloom();
    }

    /**
     * Nether portal accessors mirror the end gateway ones but read the NETHER_PORTAL_LAYERS cache,
     * whose bloom layers write to NETHER_PORTAL_TARGET and DROPPED_NETHER_PORTAL_TARGET.
     */
    public static RenderType armorEntityNetherPortalGlint() {
        return getNetherPortalLayers().armorEntity();
    }

    public static RenderType armorEntityNetherPortalBackground() {
        return getNetherPortalLayers().armorEntityBackground();
    }

    public static RenderType armorEntityNetherPortalBloom() {
        return getNetherPortalLayers().armorBloom();
    }

    public static RenderType armorEntityNetherPortalLowQualityBloom() {
        return getNetherPortalLayers().armorLowQualityBloom();
    }

    public static RenderType glintTranslucentNetherPortalBackground() {
        return getNetherPortalLayers().translucentBackground();
    }

    public static RenderType glintTranslucentNetherPortal() {
        return getNetherPortalLayers().translucent();
    }

    public static RenderType glintTranslucentNetherPortalBloom() {
        return getNetherPortalLayers().translucentBloom();
    }

    public static RenderType glintTranslucentNetherPortalDroppedBloom() {
        return getNetherPortalLayers().droppedTranslucentBloom();
    }

    public static RenderType glintTranslucentNetherPortalDroppedLowQualityBloom() {
        return getNetherPortalLayers().droppedTranslucentLowQualityBloom();
    }

    public static RenderType glintNetherPortalBackground() {
        return getNetherPortalLayers().glintBackground();
    }

    public static RenderType glintNetherPortal() {
        return getNetherPortalLayers().glint();
    }

    public static RenderType glintNetherPortalBloom() {
        return getNetherPortalLayers().glintBloom();
    }

    public static RenderType glintNetherPortalDroppedBloom() {
        return getNetherPortalLayers().droppedGlintBloom();
    }

    public static RenderType glintNetherPortalDroppedLowQualityBloom() {
        return getNetherPortalLayers().droppedGlintLowQualityBloom();
    }

    public static RenderType entityGlintNetherPortalBackground() {
        return getNetherPortalLayers().entityBackground();
    }

    public static RenderType entityGlintNetherPortal() {
        return getNetherPortalLayers().entity();
    }

    public static RenderType entityGlintNetherPortalBloom() {
        return getNetherPortalLayers().entityBloom();
    }

    public static RenderType entityGlintNetherPortalDroppedBloom() {
        return getNetherPortalLayers().droppedEntityBloom();
    }

    public static RenderType entityGlintNetherPortalDroppedLowQualityBloom() {
        return getNetherPortalLayers().droppedEntityLowQualityBloom();
    }

    /**
     * On a miss, createLayers registers seven pipelines inside computeIfAbsent. The vertex and
     * fragment shader ids are the same resource for armor and for items, and value is the settings
     * record that serves as the key.
     */
    private static VisibilityLayers getEndGatewayLayers() {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        LayerSettings settings = endGatewaySettings(config);
        return END_GATEWAY_LAYERS.computeIfAbsent(
            settings,
            value -> createLayers("end_gateway",
                Identifier.fromNamespaceAndPath("customglint", "core/end_gateway_glint"),
                Identifier.fromNamespaceAndPath("customglint", "core/end_gateway_glint"),
                Identifier.fromNamespaceAndPath("customglint", "core/end_gateway_item_overlay"),
                Identifier.fromNamespaceAndPath("customglint", "core/end_gateway_item_overlay"),
                AbstractEndPortalRenderer.END_PORTAL_LOCATION,
                true,
                CustomGlintBloomPostProcessor.END_GATEWAY_TARGET,
                CustomGlintBloomPostProcessor.DROPPED_END_GATEWAY_TARGET,
                value)
        );
    }

    /**
     * Clamps each config field into the record. Example: visibility 150, item strength -5,
     * background 30, item background 40, speed 250 and zoom 0 become 100, 0, 30, 40, 200 and 500.
     */
    private static LayerSettings endGatewaySettings(CustomGlintConfig config) {
        return new LayerSettings(
            clampPercent(config.endGatewayVisibility),
            clampPercent(config.endGatewayItemStrength),
            clampPercent(config.endGatewayBackgroundVisibility),
            clampPercent(config.endGatewayItemBackgroundVisibility),
            clampSpeed(config.endGatewayItemGlintSpeed),
            clampZoom(config.endGatewayItemZoom)
        );
    }

    /**
     * Same lookup as getEndGatewayLayers, with nether portal shaders, the nether portal texture,
     * no portal layers define, and nether portal bloom targets.
     */
    private static VisibilityLayers getNetherPortalLayers() {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        LayerSettings settings = netherPortalSettings(config);
        return NETHER_PORTAL_LAYERS.computeIfAbsent(
            settings,
            value -> createLayers("nether_portal",
                Identifier.fromNamespaceAndPath("customglint", "core/nether_portal_glint"),
                Identifier.fromNamespaceAndPath("customglint", "core/nether_portal_glint"),
                Identifier.fromNamespaceAndPath("customglint", "core/nether_portal_item_overlay"),
                Identifier.fromNamespaceAndPath("customglint", "core/nether_portal_item_overlay"),
                NETHER_PORTAL_TEXTURE,
                false,
                CustomGlintBloomPostProcessor.NETHER_PORTAL_TARGET,
                CustomGlintBloomPostProcessor.DROPPED_NETHER_PORTAL_TARGET,
                value)
        );
    }

    /**
     * Differs from endGatewaySettings only in zoom: clampNetherPortalItemZoom turns 0 into 3
     * rather than 500 and caps at 36 instead of 3000.
     */
    private static LayerSettings netherPortalSettings(CustomGlintConfig config) {
        return new LayerSettings(
            clampPercent(config.netherPortalVisibility),
            clampPercent(config.netherPortalItemStrength),
            clampPercent(config.netherPortalBackgroundVisibility),
            clampPercent(config.netherPortalItemBackgroundVisibility),
            clampSpeed(config.netherPortalItemGlintSpeed),
            clampNetherPortalItemZoom(config.netherPortalItemZoom)
        );
    }

    /**
     * Joins the six fields with underscores in record order. For example (80, 60, 30, 40, 100,
     * 500) becomes "80_60_30_40_100_500". All values are non-negative ints after clamping, so
     * distinct settings always give distinct strings, which keeps pipeline locations and
     * RenderType names apart.
     */
    private static String suffix(LayerSettings settings) {
        return settings.armorStrength() + "_" + settings.itemStrength() + "_" + settings.armorBackgroundVisibility() + "_" + settings.itemBackgroundVisibility() + "_" + settings.itemSpeed() + "_" + settings.itemZoom();
    }

    /**
     * Creates the complete layer set for one effect and one settings value: seven pipelines and
     * twenty RenderTypes. Every name embeds effectKey and suffix(settings), so a second settings
     * value registers fresh pipelines instead of colliding with the first.
     */
    private static VisibilityLayers createLayers(
        String effectKey,
        Identifier armorVertexShader,
        Identifier armorFragmentShader,
        Identifier itemVertexShader,
        Identifier itemFragmentShader,
        Identifier overlayTexture,
        boolean usePortalLayers,
        OutputTarget bloomTarget,
        OutputTarget droppedBloomTarget,
        LayerSettings settings
    ) {
        // Visible armor pipeline: GLINT blend, EQUAL depth without writes and bloom mask 0. The
        // background and visible item pipelines that follow are each shared by several RenderTypes
        // below.
        RenderPipeline armorPipeline = createArmorPipeline(effectKey, armorVertexShader, armorFragmentShader, usePortalLayers, settings);
        RenderPipeline armorBackgroundPipeline = createArmorBackgroundPipeline(effectKey, settings);
        RenderPipeline itemBackgroundPipeline = createItemBackgroundPipeline(effectKey, settings);
        RenderPipeline itemPipeline = createItemPipeline(effectKey, itemVertexShader, itemFragmentShader, usePortalLayers, settings);
        RenderPipeline deferredItemPipeline = createDeferredItemPipeline(effectKey, itemVertexShader, itemFragmentShader, usePortalLayers, settings);
        // Binds the overlay texture to Sampler1 through armorSetupBuilder and offsets depth with
        // VIEW_OFFSET_Z_LAYERING, like every armor layer in this class.
        RenderType armor = RenderType.create(
            "customglint_armor_entity_" + effectKey + "_glint_" + suffix(settings),
            armorSetupBuilder(armorPipeline, overlayTexture)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
        // No texture is bound here; the armor background pipeline declares no bind group layout.
        RenderType armorBackground = RenderType.create(
            "customglint_armor_entity_" + effectKey + "_background_" + suffix(settings),
            RenderSetup.builder(armorBackgroundPipeline)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
        // The two translucent layers set ITEM_ENTITY_TARGET. The glint and entity variants further
        // down reuse the same pipelines and leave the output target unset.
        RenderType translucentBackground = RenderType.create(
            "customglint_" + effectKey + "_background_translucent_" + suffix(settings),
            itemBackgroundSetupBuilder(itemBackgroundPipeline)
                .setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
                .createRenderSetup()
        );
        RenderType translucent = RenderType.create(
            "customglint_" + effectKey + "_glint_translucent_" + suffix(settings),
            itemSetupBuilder(effectKey, itemPipeline, overlayTexture, settings)
                .setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
                .createRenderSetup()
        );
        // glintBackground and entityBackground are built identically apart from their names.
        RenderType glintBackground = RenderType.create(
            "customglint_" + effectKey + "_background_" + suffix(settings),
            itemBackgroundSetupBuilder(itemBackgroundPipeline)
                .createRenderSetup()
        );
        RenderType glint = RenderType.create(
            "customglint_" + effectKey + "_glint_" + suffix(settings),
            itemSetupBuilder(effectKey, itemPipeline, overlayTexture, settings)
                .createRenderSetup()
        );
        RenderType entityBackground = RenderType.create(
            "customglint_entity_" + effectKey + "_background_" + suffix(settings),
            itemBackgroundSetupBuilder(itemBackgroundPipeline)
                .createRenderSetup()
        );
        RenderType entity = RenderType.create(
            "customglint_entity_" + effectKey + "_glint_" + suffix(settings),
            itemSetupBuilder(effectKey, itemPipeline, overlayTexture, settings)
                .createRenderSetup()
        );
        // Uses the pipeline with depth writes and DEFAULT color state, and picks the visible
        // target by effect: any key other than end_gateway gets the nether portal target.
        RenderType deferredItem = RenderType.create(
            "customglint_" + effectKey + "_deferred_item_" + suffix(settings),
            itemSetupBuilder(effectKey, deferredItemPipeline, overlayTexture, settings)
                .setOutputTarget("end_gateway".equals(effectKey)
                    ? CustomGlintBloomPostProcessor.SHADER_VISIBLE_END_GATEWAY_TARGET
                    : CustomGlintBloomPostProcessor.SHADER_VISIBLE_NETHER_PORTAL_TARGET)
                .createRenderSetup()
        );
        // Bloom pipelines set CUSTOMGLINT_BLOOM_MASK to 1 and blend additively; every bloom
        // RenderType below reuses one of these two and varies only by output target.
        RenderPipeline armorBloomPipeline = createArmorBloomPipeline(effectKey, armorVertexShader, armorFragmentShader, usePortalLayers, settings);
        RenderPipeline itemBloomPipeline = createItemBloomPipeline(effectKey, itemVertexShader, itemFragmentShader, usePortalLayers, settings);
        RenderType armorBloom = RenderType.create(
            "customglint_armor_entity_" + effectKey + "_bloom_" + suffix(settings),
            armorSetupBuilder(armorBloomPipeline, overlayTexture)
                .setOutputTarget(bloomTarget)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
        // lowQualityTargetFor maps END_GATEWAY_TARGET to LOW_END_GATEWAY_TARGET and
        // NETHER_PORTAL_TARGET to LOW_NETHER_PORTAL_TARGET. Any other target comes back unchanged.
        RenderType armorLowQualityBloom = RenderType.create(
            "customglint_armor_entity_" + effectKey + "_low_quality_bloom_" + suffix(settings),
            armorSetupBuilder(armorBloomPipeline, overlayTexture)
                .setOutputTarget(lowQualityTargetFor(bloomTarget))
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
        RenderType translucentBloom = RenderType.create(
            "customglint_" + effectKey + "_bloom_translucent_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(bloomTarget)
                .createRenderSetup()
        );
        RenderType droppedTranslucentBloom = RenderType.create(
            "customglint_" + effectKey + "_dropped_bloom_translucent_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(droppedBloomTarget)
                .createRenderSetup()
        );
        // For end gateway this resolves DROPPED_END_GATEWAY_TARGET to
        // LOW_DROPPED_END_GATEWAY_TARGET.
        RenderType droppedTranslucentLowQualityBloom = RenderType.create(
            "customglint_" + effectKey + "_dropped_low_quality_bloom_translucent_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(lowQualityTargetFor(droppedBloomTarget))
                .createRenderSetup()
        );
        RenderType itemBloom = RenderType.create(
            "customglint_" + effectKey + "_bloom_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(bloomTarget)
                .createRenderSetup()
        );
        RenderType droppedItemBloom = RenderType.create(
            "customglint_" + effectKey + "_dropped_bloom_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(droppedBloomTarget)
                .createRenderSetup()
        );
        RenderType droppedItemLowQualityBloom = RenderType.create(
            "customglint_" + effectKey + "_dropped_low_quality_bloom_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(lowQualityTargetFor(droppedBloomTarget))
                .createRenderSetup()
        );
        RenderType entityBloom = RenderType.create(
            "customglint_entity_" + effectKey + "_bloom_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(bloomTarget)
                .createRenderSetup()
        );
        RenderType droppedEntityBloom = RenderType.create(
            "customglint_entity_" + effectKey + "_dropped_bloom_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(droppedBloomTarget)
                .createRenderSetup()
        );
        RenderType droppedEntityLowQualityBloom = RenderType.create(
            "customglint_entity_" + effectKey + "_dropped_low_quality_bloom_" + suffix(settings),
            itemSetupBuilder(effectKey, itemBloomPipeline, overlayTexture, settings)
                .setOutputTarget(lowQualityTargetFor(droppedBloomTarget))
                .createRenderSetup()
        );
        // The record is filled by position. itemBloom, droppedItemBloom and
        // droppedItemLowQualityBloom land in the glintBloom, droppedGlintBloom and
        // droppedGlintLowQualityBloom components, so reordering arguments silently swaps layers.
        return new VisibilityLayers(armor, armorBackground, armorBloom, armorLowQualityBloom, translucentBackground, translucent, translucentBloom, droppedTranslucentBloom, droppedTranslucentLowQualityBloom, glintBackground, glint, itemBloom, droppedItemBloom, droppedItemLowQualityBloom, entityBackground, entity, entityBloom, droppedEntityBloom, droppedEntityLowQualityBloom, deferredItem);
    }

    /**
     * Settings are chosen by effect name, and any key other than end_gateway reads the nether
     * portal config. Settings are part of the key, so a config change produces a new trio for the
     * same armor texture.
     */
    private static MaskedArmorLayers getMaskedArmorLayers(
        String effectKey,
        Identifier armorTexture,
        boolean usePortalLayers,
        Identifier overlayTexture
    ) {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        LayerSettings settings = "end_gateway".equals(effectKey) ? endGatewaySettings(config) : netherPortalSettings(config);
        MaskedArmorKey key = new MaskedArmorKey(effectKey, armorTexture, settings);
        return MASKED_ARMOR_LAYERS.computeIfAbsent(key, ignored -> createMaskedArmorLayers(effectKey, armorTexture, usePortalLayers, overlayTexture, settings));
    }

    /**
     * Builds visible, emissive and deferred layers that share one pipeline base name. That name is
     * the effect, the armor texture's hash in hex and the settings suffix, for example
     * "end_gateway_masked_1a2b3c_80_60_30_40_100_500".
     */
    private static MaskedArmorLayers createMaskedArmorLayers(
        String effectKey,
        Identifier armorTexture,
        boolean usePortalLayers,
        Identifier overlayTexture,
        LayerSettings settings
    ) {
        // Resolves to core/end_gateway_glint or core/nether_portal_glint, the same shader ids
        // createLayers uses for unmasked armor.
        Identifier shader = Identifier.fromNamespaceAndPath("customglint", "core/" + effectKey + "_glint");
        String unique = effectKey + "_masked_" + Integer.toHexString(armorTexture.hashCode()) + "_" + suffix(settings);
        RenderPipeline visiblePipeline = createMaskedArmorPipeline(unique, shader, usePortalLayers, settings, false, false);
        RenderPipeline emissivePipeline = createMaskedArmorPipeline(unique, shader, usePortalLayers, settings, true, false);
        RenderPipeline deferredPipeline = createMaskedArmorPipeline(unique, shader, usePortalLayers, settings, false, true);
        // Visible layer leaves the output target unset; all three layers bind the overlay to
        // Sampler1 and the armor texture to Sampler2, as ARMOR_EFFECT_MASK_SAMPLERS declares.
        RenderType visible = RenderType.create(
            "customglint_" + unique + "_visible",
            RenderSetup.builder(visiblePipeline)
                .withTexture("Sampler1", overlayTexture)
                .withTexture("Sampler2", armorTexture)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
        // The emissive layer writes to the effect's bloom target so its additive output is kept
        // apart from the visible draw.
        RenderType emissive = RenderType.create(
            "customglint_" + unique + "_emissive",
            RenderSetup.builder(emissivePipeline)
                .withTexture("Sampler1", overlayTexture)
                .withTexture("Sampler2", armorTexture)
                .setOutputTarget("end_gateway".equals(effectKey)
                    ? CustomGlintBloomPostProcessor.END_GATEWAY_TARGET
                    : CustomGlintBloomPostProcessor.NETHER_PORTAL_TARGET)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
        // The deferred layer writes to the effect's shader-visible target using the pipeline that
        // writes depth.
        RenderType deferredVisible = RenderType.create(
            "customglint_" + unique + "_deferred_visible",
            RenderSetup.builder(deferredPipeline)
                .withTexture("Sampler1", overlayTexture)
                .withTexture("Sampler2", armorTexture)
                .setOutputTarget("end_gateway".equals(effectKey)
                    ? CustomGlintBloomPostProcessor.SHADER_VISIBLE_END_GATEWAY_TARGET
                    : CustomGlintBloomPostProcessor.SHADER_VISIBLE_NETHER_PORTAL_TARGET)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
        return new MaskedArmorLayers(visible, emissive, deferredVisible);
    }

    /**
     * The location suffix is _emissive when emissive is set, else _deferred when deferred is set,
     * else _visible; the callers above never set both. Deferred gives depth writes, DEFAULT color
     * and DEFERRED_COMPOSITE; emissive gives ADDITIVE blending and bloom mask 1; visible gives
     * GLINT blending. Culling is on, unlike the unmasked armor pipelines.
     */
    private static RenderPipeline createMaskedArmorPipeline(
        String unique,
        Identifier shader,
        boolean usePortalLayers,
        LayerSettings settings,
        boolean emissive,
        boolean deferred
    ) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + unique + (emissive ? "_emissive" : deferred ? "_deferred" : "_visible")))
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withBindGroupLayout(ARMOR_EFFECT_MASK_SAMPLERS)
            .withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", settings.armorStrength())
            .withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", settings.armorBackgroundVisibility())
            .withShaderDefine("CUSTOMGLINT_BLOOM_MASK", emissive ? 1 : 0)
            .withShaderDefine("CUSTOMGLINT_ARMOR_MASK", 1)
            .withCull(true)
            .withDepthStencilState(deferred ? deferredEffectDepthState() : armorOverlayDepthState())
            .withColorTargetState(deferred ? ColorTargetState.DEFAULT : new ColorTargetState(emissive ? BlendFunction.ADDITIVE : BlendFunction.GLINT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withPrimitiveTopology(PrimitiveTopology.QUADS);
        // Only end gateway callers pass true, so PORTAL_LAYERS is defined as 16 for that effect
        // alone.
        if (usePortalLayers) {
            builder.withShaderDefine("PORTAL_LAYERS", 16);
        }
        // The deferred shader variant is selected purely by this define; the visible and emissive
        // pipelines are compiled without it.
        if (deferred) {
            builder.withShaderDefine("CUSTOMGLINT_DEFERRED_COMPOSITE", 1);
        }
        return RenderPipelines.register(builder.build());
    }

    /**
     * Armor glint bloom uses the glint_armor_bloom shader with the entity glint texture on
     * Sampler1, ARMOR_ENTITY_GLINT_TEXTURING for the scroll, additive blending and the armor
     * overlay depth state. The caller picks the output target.
     */
    private static RenderType createArmorGlintBloomLayer(String name, OutputTarget outputTarget) {
        RenderPipeline pipeline = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_armor_bloom"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_armor_bloom"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
                .withCull(true)
                .withDepthStencilState(armorOverlayDepthState())
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        );
        return RenderType.create(
            "customglint_" + name,
            RenderSetup.builder(pipeline)
                .withTexture("Sampler1", CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT)
                .setTextureTransform(TextureTransform.ARMOR_ENTITY_GLINT_TEXTURING)
                .setOutputTarget(outputTarget)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
    }

    private static RenderType createMaskedArmorGlintBloomLayer(Identifier armorTexture, boolean lowQuality) {
        // Integer.toUnsignedString with radix 16 renders negative hashes without a sign; a hash of
        // -1 gives "ffffffff", and "_low" is appended for the low-quality variant.
        String name = "shader_masked_armor_glint_bloom_" + Integer.toUnsignedString(armorTexture.hashCode(), 16) + (lowQuality ? "_low" : "");
        // Unlike the unmasked armor glint bloom, this pipeline uses deferredEffectDepthState and
        // defines CUSTOMGLINT_ARMOR_MASK 1, binding the armor texture to Sampler2 alongside the
        // glint texture.
        RenderPipeline pipeline = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_armor_bloom"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_armor_bloom"))
                .withBindGroupLayout(ARMOR_EFFECT_MASK_SAMPLERS)
                .withShaderDefine("CUSTOMGLINT_ARMOR_MASK", 1)
                .withCull(true)
                .withDepthStencilState(deferredEffectDepthState())
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        );
        return RenderType.create(
            "customglint_" + name,
            RenderSetup.builder(pipeline)
                .withTexture("Sampler1", CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT)
                .withTexture("Sampler2", armorTexture)
                .setTextureTransform(TextureTransform.ARMOR_ENTITY_GLINT_TEXTURING)
                .setOutputTarget(lowQuality
                    ? CustomGlintBloomPostProcessor.LOW_GLINT_TARGET
                    : CustomGlintBloomPostProcessor.GLINT_TARGET)
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .createRenderSetup()
        );
    }

    /**
     * Defaults the output to GLINT_TARGET, which is used by the non-held, non-dropped item glint
     * bloom accessors.
     */
    private static RenderType createItemGlintBloomLayer(String name, TextureTransform textureTransform) {
        return createItemGlintBloomLayer(name, textureTransform, CustomGlintBloomPostProcessor.GLINT_TARGET);
    }

    /**
     * The output target decides the depth state by reference comparison: only HELD_GLINT_TARGET
     * gets deferredEffectDepthState, and any other target gets EQUAL without depth writes. Culling
     * is off and the vertex format carries only position and texture.
     */
    private static RenderType createItemGlintBloomLayer(String name, TextureTransform textureTransform, OutputTarget outputTarget) {
        RenderPipeline pipeline = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_item_bloom"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_item_bloom"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withCull(false)
                .withDepthStencilState(outputTarget == CustomGlintBloomPostProcessor.HELD_GLINT_TARGET
                    ? deferredEffectDepthState()
                    : new DepthStencilState(bloomDepthCompareOp(), false))
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        );
        return RenderType.create(
            "customglint_" + name,
            RenderSetup.builder(pipeline)
                .withTexture("Sampler0", CustomGlintTextures.ITEM_ENCHANTMENT_GLINT)
                .setTextureTransform(textureTransform)
                .setOutputTarget(outputTarget)
                .createRenderSetup()
        );
    }

    /**
     * Same shader, sampler and blending as createItemGlintBloomLayer, but with the EQUAL,
     * non-writing depth state for every target.
     */
    private static RenderType createDroppedItemGlintBloomLayer(String name, TextureTransform textureTransform, OutputTarget outputTarget) {
        RenderPipeline pipeline = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_item_bloom"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_item_bloom"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(bloomDepthCompareOp(), false))
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        );
        return RenderType.create(
            "customglint_" + name,
            RenderSetup.builder(pipeline)
                .withTexture("Sampler0", CustomGlintTextures.ITEM_ENCHANTMENT_GLINT)
                .setTextureTransform(textureTransform)
                .setOutputTarget(outputTarget)
                .createRenderSetup()
        );
    }

    /**
     * Settings follow the same end_gateway-or-nether-portal choice as getMaskedArmorLayers. The
     * key holds all inputs, so the factory builds its pipeline from the key alone.
     */
    private static RenderType maskedItemEffect(String effectKey, Identifier itemAtlas, OutputTarget outputTarget, boolean bloom) {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        LayerSettings settings = "end_gateway".equals(effectKey) ? endGatewaySettings(config) : netherPortalSettings(config);
        MaskedItemEffectKey key = new MaskedItemEffectKey(effectKey, itemAtlas, outputTarget, bloom, settings);
        return MASKED_ITEM_EFFECT_LAYERS.computeIfAbsent(key, ignored -> createMaskedItemEffectLayer(key));
    }

    /**
     * The pipeline name combines the effect, the atlas hash, the target's identity hash, the bloom
     * flag and the settings suffix, for example
     * "nether_portal_masked_item_1a2b_3c4d_true_80_60_30_40_100_3". bloom true means additive,
     * EQUAL depth and bloom mask 1; false means DEFAULT color, depth writes and the
     * deferred-composite define.
     */
    private static RenderType createMaskedItemEffectLayer(MaskedItemEffectKey key) {
        boolean gateway = "end_gateway".equals(key.effectKey());
        Identifier shader = Identifier.fromNamespaceAndPath("customglint", "core/" + key.effectKey() + "_item_overlay");
        Identifier overlay = gateway ? AbstractEndPortalRenderer.END_PORTAL_LOCATION : NETHER_PORTAL_TEXTURE;
        String unique = key.effectKey()
            + "_masked_item_"
            + Integer.toHexString(key.itemAtlas().hashCode())
            + "_"
            + Integer.toHexString(System.identityHashCode(key.outputTarget()))
            + "_"
            + key.bloom()
            + "_"
            + suffix(key.settings());
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + unique))
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withBindGroupLayout(ITEM_EFFECT_MASK_SAMPLERS)
            .withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", key.settings().itemStrength())
            .withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", key.settings().itemBackgroundVisibility())
            .withShaderDefine("CUSTOMGLINT_ITEM_SPEED_PERCENT", key.settings().itemSpeed())
            .withShaderDefine("CUSTOMGLINT_ITEM_ZOOM_PERCENT", key.settings().itemZoom())
            .withShaderDefine("CUSTOMGLINT_BLOOM_MASK", key.bloom() ? 1 : 0)
            .withShaderDefine("CUSTOMGLINT_ITEM_MASK", 1)
            .withCull(false)
            .withDepthStencilState(key.bloom() ? new DepthStencilState(bloomDepthCompareOp(), false) : deferredEffectDepthState())
            .withColorTargetState(key.bloom() ? new ColorTargetState(BlendFunction.ADDITIVE) : ColorTargetState.DEFAULT)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS);
        // PORTAL_LAYERS is tied to the effect name here rather than to a parameter, matching the
        // true/false split used by the armor paths.
        if (gateway) {
            builder.withShaderDefine("PORTAL_LAYERS", 16);
        }
        if (!key.bloom()) {
            builder.withShaderDefine("CUSTOMGLINT_DEFERRED_COMPOSITE", 1);
        }
        RenderPipeline pipeline = RenderPipelines.register(builder.build());
        // Binds the effect texture to Sampler0 and the atlas to Sampler2, and builds a new
        // TextureTransform from the key's settings so its speed matches the pipeline defines.
        return RenderType.create(
            "customglint_" + unique,
            RenderSetup.builder(pipeline)
                .withTexture("Sampler0", overlay)
                .withTexture("Sampler2", key.itemAtlas())
                .setTextureTransform(createItemTextureTransform(key.effectKey(), key.settings()))
                .setOutputTarget(key.outputTarget())
                .createRenderSetup()
        );
    }

    /**
     * The name combines the atlas hash with identity hashes of the transform and target objects.
     * The depth state follows the same HELD_GLINT_TARGET rule as createItemGlintBloomLayer.
     */
    private static RenderType createMaskedItemGlintBloomLayer(MaskedItemGlintKey key) {
        String unique = "masked_item_glint_"
            + Integer.toHexString(key.itemAtlas().hashCode())
            + "_"
            + Integer.toHexString(System.identityHashCode(key.textureTransform()))
            + "_"
            + Integer.toHexString(System.identityHashCode(key.outputTarget()));
        RenderPipeline pipeline = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + unique))
                .withVertexShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_item_bloom"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/glint_item_bloom"))
                .withBindGroupLayout(ITEM_EFFECT_MASK_SAMPLERS)
                .withShaderDefine("CUSTOMGLINT_ITEM_MASK", 1)
                .withCull(false)
                .withDepthStencilState(key.outputTarget() == CustomGlintBloomPostProcessor.HELD_GLINT_TARGET
                    ? deferredEffectDepthState()
                    : new DepthStencilState(bloomDepthCompareOp(), false))
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        );
        return RenderType.create(
            "customglint_" + unique,
            RenderSetup.builder(pipeline)
                .withTexture("Sampler0", CustomGlintTextures.ITEM_ENCHANTMENT_GLINT)
                .withTexture("Sampler2", key.itemAtlas())
                .setTextureTransform(key.textureTransform())
                .setOutputTarget(key.outputTarget())
                .createRenderSetup()
        );
    }

    /**
     * Maps each of the six normal bloom targets to its low-quality twin by reference identity. Any
     * other target, for example HELD_GLINT_TARGET, is returned as given, so a low-quality layer
     * built from it writes to the normal target.
     */
    private static OutputTarget lowQualityTargetFor(OutputTarget target) {
        if (target == CustomGlintBloomPostProcessor.GLINT_TARGET) {
            return CustomGlintBloomPostProcessor.LOW_GLINT_TARGET;
        }
        if (target == CustomGlintBloomPostProcessor.END_GATEWAY_TARGET) {
            return CustomGlintBloomPostProcessor.LOW_END_GATEWAY_TARGET;
        }
        if (target == CustomGlintBloomPostProcessor.NETHER_PORTAL_TARGET) {
            return CustomGlintBloomPostProcessor.LOW_NETHER_PORTAL_TARGET;
        }
        if (target == CustomGlintBloomPostProcessor.DROPPED_GLINT_TARGET) {
            return CustomGlintBloomPostProcessor.LOW_DROPPED_GLINT_TARGET;
        }
        if (target == CustomGlintBloomPostProcessor.DROPPED_END_GATEWAY_TARGET) {
            return CustomGlintBloomPostProcessor.LOW_DROPPED_END_GATEWAY_TARGET;
        }
        if (target == CustomGlintBloomPostProcessor.DROPPED_NETHER_PORTAL_TARGET) {
            return CustomGlintBloomPostProcessor.LOW_DROPPED_NETHER_PORTAL_TARGET;
        }
        return target;
    }

    /**
     * Visible armor effect pipeline: armor strength and background visibility as defines, bloom
     * mask 0, GLINT blending and the EQUAL depth test without writes. It draws only where the
     * armor surface already set the depth.
     */
    private static RenderPipeline createArmorPipeline(
        String effectKey,
        Identifier vertexShader,
        Identifier fragmentShader,
        boolean usePortalLayers,
        LayerSettings settings
    ) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + effectKey + "_armor_glint_" + suffix(settings)))
            .withVertexShader(vertexShader)
            .withFragmentShader(fragmentShader)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", settings.armorStrength())
            .withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", settings.armorBackgroundVisibility())
            .withShaderDefine("CUSTOMGLINT_BLOOM_MASK", 0)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
            .withColorTargetState(new ColorTargetState(BlendFunction.GLINT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withPrimitiveTopology(PrimitiveTopology.QUADS);
        if (usePortalLayers) {
            builder.withShaderDefine("PORTAL_LAYERS", 16);
        }
        return RenderPipelines.register(builder.build());
    }

    /**
     * Same defines as createArmorPipeline, but with bloom mask 1 and additive blending for the
     * bloom output.
     */
    private static RenderPipeline createArmorBloomPipeline(
        String effectKey,
        Identifier vertexShader,
        Identifier fragmentShader,
        boolean usePortalLayers,
        LayerSettings settings
    ) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + effectKey + "_armor_bloom_" + suffix(settings)))
            .withVertexShader(vertexShader)
            .withFragmentShader(fragmentShader)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", settings.armorStrength())
            .withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", settings.armorBackgroundVisibility())
            .withShaderDefine("CUSTOMGLINT_BLOOM_MASK", 1)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(bloomDepthCompareOp(), false))
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withPrimitiveTopology(PrimitiveTopology.QUADS);
        if (usePortalLayers) {
            builder.withShaderDefine("PORTAL_LAYERS", 16);
        }
        return RenderPipelines.register(builder.build());
    }

    /**
     * Uses the end_gateway_background shader for every effect key, so only the location name and
     * the background visibility define differ between end gateway and nether portal.
     */
    private static RenderPipeline createArmorBackgroundPipeline(String effectKey, LayerSettings settings) {
        return RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + effectKey + "_armor_background_" + suffix(settings)))
                .withVertexShader(Identifier.fromNamespaceAndPath("customglint", "core/end_gateway_background"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/end_gateway_background"))
                .withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", settings.armorBackgroundVisibility())
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        );
    }

    /**
     * Item background pipeline: the item_background shader with the item background visibility
     * define, premultiplied-alpha translucency and the EQUAL depth test, using position and
     * texture vertices only.
     */
    private static RenderPipeline createItemBackgroundPipeline(String effectKey, LayerSettings settings) {
        return RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + effectKey + "_item_background_" + suffix(settings)))
                .withVertexShader(Identifier.fromNamespaceAndPath("customglint", "core/item_background"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/item_background"))
                .withShaderDefine("CUSTOMGLINT_ITEM_BACKGROUND_VISIBILITY_PERCENT", settings.itemBackgroundVisibility())
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        );
    }

    /**
     * Visible item pipeline: passes strength, background visibility, speed and zoom as defines,
     * with bloom mask 0 and GLINT blending. It also sets DEFERRED_COMPOSITE 1 while keeping the
     * EQUAL, non-writing depth test.
     */
    private static RenderPipeline createItemPipeline(
        String effectKey,
        Identifier vertexShader,
        Identifier fragmentShader,
        boolean usePortalLayers,
        LayerSettings settings
    ) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + effectKey + "_item_glint_" + suffix(settings)))
            .withVertexShader(vertexShader)
            .withFragmentShader(fragmentShader)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", settings.itemStrength())
            .withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", settings.itemBackgroundVisibility())
            .withShaderDefine("CUSTOMGLINT_ITEM_SPEED_PERCENT", settings.itemSpeed())
            .withShaderDefine("CUSTOMGLINT_ITEM_ZOOM_PERCENT", settings.itemZoom())
            .withShaderDefine("CUSTOMGLINT_BLOOM_MASK", 0)
            .withShaderDefine("CUSTOMGLINT_DEFERRED_COMPOSITE", 1)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
            .withColorTargetState(new ColorTargetState(BlendFunction.GLINT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS);
        if (usePortalLayers) {
            builder.withShaderDefine("PORTAL_LAYERS", 16);
        }
        return RenderPipelines.register(builder.build());
    }

    /**
     * Deferred item pipeline: the same defines as createItemPipeline except DEFERRED_COMPOSITE,
     * with depth writes on and the DEFAULT color state instead of GLINT blending.
     */
    private static RenderPipeline createDeferredItemPipeline(
        String effectKey,
        Identifier vertexShader,
        Identifier fragmentShader,
        boolean usePortalLayers,
        LayerSettings settings
    ) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + effectKey + "_deferred_item_" + suffix(settings)))
            .withVertexShader(vertexShader)
            .withFragmentShader(fragmentShader)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", settings.itemStrength())
            .withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", settings.itemBackgroundVisibility())
            .withShaderDefine("CUSTOMGLINT_ITEM_SPEED_PERCENT", settings.itemSpeed())
            .withShaderDefine("CUSTOMGLINT_ITEM_ZOOM_PERCENT", settings.itemZoom())
            .withShaderDefine("CUSTOMGLINT_BLOOM_MASK", 0)
            .withCull(false)
            .withDepthStencilState(deferredEffectDepthState())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS);
        if (usePortalLayers) {
            builder.withShaderDefine("PORTAL_LAYERS", 16);
        }
        return RenderPipelines.register(builder.build());
    }

    /**
     * Item bloom pipeline: the same item defines with bloom mask 1, additive blending and the
     * EQUAL, non-writing depth test.
     */
    private static RenderPipeline createItemBloomPipeline(
        String effectKey,
        Identifier vertexShader,
        Identifier fragmentShader,
        boolean usePortalLayers,
        LayerSettings settings
    ) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + effectKey + "_item_bloom_" + suffix(settings)))
            .withVertexShader(vertexShader)
            .withFragmentShader(fragmentShader)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", settings.itemStrength())
            .withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", settings.itemBackgroundVisibility())
            .withShaderDefine("CUSTOMGLINT_ITEM_SPEED_PERCENT", settings.itemSpeed())
            .withShaderDefine("CUSTOMGLINT_ITEM_ZOOM_PERCENT", settings.itemZoom())
            .withShaderDefine("CUSTOMGLINT_BLOOM_MASK", 1)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(bloomDepthCompareOp(), false))
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS);
        if (usePortalLayers) {
            builder.withShaderDefine("PORTAL_LAYERS", 16);
        }
        return RenderPipelines.register(builder.build());
    }

    /**
     * Armor layers sample their overlay from Sampler1, matching the SAMPLER1 bind group layout in
     * the armor pipelines.
     */
    private static RenderSetup.RenderSetupBuilder armorSetupBuilder(RenderPipeline pipeline, Identifier overlayTexture) {
        return RenderSetup.builder(pipeline).withTexture("Sampler1", overlayTexture);
    }

    /**
     * Returns a plain builder; background pipelines bind no textures.
     */
    private static RenderSetup.RenderSetupBuilder itemBackgroundSetupBuilder(RenderPipeline pipeline) {
        return RenderSetup.builder(pipeline);
    }

    /**
     * Item layers sample the overlay from Sampler0 and animate it with a transform built from the
     * same settings used for the pipeline defines.
     */
    private static RenderSetup.RenderSetupBuilder itemSetupBuilder(String effectKey, RenderPipeline pipeline, Identifier overlayTexture, LayerSettings settings) {
        return RenderSetup.builder(pipeline)
            .withTexture("Sampler0", overlayTexture)
            .setTextureTransform(createItemTextureTransform(effectKey, settings));
    }

    /**
     * The transform name embeds speed and zoom so different settings get differently named
     * transforms. The supplier captures settings and recomputes the matrix each time it runs. Zoom
     * appears only in the name here; it reaches the shader through CUSTOMGLINT_ITEM_ZOOM_PERCENT.
     */
    private static TextureTransform createItemTextureTransform(String effectKey, LayerSettings settings) {
        if ("nether_portal".equals(effectKey)) {
            return new TextureTransform(
                "customglint_" + effectKey + "_item_texturing_" + settings.itemSpeed() + "_" + settings.itemZoom(),
                () -> getNetherPortalItemTransformation(settings.itemSpeed())
            );
        }
        return new TextureTransform(
            "customglint_" + effectKey + "_item_texturing_" + settings.itemSpeed() + "_" + settings.itemZoom(),
            () -> getItemGlintTransformation(settings.itemSpeed())
        );
    }

    private static Matrix4f getItemGlintTransformation(int speedPercent) {
        // Scales wall-clock milliseconds by speed and by 0.8. At speed 100 and 110000 ms, time is
        // 88000, so x = 0.8 and y = 28000 / 30000 ≈ 0.933. A speed of 0 keeps time at 0 and the
        // pattern still.
        long time = (long)(Util.getMillis() * (clampSpeed(speedPercent) / 100.0) * 0.8);
        float x = (time % 110000L) / 110000.0F;
        float y = (time % 30000L) / 30000.0F;
        // Translates by (-x, y), then rotates by π/18 (10 degrees) and scales by 0.16, so x wraps
        // every 110000 scaled milliseconds and y every 30000.
        Matrix4f matrix = new Matrix4f().translation(-x, y, 0.0F);
        matrix.rotateZ((float)Math.PI / 18.0F).scale(0.16F);
        return matrix;
    }

    private static Matrix4f getNetherPortalItemTransformation(int speedPercent) {
        // Runs at 0.35 of clock speed with periods of 70000 and 45000. At speed 100 and 100000 ms,
        // time is 35000, so x = 0.5 and y ≈ 0.778, and the texture moves by (x, -y) with no
        // rotation or scale.
        long time = (long)(Util.getMillis() * (clampSpeed(speedPercent) / 100.0) * 0.35);
        float x = (time % 70000L) / 70000.0F;
        float y = (time % 45000L) / 45000.0F;
        return new Matrix4f().translation(x, -y, 0.0F);
    }

    /**
     * Depth test shared by every bloom pipeline: a fragment passes only where its depth equals the
     * stored depth, so bloom is drawn over surfaces already rendered at that depth.
     */
    private static CompareOp bloomDepthCompareOp() {
        return CompareOp.EQUAL;
    }

    /**
     * GREATER_THAN_OR_EQUAL test without depth writes, with 0 and 1 as the two float arguments.
     * The masked armor visible and emissive pipelines and the armor glint bloom use it.
     */
    private static DepthStencilState armorOverlayDepthState() {
        return new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 0.0F, 1.0F);
    }

    /**
     * Built with the same arguments as armorOverlayDepthState.
     */
    private static DepthStencilState itemOverlayDepthState() {
        return new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 0.0F, 1.0F);
    }

    /**
     * Differs from armorOverlayDepthState only in its boolean flag being true. The deferred and
     * held-item layers use it.
     */
    private static DepthStencilState deferredEffectDepthState() {
        return new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true, 0.0F, 1.0F);
    }

    /**
     * Limits a percentage to 0..100; for example, -20 becomes 0 and 130 becomes 100.
     */
    private static int clampPercent(int value) {
        if (value < 0) {
            return 0;
        }
        return value > 100 ? 100 : value;
    }

    /**
     * Zero or negative zoom falls back to 500, values above 3000 cap at 3000, and anything else
     * passes through; for example, 0 becomes 500, 4000 becomes 3000 and 250 stays 250.
     */
    private static int clampZoom(int value) {
        if (value <= 0) {
            return 500;
        }
        if (value < 1) {
            return 1;
        }
        return value > 3000 ? 3000 : value;
    }

    /**
     * Nether portal zoom uses a narrower range: zero or negative becomes 3, values above 36 cap at
     * 36, and 12 stays 12.
     */
    private static int clampNetherPortalItemZoom(int value) {
        if (value <= 0) {
            return 3;
        }
        if (value < 1) {
            return 1;
        }
        return value > 36 ? 36 : value;
    }

    /**
     * Limits speed to 0..200, so the time multiplier in the transformation methods ranges from 0
     * to 2. The transformation methods clamp again, which keeps any caller's speed in that range.
     */
    private static int clampSpeed(int value) {
        if (value < 0) {
            return 0;
        }
        return value > 200 ? 200 : value;
    }

    /**
     * Twenty layers built together by createLayers for one effect and settings value; its
     * components are filled by constructor position, so the field order must match the argument
     * order there.
     */
    private record VisibilityLayers(
        RenderType armorEntity,
        RenderType armorEntityBackground,
        RenderType armorBloom,
        RenderType armorLowQualityBloom,
        RenderType translucentBackground,
        RenderType translucent,
        RenderType translucentBloom,
        RenderType droppedTranslucentBloom,
        RenderType droppedTranslucentLowQualityBloom,
        RenderType glintBackground,
        RenderType glint,
        RenderType glintBloom,
        RenderType droppedGlintBloom,
        RenderType droppedGlintLowQualityBloom,
        RenderType entityBackground,
        RenderType entity,
        RenderType entityBloom,
        RenderType droppedEntityBloom,
        RenderType droppedEntityLowQualityBloom,
        RenderType deferredItem
    ) {
    }

    /**
     * Clamped config values. Record equality makes two configs with the same clamped numbers share
     * one cache entry, and the field order is the order suffix prints them in.
     */
    private record LayerSettings(
        int armorStrength,
        int itemStrength,
        int armorBackgroundVisibility,
        int itemBackgroundVisibility,
        int itemSpeed,
        int itemZoom
    ) {
    }

    /**
     * Masked armor cache key; settings are included so each configuration gets its own pipelines
     * for the same texture.
     */
    private record MaskedArmorKey(String effect, Identifier armorTexture, LayerSettings settings) {
    }

    /**
     * Masked armor glint bloom key; only texture and quality flag, since that pipeline takes no
     * settings.
     */
    private record MaskedArmorGlintKey(Identifier armorTexture, boolean lowQuality) {
    }

    /**
     * Masked item effect key; the output target separates held from non-held and bloom from
     * deferred variants of one atlas.
     */
    private record MaskedItemEffectKey(
        String effectKey,
        Identifier itemAtlas,
        OutputTarget outputTarget,
        boolean bloom,
        LayerSettings settings
    ) {
    }

    /**
     * Masked item glint key; the components are compared with their own equals methods when
     * looking up the cache.
     */
    private record MaskedItemGlintKey(
        Identifier itemAtlas,
        TextureTransform textureTransform,
        OutputTarget outputTarget
    ) {
    }

    /**
     * The three masked armor layers that share one pipeline base name: the GLINT-blended visible
     * layer, the additive bloom-target emissive layer and the depth-writing deferred layer.
     */
    private record MaskedArmorLayers(RenderType visible, RenderType emissive, RenderType deferredVisible) {
    }
}
