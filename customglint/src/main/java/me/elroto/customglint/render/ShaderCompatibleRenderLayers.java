/*
 * Builds translucent entity render types that draw end gateway and nether portal effects from a
 * plain texture, sampled with repeat wrapping and linear filtering, using the emissive translucent
 * pipeline when asked. The four fixed gateway and portal layers are built once at class load. The
 * portal accessors call ShaderCompatibleEffectTextures.update() before returning their layer.
 * Armor layers are made lazily, one per effect texture that ShaderCompatibleEffectTextures derives
 * from an armor texture, and kept in a shared map for later calls.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.blockentity.AbstractEndPortalRenderer;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class ShaderCompatibleRenderLayers {
    /**
     * Both nether portal layers sample this id, and netherPortal() and netherPortalEmissive() call
     * update() before handing them out.
     */
    private static final Identifier NETHER_PORTAL_TEXTURE = ShaderCompatibleEffectTextures.NETHER_PORTAL_BASE;

    /**
     * The two gateway layers sample the same end portal texture and differ only in pipeline.
     */
    private static final RenderType END_GATEWAY = createEntityEffect(
            "end_gateway_base",
            AbstractEndPortalRenderer.END_PORTAL_LOCATION,
            false
    );

    private static final RenderType END_GATEWAY_EMISSIVE = createEntityEffect(
            "end_gateway_emissive",
            AbstractEndPortalRenderer.END_PORTAL_LOCATION,
            true
    );

    private static final RenderType NETHER_PORTAL = createNetherPortal(false);
    private static final RenderType NETHER_PORTAL_EMISSIVE = createNetherPortal(true);

    /**
     * Keyed by the derived effect texture id, not the armor texture, and shared by armorEndGateway
     * and armorNetherPortal; entries are never removed.
     */
    private static final Map<Identifier, RenderType> ARMOR_EFFECT_LAYERS = new HashMap<>();

    private ShaderCompatibleRenderLayers() {
    }

    public static RenderType endGateway() {
        return END_GATEWAY;
    }

    public static RenderType endGatewayEmissive() {
        return END_GATEWAY_EMISSIVE;
    }

    public static RenderType netherPortal() {
        // The layer is fixed at class load, so anything that changes per call has to go through
        // ShaderCompatibleEffectTextures, which is refreshed here on every call.
        ShaderCompatibleEffectTextures.update();
        return NETHER_PORTAL;
    }

    public static RenderType netherPortalEmissive() {
        ShaderCompatibleEffectTextures.update();
        return NETHER_PORTAL_EMISSIVE;
    }

    /**
     * Each call asks ShaderCompatibleEffectTextures for the effect texture id, then returns the
     * cached layer for that id or builds one on first use. For example, an id whose hashCode is
     * 255 gives the name "customglint_shader_armor_gateway_ff".
     */
    public static RenderType armorEndGateway(Identifier armorTexture, boolean emissive) {
        Identifier effectTexture = ShaderCompatibleEffectTextures.armorEndGateway(armorTexture, emissive);
        return ARMOR_EFFECT_LAYERS.computeIfAbsent(
                effectTexture,
                id -> createArmorEntityEffect(
                        "armor_gateway_" + Integer.toHexString(id.hashCode()),
                        id,
                        emissive
                )
        );
    }

    /**
     * Same lookup as armorEndGateway, with the "armor_portal_" prefix; because the map is shared,
     * any call that yields an id already cached returns that cached layer.
     */
    public static RenderType armorNetherPortal(Identifier armorTexture, boolean emissive) {
        Identifier effectTexture = ShaderCompatibleEffectTextures.armorNetherPortal(armorTexture, emissive);
        return ARMOR_EFFECT_LAYERS.computeIfAbsent(
                effectTexture,
                id -> createArmorEntityEffect(
                        "armor_portal_" + Integer.toHexString(id.hashCode()),
                        id,
                        emissive
                )
        );
    }

    /**
     * Sets up the same state as createEntityEffect: texture on Sampler0 with the repeat linear
     * sampler, overlay, crumbling, sort on upload, view-offset Z layering and no outline.
     */
    private static RenderType createArmorEntityEffect(String name, Identifier texture, boolean emissive) {
        var setup = RenderSetup.builder(emissive ? RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE : RenderPipelines.ENTITY_TRANSLUCENT)
                .withTexture("Sampler0", texture, ShaderCompatibleRenderLayers::repeatLinearSampler)
                .useOverlay()
                .affectsCrumbling()
                .sortOnUpload()
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .setOutline(RenderSetup.OutlineProperty.NONE)
                .createRenderSetup();
        // Every layer name gets the "customglint_shader_" prefix.
        return RenderType.create("customglint_shader_" + name, setup);
    }

    /**
     * emissive true gives "nether_portal_emissive", which is registered as
     * "customglint_shader_nether_portal_emissive".
     */
    private static RenderType createNetherPortal(boolean emissive) {
        return createEntityEffect(
                "nether_portal_" + (emissive ? "emissive" : "base"),
                NETHER_PORTAL_TEXTURE,
                emissive
        );
    }

    private static RenderType createEntityEffect(String name, Identifier texture, boolean emissive) {
        var setup = RenderSetup.builder(emissive ? RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE : RenderPipelines.ENTITY_TRANSLUCENT)
                .withTexture("Sampler0", texture, ShaderCompatibleRenderLayers::repeatLinearSampler)
                .useOverlay()
                .affectsCrumbling()
                .sortOnUpload()
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .setOutline(RenderSetup.OutlineProperty.NONE)
                .createRenderSetup();
        return RenderType.create("customglint_shader_" + name, setup);
    }

    /**
     * Repeat wrapping tiles the texture when UVs fall outside 0 to 1, and LINEAR blends
     * neighbouring texels.
     */
    private static GpuSampler repeatLinearSampler() {
        return RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
    }

    private static GpuSampler repeatNearestSampler() {
        return RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
    }
}
