/*
 * Adds a bloom glow to glint, end gateway and nether portal effects by giving each effect its own
 * offscreen target, in normal, dropped-item and reduced-quality LOW variants, then blurring those
 * masks and adding them onto the main target. Render code gets a target through the reflectively
 * built target objects, whose supplier calls getTargetFramebuffer to allocate the target, clear it
 * and mark its channel dirty. beginFrame resets the per-frame flags and clears the targets. render
 * turns each dirty channel into a half-resolution mask in bloomFramebufferA, ping-pong blurs it
 * with bloomFramebufferB and composites it, and endFrame clears whatever stayed dirty. All state
 * is static and shared, and the flag arrays are indexed by Channel ordinal. When vulkanmod is
 * loaded, clears use a shader, masks are taken against a scene copy, and window changes pause
 * bloom for a cooldown of frames.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Supplier;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10799;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6367;

/**
 * Static-only holder: the private constructor blocks instances, so every method works on the
 * shared static fields below.
 */
public final class CustomGlintLegacyBloomPostProcessor {
	/**
	 * Each target object is built once at class load by createTarget and wraps a supplier for one
	 * Channel; it is null when the reflective construction fails, so the public getters below can
	 * return null.
	 */
	private static final Object GLINT_TARGET = createTarget("customglint_glint_bloom", Channel.GLINT);
	private static final Object END_GATEWAY_TARGET = createTarget("customglint_end_gateway_bloom", Channel.END_GATEWAY);
	private static final Object NETHER_PORTAL_TARGET = createTarget("customglint_nether_portal_bloom", Channel.NETHER_PORTAL);
	private static final Object DROPPED_GLINT_TARGET = createTarget("customglint_dropped_glint_bloom", Channel.DROPPED_GLINT);
	private static final Object DROPPED_END_GATEWAY_TARGET = createTarget("customglint_dropped_end_gateway_bloom", Channel.DROPPED_END_GATEWAY);
	private static final Object DROPPED_NETHER_PORTAL_TARGET = createTarget("customglint_dropped_nether_portal_bloom", Channel.DROPPED_NETHER_PORTAL);
	private static final Object LOW_GLINT_TARGET = createTarget("customglint_low_glint_bloom", Channel.LOW_GLINT);
	private static final Object LOW_END_GATEWAY_TARGET = createTarget("customglint_low_end_gateway_bloom", Channel.LOW_END_GATEWAY);
	private static final Object LOW_NETHER_PORTAL_TARGET = createTarget("customglint_low_nether_portal_bloom", Channel.LOW_NETHER_PORTAL);
	private static final Object LOW_DROPPED_GLINT_TARGET = createTarget("customglint_low_dropped_glint_bloom", Channel.LOW_DROPPED_GLINT);
	private static final Object LOW_DROPPED_END_GATEWAY_TARGET = createTarget("customglint_low_dropped_end_gateway_bloom", Channel.LOW_DROPPED_END_GATEWAY);
	private static final Object LOW_DROPPED_NETHER_PORTAL_TARGET = createTarget("customglint_low_dropped_nether_portal_bloom", Channel.LOW_DROPPED_NETHER_PORTAL);

	/**
	 * Blur pipelines cached per direction, radius and blur percent; both numbers derive from
	 * spread clamped to 1..100, so the map holds at most 200 entries.
	 */
	private static final Map<BlurKey, RenderPipeline> BLUR_PIPELINES = new HashMap<>();
	private static final Map<KawaseKey, RenderPipeline> KAWASE_PIPELINES = new HashMap<>();
	/**
	 * Read once at class load; when true the code takes the shader clear, scene-copy mask and
	 * resize-cooldown paths, and channel targets are created without depth.
	 */
	private static final boolean VULKAN_LOADED = FabricLoader.getInstance().isModLoaded("vulkanmod");
	private static final int CHANNEL_COUNT = Channel.values().length;
	/**
	 * Per-channel flags indexed by Channel.ordinal(): dirty means the target was handed out for
	 * drawing this frame and has not been bloomed or cleared since.
	 */
	private static final boolean[] dirtyChannels = new boolean[CHANNEL_COUNT];
	/**
	 * True once the channel's target has been cleared for the current frame, so
	 * prepareChannelTarget clears it at most once until resetChannel or resetFrameState drops the
	 * flag.
	 */
	private static final boolean[] clearedChannels = new boolean[CHANNEL_COUNT];
	/**
	 * True once method_29329 has been called with the main target for this channel in the current
	 * frame; it is only set when Vulkan is not loaded.
	 */
	private static final boolean[] depthCopiedChannels = new boolean[CHANNEL_COUNT];
	/**
	 * Pipelines built lazily by their getters on first use and kept for the life of the class.
	 */
	private static RenderPipeline vulkanMaskPipeline;
	private static RenderPipeline vulkanAdditiveMaskPipeline;
	private static RenderPipeline bloomAdditiveCopyPipeline;
	private static RenderPipeline vulkanClearPipeline;
	/**
	 * Composite pipelines keyed by intensity after clamping to 0..300, because intensity is baked
	 * into the shader as a define.
	 */
	private static final Map<Integer, RenderPipeline> COMPOSITE_PIPELINES = new HashMap<>();

	/**
	 * Channel targets at full main size, created lazily by ensureChannelTarget and dropped
	 * together by deleteFramebuffers when the size changes or bloom is turned off.
	 */
	private static class_6367 glintFramebuffer;
	private static class_6367 endGatewayFramebuffer;
	private static class_6367 netherPortalFramebuffer;
	private static class_6367 droppedGlintFramebuffer;
	private static class_6367 droppedEndGatewayFramebuffer;
	private static class_6367 droppedNetherPortalFramebuffer;
	private static class_6367 lowGlintFramebuffer;
	private static class_6367 lowEndGatewayFramebuffer;
	private static class_6367 lowNetherPortalFramebuffer;
	private static class_6367 lowDroppedGlintFramebuffer;
	private static class_6367 lowDroppedEndGatewayFramebuffer;
	private static class_6367 lowDroppedNetherPortalFramebuffer;
	/**
	 * Full-size copy of the main target's scene, created only when Vulkan is loaded and sampled by
	 * the Vulkan mask passes.
	 */
	private static class_6367 inputFramebuffer;
	/**
	 * Ping-pong pair at bloom resolution: masks land in A, the blur alternates A to B and back,
	 * and the composite reads A.
	 */
	private static class_6367 bloomFramebufferA;
	private static class_6367 bloomFramebufferB;
	private static class_6367[] kawaseFramebuffers = new class_6367[0];
	/**
	 * Sizes the current buffers were built for; -1 means none, so the next ensureFramebuffers call
	 * always sees a change. drawScreen also uses lastWidth and lastHeight as the scale base for
	 * regions.
	 */
	private static int lastWidth = -1;
	private static int lastHeight = -1;
	private static int lastBloomWidth = -1;
	private static int lastBloomHeight = -1;
	/**
	 * Incremented on every beginFrame call, including calls that return early.
	 */
	private static int frameIndex;
	/**
	 * Frames left before bloom may run again under Vulkan; only beginFrame decrements it.
	 */
	private static int vulkanResizeCooldownFrames;
	/**
	 * Last window framebuffer state seen by updateVulkanResizeState; a width of -1 marks that no
	 * baseline has been recorded yet.
	 */
	private static int lastWindowFramebufferWidth = -1;
	private static int lastWindowFramebufferHeight = -1;
	private static boolean lastWindowFullscreen;
	private static boolean lastWindowMinimized;

	private CustomGlintLegacyBloomPostProcessor() {
	}

	/**
	 * These getters return the objects built at class load and never rebuild them, so a null from
	 * createTarget stays null.
	 */
	public static Object glintTarget() {
		return GLINT_TARGET;
	}

	public static Object endGatewayTarget() {
		return END_GATEWAY_TARGET;
	}

	public static Object netherPortalTarget() {
		return NETHER_PORTAL_TARGET;
	}

	public static Object droppedGlintTarget() {
		return DROPPED_GLINT_TARGET;
	}

	public static Object droppedEndGatewayTarget() {
		return DROPPED_END_GATEWAY_TARGET;
	}

	public static Object droppedNetherPortalTarget() {
		return DROPPED_NETHER_PORTAL_TARGET;
	}

	public static Object lowGlintTarget() {
		return LOW_GLINT_TARGET;
	}

	public static Object lowEndGatewayTarget() {
		return LOW_END_GATEWAY_TARGET;
	}

	public static Object lowNetherPortalTarget() {
		return LOW_NETHER_PORTAL_TARGET;
	}

	public static Object lowDroppedGlintTarget() {
		return LOW_DROPPED_GLINT_TARGET;
	}

	public static Object lowDroppedEndGatewayTarget() {
		return LOW_DROPPED_END_GATEWAY_TARGET;
	}

	public static Object lowDroppedNetherPortalTarget() {
		return LOW_DROPPED_NETHER_PORTAL_TARGET;
	}

	/**
	 * Looks up the target class by its named or intermediary name and calls its (String, Supplier)
	 * constructor. The supplier calls getTargetFramebuffer each time it is invoked, so allocation
	 * and per-frame preparation happen at draw time, not here. A missing class or a failed
	 * construction yields null.
	 */
	private static Object createTarget(String name, Channel channel) {
		Class<?> type = classFor("net.minecraft.client.render.RenderPhase$Target", "net.minecraft.class_4668$class_4678");
		if (type == null) {
			return null;
		}

		try {
			Constructor<?> constructor = type.getConstructor(String.class, Supplier.class);
			return constructor.newInstance(name, (Supplier<class_276>) () -> getTargetFramebuffer(channel));
		} catch (Throwable ignored) {
			return null;
		}
	}

	public static void bootstrap() {
	}

	/**
	 * Exposes the counter that beginFrame advances.
	 */
	public static int currentFrameIndex() {
		return frameIndex;
	}

	public static boolean isBloomCompatible() {
		return true;
	}

	/**
	 * Item glint bloom counts as active when either the main or the dropped-item intensity is
	 * positive, while armor looks only at the main intensity. Both also need isBloomRuntimeReady,
	 * which is false during a Vulkan resize cooldown.
	 */
	public static boolean itemGlintBloomActive(CustomGlintConfig config) {
		return isBloomRuntimeReady() && config.itemGlintBloomEnabled && (config.glintBloomIntensity > 0 || config.glintDroppedItemBloomIntensity > 0);
	}

	public static boolean armorGlintBloomActive(CustomGlintConfig config) {
		return isBloomRuntimeReady() && config.armorGlintBloomEnabled && config.glintBloomIntensity > 0;
	}

	/**
	 * Same pattern for end gateway and nether portal, but each of these also needs the matching
	 * effect flag, not just the bloom flag.
	 */
	public static boolean itemEndGatewayBloomActive(CustomGlintConfig config) {
		return isBloomRuntimeReady() && config.itemEndGatewayEffectEnabled && config.itemEndGatewayBloomEnabled && (config.endGatewayBloomIntensity > 0 || config.endGatewayDroppedItemBloomIntensity > 0);
	}

	public static boolean armorEndGatewayBloomActive(CustomGlintConfig config) {
		return isBloomRuntimeReady() && config.armorEndGatewayEffectEnabled && config.armorEndGatewayBloomEnabled && config.endGatewayBloomIntensity > 0;
	}

	public static boolean itemNetherPortalBloomActive(CustomGlintConfig config) {
		return isBloomRuntimeReady() && config.itemNetherPortalEffectEnabled && config.itemNetherPortalBloomEnabled && (config.netherPortalBloomIntensity > 0 || config.netherPortalDroppedItemBloomIntensity > 0);
	}

	public static boolean armorNetherPortalBloomActive(CustomGlintConfig config) {
		return isBloomRuntimeReady() && config.armorNetherPortalEffectEnabled && config.armorNetherPortalBloomEnabled && config.netherPortalBloomIntensity > 0;
	}

	/**
	 * Starts a frame: bumps the counter and forgets last frame's dirty, cleared and depth flags.
	 * When bloom can run, it then sizes the buffers and clears every channel target up front, so
	 * draws this frame start from empty targets.
	 */
	public static void beginFrame() {
		frameIndex++;
		CustomGlintRenderContext.beginFrame(frameIndex);
		resetFrameState();

		class_310 client = class_310.method_1551();
		// Runs before the cooldown check, so a window change seen here starts a new 40-frame
		// cooldown at once.
		updateVulkanResizeState(client);
		// While cooling down under Vulkan, only the counter is decremented; a cooldown of 40 lets
		// bloom resume after 40 beginFrame calls with no further window changes.
		if (VULKAN_LOADED && vulkanResizeCooldownFrames > 0) {
			vulkanResizeCooldownFrames--;
			return;
		}
		if (!isBloomRuntimeReady()) {
			return;
		}

		// field_1687 must be non-null as well as the client, otherwise the frame does no bloom
		// setup.
		if (client == null || client.field_1687 == null) {
			return;
		}

		CustomGlintConfig config = CustomGlintConfigManager.get();
		// With every bloom option off or at zero intensity, existing buffers are dropped through
		// close instead of being kept allocated.
		if (!isAnyBloomActive(config)) {
			clearExistingTargets();
			return;
		}

		RenderSystem.assertOnRenderThread();
		class_276 mainFramebuffer = client.method_1522();
		// Without a method_30277 value on the main target there is nothing to size the buffers
		// against.
		if (mainFramebuffer == null || mainFramebuffer.method_30277() == null) {
			return;
		}

		int width = mainFramebuffer.field_1482;
		int height = mainFramebuffer.field_1481;
		if (width <= 0 || height <= 0) {
			return;
		}
		// Under Vulkan, a new main size with buffers already allocated is not reallocated in
		// place; it starts a cooldown, which also closes every buffer.
		if (isVulkanFramebufferResize(width, height)) {
			beginVulkanResizeCooldown();
			return;
		}

		// With divisor 2, a 1920x1080 main target gives 960x540 bloom buffers; Math.max keeps a
		// 1-pixel main target at 1x1 instead of 0.
		int bloomDivisor = bloomResolutionDivisor(config);
		int bloomWidth = Math.max(1, width / bloomDivisor);
		int bloomHeight = Math.max(1, height / bloomDivisor);
		ensureFramebuffers(width, height, bloomWidth, bloomHeight);
		// Creating the enabled channel targets here, before clearAllTargets, means they get this
		// frame's up-front clear instead of a lazy clear on first draw.
		ensureActiveChannelTargets(config, width, height);

		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// clearAllTargets returns at once under Vulkan, and markExistingChannelTargetsCleared then
		// leaves every cleared flag false, so the first draw into each target clears it with a
		// shader instead.
		clearAllTargets(encoder);
		markExistingChannelTargetsCleared();
	}

	/**
	 * Clears any channel target still marked dirty, so a mask that was drawn but never bloomed,
	 * for example because render returned early, does not carry over into the next frame.
	 */
	public static void endFrame() {
		updateVulkanResizeState(class_310.method_1551());
		if (!isBloomRuntimeReady()) {
			return;
		}

		class_310 client = class_310.method_1551();
		if (client == null || client.field_1687 == null) {
			return;
		}

		// No command encoder is created when no channel was drawn into.
		if (!hasDirtyChannels()) {
			return;
		}

		RenderSystem.assertOnRenderThread();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		clearDirtyTargets(encoder);
	}

	/**
	 * Runs bloom for every channel drawn into this frame. It decides which channels qualify,
	 * builds a BloomChannel for each with its intensity, spread and quality, then blurs and
	 * composites each one, or each group with equal settings, onto the main target. Channels that
	 * do not qualify stay dirty and are cleared at the end.
	 */
	public static void render() {
		updateVulkanResizeState(class_310.method_1551());
		if (!isBloomRuntimeReady()) {
			return;
		}

		class_310 client = class_310.method_1551();
		if (client == null || client.field_1687 == null) {
			return;
		}

		CustomGlintConfig config = CustomGlintConfigManager.get();
		if (!isAnyBloomActive(config)) {
			clearExistingTargets();
			return;
		}

		RenderSystem.assertOnRenderThread();
		class_276 mainFramebuffer = client.method_1522();
		// The main target also needs its method_71639 view here, because the composite renders
		// into it.
		if (mainFramebuffer == null || mainFramebuffer.method_30277() == null || mainFramebuffer.method_71639() == null) {
			return;
		}

		int width = mainFramebuffer.field_1482;
		int height = mainFramebuffer.field_1481;
		if (width <= 0 || height <= 0) {
			return;
		}

		int bloomDivisor = bloomResolutionDivisor(config);
		int bloomWidth = Math.max(1, width / bloomDivisor);
		int bloomHeight = Math.max(1, height / bloomDivisor);
		ensureFramebuffers(width, height, bloomWidth, bloomHeight);
		// Stops if either bloom buffer, or under Vulkan the scene copy, could not be obtained.
		if (!hasPostFramebuffers()) {
			return;
		}

		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// Each check requires the channel's dirty flag, so a channel nothing drew into this frame
		// is skipped even when its bloom is enabled.
		boolean processGlint = shouldProcessGlint(config);
		boolean processDroppedGlint = shouldProcessDroppedGlint(config);
		boolean processEndGateway = shouldProcessEndGateway(config);
		boolean processDroppedEndGateway = shouldProcessDroppedEndGateway(config);
		boolean processNetherPortal = shouldProcessNetherPortal(config);
		boolean processDroppedNetherPortal = shouldProcessDroppedNetherPortal(config);
		boolean processLowGlint = shouldProcessLowGlint(config);
		boolean processLowDroppedGlint = shouldProcessLowDroppedGlint(config);
		boolean processLowEndGateway = shouldProcessLowEndGateway(config);
		boolean processLowDroppedEndGateway = shouldProcessLowDroppedEndGateway(config);
		boolean processLowNetherPortal = shouldProcessLowNetherPortal(config);
		boolean processLowDroppedNetherPortal = shouldProcessLowDroppedNetherPortal(config);
		boolean processAny = processGlint
				|| processDroppedGlint
				|| processEndGateway
				|| processDroppedEndGateway
				|| processNetherPortal
				|| processDroppedNetherPortal
				|| processLowGlint
				|| processLowDroppedGlint
				|| processLowEndGateway
				|| processLowDroppedEndGateway
				|| processLowNetherPortal
				|| processLowDroppedNetherPortal;
		// With no channel to process, dirty targets are still cleared so their contents do not
		// reach next frame's masks.
		if (!processAny) {
			clearDirtyTargets(encoder);
			return;
		}
		// Under Vulkan the main pass is first bound as a texture, then the scene is copied into
		// inputFramebuffer for the mask shader. The || short-circuits, so the copy is not
		// attempted if binding fails, and either failure abandons bloom for this frame after
		// clearing the dirty targets.
		if (VULKAN_LOADED && (!bindVulkanMainPassAsTexture() || !copyMainFramebuffer(encoder, mainFramebuffer))) {
			clearDirtyTargets(encoder);
			clearPostFramebuffers(encoder);
			return;
		}

		// List order sets the composite order; every channel is added onto the main target with
		// additive blending.
		List<BloomChannel> channels = new ArrayList<>(CHANNEL_COUNT);
		if (processGlint) {
			channels.add(new BloomChannel(Channel.GLINT, glintFramebuffer, config.glintBloomIntensity, config.glintBloomSpread, config.glintBloomQuality));
		}
		if (processDroppedGlint) {
			channels.add(new BloomChannel(Channel.DROPPED_GLINT, droppedGlintFramebuffer, config.glintDroppedItemBloomIntensity, config.glintDroppedItemBloomSpread, config.glintBloomQuality));
		}
		if (processEndGateway) {
			channels.add(new BloomChannel(Channel.END_GATEWAY, endGatewayFramebuffer, config.endGatewayBloomIntensity, config.endGatewayBloomSpread, config.endGatewayBloomQuality));
		}
		if (processDroppedEndGateway) {
			channels.add(new BloomChannel(Channel.DROPPED_END_GATEWAY, droppedEndGatewayFramebuffer, config.endGatewayDroppedItemBloomIntensity, config.endGatewayDroppedItemBloomSpread, config.endGatewayBloomQuality));
		}
		if (processNetherPortal) {
			channels.add(new BloomChannel(Channel.NETHER_PORTAL, netherPortalFramebuffer, config.netherPortalBloomIntensity, config.netherPortalBloomSpread, config.netherPortalBloomQuality));
		}
		if (processDroppedNetherPortal) {
			channels.add(new BloomChannel(Channel.DROPPED_NETHER_PORTAL, droppedNetherPortalFramebuffer, config.netherPortalDroppedItemBloomIntensity, config.netherPortalDroppedItemBloomSpread, config.netherPortalBloomQuality));
		}
		// LOW channels reuse the normal intensity and spread but take their quality from
		// armorQuality or droppedItemQuality, which is either the override or a reduced quality.
		if (processLowGlint) {
			channels.add(new BloomChannel(Channel.LOW_GLINT, lowGlintFramebuffer, config.glintBloomIntensity, config.glintBloomSpread, armorQuality(config, config.glintBloomQuality)));
		}
		if (processLowDroppedGlint) {
			channels.add(new BloomChannel(Channel.LOW_DROPPED_GLINT, lowDroppedGlintFramebuffer, config.glintDroppedItemBloomIntensity, config.glintDroppedItemBloomSpread, droppedItemQuality(config, config.glintBloomQuality)));
		}
		if (processLowEndGateway) {
			channels.add(new BloomChannel(Channel.LOW_END_GATEWAY, lowEndGatewayFramebuffer, config.endGatewayBloomIntensity, config.endGatewayBloomSpread, armorQuality(config, config.endGatewayBloomQuality)));
		}
		if (processLowDroppedEndGateway) {
			channels.add(new BloomChannel(Channel.LOW_DROPPED_END_GATEWAY, lowDroppedEndGatewayFramebuffer, config.endGatewayDroppedItemBloomIntensity, config.endGatewayDroppedItemBloomSpread, droppedItemQuality(config, config.endGatewayBloomQuality)));
		}
		if (processLowNetherPortal) {
			channels.add(new BloomChannel(Channel.LOW_NETHER_PORTAL, lowNetherPortalFramebuffer, config.netherPortalBloomIntensity, config.netherPortalBloomSpread, armorQuality(config, config.netherPortalBloomQuality)));
		}
		if (processLowDroppedNetherPortal) {
			channels.add(new BloomChannel(Channel.LOW_DROPPED_NETHER_PORTAL, lowDroppedNetherPortalFramebuffer, config.netherPortalDroppedItemBloomIntensity, config.netherPortalDroppedItemBloomSpread, droppedItemQuality(config, config.netherPortalBloomQuality)));
		}

		// Batching merges channels whose intensity, spread and quality match into one blur and one
		// composite; without it each channel pays for its own mask copy, blur and composite.
		if (config.optimizedBloomBatchingEnabled) {
			processChannelsBatched(encoder, mainFramebuffer, channels);
		} else {
			for (BloomChannel channel : channels) {
				processChannel(encoder, mainFramebuffer, channel.channel(), channel.sourceFramebuffer(), channel.intensity(), channel.spread(), channel.quality());
			}
		}
		// Processed channels were already reset by resetChannel, so this clears only targets whose
		// processing was skipped or whose mask copy failed.
		clearDirtyTargets(encoder);
		clearPostFramebuffers(encoder);
	}

	/**
	 * Deletes every buffer and forgets the recorded sizes, so the next ensureFramebuffers call
	 * rebuilds from scratch.
	 */
	public static void close() {
		deleteFramebuffers();
		lastWidth = -1;
		lastHeight = -1;
		lastBloomWidth = -1;
		lastBloomHeight = -1;
	}

	/**
	 * Math.max means a new request never shortens a cooldown already running, and close drops
	 * every buffer so none built at the old size survive into the cooldown.
	 */
	public static void beginVulkanResizeCooldown() {
		if (!VULKAN_LOADED) {
			return;
		}
		vulkanResizeCooldownFrames = Math.max(vulkanResizeCooldownFrames, 40);
		close();
	}

	/**
	 * Closes only when something is allocated, so calling this every frame with bloom off does
	 * work just once.
	 */
	private static void clearExistingTargets() {
		if (!hasAnyFramebuffers()) {
			return;
		}

		RenderSystem.assertOnRenderThread();
		close();
	}

	/**
	 * Mirrors the process checks in render. The shared GLINT, END_GATEWAY and NETHER_PORTAL
	 * targets are made when either item or armor bloom is on, DROPPED ones only for item bloom,
	 * and LOW ones only when the matching quality override is enabled. Intensity is not checked
	 * here.
	 */
	private static void ensureActiveChannelTargets(CustomGlintConfig config, int width, int height) {
		if (config.itemGlintBloomEnabled || config.armorGlintBloomEnabled) {
			ensureChannelTarget(Channel.GLINT, width, height);
		}
		if (config.itemGlintBloomEnabled) {
			ensureChannelTarget(Channel.DROPPED_GLINT, width, height);
		}
		if (config.armorGlintBloomEnabled && config.armorBloomQualityOverrideEnabled) {
			ensureChannelTarget(Channel.LOW_GLINT, width, height);
		}
		if (config.itemGlintBloomEnabled && config.droppedItemBloomQualityOverrideEnabled) {
			ensureChannelTarget(Channel.LOW_DROPPED_GLINT, width, height);
		}
		if ((config.itemEndGatewayEffectEnabled && config.itemEndGatewayBloomEnabled)
				|| (config.armorEndGatewayEffectEnabled && config.armorEndGatewayBloomEnabled)) {
			ensureChannelTarget(Channel.END_GATEWAY, width, height);
		}
		if (config.itemEndGatewayEffectEnabled && config.itemEndGatewayBloomEnabled) {
			ensureChannelTarget(Channel.DROPPED_END_GATEWAY, width, height);
		}
		if (config.armorEndGatewayEffectEnabled && config.armorEndGatewayBloomEnabled && config.armorBloomQualityOverrideEnabled) {
			ensureChannelTarget(Channel.LOW_END_GATEWAY, width, height);
		}
		if (config.itemEndGatewayEffectEnabled && config.itemEndGatewayBloomEnabled && config.droppedItemBloomQualityOverrideEnabled) {
			ensureChannelTarget(Channel.LOW_DROPPED_END_GATEWAY, width, height);
		}
		if ((config.itemNetherPortalEffectEnabled && config.itemNetherPortalBloomEnabled)
				|| (config.armorNetherPortalEffectEnabled && config.armorNetherPortalBloomEnabled)) {
			ensureChannelTarget(Channel.NETHER_PORTAL, width, height);
		}
		if (config.itemNetherPortalEffectEnabled && config.itemNetherPortalBloomEnabled) {
			ensureChannelTarget(Channel.DROPPED_NETHER_PORTAL, width, height);
		}
		if (config.armorNetherPortalEffectEnabled && config.armorNetherPortalBloomEnabled && config.armorBloomQualityOverrideEnabled) {
			ensureChannelTarget(Channel.LOW_NETHER_PORTAL, width, height);
		}
		if (config.itemNetherPortalEffectEnabled && config.itemNetherPortalBloomEnabled && config.droppedItemBloomQualityOverrideEnabled) {
			ensureChannelTarget(Channel.LOW_DROPPED_NETHER_PORTAL, width, height);
		}
	}

	/**
	 * Without Vulkan, beginFrame has just cleared every existing target, so those are marked
	 * cleared, while targets not yet created stay false and are cleared when first handed out.
	 * Under Vulkan nothing was cleared, so every flag is false.
	 */
	private static void markExistingChannelTargetsCleared() {
		for (Channel channel : Channel.values()) {
			int index = channel.ordinal();
			clearedChannels[index] = !VULKAN_LOADED && targetFor(channel) != null;
			depthCopiedChannels[index] = false;
		}
	}

	/**
	 * Clears each channel target and the bloom pair; clearFramebuffer skips null ones, so targets
	 * never created cost nothing.
	 */
	private static void clearAllTargets(CommandEncoder encoder) {
		if (VULKAN_LOADED) return;
		clearFramebuffer(encoder, glintFramebuffer);
		clearFramebuffer(encoder, endGatewayFramebuffer);
		clearFramebuffer(encoder, netherPortalFramebuffer);
		clearFramebuffer(encoder, droppedGlintFramebuffer);
		clearFramebuffer(encoder, droppedEndGatewayFramebuffer);
		clearFramebuffer(encoder, droppedNetherPortalFramebuffer);
		clearFramebuffer(encoder, lowGlintFramebuffer);
		clearFramebuffer(encoder, lowEndGatewayFramebuffer);
		clearFramebuffer(encoder, lowNetherPortalFramebuffer);
		clearFramebuffer(encoder, lowDroppedGlintFramebuffer);
		clearFramebuffer(encoder, lowDroppedEndGatewayFramebuffer);
		clearFramebuffer(encoder, lowDroppedNetherPortalFramebuffer);
		if (!VULKAN_LOADED) {
			clearFramebuffer(encoder, bloomFramebufferA);
			clearFramebuffer(encoder, bloomFramebufferB);
		}
		clearFramebuffer(encoder, inputFramebuffer);
	}

	/**
	 * Clears and resets only the channels still marked dirty; resetChannel also drops the cleared
	 * flag, so a later draw this frame clears the target again first.
	 */
	private static void clearDirtyTargets(CommandEncoder encoder) {
		for (Channel channel : Channel.values()) {
			if (dirtyChannels[channel.ordinal()]) {
				clearChannelTarget(encoder, channel);
			}
		}
	}

	private static void clearChannelTarget(CommandEncoder encoder, Channel channel) {
		clearFramebuffer(encoder, targetFor(channel));
		resetChannel(channel);
	}

	private static void clearPostFramebuffers(CommandEncoder encoder) {
	}

	/**
	 * Without Vulkan the color is cleared to 0 and, when method_30278 is present, the depth is
	 * cleared to 1.0 in the same call. Under Vulkan a clear shader is drawn instead, and during a
	 * resize cooldown nothing happens.
	 */
	private static void clearFramebuffer(CommandEncoder encoder, class_276 framebuffer) {
		if (framebuffer == null || framebuffer.method_30277() == null) {
			return;
		}
		if (VULKAN_LOADED && vulkanResizeCooldownFrames > 0) {
			return;
		}
		if (VULKAN_LOADED) {
			clearFramebufferWithShader(encoder, framebuffer);
		} else if (framebuffer.method_30278() != null) {
			encoder.clearColorAndDepthTextures(framebuffer.method_30277(), 0, framebuffer.method_30278(), 1.0D);
		} else {
			encoder.clearColorTexture(framebuffer.method_30277(), 0);
		}
	}

	/**
	 * Blooms one channel: copies its target into bloomFramebufferA, masked against the scene copy
	 * under Vulkan, then blurs, composites onto the main target and resets the channel's flags. If
	 * the copy fails, the channel stays dirty and clearDirtyTargets clears it later.
	 */
	private static void processChannel(
			CommandEncoder encoder,
			class_276 mainFramebuffer,
			Channel channel,
			class_6367 sourceFramebuffer,
			int intensity,
			int spread,
			int quality
	) {
		if (sourceFramebuffer == null
				|| sourceFramebuffer.method_71639() == null
				|| bloomFramebufferA == null
				|| bloomFramebufferB == null) {
			return;
		}

		boolean copied = VULKAN_LOADED
				? copyVulkanMaskedToBloom(encoder, sourceFramebuffer)
				: copyMaskToBloom(encoder, sourceFramebuffer);
		if (!copied) {
			return;
		}

		blurAndComposite(encoder, mainFramebuffer, intensity, spread, quality);
		resetChannel(channel);
	}

	/**
	 * Groups channels by BloomSettings, using the record's value equality, and a LinkedHashMap
	 * keeps the first-seen order for the composites. Groups of one go through processChannel with
	 * their unclamped quality; larger groups go through processChannelGroup with the key's
	 * settings.
	 */
	private static void processChannelsBatched(CommandEncoder encoder, class_276 mainFramebuffer, List<BloomChannel> channels) {
		if (channels.isEmpty()) return;
		Map<BloomSettings, List<BloomChannel>> groups = new LinkedHashMap<>();

		for (BloomChannel channel : channels) {
			// Channels without a target view are dropped here, before any processing, so they stay
			// dirty and are cleared later.
			if (channel.sourceFramebuffer() == null || channel.sourceFramebuffer().method_71639() == null) {
				continue;
			}
			// Quality is clamped to 0..4 in the key, so quality 7 and quality 4 fall into one
			// group. For example, GLINT and DROPPED_GLINT both at intensity 100, spread 50 and
			// quality 3 share one key and cost one blur and one composite instead of two.
			BloomSettings settings = new BloomSettings(channel.intensity(), channel.spread(), clamp(channel.quality(), 0, 4));
			groups.computeIfAbsent(settings, ignored -> new ArrayList<>()).add(channel);
		}

		for (Map.Entry<BloomSettings, List<BloomChannel>> entry : groups.entrySet()) {
			List<BloomChannel> group = entry.getValue();
			if (group.size() == 1) {
				BloomChannel channel = group.get(0);
				processChannel(encoder, mainFramebuffer, channel.channel(), channel.sourceFramebuffer(), channel.intensity(), channel.spread(), channel.quality());
				continue;
			}
			processChannelGroup(encoder, mainFramebuffer, entry.getKey(), group);
		}
	}

	/**
	 * The first channel whose copy succeeds overwrites bloomFramebufferA, and each later one is
	 * added on top with an additive-blend pipeline, so the masks sum before a single blur and
	 * composite. If no copy succeeds, nothing is composited and the flags stay set; otherwise
	 * every channel in the group is reset, including any whose add returned false.
	 */
	private static void processChannelGroup(
			CommandEncoder encoder,
			class_276 mainFramebuffer,
			BloomSettings settings,
			List<BloomChannel> channels
	) {
		boolean copied = false;
		for (BloomChannel channel : channels) {
			boolean currentCopied = copied
					? (VULKAN_LOADED ? addVulkanMaskedToBloom(encoder, channel.sourceFramebuffer()) : addMaskToBloom(encoder, channel.sourceFramebuffer()))
					: (VULKAN_LOADED ? copyVulkanMaskedToBloom(encoder, channel.sourceFramebuffer()) : copyMaskToBloom(encoder, channel.sourceFramebuffer()));
			if (currentCopied) {
				copied = true;
			}
		}
		if (!copied) {
			return;
		}

		blurAndComposite(encoder, mainFramebuffer, settings.intensity(), settings.spread(), settings.quality());
		for (BloomChannel channel : channels) {
			resetChannel(channel.channel());
		}
	}

	private static void blurAndComposite(CommandEncoder encoder, class_276 mainFramebuffer, int intensity, int spread, int quality) {
		gaussianBlur(encoder, spread, quality);
		composite(encoder, mainFramebuffer, intensity, spread, quality);
	}

	/**
	 * Each pass is a horizontal blur from A into B followed by a vertical blur from B back into A,
	 * so the result always ends in A, where composite reads it. Quality 3 gives three passes, six
	 * render passes in all; quality 0 or below gives none, and the raw mask is composited.
	 */
	private static void gaussianBlur(CommandEncoder encoder, int spread, int quality) {
		int passes = clamp(quality, 0, 4);
		for (int i = 0; i < passes; i++) {
			blur(encoder, true, spread, quality);
			blur(encoder, false, spread, quality);
		}
	}

	private static void dualKawaseBlur(CommandEncoder encoder, int spread, int quality) {
		if (bloomFramebufferA == null || bloomFramebufferB == null) {
			return;
		}

		int levels = clamp(quality <= 1 ? 1 : 2, 1, 2);
		ensureKawaseFramebuffers(levels);
		if (kawaseFramebuffers.length == 0 || kawaseFramebuffers[0] == null || kawaseFramebuffers[0].method_71639() == null) {
			gaussianBlur(encoder, spread, Math.max(1, Math.min(quality, 2)));
			return;
		}

		class_6367 input = bloomFramebufferA;
		for (int i = 0; i < levels; i++) {
			class_6367 output = kawaseFramebuffers[i];
			if (output == null || output.method_71639() == null || input == null || input.method_71639() == null) {
				return;
			}
			kawasePass(encoder, input, output, spread, i, false, quality);
			input = output;
		}

		for (int i = levels - 2; i >= 0; i--) {
			class_6367 output = i == 0 ? bloomFramebufferB : kawaseFramebuffers[i - 1];
			if (output == null || output.method_71639() == null || input == null || input.method_71639() == null) {
				return;
			}
			kawasePass(encoder, input, output, spread, i, true, quality);
			input = output;
		}

		if (input != bloomFramebufferA) {
			copyBloomTexture(encoder, input, bloomFramebufferA, spread, quality);
		}
	}

	/**
	 * Draws three vertices with the clear pipeline into the target's method_71639 view;
	 * clearFramebuffer uses it instead of the encoder clears when Vulkan is loaded.
	 */
	private static void clearFramebufferWithShader(CommandEncoder encoder, class_276 framebuffer) {
		if (framebuffer.method_71639() == null) {
			return;
		}

		try (RenderPass pass = encoder.createRenderPass(
				() -> "Custom Glint Bloom Shader Clear",
				framebuffer.method_71639(),
				OptionalInt.empty()
		)) {
			pass.setPipeline(getVulkanClearPipeline());
			RenderSystem.bindDefaultUniforms(pass);
			pass.draw(0, 3);
		}
	}

	/**
	 * Draws the full-size channel target into the smaller bloomFramebufferA with linear filtering,
	 * so the copy also downsamples. Returns false without drawing when either side is missing.
	 */
	private static boolean copyMaskToBloom(CommandEncoder encoder, class_276 sourceFramebuffer) {
		if (bloomFramebufferA == null
				|| bloomFramebufferA.method_71639() == null
				|| sourceFramebuffer == null
				|| sourceFramebuffer.method_71639() == null) {
			return false;
		}

		try (RenderPass pass = encoder.createRenderPass(
				() -> "Custom Glint Bloom Copy",
				bloomFramebufferA.method_71639(),
				OptionalInt.empty()
		)) {
			pass.setPipeline(class_10799.field_56840);
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "InSampler", sourceFramebuffer.method_71639(), FilterMode.LINEAR);
			drawScreen(pass, bloomFramebufferA, 0, 1, false);
		}
		return true;
	}

	/**
	 * Same copy for Vulkan, but the shader samples both the channel mask and the scene copy, so
	 * copyMainFramebuffer must already have run in the same render call.
	 */
	private static boolean copyVulkanMaskedToBloom(CommandEncoder encoder, class_276 sourceFramebuffer) {
		if (inputFramebuffer == null
				|| inputFramebuffer.method_71639() == null
				|| bloomFramebufferA == null
				|| bloomFramebufferA.method_71639() == null
				|| sourceFramebuffer == null
				|| sourceFramebuffer.method_71639() == null) {
			return false;
		}

		try (RenderPass pass = encoder.createRenderPass(
				() -> "Custom Glint Vulkan Bloom Mask",
				bloomFramebufferA.method_71639(),
				OptionalInt.empty()
		)) {
			pass.setPipeline(getVulkanMaskPipeline());
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "MaskSampler", sourceFramebuffer.method_71639(), FilterMode.LINEAR);
			bindPassTexture(pass, "SceneSampler", inputFramebuffer.method_71639(), FilterMode.LINEAR);
			drawScreen(pass, bloomFramebufferA, 0, 1, false);
		}
		return true;
	}

	/**
	 * Like copyMaskToBloom, but with additive blending, so the mask is added onto what A already
	 * holds; used for the second and later channels of a group.
	 */
	private static boolean addMaskToBloom(CommandEncoder encoder, class_276 sourceFramebuffer) {
		if (bloomFramebufferA == null
				|| bloomFramebufferA.method_71639() == null
				|| sourceFramebuffer == null
				|| sourceFramebuffer.method_71639() == null) {
			return false;
		}

		try (RenderPass pass = encoder.createRenderPass(
				() -> "Custom Glint Bloom Add Mask",
				bloomFramebufferA.method_71639(),
				OptionalInt.empty()
		)) {
			pass.setPipeline(getBloomAdditiveCopyPipeline());
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "InSampler", sourceFramebuffer.method_71639(), FilterMode.LINEAR);
			drawScreen(pass, bloomFramebufferA, 0, 1, false);
		}
		return true;
	}

	/**
	 * Vulkan counterpart of addMaskToBloom, sampling the scene copy alongside the mask and adding
	 * the result into A.
	 */
	private static boolean addVulkanMaskedToBloom(CommandEncoder encoder, class_276 sourceFramebuffer) {
		if (inputFramebuffer == null
				|| inputFramebuffer.method_71639() == null
				|| bloomFramebufferA == null
				|| bloomFramebufferA.method_71639() == null
				|| sourceFramebuffer == null
				|| sourceFramebuffer.method_71639() == null) {
			return false;
		}

		try (RenderPass pass = encoder.createRenderPass(
				() -> "Custom Glint Vulkan Bloom Add Mask",
				bloomFramebufferA.method_71639(),
				OptionalInt.empty()
		)) {
			pass.setPipeline(getVulkanAdditiveMaskPipeline());
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "MaskSampler", sourceFramebuffer.method_71639(), FilterMode.LINEAR);
			bindPassTexture(pass, "SceneSampler", inputFramebuffer.method_71639(), FilterMode.LINEAR);
			drawScreen(pass, bloomFramebufferA, 0, 1, false);
		}
		return true;
	}

	/**
	 * horizontal selects both the direction define in the pipeline and the ping-pong direction: A
	 * to B when true, B to A when false. The pipeline comes from the cache keyed by spread.
	 */
	private static void blur(CommandEncoder encoder, boolean horizontal, int spread, int quality) {
		class_6367 input = horizontal ? bloomFramebufferA : bloomFramebufferB;
		class_6367 output = horizontal ? bloomFramebufferB : bloomFramebufferA;
		try (RenderPass pass = encoder.createRenderPass(
				() -> horizontal ? "Custom Glint Bloom Horizontal" : "Custom Glint Bloom Vertical",
				output.method_71639(),
				OptionalInt.empty()
		)) {
			pass.setPipeline(getBlurPipeline(horizontal, spread));
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "InSampler", input.method_71639(), FilterMode.LINEAR);
			drawScreen(pass, output, spread, quality, false);
		}
	}

	private static void kawasePass(CommandEncoder encoder, class_6367 input, class_6367 output, int spread, int passIndex, boolean upsample, int quality) {
		try (RenderPass pass = encoder.createRenderPass(
				() -> upsample ? "Custom Glint Bloom Kawase Upsample" : "Custom Glint Bloom Kawase Downsample",
				output.method_71639(),
				OptionalInt.empty()
		)) {
			pass.setPipeline(getKawasePipeline(spread, passIndex, upsample));
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "InSampler", input.method_71639(), FilterMode.LINEAR);
			drawScreen(pass, output, spread, quality, false);
		}
	}

	private static void copyBloomTexture(CommandEncoder encoder, class_6367 input, class_6367 output, int spread, int quality) {
		if (input == null || output == null || input.method_71639() == null || output.method_71639() == null) {
			return;
		}

		try (RenderPass pass = encoder.createRenderPass(() -> "Custom Glint Bloom Kawase Final Copy", output.method_71639(), OptionalInt.empty())) {
			pass.setPipeline(class_10799.field_56840);
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "InSampler", input.method_71639(), FilterMode.LINEAR);
			drawScreen(pass, output, spread, quality, false);
		}
	}

	/**
	 * Copies the main target into inputFramebuffer, both at full size, with nearest filtering so
	 * pixels map one to one; it draws once without region scissoring.
	 */
	private static boolean copyMainFramebuffer(CommandEncoder encoder, class_276 mainFramebuffer) {
		if (inputFramebuffer == null || inputFramebuffer.method_71639() == null || mainFramebuffer == null || mainFramebuffer.method_71639() == null) {
			return false;
		}

		try (RenderPass pass = encoder.createRenderPass(() -> "Custom Glint Bloom Main Copy", inputFramebuffer.method_71639(), OptionalInt.empty())) {
			pass.setPipeline(class_10799.field_56840);
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "InSampler", mainFramebuffer.method_71639(), FilterMode.NEAREST);
			pass.draw(0, 3);
		}
		return true;
	}

	/**
	 * Adds bloomFramebufferA onto the main target through the intensity-specific additive
	 * pipeline. This is the only pass that allows region scissoring, so region culling limits only
	 * what is written to the main target.
	 */
	private static void composite(CommandEncoder encoder, class_276 mainFramebuffer, int intensity, int spread, int quality) {
		try (RenderPass pass = encoder.createRenderPass(
				() -> "Custom Glint Bloom Composite",
				mainFramebuffer.method_71639(),
				OptionalInt.empty()
		)) {
			pass.setPipeline(getCompositePipeline(intensity));
			RenderSystem.bindDefaultUniforms(pass);
			bindPassTexture(pass, "BloomSampler", bloomFramebufferA.method_71639(), FilterMode.LINEAR);
			drawScreen(pass, mainFramebuffer, spread, quality, true);
		}
	}

	/**
	 * With scissoring not allowed or disabled in the config, with no size recorded yet, or with an
	 * empty region list, one full draw is made. Otherwise one scissored draw is made per region
	 * from CustomGlintRenderContext, scaled to this target's size.
	 */
	private static void drawScreen(RenderPass pass, class_276 framebuffer, int spread, int quality, boolean allowRegionScissor) {
		CustomGlintConfig config = CustomGlintConfigManager.get();
		if (allowRegionScissor && config.bloomRegionScissorEnabled && framebuffer != null && lastWidth > 0 && lastHeight > 0) {
			// Padding grows with blur reach: with bloomRegionPadding 100, spread 50 and quality 2,
			// it is max(192, 100) + 50 * 2 * 8 = 992 pixels. A configured padding below 192 is
			// raised to 192.
			int padding = Math.max(192, config.bloomRegionPadding) + Math.max(0, spread) * Math.max(1, quality) * 8;
			List<CustomGlintRenderContext.BloomRegion> regions = CustomGlintRenderContext.bloomRegions(padding, config.bloomRegionMergeGap);
			if (regions.isEmpty()) {
				pass.draw(0, 3);
				return;
			}
			int targetWidth = Math.max(1, framebuffer.field_1482);
			int targetHeight = Math.max(1, framebuffer.field_1481);
			// Scale is the target size over the recorded main size; compositing into the main
			// target at its recorded size gives 1.0, while a 960-wide target against lastWidth
			// 1920 would give 0.5, mapping x 400 to 200.
			float scaleX = (float) targetWidth / Math.max(1, lastWidth);
			float scaleY = (float) targetHeight / Math.max(1, lastHeight);
			for (CustomGlintRenderContext.BloomRegion region : regions) {
				// Clamping keeps x and y inside the target, and keeps w and h at least 1 and
				// within the remaining width or height.
				int x = Math.max(0, Math.min(targetWidth - 1, Math.round(region.x() * scaleX)));
				int y = Math.max(0, Math.min(targetHeight - 1, Math.round(region.y() * scaleY)));
				int w = Math.max(1, Math.min(targetWidth - x, Math.round(region.width() * scaleX)));
				int h = Math.max(1, Math.min(targetHeight - y, Math.round(region.height() * scaleY)));
				// The y origin is flipped: in a 540-high target, a region with y 100 and h 50
				// becomes scissor y 540 - 100 - 50 = 390.
				pass.enableScissor(x, Math.max(0, targetHeight - y - h), w, h);
				pass.draw(0, 3);
			}
			pass.disableScissor();
			return;
		}
		pass.draw(0, 3);
	}

	/**
	 * Called through each target's supplier whenever that target is requested for drawing. It
	 * checks runtime readiness and Vulkan resizes, makes sure the shared buffers and this
	 * channel's target exist at the current size, then marks the channel dirty and prepares it. A
	 * null return leaves the draw without a target this time.
	 */
	private static class_276 getTargetFramebuffer(Channel channel) {
		updateVulkanResizeState(class_310.method_1551());
		if (!isBloomRuntimeReady()) {
			return null;
		}
		class_310 client = class_310.method_1551();
		if (client == null) {
			return null;
		}

		class_276 mainFramebuffer = client.method_1522();
		if (mainFramebuffer == null) {
			return null;
		}

		// Sizes are raised to at least 1 here, whereas beginFrame and render return on zero sizes.
		int width = Math.max(1, mainFramebuffer.field_1482);
		int height = Math.max(1, mainFramebuffer.field_1481);
		CustomGlintConfig config = CustomGlintConfigManager.get();
		int bloomDivisor = bloomResolutionDivisor(config);
		int bloomWidth = Math.max(1, width / bloomDivisor);
		int bloomHeight = Math.max(1, height / bloomDivisor);
		if (isVulkanFramebufferResize(width, height)) {
			beginVulkanResizeCooldown();
			return null;
		}
		ensureFramebuffers(width, height, bloomWidth, bloomHeight);
		ensureChannelTarget(channel, width, height);
		class_276 target = targetFor(channel);
		if (target == null) {
			return null;
		}

		prepareChannelTarget(channel, mainFramebuffer, target);
		return target;
	}

	/**
	 * Sets the dirty flag on every request but clears the target only on the first request after
	 * its cleared flag was dropped, so several draws in one frame accumulate in the same mask.
	 * Without Vulkan it then calls method_29329 with the main target once per frame, when both
	 * have a method_30278 value.
	 */
	private static void prepareChannelTarget(Channel channel, class_276 mainFramebuffer, class_276 target) {
		int index = channel.ordinal();
		dirtyChannels[index] = true;
		if (!clearedChannels[index]) {
			clearFramebuffer(RenderSystem.getDevice().createCommandEncoder(), target);
			clearedChannels[index] = true;
		}
		if (VULKAN_LOADED) {
			return;
		}

		if (!VULKAN_LOADED && !depthCopiedChannels[index] && mainFramebuffer.method_30278() != null && target.method_30278() != null) {
			target.method_29329(mainFramebuffer);
			depthCopiedChannels[index] = true;
		}
	}

	/**
	 * The switch expression has no default, so adding a Channel without a case here fails to
	 * compile; ensureChannelTarget, deleteFramebuffers and hasAnyFramebuffers need the new field
	 * too.
	 */
	private static class_276 targetFor(Channel channel) {
		return switch (channel) {
			case GLINT -> glintFramebuffer;
			case END_GATEWAY -> endGatewayFramebuffer;
			case NETHER_PORTAL -> netherPortalFramebuffer;
			case DROPPED_GLINT -> droppedGlintFramebuffer;
			case DROPPED_END_GATEWAY -> droppedEndGatewayFramebuffer;
			case DROPPED_NETHER_PORTAL -> droppedNetherPortalFramebuffer;
			case LOW_GLINT -> lowGlintFramebuffer;
			case LOW_END_GATEWAY -> lowEndGatewayFramebuffer;
			case LOW_NETHER_PORTAL -> lowNetherPortalFramebuffer;
			case LOW_DROPPED_GLINT -> lowDroppedGlintFramebuffer;
			case LOW_DROPPED_END_GATEWAY -> lowDroppedEndGatewayFramebuffer;
			case LOW_DROPPED_NETHER_PORTAL -> lowDroppedNetherPortalFramebuffer;
		};
	}

	/**
	 * Creates the target at full main size only when it is absent. An existing target is kept
	 * without a size check, which relies on ensureFramebuffers deleting all targets on any size
	 * change before this runs. Depth is requested only without Vulkan.
	 */
	private static void ensureChannelTarget(Channel channel, int width, int height) {
		if (targetFor(channel) != null) {
			return;
		}
		boolean useDepth = !VULKAN_LOADED;
		switch (channel) {
			case GLINT -> glintFramebuffer = new class_6367("customglint_glint_bloom", width, height, useDepth);
			case END_GATEWAY -> endGatewayFramebuffer = new class_6367("customglint_end_gateway_bloom", width, height, useDepth);
			case NETHER_PORTAL -> netherPortalFramebuffer = new class_6367("customglint_nether_portal_bloom", width, height, useDepth);
			case DROPPED_GLINT -> droppedGlintFramebuffer = new class_6367("customglint_dropped_glint_bloom", width, height, useDepth);
			case DROPPED_END_GATEWAY -> droppedEndGatewayFramebuffer = new class_6367("customglint_dropped_end_gateway_bloom", width, height, useDepth);
			case DROPPED_NETHER_PORTAL -> droppedNetherPortalFramebuffer = new class_6367("customglint_dropped_nether_portal_bloom", width, height, useDepth);
			case LOW_GLINT -> lowGlintFramebuffer = new class_6367("customglint_low_glint_bloom", width, height, useDepth);
			case LOW_END_GATEWAY -> lowEndGatewayFramebuffer = new class_6367("customglint_low_end_gateway_bloom", width, height, useDepth);
			case LOW_NETHER_PORTAL -> lowNetherPortalFramebuffer = new class_6367("customglint_low_nether_portal_bloom", width, height, useDepth);
			case LOW_DROPPED_GLINT -> lowDroppedGlintFramebuffer = new class_6367("customglint_low_dropped_glint_bloom", width, height, useDepth);
			case LOW_DROPPED_END_GATEWAY -> lowDroppedEndGatewayFramebuffer = new class_6367("customglint_low_dropped_end_gateway_bloom", width, height, useDepth);
			case LOW_DROPPED_NETHER_PORTAL -> lowDroppedNetherPortalFramebuffer = new class_6367("customglint_low_dropped_nether_portal_bloom", width, height, useDepth);
		}
	}

	private static void resetChannelTarget(Channel channel) {
		switch (channel) {
			case GLINT -> {
				if (glintFramebuffer != null) {
					glintFramebuffer.method_1238();
					glintFramebuffer = null;
				}
			}
			case END_GATEWAY -> {
				if (endGatewayFramebuffer != null) {
					endGatewayFramebuffer.method_1238();
					endGatewayFramebuffer = null;
				}
			}
			case NETHER_PORTAL -> {
				if (netherPortalFramebuffer != null) {
					netherPortalFramebuffer.method_1238();
					netherPortalFramebuffer = null;
				}
			}
			case DROPPED_GLINT -> {
				if (droppedGlintFramebuffer != null) {
					droppedGlintFramebuffer.method_1238();
					droppedGlintFramebuffer = null;
				}
			}
			case DROPPED_END_GATEWAY -> {
				if (droppedEndGatewayFramebuffer != null) {
					droppedEndGatewayFramebuffer.method_1238();
					droppedEndGatewayFramebuffer = null;
				}
			}
			case DROPPED_NETHER_PORTAL -> {
				if (droppedNetherPortalFramebuffer != null) {
					droppedNetherPortalFramebuffer.method_1238();
					droppedNetherPortalFramebuffer = null;
				}
			}
			case LOW_GLINT -> {
				if (lowGlintFramebuffer != null) {
					lowGlintFramebuffer.method_1238();
					lowGlintFramebuffer = null;
				}
			}
			case LOW_END_GATEWAY -> {
				if (lowEndGatewayFramebuffer != null) {
					lowEndGatewayFramebuffer.method_1238();
					lowEndGatewayFramebuffer = null;
				}
			}
			case LOW_NETHER_PORTAL -> {
				if (lowNetherPortalFramebuffer != null) {
					lowNetherPortalFramebuffer.method_1238();
					lowNetherPortalFramebuffer = null;
				}
			}
			case LOW_DROPPED_GLINT -> {
				if (lowDroppedGlintFramebuffer != null) {
					lowDroppedGlintFramebuffer.method_1238();
					lowDroppedGlintFramebuffer = null;
				}
			}
			case LOW_DROPPED_END_GATEWAY -> {
				if (lowDroppedEndGatewayFramebuffer != null) {
					lowDroppedEndGatewayFramebuffer.method_1238();
					lowDroppedEndGatewayFramebuffer = null;
				}
			}
			case LOW_DROPPED_NETHER_PORTAL -> {
				if (lowDroppedNetherPortalFramebuffer != null) {
					lowDroppedNetherPortalFramebuffer.method_1238();
					lowDroppedNetherPortalFramebuffer = null;
				}
			}
		}
	}

	/**
	 * Any change in main or bloom size deletes every buffer, channel targets included, and resets
	 * the per-frame flags before recording the new sizes. Whatever is then null is created.
	 */
	private static void ensureFramebuffers(int width, int height, int bloomWidth, int bloomHeight) {
		if (lastWidth != width || lastHeight != height || lastBloomWidth != bloomWidth || lastBloomHeight != bloomHeight) {
			deleteFramebuffers();
			lastWidth = width;
			lastHeight = height;
			lastBloomWidth = bloomWidth;
			lastBloomHeight = bloomHeight;
		}

		// The scene copy is full size without depth; the bloom pair uses the reduced bloom size.
		if (VULKAN_LOADED && inputFramebuffer == null) {
			inputFramebuffer = new class_6367("customglint_bloom_input", width, height, false);
		}
		if (bloomFramebufferA == null) {
			bloomFramebufferA = new class_6367("customglint_bloom_a", bloomWidth, bloomHeight, false);
		}
		if (bloomFramebufferB == null) {
			bloomFramebufferB = new class_6367("customglint_bloom_b", bloomWidth, bloomHeight, false);
		}
	}

	private static void ensureKawaseFramebuffers(int levels) {
		int safeLevels = clamp(levels, 1, 4);
		if (kawaseFramebuffers.length == safeLevels && hasValidKawaseFramebuffers()) {
			return;
		}

		deleteKawaseFramebuffers();
		kawaseFramebuffers = new class_6367[safeLevels];
		int width = Math.max(1, lastBloomWidth);
		int height = Math.max(1, lastBloomHeight);
		for (int i = 0; i < safeLevels; i++) {
			width = Math.max(1, width / 2);
			height = Math.max(1, height / 2);
			kawaseFramebuffers[i] = new class_6367("customglint_bloom_kawase_" + i, width, height, false);
		}
	}

	private static boolean hasValidKawaseFramebuffers() {
		for (class_6367 framebuffer : kawaseFramebuffers) {
			if (framebuffer == null || framebuffer.method_71639() == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls method_1238 on each buffer before dropping the reference, then resets all per-frame
	 * flags, since none of the targets they describe survive.
	 */
	private static void deleteFramebuffers() {
		if (glintFramebuffer != null) {
			glintFramebuffer.method_1238();
			glintFramebuffer = null;
		}
		if (endGatewayFramebuffer != null) {
			endGatewayFramebuffer.method_1238();
			endGatewayFramebuffer = null;
		}
		if (netherPortalFramebuffer != null) {
			netherPortalFramebuffer.method_1238();
			netherPortalFramebuffer = null;
		}
		if (droppedGlintFramebuffer != null) {
			droppedGlintFramebuffer.method_1238();
			droppedGlintFramebuffer = null;
		}
		if (droppedEndGatewayFramebuffer != null) {
			droppedEndGatewayFramebuffer.method_1238();
			droppedEndGatewayFramebuffer = null;
		}
		if (droppedNetherPortalFramebuffer != null) {
			droppedNetherPortalFramebuffer.method_1238();
			droppedNetherPortalFramebuffer = null;
		}
		if (lowGlintFramebuffer != null) {
			lowGlintFramebuffer.method_1238();
			lowGlintFramebuffer = null;
		}
		if (lowEndGatewayFramebuffer != null) {
			lowEndGatewayFramebuffer.method_1238();
			lowEndGatewayFramebuffer = null;
		}
		if (lowNetherPortalFramebuffer != null) {
			lowNetherPortalFramebuffer.method_1238();
			lowNetherPortalFramebuffer = null;
		}
		if (lowDroppedGlintFramebuffer != null) {
			lowDroppedGlintFramebuffer.method_1238();
			lowDroppedGlintFramebuffer = null;
		}
		if (lowDroppedEndGatewayFramebuffer != null) {
			lowDroppedEndGatewayFramebuffer.method_1238();
			lowDroppedEndGatewayFramebuffer = null;
		}
		if (lowDroppedNetherPortalFramebuffer != null) {
			lowDroppedNetherPortalFramebuffer.method_1238();
			lowDroppedNetherPortalFramebuffer = null;
		}
		if (inputFramebuffer != null) {
			inputFramebuffer.method_1238();
			inputFramebuffer = null;
		}
		if (bloomFramebufferA != null) {
			bloomFramebufferA.method_1238();
			bloomFramebufferA = null;
		}
		if (bloomFramebufferB != null) {
			bloomFramebufferB.method_1238();
			bloomFramebufferB = null;
		}
		deleteKawaseFramebuffers();
		resetFrameState();
	}

	/**
	 * Leaves an empty array, which hasAnyFramebuffers reads as no Kawase buffers.
	 */
	private static void deleteKawaseFramebuffers() {
		for (class_6367 framebuffer : kawaseFramebuffers) {
			if (framebuffer != null) {
				framebuffer.method_1238();
			}
		}
		kawaseFramebuffers = new class_6367[0];
	}

	/**
	 * Includes the Kawase array, so a non-empty array alone makes clearExistingTargets and
	 * isVulkanFramebufferResize treat buffers as allocated.
	 */
	private static boolean hasAnyFramebuffers() {
		return glintFramebuffer != null
				|| endGatewayFramebuffer != null
				|| netherPortalFramebuffer != null
				|| droppedGlintFramebuffer != null
				|| droppedEndGatewayFramebuffer != null
				|| droppedNetherPortalFramebuffer != null
				|| lowGlintFramebuffer != null
				|| lowEndGatewayFramebuffer != null
				|| lowNetherPortalFramebuffer != null
				|| lowDroppedGlintFramebuffer != null
				|| lowDroppedEndGatewayFramebuffer != null
				|| lowDroppedNetherPortalFramebuffer != null
				|| inputFramebuffer != null
				|| bloomFramebufferA != null
				|| bloomFramebufferB != null
				|| kawaseFramebuffers.length > 0;
	}

	/**
	 * Under Vulkan the scene copy is required as well, because the Vulkan mask passes sample it.
	 */
	private static boolean hasPostFramebuffers() {
		return bloomFramebufferA != null
				&& bloomFramebufferB != null
				&& bloomFramebufferA.method_71639() != null
				&& bloomFramebufferB.method_71639() != null
				&& (!VULKAN_LOADED || (inputFramebuffer != null && inputFramebuffer.method_71639() != null));
	}

	private static boolean hasDirtyChannels() {
		for (boolean dirty : dirtyChannels) {
			if (dirty) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears all three flag arrays; called at the start of each frame and whenever buffers are
	 * deleted.
	 */
	private static void resetFrameState() {
		Arrays.fill(dirtyChannels, false);
		Arrays.fill(clearedChannels, false);
		Arrays.fill(depthCopiedChannels, false);
	}

	/**
	 * Called after a channel is bloomed or cleared; dropping the cleared flag means the next
	 * request this frame clears the target before drawing into it again.
	 */
	private static void resetChannel(Channel channel) {
		int index = channel.ordinal();
		dirtyChannels[index] = false;
		clearedChannels[index] = false;
		depthCopiedChannels[index] = false;
	}

	/**
	 * The shared GLINT channel runs for either item or armor bloom at the main intensity, while
	 * dropped-item channels use the dropped intensity and need item bloom.
	 */
	private static boolean shouldProcessGlint(CustomGlintConfig config) {
		return dirtyChannels[Channel.GLINT.ordinal()] && config.glintBloomIntensity > 0 && (config.itemGlintBloomEnabled || config.armorGlintBloomEnabled);
	}

	private static boolean shouldProcessDroppedGlint(CustomGlintConfig config) {
		return dirtyChannels[Channel.DROPPED_GLINT.ordinal()] && config.glintDroppedItemBloomIntensity > 0 && config.itemGlintBloomEnabled;
	}

	private static boolean shouldProcessEndGateway(CustomGlintConfig config) {
		return dirtyChannels[Channel.END_GATEWAY.ordinal()]
				&& config.endGatewayBloomIntensity > 0
				&& ((config.itemEndGatewayEffectEnabled && config.itemEndGatewayBloomEnabled)
				|| (config.armorEndGatewayEffectEnabled && config.armorEndGatewayBloomEnabled));
	}

	private static boolean shouldProcessDroppedEndGateway(CustomGlintConfig config) {
		return dirtyChannels[Channel.DROPPED_END_GATEWAY.ordinal()]
				&& config.endGatewayDroppedItemBloomIntensity > 0
				&& config.itemEndGatewayEffectEnabled
				&& config.itemEndGatewayBloomEnabled;
	}

	private static boolean shouldProcessNetherPortal(CustomGlintConfig config) {
		return dirtyChannels[Channel.NETHER_PORTAL.ordinal()]
				&& config.netherPortalBloomIntensity > 0
				&& ((config.itemNetherPortalEffectEnabled && config.itemNetherPortalBloomEnabled)
				|| (config.armorNetherPortalEffectEnabled && config.armorNetherPortalBloomEnabled));
	}

	private static boolean shouldProcessDroppedNetherPortal(CustomGlintConfig config) {
		return dirtyChannels[Channel.DROPPED_NETHER_PORTAL.ordinal()]
				&& config.netherPortalDroppedItemBloomIntensity > 0
				&& config.itemNetherPortalEffectEnabled
				&& config.itemNetherPortalBloomEnabled;
	}

	/**
	 * LOW channels need only their side enabled and a positive intensity; they do not check the
	 * quality override, which affects only the quality they are given.
	 */
	private static boolean shouldProcessLowGlint(CustomGlintConfig config) {
		return dirtyChannels[Channel.LOW_GLINT.ordinal()] && config.glintBloomIntensity > 0 && config.armorGlintBloomEnabled;
	}

	private static boolean shouldProcessLowDroppedGlint(CustomGlintConfig config) {
		return dirtyChannels[Channel.LOW_DROPPED_GLINT.ordinal()] && config.glintDroppedItemBloomIntensity > 0 && config.itemGlintBloomEnabled;
	}

	private static boolean shouldProcessLowEndGateway(CustomGlintConfig config) {
		return dirtyChannels[Channel.LOW_END_GATEWAY.ordinal()]
				&& config.endGatewayBloomIntensity > 0
				&& config.armorEndGatewayEffectEnabled
				&& config.armorEndGatewayBloomEnabled;
	}

	private static boolean shouldProcessLowDroppedEndGateway(CustomGlintConfig config) {
		return dirtyChannels[Channel.LOW_DROPPED_END_GATEWAY.ordinal()]
				&& config.endGatewayDroppedItemBloomIntensity > 0
				&& config.itemEndGatewayEffectEnabled
				&& config.itemEndGatewayBloomEnabled;
	}

	private static boolean shouldProcessLowNetherPortal(CustomGlintConfig config) {
		return dirtyChannels[Channel.LOW_NETHER_PORTAL.ordinal()]
				&& config.netherPortalBloomIntensity > 0
				&& config.armorNetherPortalEffectEnabled
				&& config.armorNetherPortalBloomEnabled;
	}

	private static boolean shouldProcessLowDroppedNetherPortal(CustomGlintConfig config) {
		return dirtyChannels[Channel.LOW_DROPPED_NETHER_PORTAL.ordinal()]
				&& config.netherPortalDroppedItemBloomIntensity > 0
				&& config.itemNetherPortalEffectEnabled
				&& config.itemNetherPortalBloomEnabled;
	}

	/**
	 * Returns 2, so bloom buffers are half the main size in each axis.
	 */
	private static int bloomResolutionDivisor(CustomGlintConfig config) {
		return 2;
	}

	/**
	 * With the override on, the configured armor quality is clamped to 0..4; otherwise the
	 * channel's own quality is reduced.
	 */
	private static int armorQuality(CustomGlintConfig config, int quality) {
		if (config.armorBloomQualityOverrideEnabled) {
			return clamp(config.armorBloomQualityOverride, 0, 4);
		}
		return reducedQuality(quality);
	}

	/**
	 * Same choice for dropped items, using the dropped-item override.
	 */
	private static int droppedItemQuality(CustomGlintConfig config, int quality) {
		if (config.droppedItemBloomQualityOverrideEnabled) {
			return clamp(config.droppedItemBloomQualityOverride, 0, 4);
		}
		return reducedQuality(quality);
	}

	/**
	 * Scales quality by 0.30, rounds, then clamps to 1..4: quality 3 gives round(0.9) = 1, quality
	 * 10 gives 3, and 0 gives 0 raised to 1, so a reduced channel always gets at least one blur
	 * pass.
	 */
	private static int reducedQuality(int quality) {
		return clamp(Math.round(quality * 0.30F), 1, 4);
	}

	/**
	 * Spread is clamped to 1..100 and turned into a pixel radius and a blur percent with integer
	 * math: spread 50 gives radius 2 + 3100 / 100 = 33 and blur 80 + 150 = 230; spread 0 is
	 * treated as 1 and gives 2 and 83; spread 100 gives 64 and 380.
	 */
	private static RenderPipeline getBlurPipeline(boolean horizontal, int spread) {
		int clampedSpread = clamp(spread, 1, 100);
		int radius = 2 + clampedSpread * 62 / 100;
		int blur = 80 + clampedSpread * 3;
		BlurKey key = new BlurKey(horizontal ? 1 : 0, radius, blur);
		return BLUR_PIPELINES.computeIfAbsent(key, CustomGlintLegacyBloomPostProcessor::createBlurPipeline);
	}

	private static boolean isDualKawaseBlur(CustomGlintConfig config) {
		return false;
	}

	/**
	 * Intensity is clamped to 0..300 before the lookup, so an intensity of 450 shares the pipeline
	 * for 300.
	 */
	private static RenderPipeline getCompositePipeline(int intensity) {
		int clampedIntensity = clamp(intensity, 0, 300);
		return COMPOSITE_PIPELINES.computeIfAbsent(clampedIntensity, CustomGlintLegacyBloomPostProcessor::createCompositePipeline);
	}

	/**
	 * The pipeline location is built from the key's hex hash code, and the key's fields become
	 * integer defines for the blur shader.
	 */
	private static RenderPipeline createBlurPipeline(BlurKey key) {
		return class_10799.method_67887(baseScreenPipeline("bloom_blur_" + key.name(), "customglint_bloom_blur")
				.withSampler("InSampler")
				.withShaderDefine("BLOOM_HORIZONTAL", key.horizontal())
				.withShaderDefine("BLOOM_RADIUS_PIXELS", key.radius())
				.withShaderDefine("BLOOM_BLUR_PERCENT", key.blur())
				.build());
	}

	private static RenderPipeline getKawasePipeline(int spread, int passIndex, boolean upsample) {
		int clampedSpread = clamp(spread, 1, 100);
		int offset = Math.max(1, 1 + clampedSpread * 4 / 100 + (upsample ? Math.max(0, passIndex) : 0));
		KawaseKey key = new KawaseKey(upsample ? 1 : 0, offset);
		return KAWASE_PIPELINES.computeIfAbsent(key, CustomGlintLegacyBloomPostProcessor::createKawasePipeline);
	}

	private static RenderPipeline createKawasePipeline(KawaseKey key) {
		return class_10799.method_67887(baseScreenPipeline("bloom_kawase_" + key.name(), "customglint_bloom_kawase")
				.withSampler("InSampler")
				.withShaderDefine("BLOOM_KAWASE_OFFSET", key.offset())
				.withShaderDefine("BLOOM_KAWASE_UPSAMPLE", key.upsample())
				.build());
	}

	/**
	 * Built directly instead of from baseScreenPipeline because it needs additive blending and
	 * BloomSampler; it keeps the same no-depth, no-cull screen settings.
	 */
	private static RenderPipeline createCompositePipeline(int intensity) {
		return class_10799.method_67887(RenderPipeline.builder()
				.withLocation(class_2960.method_60655("customglint", "pipeline/bloom_composite_" + intensity))
				.withVertexShader(class_2960.method_60656("core/screenquad"))
				.withFragmentShader(class_2960.method_60655("customglint", "core/customglint_bloom_composite"))
				.withSampler("BloomSampler")
				.withShaderDefine("BLOOM_INTENSITY_PERCENT", intensity)
				.withDepthWrite(false)
				.withCull(false)
				.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
				.withBlend(BlendFunction.ADDITIVE)
				.withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
				.build());
	}

	/**
	 * Samples the channel mask and the scene copy and overwrites its target; the additive version
	 * below shares the same fragment shader and differs only in blending.
	 */
	private static RenderPipeline getVulkanMaskPipeline() {
		if (vulkanMaskPipeline == null) {
			vulkanMaskPipeline = class_10799.method_67887(baseScreenPipeline("bloom_vulkan_mask", "customglint_bloom_vulkan_mask")
					.withSampler("MaskSampler")
					.withSampler("SceneSampler")
					.build());
		}
		return vulkanMaskPipeline;
	}

	private static RenderPipeline getVulkanAdditiveMaskPipeline() {
		if (vulkanAdditiveMaskPipeline == null) {
			vulkanAdditiveMaskPipeline = class_10799.method_67887(baseScreenPipeline("bloom_vulkan_additive_mask", "customglint_bloom_vulkan_mask")
					.withSampler("MaskSampler")
					.withSampler("SceneSampler")
					.withBlend(BlendFunction.ADDITIVE)
					.build());
		}
		return vulkanAdditiveMaskPipeline;
	}

	private static RenderPipeline getBloomAdditiveCopyPipeline() {
		if (bloomAdditiveCopyPipeline == null) {
			bloomAdditiveCopyPipeline = class_10799.method_67887(baseScreenPipeline("bloom_additive_copy", "customglint_bloom_copy")
					.withSampler("InSampler")
					.withBlend(BlendFunction.ADDITIVE)
					.build());
		}
		return bloomAdditiveCopyPipeline;
	}

	private static RenderPipeline getVulkanClearPipeline() {
		if (vulkanClearPipeline == null) {
			vulkanClearPipeline = class_10799.method_67887(baseScreenPipeline("bloom_vulkan_clear", "customglint_bloom_clear").build());
		}
		return vulkanClearPipeline;
	}

	/**
	 * Common screen-pass setup: screenquad vertex shader, a customglint fragment shader, no depth
	 * test or write, no culling and no blending. Callers add samplers, defines or a blend before
	 * build.
	 */
	private static RenderPipeline.Builder baseScreenPipeline(String name, String fragmentShader) {
		return RenderPipeline.builder()
				.withLocation(class_2960.method_60655("customglint", "pipeline/" + name))
				.withVertexShader(class_2960.method_60656("core/screenquad"))
				.withFragmentShader(class_2960.method_60655("customglint", "core/" + fragmentShader))
				.withDepthWrite(false)
				.withCull(false)
				.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
				.withoutBlend()
				.withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379);
	}

	/**
	 * isAnyBloomActive decides in beginFrame and render whether buffers are kept or closed; unlike
	 * the public checks, it does not look at runtime readiness.
	 */
	private static boolean isAnyBloomActive(CustomGlintConfig config) {
		return isGlintBloomActive(config) || isEndGatewayBloomActive(config) || isNetherPortalBloomActive(config);
	}

	/**
	 * Without Vulkan this is true. With Vulkan it needs no cooldown, an active recording state,
	 * and a swap chain with images and a positive size, all read through reflection.
	 */
	private static boolean isBloomRuntimeReady() {
		if (!VULKAN_LOADED) {
			return true;
		}
		if (vulkanResizeCooldownFrames > 0) {
			return false;
		}
		return isVulkanRecording() && hasVulkanSwapChainImages();
	}

	/**
	 * A first allocation is not a resize, because hasAnyFramebuffers is false then; only a change
	 * from an already-built main size counts, and bloom-size changes are not checked.
	 */
	private static boolean isVulkanFramebufferResize(int width, int height) {
		return VULKAN_LOADED && hasAnyFramebuffers() && (lastWidth != width || lastHeight != height);
	}

	/**
	 * Compares the window's framebuffer size, fullscreen and minimized state with the last values
	 * seen, and the first call only records a baseline. After that, any change, being minimized,
	 * or a zero size records the new state and starts a cooldown, so staying minimized renews the
	 * cooldown on every call.
	 */
	private static void updateVulkanResizeState(class_310 client) {
		if (!VULKAN_LOADED || client == null || client.method_22683() == null) {
			return;
		}

		int framebufferWidth = client.method_22683().method_4489();
		int framebufferHeight = client.method_22683().method_4506();
		boolean fullscreen = client.method_22683().method_4498();
		boolean minimized = client.method_22683().method_61946();
		if (lastWindowFramebufferWidth == -1) {
			lastWindowFramebufferWidth = framebufferWidth;
			lastWindowFramebufferHeight = framebufferHeight;
			lastWindowFullscreen = fullscreen;
			lastWindowMinimized = minimized;
			return;
		}

		if (lastWindowFramebufferWidth != framebufferWidth
				|| lastWindowFramebufferHeight != framebufferHeight
				|| lastWindowFullscreen != fullscreen
				|| lastWindowMinimized != minimized
				|| minimized
				|| framebufferWidth <= 0
				|| framebufferHeight <= 0) {
			lastWindowFramebufferWidth = framebufferWidth;
			lastWindowFramebufferHeight = framebufferHeight;
			lastWindowFullscreen = fullscreen;
			lastWindowMinimized = minimized;
			beginVulkanResizeCooldown();
		}
	}

	/**
	 * Any reflection failure, including the class being absent, returns false, which keeps bloom
	 * off.
	 */
	private static boolean isVulkanRecording() {
		try {
			Class<?> rendererClass = Class.forName("net.vulkanmod.vulkan.Renderer");
			Object value = rendererClass.getMethod("isRecording").invoke(null);
			return value instanceof Boolean ready && ready;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Walks getInstance, getSwapChain, hasImages, getWidth and getHeight by reflection; a null at
	 * any step, a false or non-Boolean hasImages, or a non-positive size returns false.
	 */
	private static boolean hasVulkanSwapChainImages() {
		try {
			Object renderer = Class.forName("net.vulkanmod.vulkan.Renderer").getMethod("getInstance").invoke(null);
			if (renderer == null) {
				return false;
			}
			Object swapChain = renderer.getClass().getMethod("getSwapChain").invoke(renderer);
			if (swapChain == null) {
				return false;
			}
			Object hasImages = swapChain.getClass().getMethod("hasImages").invoke(swapChain);
			if (!(hasImages instanceof Boolean ready) || !ready) {
				return false;
			}
			Object width = swapChain.getClass().getMethod("getWidth").invoke(swapChain);
			Object height = swapChain.getClass().getMethod("getHeight").invoke(swapChain);
			return width instanceof Integer w && height instanceof Integer h && w > 0 && h > 0;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Invokes bindAsTexture on the main pass reported by the renderer, and returns true only if
	 * every reflective call completes.
	 */
	private static boolean bindVulkanMainPassAsTexture() {
		try {
			Object renderer = Class.forName("net.vulkanmod.vulkan.Renderer").getMethod("getInstance").invoke(null);
			if (renderer == null) {
				return false;
			}
			Object mainPass = renderer.getClass().getMethod("getMainPass").invoke(renderer);
			if (mainPass == null) {
				return false;
			}
			mainPass.getClass().getMethod("bindAsTexture").invoke(mainPass);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static boolean isGlintBloomActive(CustomGlintConfig config) {
		return (config.itemGlintBloomEnabled && (config.glintBloomIntensity > 0 || config.glintDroppedItemBloomIntensity > 0))
				|| (config.armorGlintBloomEnabled && config.glintBloomIntensity > 0);
	}

	private static boolean isEndGatewayBloomActive(CustomGlintConfig config) {
		return (config.itemEndGatewayEffectEnabled && config.itemEndGatewayBloomEnabled && (config.endGatewayBloomIntensity > 0 || config.endGatewayDroppedItemBloomIntensity > 0))
				|| (config.armorEndGatewayEffectEnabled && config.armorEndGatewayBloomEnabled && config.endGatewayBloomIntensity > 0);
	}

	private static boolean isNetherPortalBloomActive(CustomGlintConfig config) {
		return (config.itemNetherPortalEffectEnabled && config.itemNetherPortalBloomEnabled && (config.netherPortalBloomIntensity > 0 || config.netherPortalDroppedItemBloomIntensity > 0))
				|| (config.armorNetherPortalEffectEnabled && config.armorNetherPortalBloomEnabled && config.netherPortalBloomIntensity > 0);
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

	/**
	 * Binds a view to a named sampler by reflection. The first two-argument bindSampler that
	 * invokes without error wins; if none does, a three-argument bindTexture is tried with a
	 * sampler object for filterMode, which is used only on that second path. If every attempt
	 * fails, the pass runs with nothing bound and no error is raised.
	 */
	private static void bindPassTexture(RenderPass pass, String sampler, Object view, FilterMode filterMode) {
		if (pass == null || view == null) {
			return;
		}

		for (Method method : pass.getClass().getMethods()) {
			if (!method.getName().equals("bindSampler") || method.getParameterCount() != 2) {
				continue;
			}
			try {
				method.setAccessible(true);
				method.invoke(pass, sampler, view);
				return;
			} catch (Throwable ignored) {
			}
		}

		Object samplerObject = samplerFor(filterMode);
		if (samplerObject == null) {
			return;
		}

		for (Method method : pass.getClass().getMethods()) {
			if (!method.getName().equals("bindTexture") || method.getParameterCount() != 3) {
				continue;
			}
			try {
				method.setAccessible(true);
				method.invoke(pass, sampler, view, samplerObject);
				return;
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Reads RenderSystem.getSamplerCache() and calls its get(FilterMode) reflectively; returns
	 * null if either method is missing or throws.
	 */
	private static Object samplerFor(FilterMode filterMode) {
		try {
			Method cacheMethod = RenderSystem.class.getMethod("getSamplerCache");
			Object cache = cacheMethod.invoke(null);
			if (cache == null) {
				return null;
			}
			Method getMethod = cache.getClass().getMethod("get", FilterMode.class);
			getMethod.setAccessible(true);
			return getMethod.invoke(cache, filterMode);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Tries the named class first, then the intermediary name, and returns null when neither
	 * loads.
	 */
	private static Class<?> classFor(String namedName, String intermediaryName) {
		try {
			return Class.forName(namedName);
		} catch (Throwable ignored) {
			try {
				return Class.forName(intermediaryName);
			} catch (Throwable ignoredIntermediary) {
				return null;
			}
		}
	}

	/**
	 * Ordinals index the three flag arrays, which CHANNEL_COUNT sizes, so every constant needs a
	 * target field and cases in the channel switches.
	 */
	private enum Channel {
		GLINT,
		END_GATEWAY,
		NETHER_PORTAL,
		DROPPED_GLINT,
		DROPPED_END_GATEWAY,
		DROPPED_NETHER_PORTAL,
		LOW_GLINT,
		LOW_END_GATEWAY,
		LOW_NETHER_PORTAL,
		LOW_DROPPED_GLINT,
		LOW_DROPPED_END_GATEWAY,
		LOW_DROPPED_NETHER_PORTAL
	}

	/**
	 * Pipeline cache key; horizontal is stored as 0 or 1 so it can be passed as an integer shader
	 * define.
	 */
	private record BlurKey(int horizontal, int radius, int blur) {
		private String name() {
			return Integer.toHexString(hashCode());
		}
	}

	private record KawaseKey(int upsample, int offset) {
		private String name() {
			return Integer.toHexString(hashCode());
		}
	}

	/**
	 * One channel's work item inside render: its target and the intensity, spread and quality it
	 * will be bloomed with.
	 */
	private record BloomChannel(Channel channel, class_6367 sourceFramebuffer, int intensity, int spread, int quality) {
	}

	/**
	 * Grouping key for batching; record equality makes channels with equal intensity, spread and
	 * quality share one blur and one composite.
	 */
	private record BloomSettings(int intensity, int spread, int quality) {
	}
}
