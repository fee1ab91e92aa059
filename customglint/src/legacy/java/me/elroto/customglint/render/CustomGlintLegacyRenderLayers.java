/*
 * Builds, caches and draws the item and armor overlay layers for the glint, nether portal and end
 * gateway effects, reaching engine types by reflection under either named or intermediary names.
 * Each public factory composes a cache key from the effect, the base layer's kind and the current
 * config values. On a miss it creates a pipeline with those values baked in as shader defines,
 * builds a parameter set reflectively, and hands both to a reflectively chosen class_1921 factory.
 * Bloom variants also pick a render target from CustomGlintLegacyBloomPostProcessor, switching to
 * dropped or low-quality targets based on CustomGlintRenderContext and the config. The reflective
 * helpers swallow failures and return null or an unchanged builder, so a failed lookup drops that
 * setting instead of throwing.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_918;

import org.joml.Matrix4f;

/**
 * Static-only holder: the private constructor blocks instances, and CACHE is the only mutable
 * state.
 */
public final class CustomGlintLegacyRenderLayers {
	private static final class_2960 NETHER_PORTAL_TEXTURE = class_2960.method_60656("textures/block/nether_portal.png");
	private static final class_2960 END_PORTAL_TEXTURE = class_2960.method_60656("textures/entity/end_portal.png");
	/**
	 * Read once at class initialization, so the depth test that bloomDepthTestFunction chooses
	 * stays fixed for the life of the class.
	 */
	private static final boolean VULKAN_LOADED = FabricLoader.getInstance().isModLoaded("vulkanmod");

	/**
	 * Maps a composed key to its built layer. Keys embed the effect, layer kind, quality suffix
	 * and clamped config values, so changing a setting yields a new key and a fresh layer while
	 * older entries stay in the map. HashMap.computeIfAbsent stores nothing when the builder
	 * returns null, so a failed creation is retried on the next request.
	 */
	private static final Map<String, class_1921> CACHE = new HashMap<>();
	private CustomGlintLegacyRenderLayers() {
	}

	/**
	 * Looks up three reference layers by reflection on every call and compares the argument to
	 * them by reference, not by equals. The first is requested with NETHER_PORTAL_TEXTURE as its
	 * argument; the other two come from a class resolved under either of two names. A lookup that
	 * fails yields null instead of throwing.
	 */
	public static boolean isLegacyItemEntityTranslucent(class_1921 layer) {
		class_1921 itemEntity = callStaticRenderLayer(class_1921.class, "getItemEntityTranslucentCull", "method_29379", NETHER_PORTAL_TEXTURE);
		class_1921 itemTranslucent = callStaticRenderLayer("net.minecraft.client.render.TexturedRenderLayers", "net.minecraft.class_4696", "getItemTranslucentCull", "method_29306");
		class_1921 blockTranslucent = callStaticRenderLayer("net.minecraft.client.render.TexturedRenderLayers", "net.minecraft.class_4696", "getBlockTranslucentCull", "method_29310");
		return layer == itemEntity || layer == itemTranslucent || layer == blockTranslucent;
	}

	/**
	 * The key joins the base layer's kind with the two glint bloom intensity values, and
	 * getItemLayer may add a dropped suffix. This layer uses the class_918.field_43087 texture
	 * with bloom on, so it gets additive blending and one of the three glint bloom targets.
	 */
	public static class_1921 itemGlintBloom(class_1921 baseLayer, boolean solid) {
		return getItemLayer(
				"item_glint_bloom_" + layerKind(baseLayer, solid) + "_" + settingsKey("glint"),
				baseLayer,
				solid,
				class_918.field_43087,
				"glint_item_bloom",
				"glint_item_bloom",
				false,
				true,
				CustomGlintLegacyBloomPostProcessor.glintTarget(),
				CustomGlintLegacyBloomPostProcessor.droppedGlintTarget(),
				CustomGlintLegacyBloomPostProcessor.lowDroppedGlintTarget()
		);
	}

	/**
	 * Background pass for the nether portal effect. It takes no texture or texturing and reads
	 * only the item background visibility, although its key carries the full nether portal
	 * settings string.
	 */
	public static class_1921 itemNetherPortalBackground(class_1921 baseLayer, boolean solid) {
		return getItemBackgroundLayer(
				"item_nether_portal_background_" + layerKind(baseLayer, solid) + "_" + settingsKey("nether_portal"),
				baseLayer,
				solid,
				"nether_portal"
		);
	}

	/**
	 * Non-bloom overlay: all three targets are null, so targetForItemLayer picks
	 * ITEM_ENTITY_TARGET for translucent bases and sets no target otherwise.
	 */
	public static class_1921 itemNetherPortal(class_1921 baseLayer, boolean solid) {
		return getItemLayer(
				"item_nether_portal_" + layerKind(baseLayer, solid) + "_" + settingsKey("nether_portal"),
				baseLayer,
				solid,
				NETHER_PORTAL_TEXTURE,
				"nether_portal_item_overlay",
				"nether_portal_item_overlay",
				false,
				false,
				null,
				null,
				null
		);
	}

	/**
	 * Uses the same shaders and texture as itemNetherPortal, but with the bloom mask define set,
	 * additive blending and a bloom target. The separate key prefix keeps it from sharing a cache
	 * entry with the plain overlay.
	 */
	public static class_1921 itemNetherPortalBloom(class_1921 baseLayer, boolean solid) {
		return getItemLayer(
				"item_nether_portal_bloom_" + layerKind(baseLayer, solid) + "_" + settingsKey("nether_portal"),
				baseLayer,
				solid,
				NETHER_PORTAL_TEXTURE,
				"nether_portal_item_overlay",
				"nether_portal_item_overlay",
				false,
				true,
				CustomGlintLegacyBloomPostProcessor.netherPortalTarget(),
				CustomGlintLegacyBloomPostProcessor.droppedNetherPortalTarget(),
				CustomGlintLegacyBloomPostProcessor.lowDroppedNetherPortalTarget()
		);
	}

	public static class_1921 itemEndGatewayBackground(class_1921 baseLayer, boolean solid) {
		return getItemBackgroundLayer(
				"item_end_gateway_background_" + layerKind(baseLayer, solid) + "_" + settingsKey("end_gateway"),
				baseLayer,
				solid,
				"end_gateway"
		);
	}

	/**
	 * Differs from the nether portal overlay by passing portalLayers true, which adds the
	 * PORTAL_LAYERS define, and by using END_PORTAL_TEXTURE.
	 */
	public static class_1921 itemEndGateway(class_1921 baseLayer, boolean solid) {
		return getItemLayer(
				"item_end_gateway_" + layerKind(baseLayer, solid) + "_" + settingsKey("end_gateway"),
				baseLayer,
				solid,
				END_PORTAL_TEXTURE,
				"end_gateway_item_overlay",
				"end_gateway_item_overlay",
				true,
				false,
				null,
				null,
				null
		);
	}

	public static class_1921 itemEndGatewayBloom(class_1921 baseLayer, boolean solid) {
		return getItemLayer(
				"item_end_gateway_bloom_" + layerKind(baseLayer, solid) + "_" + settingsKey("end_gateway"),
				baseLayer,
				solid,
				END_PORTAL_TEXTURE,
				"end_gateway_item_overlay",
				"end_gateway_item_overlay",
				true,
				true,
				CustomGlintLegacyBloomPostProcessor.endGatewayTarget(),
				CustomGlintLegacyBloomPostProcessor.droppedEndGatewayTarget(),
				CustomGlintLegacyBloomPostProcessor.lowDroppedEndGatewayTarget()
		);
	}

	/**
	 * Armor keys carry no layer kind; getArmorGlintBloomLayer adds the low suffix when the armor
	 * quality override is on.
	 */
	public static class_1921 armorGlintBloom() {
		return getArmorGlintBloomLayer(
				"armor_glint_bloom_" + settingsKey("glint"),
				CustomGlintLegacyBloomPostProcessor.glintTarget(),
				CustomGlintLegacyBloomPostProcessor.lowGlintTarget()
		);
	}

	public static class_1921 armorNetherPortalBackground() {
		return getArmorBackgroundLayer(
				"armor_nether_portal_background_" + settingsKey("nether_portal"),
				"nether_portal"
		);
	}

	/**
	 * Armor variants use distinct vertex and fragment shader names. Their parameters add lightmap,
	 * overlay and layering phases that item layers do not get.
	 */
	public static class_1921 armorNetherPortal() {
		return getArmorLayer(
				"armor_nether_portal_" + settingsKey("nether_portal"),
				NETHER_PORTAL_TEXTURE,
				"nether_portal_glint",
				"nether_portal_glint_legacy",
				false,
				false,
				null,
				null
		);
	}

	public static class_1921 armorNetherPortalBloom() {
		return getArmorLayer(
				"armor_nether_portal_bloom_" + settingsKey("nether_portal"),
				NETHER_PORTAL_TEXTURE,
				"nether_portal_glint",
				"nether_portal_glint_legacy",
				false,
				true,
				CustomGlintLegacyBloomPostProcessor.netherPortalTarget(),
				CustomGlintLegacyBloomPostProcessor.lowNetherPortalTarget()
		);
	}

	public static class_1921 armorEndGatewayBackground() {
		return getArmorBackgroundLayer(
				"armor_end_gateway_background_" + settingsKey("end_gateway"),
				"end_gateway"
		);
	}

	public static class_1921 armorEndGateway() {
		return getArmorLayer(
				"armor_end_gateway_" + settingsKey("end_gateway"),
				END_PORTAL_TEXTURE,
				"end_gateway_glint",
				"end_gateway_glint_legacy",
				true,
				false,
				null,
				null
		);
	}

	public static class_1921 armorEndGatewayBloom() {
		return getArmorLayer(
				"armor_end_gateway_bloom_" + settingsKey("end_gateway"),
				END_PORTAL_TEXTURE,
				"end_gateway_glint",
				"end_gateway_glint_legacy",
				true,
				true,
				CustomGlintLegacyBloomPostProcessor.endGatewayTarget(),
				CustomGlintLegacyBloomPostProcessor.lowEndGatewayTarget()
		);
	}

	/**
	 * Draws only the portal effects, and both may be drawn in one call. For each enabled effect
	 * the background layer goes first so the overlay blends over it. Layers are fetched from the
	 * cache on every call, so a settings change takes effect on the next call.
	 */
	public static void renderArmor(class_4587 matrices, class_4597 vertexConsumers, int light, Object model, boolean netherPortal, boolean endGateway) {
		if (netherPortal) {
			renderArmorLayer(model, matrices, vertexConsumers.method_73477(armorNetherPortalBackground()), light);
			renderArmorLayer(model, matrices, vertexConsumers.method_73477(armorNetherPortal()), light);
		}

		if (endGateway) {
			renderArmorLayer(model, matrices, vertexConsumers.method_73477(armorEndGatewayBackground()), light);
			renderArmorLayer(model, matrices, vertexConsumers.method_73477(armorEndGateway()), light);
		}
	}

	/**
	 * Looks up, on every call, a public render method with the (class_4587, class_4588, int, int,
	 * int) signature on the model's runtime class, then passes light plus the fixed values 0 and
	 * -1. Any failure is swallowed and nothing is drawn, including when the model has no such
	 * method.
	 */
	private static void renderArmorLayer(Object model, class_4587 matrices, class_4588 vertexConsumer, int light) {
		try {
			Method method = model.getClass().getMethod("render", class_4587.class, class_4588.class, int.class, int.class, int.class);
			method.invoke(model, matrices, vertexConsumer, light, 0, -1);
		} catch (Throwable ignored) {
		}
	}

	private static class_1921 getItemLayer(
			String key,
			class_1921 baseLayer,
			boolean solid,
			class_2960 texture,
			String vertexShader,
			String fragmentShader,
			boolean portalLayers,
			boolean bloom,
			Object fullTarget,
			Object droppedTarget,
			Object lowDroppedTarget
	) {
		// Dropped-item handling applies only to bloom layers. Low quality needs a low target to
		// exist and either the LOW bloom mode or the dropped-item override; this matches the test
		// in targetForItemLayer, so the key suffix agrees with the target chosen at creation.
		boolean dropped = bloom && CustomGlintRenderContext.isDroppedItem();
		boolean lowDropped = dropped && lowDroppedTarget != null && (CustomGlintRenderContext.itemBloomMode() == CustomGlintRenderContext.BloomMode.LOW
				|| CustomGlintConfigManager.get().droppedItemBloomQualityOverrideEnabled);
		// Example: a dropped bloom item in LOW mode with a low target caches under key +
		// "_dropped_low". Any other dropped bloom item uses "_dropped", and everything else uses
		// the bare key.
		return CACHE.computeIfAbsent(
				key + (lowDropped ? "_dropped_low" : dropped ? "_dropped" : ""),
				value -> createItemLayer(value, baseLayer, solid, texture, vertexShader, fragmentShader, portalLayers, bloom,
						fullTarget, droppedTarget, lowDroppedTarget)
		);
	}

	/**
	 * No quality suffix is needed, because background layers take no bloom target.
	 */
	private static class_1921 getItemBackgroundLayer(String key, class_1921 baseLayer, boolean solid, String effectKey) {
		return CACHE.computeIfAbsent(key, value -> createItemBackgroundLayer(value, baseLayer, solid, effectKey));
	}

	private static class_1921 getArmorLayer(String key, class_2960 texture, String vertexShader, String fragmentShader, boolean portalLayers, boolean bloom, Object fullTarget, Object lowTarget) {
		// Only bloom layers get the low suffix, since non-bloom armor layers set no target and are
		// identical at either quality.
		return CACHE.computeIfAbsent(
				key + (bloom && armorUsesLowQuality() ? "_low" : ""),
				value -> createArmorLayer(value, texture, vertexShader, fragmentShader, portalLayers, bloom, fullTarget, lowTarget)
		);
	}

	private static class_1921 getArmorGlintBloomLayer(String key, Object fullTarget, Object lowTarget) {
		// This is always a bloom layer, so the suffix depends only on the armor override.
		return CACHE.computeIfAbsent(key + (armorUsesLowQuality() ? "_low" : ""), value -> createArmorGlintBloomLayer(value, fullTarget, lowTarget));
	}

	private static class_1921 getArmorBackgroundLayer(String key, String effectKey) {
		return CACHE.computeIfAbsent(key, value -> createArmorBackgroundLayer(value, effectKey));
	}

	private static class_1921 createItemLayer(
			String name,
			class_1921 baseLayer,
			boolean solid,
			class_2960 texture,
			String vertexShader,
			String fragmentShader,
			boolean portalLayers,
			boolean bloom,
			Object fullTarget,
			Object droppedTarget,
			Object lowDroppedTarget
	) {
		// The base layer's translucency decides the target for non-bloom layers. Together with
		// solid and bloom, it also decides the translucent flag passed to createLayer.
		boolean translucent = isLegacyItemEntityTranslucent(baseLayer);
		Object target = targetForItemLayer(translucent, bloom, fullTarget, droppedTarget, lowDroppedTarget);
		RenderPipeline pipeline = createItemPipeline(name, vertexShader, fragmentShader, portalLayers, bloom, false);
		// Item layers get a per-name texturing phase that animates the texture matrix, but no
		// lightmap, overlay or layering phases.
		Object parameters = createParameters(
				texturePhase(texture, false, false),
				target,
				createItemTexturing(name),
				false
		);
		// 1536 is the expected buffer size handed to the factory. The layer is flagged translucent
		// for a translucent base, a non-solid request, or any bloom layer; for example, a solid,
		// non-translucent, non-bloom base gives false.
		return createLayer(
				"customglint_legacy_" + name,
				1536,
				pipeline,
				parameters,
				false,
				translucent || !solid || bloom
		);
	}

	private static class_1921 createItemBackgroundLayer(String name, class_1921 baseLayer, boolean solid, String effectKey) {
		boolean translucent = isLegacyItemEntityTranslucent(baseLayer);
		// A solid, non-translucent base sets no target at all.
		Object target = translucent || !solid ? phase("ITEM_ENTITY_TARGET") : null;
		RenderPipeline pipeline = createItemBackgroundPipeline(name, effectKey);
		Object parameters = createParameters(null, target, null, false);
		return createLayer("customglint_legacy_" + name, 1536, pipeline, parameters, false, translucent || !solid);
	}

	private static class_1921 createArmorLayer(String name, class_2960 texture, String vertexShader, String fragmentShader, boolean portalLayers, boolean bloom, Object fullTarget, Object lowTarget) {
		// Non-bloom armor layers set no target. Bloom ones pick lowTarget when the armor override
		// is on and fullTarget otherwise.
		Object target = bloom ? armorUsesLowQuality() ? lowTarget : fullTarget : null;
		RenderPipeline pipeline = createArmorPipeline(name, vertexShader, fragmentShader, portalLayers, bloom);
		// No texturing phase is passed here, unlike for item layers, so armor portal overlays get
		// no texture-matrix animation from this class.
		Object parameters = createParameters(
				texturePhase(texture, false, false),
				target,
				null,
				true
		);
		// Armor layers are always flagged translucent, whatever their blending.
		return createLayer("customglint_legacy_" + name, 1536, pipeline, parameters, false, true);
	}

	private static class_1921 createArmorGlintBloomLayer(String name, Object fullTarget, Object lowTarget) {
		Object target = armorUsesLowQuality() ? lowTarget : fullTarget;
		// Uses the armor glint bloom shaders with portal layers off and bloom on. The texture is
		// class_918.field_43086, not the field_43087 used by the item glint.
		RenderPipeline pipeline = createArmorPipeline(name, "glint_armor_bloom", "glint_armor_bloom_legacy", false, true);
		Object parameters = createParameters(
				texturePhase(class_918.field_43086, false, false),
				target,
				armorGlintTexturing(),
				true
		);
		return createLayer("customglint_legacy_" + name, 1536, pipeline, parameters, false, true);
	}

	private static class_1921 createArmorBackgroundLayer(String name, String effectKey) {
		RenderPipeline pipeline = createArmorBackgroundPipeline(name, effectKey);
		// No texture, target or texturing is set; the armor flag still adds the lightmap, overlay
		// and layering phases.
		Object parameters = createParameters(
				null,
				null,
				null,
				true
		);
		return createLayer("customglint_legacy_" + name, 1536, pipeline, parameters, false, true);
	}

	/**
	 * Example: with bloom on, a dropped item, a mode other than LOW and the override off, the
	 * result is droppedTarget. With the override on but lowDroppedTarget null, it still falls back
	 * to droppedTarget.
	 */
	private static Object targetForItemLayer(boolean translucent, boolean bloom, Object fullTarget, Object droppedTarget, Object lowDroppedTarget) {
		if (!bloom) {
			// Non-bloom layers ignore all three passed targets.
			return translucent ? phase("ITEM_ENTITY_TARGET") : null;
		}

		if (CustomGlintRenderContext.isDroppedItem()) {
			boolean lowQuality = CustomGlintRenderContext.itemBloomMode() == CustomGlintRenderContext.BloomMode.LOW
					|| CustomGlintConfigManager.get().droppedItemBloomQualityOverrideEnabled;
			return lowQuality && lowDroppedTarget != null ? lowDroppedTarget : droppedTarget;
		}

		return fullTarget;
	}

	/**
	 * Armor quality depends only on the config override, whereas items also honour the context's
	 * LOW bloom mode.
	 */
	private static boolean armorUsesLowQuality() {
		CustomGlintConfig config = CustomGlintConfigManager.get();
		return config.armorBloomQualityOverrideEnabled;
	}

	/**
	 * Config values are baked into shader defines when the pipeline is built. A later config
	 * change therefore reaches the shader only through a new cache key and a new pipeline.
	 */
	private static RenderPipeline createItemPipeline(String name, String vertexShader, String fragmentShader, boolean portalLayers, boolean bloom, boolean background) {
		CustomGlintConfig config = CustomGlintConfigManager.get();
		// Item pipelines use the bloom depth test even when bloom is off, and they use vertex
		// format class_290.field_1585. The four value defines come from the layer name through the
		// helpers below.
		RenderPipeline.Builder builder = RenderPipeline.builder(
						class_10799.field_60125, class_10799.field_56848, class_10799.field_60126
				)
				.withLocation(class_2960.method_60655("customglint", "pipeline/legacy_" + name))
				.withVertexShader(class_2960.method_60655("customglint", "core/" + vertexShader))
				.withFragmentShader(class_2960.method_60655("customglint", "core/" + fragmentShader))
				.withSampler("Sampler0")
				.withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", itemStrengthFor(name, config))
				.withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", itemBackgroundFor(name, config))
				.withShaderDefine("CUSTOMGLINT_ITEM_SPEED_PERCENT", itemSpeedFor(name, config))
				.withShaderDefine("CUSTOMGLINT_ITEM_ZOOM_PERCENT", itemZoomFor(name, config))
				.withShaderDefine("CUSTOMGLINT_BLOOM_MASK", bloom ? 1 : 0)
				.withDepthWrite(false)
				.withCull(false)
				.withDepthTestFunction(bloomDepthTestFunction())
				.withBlend(bloom ? BlendFunction.ADDITIVE : BlendFunction.GLINT)
				.withVertexFormat(class_290.field_1585, VertexFormat.class_5596.field_27382);

		// When portalLayers is false the define is omitted entirely rather than set to zero.
		if (portalLayers) {
			builder.withShaderDefine("PORTAL_LAYERS", 16);
		}

		return class_10799.method_67887(builder.build());
	}

	/**
	 * Any effectKey other than "nether_portal" reads the end gateway item background visibility.
	 * This pipeline declares no sampler, and the visibility value is its only define.
	 */
	private static RenderPipeline createItemBackgroundPipeline(String name, String effectKey) {
		CustomGlintConfig config = CustomGlintConfigManager.get();
		return class_10799.method_67887(
				RenderPipeline.builder(
								class_10799.field_60125, class_10799.field_56848, class_10799.field_60126
						)
						.withLocation(class_2960.method_60655("customglint", "pipeline/legacy_" + name))
						.withVertexShader(class_2960.method_60655("customglint", "core/item_background"))
						.withFragmentShader(class_2960.method_60655("customglint", "core/item_background"))
						.withShaderDefine("CUSTOMGLINT_ITEM_BACKGROUND_VISIBILITY_PERCENT", "nether_portal".equals(effectKey)
								? clampPercent(config.netherPortalItemBackgroundVisibility)
								: clampPercent(config.endGatewayItemBackgroundVisibility))
						.withDepthWrite(false)
						.withCull(false)
						.withDepthTestFunction(DepthTestFunction.EQUAL_DEPTH_TEST)
						.withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
						.withVertexFormat(class_290.field_1585, VertexFormat.class_5596.field_27382)
						.build()
		);
	}

	/**
	 * Like createItemPipeline, but it uses armor strength and background values, has no speed or
	 * zoom defines, uses vertex format class_290.field_1580, and tests depth with EQUAL unless
	 * bloom is on.
	 */
	private static RenderPipeline createArmorPipeline(String name, String vertexShader, String fragmentShader, boolean portalLayers, boolean bloom) {
		CustomGlintConfig config = CustomGlintConfigManager.get();
		RenderPipeline.Builder builder = RenderPipeline.builder(
						class_10799.field_60125, class_10799.field_56848, class_10799.field_60126
				)
				.withLocation(class_2960.method_60655("customglint", "pipeline/legacy_" + name))
				.withVertexShader(class_2960.method_60655("customglint", "core/" + vertexShader))
				.withFragmentShader(class_2960.method_60655("customglint", "core/" + fragmentShader))
				.withSampler("Sampler0")
				.withShaderDefine("CUSTOMGLINT_STRENGTH_PERCENT", armorStrengthFor(name, config))
				.withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", armorBackgroundFor(name, config))
				.withShaderDefine("CUSTOMGLINT_BLOOM_MASK", bloom ? 1 : 0)
				.withDepthWrite(false)
				.withCull(false)
				.withDepthTestFunction(bloom ? bloomDepthTestFunction() : DepthTestFunction.EQUAL_DEPTH_TEST)
				.withBlend(bloom ? BlendFunction.ADDITIVE : BlendFunction.GLINT)
				.withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382);

		if (portalLayers) {
			builder.withShaderDefine("PORTAL_LAYERS", 16);
		}

		return class_10799.method_67887(builder.build());
	}

	/**
	 * Both effects share the end_gateway_background shaders. Only the visibility define differs:
	 * it comes from the nether portal setting for "nether_portal" and from the end gateway setting
	 * for anything else.
	 */
	private static RenderPipeline createArmorBackgroundPipeline(String name, String effectKey) {
		CustomGlintConfig config = CustomGlintConfigManager.get();
		return class_10799.method_67887(
				RenderPipeline.builder(
								class_10799.field_60125, class_10799.field_56848, class_10799.field_60126
						)
						.withLocation(class_2960.method_60655("customglint", "pipeline/legacy_" + name))
						.withVertexShader(class_2960.method_60655("customglint", "core/end_gateway_background"))
						.withFragmentShader(class_2960.method_60655("customglint", "core/end_gateway_background"))
						.withShaderDefine("CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT", "nether_portal".equals(effectKey)
								? clampPercent(config.netherPortalBackgroundVisibility)
								: clampPercent(config.endGatewayBackgroundVisibility))
						.withDepthWrite(false)
						.withCull(false)
						.withDepthTestFunction(DepthTestFunction.EQUAL_DEPTH_TEST)
						.withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
						.withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
						.build()
		);
	}

	// Builds the render layer parameters reflectively so both named and intermediary mappings work.
	private static Object createParameters(Object texture, Object target, Object texturing, boolean armor) {
		// A null builder passes through every invokeBuilder call unchanged and makes invokeBuild
		// return null. createLayer then turns that into a null layer.
		Object builder = newParametersBuilder();
		if (texture != null) {
			builder = invokeBuilder(builder, "texture", "method_34577", texture);
		}

		// Each phase that cannot be resolved comes back null and is skipped by invokeBuilder, so
		// the layer is built without it.
		if (armor) {
			builder = invokeBuilder(builder, "lightmap", "method_23608", phase("ENABLE_LIGHTMAP"));
			builder = invokeBuilder(builder, "overlay", "method_23611", phase("ENABLE_OVERLAY_COLOR"));
			builder = invokeBuilder(builder, "layering", "method_23607", phase("VIEW_OFFSET_Z_LAYERING"));
		}

		if (target != null) {
			builder = invokeBuilder(builder, "target", "method_23610", target);
		}

		if (texturing != null) {
			builder = invokeBuilder(builder, "texturing", "method_23614", texturing);
		}

		// Every layer in this class is built with the outline flag false.
		return invokeBuild(builder, false);
	}

	// Tries the 4-argument factory first, then the 6-argument one with crumbling/translucent flags.
	private static class_1921 createLayer(String name, int expectedBufferSize, RenderPipeline pipeline, Object parameters, boolean affectsOutline, boolean translucent) {
		// A null pipeline or parameter set gives a null layer, which CACHE does not store.
		if (pipeline == null || parameters == null) {
			return null;
		}

		// getMethods returns methods in no fixed order, so when several candidates match, the
		// first one found wins. A failing candidate is swallowed and the scan moves on.
		for (Method method : class_1921.class.getMethods()) {
			if (!Modifier.isStatic(method.getModifiers()) || !class_1921.class.isAssignableFrom(method.getReturnType())) {
				continue;
			}

			String methodName = method.getName();
			if (!methodName.equals("of") && !methodName.equals("method_24048") && !methodName.equals("method_24049")) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			try {
				method.setAccessible(true);
				// Parameter types are checked with isInstance, so the pipeline and parameters
				// match whichever mapping's types the factory declares.
				if (types.length == 4
						&& types[0] == String.class
						&& types[1] == int.class
						&& types[2].isInstance(pipeline)
						&& types[3].isInstance(parameters)) {
					return (class_1921) method.invoke(null, name, expectedBufferSize, pipeline, parameters);
				}

				// Of the two booleans in this form, only the second varies per layer, carrying the
				// computed translucent flag.
				if (types.length == 6
						&& types[0] == String.class
						&& types[1] == int.class
						&& types[2] == boolean.class
						&& types[3] == boolean.class
						&& types[4].isInstance(pipeline)
						&& types[5].isInstance(parameters)) {
					return (class_1921) method.invoke(null, name, expectedBufferSize, false, translucent, pipeline, parameters);
				}
			} catch (Throwable ignored) {
			}
		}

		return null;
	}

	private static Object newParametersBuilder() {
		// Resolves the parameters class under its named form first, then its intermediary one.
		Class<?> parametersClass = classFor("net.minecraft.client.render.RenderLayer$MultiPhaseParameters", "net.minecraft.class_1921$class_4688");
		if (parametersClass == null) {
			return null;
		}

		// Calls the static no-argument builder factory; any failure gives null.
		return invokeStatic(parametersClass, "builder", "method_23598");
	}

	private static Object invokeBuilder(Object builder, String namedMethod, String intermediaryMethod, Object value) {
		// Null values are skipped, so optional phases need no checks at the call sites, and the
		// builder comes back unchanged.
		if (builder == null || value == null) {
			return builder;
		}

		// The setter is matched against the value's runtime class, so a setter whose parameter is
		// a supertype still matches.
		Method method = findOneArgMethod(builder.getClass(), namedMethod, intermediaryMethod, value.getClass());
		if (method == null) {
			return builder;
		}

		try {
			Object result = method.invoke(builder, value);
			// A null result, as from a void setter, keeps the current builder so the chain
			// continues.
			return result == null ? builder : result;
		} catch (Throwable ignored) {
			return builder;
		}
	}

	// Supports both the boolean build(...) and the OutlineMode build(...) variants.
	private static Object invokeBuild(Object builder, boolean affectsOutline) {
		if (builder == null) {
			return null;
		}

		// First pass: a one-argument build taking a primitive boolean gets affectsOutline
		// directly, and a failing candidate is skipped.
		for (Method method : builder.getClass().getMethods()) {
			if ((method.getName().equals("build") || method.getName().equals("method_23617"))
					&& method.getParameterCount() == 1
					&& method.getParameterTypes()[0] == boolean.class) {
				try {
					method.setAccessible(true);
					return method.invoke(builder, affectsOutline);
				} catch (Throwable ignored) {
				}
			}
		}

		// Second pass: a one-argument build whose parameter type accepts the enum constant from
		// outlineMode.
		for (Method method : builder.getClass().getMethods()) {
			if ((method.getName().equals("build") || method.getName().equals("method_34578")) && method.getParameterCount() == 1) {
				try {
					method.setAccessible(true);
					Object outlineMode = outlineMode(affectsOutline);
					if (outlineMode != null && method.getParameterTypes()[0].isInstance(outlineMode)) {
						return method.invoke(builder, outlineMode);
					}
				} catch (Throwable ignored) {
				}
			}
		}

		return null;
	}

	private static Object outlineMode(boolean affectsOutline) {
		// Looks up the enum constant by name rather than by ordinal. A missing class or constant
		// gives null, and then the second pass in invokeBuild matches nothing.
		Class<?> outlineClass = classFor("net.minecraft.client.render.RenderLayer$OutlineMode", "net.minecraft.class_1921$class_4750");
		if (outlineClass == null || !Enum.class.isAssignableFrom(outlineClass)) {
			return null;
		}

		String wanted = affectsOutline ? "AFFECTS_OUTLINE" : "NONE";
		for (Object constant : outlineClass.getEnumConstants()) {
			if (constant instanceof Enum<?> enumConstant && enumConstant.name().equals(wanted)) {
				return constant;
			}
		}

		return null;
	}

	/**
	 * Both flags are false at every call in this class.
	 */
	private static Object texturePhase(class_2960 texture, boolean blur, boolean mipmap) {
		Class<?> textureClass = classFor("net.minecraft.client.render.RenderPhase$Texture", "net.minecraft.class_4668$class_4683");
		if (textureClass == null || texture == null) {
			return null;
		}

		// Declared constructors are scanned, so non-public ones can be used. A two-argument form
		// receives only the mipmap flag, and a three-argument form receives blur then mipmap.
		for (Constructor<?> constructor : textureClass.getDeclaredConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			try {
				constructor.setAccessible(true);
				if (types.length == 2 && types[0].isInstance(texture) && types[1] == boolean.class) {
					return constructor.newInstance(texture, mipmap);
				}

				if (types.length == 3 && types[0].isInstance(texture) && types[1] == boolean.class && types[2] == boolean.class) {
					return constructor.newInstance(texture, blur, mipmap);
				}
			} catch (Throwable ignored) {
			}
		}

		// A null texture or no matching constructor gives null, and createParameters then sets no
		// texture.
		return null;
	}

	private static Object createItemTexturing(String name) {
		Class<?> texturingClass = classFor("net.minecraft.client.render.RenderPhase$Texturing", "net.minecraft.class_4668$class_4684");
		if (texturingClass == null) {
			return phase("GLINT_TEXTURING");
		}

		try {
			// The setup runnable recomputes the matrix from the current config and time each time
			// the phase runs, so the animation advances without rebuilding the layer; the teardown
			// resets it. The phase name is unique per layer name.
			Constructor<?> constructor = texturingClass.getConstructor(String.class, Runnable.class, Runnable.class);
			return constructor.newInstance(
					"customglint_legacy_texturing_" + name,
					(Runnable) () -> setTextureMatrix(itemTransformation(name)),
					(Runnable) CustomGlintLegacyRenderLayers::resetTextureMatrix
			);
		} catch (Throwable ignored) {
			// If the class or constructor is missing, the GLINT_TEXTURING phase is used instead,
			// and the per-effect speed that only the custom runnable applies is not used.
			return phase("GLINT_TEXTURING");
		}
	}

	/**
	 * Returns the first phase that resolves, from the most specific name to the most general. If
	 * none resolve, the result is null and createParameters sets no texturing.
	 */
	private static Object armorGlintTexturing() {
		Object phase = phase("ARMOR_ENTITY_GLINT_TEXTURING");
		if (phase != null) {
			return phase;
		}

		phase = phase("ENTITY_GLINT_TEXTURING");
		if (phase != null) {
			return phase;
		}

		return phase("GLINT_TEXTURING");
	}

	/**
	 * Resolved by reflection on every call. If the method cannot be found or fails, the texture
	 * matrix is left unchanged.
	 */
	private static void setTextureMatrix(Matrix4f matrix) {
		try {
			Method method = RenderSystem.class.getMethod("setTextureMatrix", Matrix4f.class);
			method.invoke(null, matrix);
		} catch (Throwable ignored) {
		}
	}

	private static void resetTextureMatrix() {
		try {
			Method method = RenderSystem.class.getMethod("resetTextureMatrix");
			method.invoke(null);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Only names containing "nether_portal" get the portal scroll. Glint and end gateway layers
	 * both use the glint transformation, each with its own speed.
	 */
	private static Matrix4f itemTransformation(String name) {
		if (name.contains("nether_portal")) {
			return getNetherPortalItemTransformation(itemSpeedFor(name, CustomGlintConfigManager.get()));
		}

		return getItemGlintTransformation(itemSpeedFor(name, CustomGlintConfigManager.get()));
	}

	private static Matrix4f getItemGlintTransformation(int speedPercent) {
		// Speed is clamped to 0..200 and scales the value, and 0.8 slows it further. Example: if
		// class_156.method_658() returns 200000 at speed 100, time is 160000, x = 50000/110000 ≈
		// 0.455 and y = 10000/30000 ≈ 0.333. Speed 0 keeps time at 0.
		long time = (long) (class_156.method_658() * (clampSpeed(speedPercent) / 100.0) * 0.8);
		float x = (time % 110000L) / 110000.0F;
		float y = (time % 30000L) / 30000.0F;
		// The translation by (-x, y) is combined with a rotation of 0.17453292 radians about Z and
		// a uniform scale of 0.16.
		Matrix4f matrix = new Matrix4f().translation(-x, y, 0.0F);
		matrix.rotateZ(0.17453292F).scale(0.16F);
		return matrix;
	}

	private static Matrix4f getNetherPortalItemTransformation(int speedPercent) {
		// Same scheme with factor 0.35, periods 70000 and 45000, no rotation or scale, and the
		// opposite signs. Example: method_658() = 200000 at speed 100 gives time 70000, x = 0 and
		// y = 25000/45000 ≈ 0.556, translating by (0, -0.556).
		long time = (long) (class_156.method_658() * (clampSpeed(speedPercent) / 100.0) * 0.35);
		float x = (time % 70000L) / 70000.0F;
		float y = (time % 45000L) / 45000.0F;
		return new Matrix4f().translation(x, -y, 0.0F);
	}

	// Cache key suffix so layers are rebuilt when the relevant settings change.
	private static String settingsKey(String effectKey) {
		// Values are clamped the same way the pipelines clamp them, so out-of-range settings that
		// produce identical shaders share one key.
		CustomGlintConfig config = CustomGlintConfigManager.get();
		if ("nether_portal".equals(effectKey)) {
			return clampPercent(config.netherPortalVisibility)
					+ "_" + clampPercent(config.netherPortalItemStrength)
					+ "_" + clampPercent(config.netherPortalBackgroundVisibility)
					+ "_" + clampPercent(config.netherPortalItemBackgroundVisibility)
					+ "_" + clampSpeed(config.netherPortalItemGlintSpeed)
					+ "_" + clampNetherPortalItemZoom(config.netherPortalItemZoom);
		}

		if ("end_gateway".equals(effectKey)) {
			return clampPercent(config.endGatewayVisibility)
					+ "_" + clampPercent(config.endGatewayItemStrength)
					+ "_" + clampPercent(config.endGatewayBackgroundVisibility)
					+ "_" + clampPercent(config.endGatewayItemBackgroundVisibility)
					+ "_" + clampSpeed(config.endGatewayItemGlintSpeed)
					+ "_" + clampZoom(config.endGatewayItemZoom);
		}

		// Any key other than the two portal effects ends up here and uses the two glint bloom
		// intensities unclamped.
		return config.glintBloomIntensity + "_" + config.glintDroppedItemBloomIntensity;
	}

	/**
	 * Translucency takes precedence: a translucent base is "translucent" whatever solid is.
	 */
	private static String layerKind(class_1921 layer, boolean solid) {
		if (isLegacyItemEntityTranslucent(layer)) {
			return "translucent";
		}

		return solid ? "solid" : "entity";
	}

	/**
	 * The helpers below match substrings of the layer name, which begins with the effect's key
	 * prefix. A glint name matches neither effect and gets the defaults: 100 for strength, speed
	 * and zoom, and 0 for background.
	 */
	private static int itemStrengthFor(String name, CustomGlintConfig config) {
		if (name.contains("nether_portal")) {
			return clampPercent(config.netherPortalItemStrength);
		}

		if (name.contains("end_gateway")) {
			return clampPercent(config.endGatewayItemStrength);
		}

		return 100;
	}

	/**
	 * Armor strength reads the overall visibility settings rather than the item strength ones.
	 */
	private static int armorStrengthFor(String name, CustomGlintConfig config) {
		if (name.contains("nether_portal")) {
			return clampPercent(config.netherPortalVisibility);
		}

		if (name.contains("end_gateway")) {
			return clampPercent(config.endGatewayVisibility);
		}

		return 100;
	}

	private static int itemBackgroundFor(String name, CustomGlintConfig config) {
		if (name.contains("nether_portal")) {
			return clampPercent(config.netherPortalItemBackgroundVisibility);
		}

		if (name.contains("end_gateway")) {
			return clampPercent(config.endGatewayItemBackgroundVisibility);
		}

		return 0;
	}

	/**
	 * Armor background reads the non-item background visibility settings.
	 */
	private static int armorBackgroundFor(String name, CustomGlintConfig config) {
		if (name.contains("nether_portal")) {
			return clampPercent(config.netherPortalBackgroundVisibility);
		}

		if (name.contains("end_gateway")) {
			return clampPercent(config.endGatewayBackgroundVisibility);
		}

		return 0;
	}

	private static int itemSpeedFor(String name, CustomGlintConfig config) {
		if (name.contains("nether_portal")) {
			return clampSpeed(config.netherPortalItemGlintSpeed);
		}

		if (name.contains("end_gateway")) {
			return clampSpeed(config.endGatewayItemGlintSpeed);
		}

		return 100;
	}

	/**
	 * Each effect has its own zoom clamp: nether portal values fall in 1..36 with 3 for
	 * non-positive input, end gateway values in 1..3000 with 500.
	 */
	private static int itemZoomFor(String name, CustomGlintConfig config) {
		if (name.contains("nether_portal")) {
			return clampNetherPortalItemZoom(config.netherPortalItemZoom);
		}

		if (name.contains("end_gateway")) {
			return clampZoom(config.endGatewayItemZoom);
		}

		return 100;
	}

	// Depth testing is disabled for bloom layers when VulkanMod is present.
	private static DepthTestFunction bloomDepthTestFunction() {
		return VULKAN_LOADED ? DepthTestFunction.NO_DEPTH_TEST : DepthTestFunction.EQUAL_DEPTH_TEST;
	}

	/**
	 * Example: -5 becomes 0, 150 becomes 100, and 40 stays 40.
	 */
	private static int clampPercent(int value) {
		if (value < 0) {
			return 0;
		}

		if (value > 100) {
			return 100;
		}

		return value;
	}

	/**
	 * Zero or negative values become 500, and values above 3000 are capped. Example: 0 gives 500,
	 * 4000 gives 3000, and 250 stays 250.
	 */
	private static int clampZoom(int value) {
		if (value <= 0) {
			return 500;
		}

		if (value < 1) {
			return 1;
		}

		if (value > 3000) {
			return 3000;
		}

		return value;
	}

	/**
	 * Zero or negative values become 3, and values above 36 become 36; for example, 50 gives 36.
	 */
	private static int clampNetherPortalItemZoom(int value) {
		if (value <= 0) {
			return 3;
		}

		if (value < 1) {
			return 1;
		}

		if (value > 36) {
			return 36;
		}

		return value;
	}

	/**
	 * Caps at 200, so the animation runs at no more than twice the base rate, while 0 stops it.
	 */
	private static int clampSpeed(int value) {
		if (value < 0) {
			return 0;
		}

		if (value > 200) {
			return 200;
		}

		return value;
	}

	private static Object phase(String name) {
		// Reads a static field of the phase class by its named form, then by the name from
		// intermediaryPhaseField. Any failure gives null.
		return staticField(classFor("net.minecraft.client.render.RenderPhase", "net.minecraft.class_4668"), name, intermediaryPhaseField(name));
	}

	// Maps named RenderPhase fields to their intermediary names.
	private static String intermediaryPhaseField(String name) {
		return switch (name) {
			case "ENABLE_LIGHTMAP" -> "field_21383";
			case "ENABLE_OVERLAY_COLOR" -> "field_21385";
			case "GLINT_TEXTURING" -> "field_21381";
			case "ENTITY_GLINT_TEXTURING" -> "field_21382";
			case "ARMOR_ENTITY_GLINT_TEXTURING" -> "field_58053";
			case "VIEW_OFFSET_Z_LAYERING" -> "field_22241";
			case "ITEM_ENTITY_TARGET" -> "field_25643";
			// Names without a mapping fall back to themselves, so both lookups try the same name.
			default -> name;
		};
	}

	private static Object staticField(Class<?> type, String namedField, String intermediaryField) {
		if (type == null) {
			return null;
		}

		// A field whose value is null is treated as missing and triggers the intermediary lookup.
		Object value = field(type, namedField);
		return value == null ? field(type, intermediaryField) : value;
	}

	private static Object field(Class<?> type, String fieldName) {
		try {
			// Public fields, including inherited ones, are tried first; the class's own declared
			// fields, which reach non-public ones, come second.
			Field field = type.getField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		} catch (Throwable ignored) {
		}

		try {
			Field field = type.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static Method findOneArgMethod(Class<?> type, String namedMethod, String intermediaryMethod, Class<?> valueType) {
		// Public methods, including inherited ones, are searched first, then the class's own
		// declared methods. The first match on name and parameter type wins.
		for (Method method : type.getMethods()) {
			if ((method.getName().equals(namedMethod) || method.getName().equals(intermediaryMethod))
					&& method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isAssignableFrom(valueType)) {
				method.setAccessible(true);
				return method;
			}
		}

		for (Method method : type.getDeclaredMethods()) {
			if ((method.getName().equals(namedMethod) || method.getName().equals(intermediaryMethod))
					&& method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isAssignableFrom(valueType)) {
				method.setAccessible(true);
				return method;
			}
		}

		return null;
	}

	private static Object invokeStatic(Class<?> type, String namedMethod, String intermediaryMethod, Object... args) {
		if (type == null) {
			return null;
		}

		// Only static methods whose parameter count and types fit the arguments are tried. A
		// failing invocation moves on to the next candidate, and no match gives null.
		for (Method method : type.getMethods()) {
			if ((method.getName().equals(namedMethod) || method.getName().equals(intermediaryMethod))
					&& method.getParameterCount() == args.length
					&& Modifier.isStatic(method.getModifiers())
					&& parametersMatch(method.getParameterTypes(), args)) {
				try {
					method.setAccessible(true);
					return method.invoke(null, args);
				} catch (Throwable ignored) {
				}
			}
		}

		return null;
	}

	private static boolean parametersMatch(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}

		for (int i = 0; i < types.length; i++) {
			// A null argument matches any parameter type. isInstance is false for primitive
			// classes, so a non-null argument never matches a primitive parameter.
			if (args[i] == null) {
				continue;
			}

			if (!types[i].isInstance(args[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Tries the named class first, then the intermediary one; if neither loads, the result is
	 * null.
	 */
	private static Class<?> classFor(String namedName, String intermediaryName) {
		try {
			return Class.forName(namedName);
		} catch (Throwable ignored) {
		}

		try {
			return Class.forName(intermediaryName);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static class_1921 callStaticRenderLayer(Class<?> type, String namedMethod, String intermediaryMethod, Object... args) {
		Object value = invokeStatic(type, namedMethod, intermediaryMethod, args);
		// Any result that is not a class_1921, including null, becomes null.
		return value instanceof class_1921 renderLayer ? renderLayer : null;
	}

	private static class_1921 callStaticRenderLayer(String namedClass, String intermediaryClass, String namedMethod, String intermediaryMethod, Object... args) {
		Class<?> type = classFor(namedClass, intermediaryClass);
		return callStaticRenderLayer(type, namedMethod, intermediaryMethod, args);
	}
}
