/*
 * Adds a screen-space bloom to glint and to End gateway and Nether portal effects. Each category
 * is drawn into its own offscreen channel target, then blurred and added onto the main image.
 * Render code reaches a channel through the public OutputTarget constants, whose suppliers create
 * the target lazily, copy the scene depth into it and mark it dirty. beginFrame clears every
 * target and resets those marks; render() then blurs and composites only the dirty channels the
 * config allows. Under a shader pack, four extra targets hold End gateway and Nether portal
 * effects, which are depth-masked against the scene depth, fed into a bloom channel and composited
 * onto the main image. All state is static and shared across frames, and targets are dropped and
 * recreated when the main target size or the GPU device changes.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/**
 * Static-only holder; the private constructor blocks instances, so every caller shares one set of
 * targets, flags and pipeline caches through the static methods.
 */
public final class CustomGlintBloomPostProcessor {
    /**
     * Each constant's ordinal indexes dirtyChannels and clearedChannels, and each maps to one
     * TextureTarget field through targetFor, ensureChannelTarget and resetChannelTarget. A new
     * constant needs a field, an OutputTarget and a case in all three switches; targetFor's switch
     * expression will not compile without it.
     */
    private enum Channel { GLINT, HELD_GLINT, HELD_END_GATEWAY, HELD_NETHER_PORTAL, END_GATEWAY, NETHER_PORTAL, DROPPED_GLINT, DROPPED_END_GATEWAY, DROPPED_NETHER_PORTAL, LOW_GLINT, LOW_END_GATEWAY, LOW_NETHER_PORTAL, LOW_DROPPED_GLINT, LOW_DROPPED_END_GATEWAY, LOW_DROPPED_NETHER_PORTAL }

    /**
     * Shader-visible outputs: resolving one of these four creates its full-size target with depth
     * on demand and sets its dirty flag, which render() consumes to depth-mask and composite the
     * effect. Without a shader pack, render() ignores these flags because isDeferredGatewayActive
     * and isDeferredPortalActive return false.
     */
    public static final OutputTarget SHADER_VISIBLE_END_GATEWAY_TARGET = new OutputTarget("customglint_shader_visible_end_gateway", CustomGlintBloomPostProcessor::getShaderVisibleEndGatewayTarget);
    public static final OutputTarget SHADER_VISIBLE_NETHER_PORTAL_TARGET = new OutputTarget("customglint_shader_visible_nether_portal", CustomGlintBloomPostProcessor::getShaderVisibleNetherPortalTarget);
    public static final OutputTarget SHADER_VISIBLE_HELD_END_GATEWAY_TARGET = new OutputTarget("customglint_shader_visible_held_end_gateway", CustomGlintBloomPostProcessor::getShaderVisibleHeldEndGatewayTarget);
    public static final OutputTarget SHADER_VISIBLE_HELD_NETHER_PORTAL_TARGET = new OutputTarget("customglint_shader_visible_held_nether_portal", CustomGlintBloomPostProcessor::getShaderVisibleHeldNetherPortalTarget);
    /**
     * Bloom channel outputs: each supplier runs getTargetRenderTarget, which marks the channel
     * dirty and copies the main depth, so resolving a target during a frame is what makes render()
     * blur and composite that channel.
     */
    public static final OutputTarget GLINT_TARGET = new OutputTarget("customglint_glint_bloom", () -> getTargetRenderTarget(Channel.GLINT));
    public static final OutputTarget HELD_GLINT_TARGET = new OutputTarget("customglint_held_glint_bloom", () -> getTargetRenderTarget(Channel.HELD_GLINT));
    public static final OutputTarget HELD_END_GATEWAY_TARGET = new OutputTarget("customglint_held_end_gateway_bloom", () -> getTargetRenderTarget(Channel.HELD_END_GATEWAY));
    public static final OutputTarget HELD_NETHER_PORTAL_TARGET = new OutputTarget("customglint_held_nether_portal_bloom", () -> getTargetRenderTarget(Channel.HELD_NETHER_PORTAL));
    public static final OutputTarget END_GATEWAY_TARGET = new OutputTarget("customglint_end_gateway_bloom", () -> getTargetRenderTarget(Channel.END_GATEWAY));
    public static final OutputTarget NETHER_PORTAL_TARGET = new OutputTarget("customglint_nether_portal_bloom", () -> getTargetRenderTarget(Channel.NETHER_PORTAL));
    public static final OutputTarget DROPPED_GLINT_TARGET = new OutputTarget("customglint_dropped_glint_bloom", () -> getTargetRenderTarget(Channel.DROPPED_GLINT));
    public static final OutputTarget DROPPED_END_GATEWAY_TARGET = new OutputTarget("customglint_dropped_end_gateway_bloom", () -> getTargetRenderTarget(Channel.DROPPED_END_GATEWAY));
    public static final OutputTarget DROPPED_NETHER_PORTAL_TARGET = new OutputTarget("customglint_dropped_nether_portal_bloom", () -> getTargetRenderTarget(Channel.DROPPED_NETHER_PORTAL));
    public static final OutputTarget LOW_GLINT_TARGET = new OutputTarget("customglint_low_glint_bloom", () -> getTargetRenderTarget(Channel.LOW_GLINT));
    public static final OutputTarget LOW_END_GATEWAY_TARGET = new OutputTarget("customglint_low_end_gateway_bloom", () -> getTargetRenderTarget(Channel.LOW_END_GATEWAY));
    public static final OutputTarget LOW_NETHER_PORTAL_TARGET = new OutputTarget("customglint_low_nether_portal_bloom", () -> getTargetRenderTarget(Channel.LOW_NETHER_PORTAL));
    public static final OutputTarget LOW_DROPPED_GLINT_TARGET = new OutputTarget("customglint_low_dropped_glint_bloom", () -> getTargetRenderTarget(Channel.LOW_DROPPED_GLINT));
    public static final OutputTarget LOW_DROPPED_END_GATEWAY_TARGET = new OutputTarget("customglint_low_dropped_end_gateway_bloom", () -> getTargetRenderTarget(Channel.LOW_DROPPED_END_GATEWAY));
    public static final OutputTarget LOW_DROPPED_NETHER_PORTAL_TARGET = new OutputTarget("customglint_low_dropped_nether_portal_bloom", () -> getTargetRenderTarget(Channel.LOW_DROPPED_NETHER_PORTAL));
    
    /**
     * Read once during class initialization; when true, beginFrame and render skip all their work
     * while vulkanResizeCooldownFrames is positive.
     */
    private static final boolean VULKAN_LOADED = FabricLoader.getInstance().isModLoaded("vulkanmod");
    /**
     * Pipeline caches keyed by the values that become shader defines; each entry is registered
     * with RenderPipelines once and then reused. The blur cache holds at most 200 entries: one per
     * clamped spread from 1 to 100, for each of the two directions.
     */
    private static final Map<BlurKey, RenderPipeline> BLUR_PIPELINES = new HashMap<>();
    private static final Map<KawaseKey, RenderPipeline> KAWASE_PIPELINES = new HashMap<>();
    /**
     * Quality value carried by every BloomChannel; armorQuality, droppedItemQuality and
     * reducedQuality return this constant for any input.
     */
    private static final int OPTIMIZED_BLOOM_QUALITY = 1;
    private static final int CHANNEL_COUNT = Channel.values().length;
    /**
     * Per-channel flags indexed by Channel ordinal. A dirty flag is set when a channel target is
     * handed out or refilled during the frame; resetFrameState clears both arrays, and
     * resetChannel clears one channel.
     */
    private static final boolean[] dirtyChannels = new boolean[CHANNEL_COUNT];
    private static final boolean[] clearedChannels = new boolean[CHANNEL_COUNT];
    /**
     * Composite pipelines keyed by intensity clamped to 0..300, so at most 301 entries.
     */
    private static final Map<Integer, RenderPipeline> COMPOSITE_PIPELINES = new HashMap<>();
    private static final Map<FastCompositeKey, RenderPipeline> FAST_COMPOSITE_PIPELINES = new HashMap<>();
    /**
     * Full-resolution channel targets with depth, one per Channel; each is null until first
     * requested, and deleteRenderTargets or abandonRenderTargets set it back to null.
     */
    private static TextureTarget glintRenderTarget;
    private static TextureTarget heldGlintRenderTarget;
    private static TextureTarget heldEndGatewayRenderTarget;
    private static TextureTarget heldNetherPortalRenderTarget;
    /**
     * Full-resolution targets with depth that receive deferred effect draws under a shader pack.
     * The matching dirty flags below are set by their OutputTarget getters and cleared in render()
     * after compositing.
     */
    private static TextureTarget shaderVisibleEndGatewayTarget;
    private static TextureTarget shaderVisibleNetherPortalTarget;
    private static TextureTarget shaderVisibleHeldEndGatewayTarget;
    private static TextureTarget shaderVisibleHeldNetherPortalTarget;
    private static boolean shaderVisibleEndGatewayDirty;
    private static boolean shaderVisibleNetherPortalDirty;
    private static boolean shaderVisibleHeldEndGatewayDirty;
    private static boolean shaderVisibleHeldNetherPortalDirty;
    /**
     * Registered lazily and shared by compositeShaderVisibleEffect and replaceShaderBloomSource,
     * so the main-image composite and the bloom source use the same masking.
     */
    private static RenderPipeline shaderVisibleCompositePipeline;
    /**
     * Sampler names must match the bindTexture calls in compositeShaderVisibleEffect and
     * replaceShaderBloomSource: effect color, effect depth and scene depth.
     */
    private static final BindGroupLayout SHADER_VISIBLE_COMPOSITE_SAMPLERS = BindGroupLayout.builder().withSampler("InSampler").withSampler("EffectDepthSampler").withSampler("SceneDepthSampler").build();
    private static RenderPipeline bloomMaskCopyPipeline;
    private static TextureTarget endGatewayRenderTarget;
    private static TextureTarget netherPortalRenderTarget;
    private static TextureTarget droppedGlintRenderTarget;
    private static TextureTarget droppedEndGatewayRenderTarget;
    private static TextureTarget droppedNetherPortalRenderTarget;
    private static TextureTarget lowGlintRenderTarget;
    private static TextureTarget lowEndGatewayRenderTarget;
    private static TextureTarget lowNetherPortalRenderTarget;
    private static TextureTarget lowDroppedGlintRenderTarget;
    private static TextureTarget lowDroppedEndGatewayRenderTarget;
    private static TextureTarget lowDroppedNetherPortalRenderTarget;
    /**
     * Destination of copyMainRenderTarget; it is cleared and destroyed together with the other
     * intermediate targets.
     */
    private static TextureTarget inputRenderTarget;
    /**
     * Ping-pong pair at bloom resolution without depth: the mask is copied into A, the horizontal
     * blur writes B, the vertical blur writes back into A, and composite reads A.
     */
    private static TextureTarget bloomRenderTargetA;
    private static TextureTarget bloomRenderTargetB;
    /**
     * Kawase chain, each level half the size of the one before; an empty array means none exist,
     * and hasAnyRenderTargets counts a nonempty array as allocated.
     */
    private static TextureTarget[] kawaseRenderTargets = new TextureTarget[0];
    /**
     * Device the current targets were created on; ensureCurrentDevice compares it by reference
     * with RenderSystem.getDevice().
     */
    private static GpuDevice renderDevice;
    /**
     * -1 never matches a real size, so the first ensureRenderTargets call, and the first one after
     * close or abandonRenderTargets, always records fresh sizes.
     */
    private static int lastWidth = -1;
    private static int lastHeight = -1;
    private static int lastBloomWidth = -1;
    private static int lastBloomHeight = -1;
    /**
     * Incremented once per beginFrame; it keys the bloomActivity cache.
     */
    private static int frameIndex;
    /**
     * Cache for bloomActivity, keyed by frame and by config identity; MIN_VALUE together with a
     * null config and null value marks the cache as empty.
     */
    private static int cachedBloomActivityFrame = Integer.MIN_VALUE;
    private static CustomGlintConfig cachedBloomActivityConfig;
    private static BloomActivity cachedBloomActivity;
    /**
     * Frames left to skip after beginVulkanResizeCooldown. Only beginFrame decrements it, so
     * render() stays idle for exactly the same frames.
     */
    private static int vulkanResizeCooldownFrames;

    private CustomGlintBloomPostProcessor() {
    }

    /**
     * Empty body; calling it forces class initialization, which runs the static initializers that
     * read VULKAN_LOADED and build the OutputTarget constants.
     */
    public static void bootstrap() {
    }

    /**
     * Frame counter as of the last beginFrame: 0 before the first call, then 1, 2 and so on.
     */
    public static int currentFrameIndex() {
        return frameIndex;
    }

    /**
     * Returns true unconditionally.
     */
    public static boolean isBloomCompatible() {
        return true;
    }

    /**
     * Reads the per-frame cached BloomActivity. The value is computed once per frame for a given
     * config object, so edits to that same object during a frame show up only after the next
     * beginFrame.
     */
    public static boolean itemGlintBloomActive(CustomGlintConfig config) {
        return bloomActivity(config).itemGlint();
    }

    /**
     * Requires glintBloomIntensity above zero; unlike the item flag, the dropped-item intensity
     * does not count here.
     */
    public static boolean armorGlintBloomActive(CustomGlintConfig config) {
        return bloomActivity(config).armorGlint();
    }

    /**
     * True only when the item End gateway effect and its bloom toggle are both on, and either the
     * main or the dropped-item End gateway intensity is above zero.
     */
    public static boolean itemEndGatewayBloomActive(CustomGlintConfig config) {
        return bloomActivity(config).itemEndGateway();
    }

    public static boolean armorEndGatewayBloomActive(CustomGlintConfig config) {
        return bloomActivity(config).armorEndGateway();
    }

    public static boolean itemNetherPortalBloomActive(CustomGlintConfig config) {
        return bloomActivity(config).itemNetherPortal();
    }

    public static boolean armorNetherPortalBloomActive(CustomGlintConfig config) {
        return bloomActivity(config).armorNetherPortal();
    }

    /**
     * Starts a frame before effect draws. It must run before the frame's channel OutputTargets are
     * resolved, because resetFrameState here discards any dirty marks already set. It then sizes
     * the targets to the main target and clears them all, so effect draws start on transparent
     * black.
     */
    public static void beginFrame() {
        frameIndex++;
        // Drops the cached BloomActivity so config changes made since the last frame are seen on
        // the next query.
        invalidateFrameCaches();
        CustomGlintRenderContext.beginFrame(frameIndex);
        // Resets the flags before the cooldown check, so even a skipped frame starts with no
        // channel pending.
        resetFrameState();
        // During a Vulkan resize cooldown, each call uses up one frame and returns before touching
        // the device or any target. With 40 frames set, normal work resumes on the 41st
        // beginFrame.
        if (VULKAN_LOADED && vulkanResizeCooldownFrames > 0) {
            vulkanResizeCooldownFrames--;
            return;
        }
        RenderSystem.assertOnRenderThread();
        // Drops targets made on a previous device before anything below reads them.
        ensureCurrentDevice();
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return;
        }

        // The config object fetched here is the one every check in this frame is computed against.
        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean deferredGatewayActive = isDeferredGatewayActive(config);
        boolean deferredPortalActive = isDeferredPortalActive(config);
        // With no bloom and no deferred effect active, the targets are freed rather than cleared,
        // so idle frames hold no GPU textures.
        if (!isAnyBloomActive(config) && !deferredGatewayActive && !deferredPortalActive) {
            clearExistingTargets();
            return;
        }

        RenderTarget mainRenderTarget = client.gameRenderer.mainRenderTarget();
        // A missing main target or color texture skips the frame without freeing anything.
        if (mainRenderTarget == null || mainRenderTarget.getColorTexture() == null) {
            return;
        }
        int width = mainRenderTarget.width;
        int height = mainRenderTarget.height;
        if (width <= 0 || height <= 0) {
            return;
        }

        // With the fixed divisor of 4, a 1920x1080 main target gives 480x270 bloom targets;
        // Math.max keeps a 3-pixel-wide target at width 1 instead of 0.
        int bloomDivisor = bloomResolutionDivisor(config);
        int bloomWidth = Math.max(1, width / bloomDivisor);
        int bloomHeight = Math.max(1, height / bloomDivisor);
        // A size change frees every target, channel targets included, so the configured channels
        // are recreated right after this call at the new size.
        ensureRenderTargets(width, height, bloomWidth, bloomHeight);
        // Pre-creates the channel targets the config can use so the OutputTarget suppliers usually
        // find them ready; any others are still created lazily when first resolved.
        ensureConfiguredChannelTargets(config, width, height);
        // Shader-visible targets are pre-created only while a shader pack is in use and the
        // matching effect is enabled.
        if (deferredGatewayActive) {
            ensureShaderVisibleEndGatewayTarget(width, height);
            ensureShaderVisibleHeldEndGatewayTarget(width, height);
        }
        if (deferredPortalActive) {
            ensureShaderVisibleNetherPortalTarget(width, height);
            ensureShaderVisibleHeldNetherPortalTarget(width, height);
        }
        // One encoder clears every existing target and is submitted at once, before the frame
        // draws into them.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        clearAllTargets(encoder);
        encoder.submit();
        // Marks all channels as cleared; the flags are reset again by the next beginFrame, or one
        // channel at a time by resetChannel.
        Arrays.fill(clearedChannels, true);
    }

    /**
     * Frees every target and blocks frame work for at least 40 frames. Math.max keeps a longer
     * remaining count: with 55 left it stays 55, and with 10 left it becomes 40. Does nothing
     * unless VULKAN_LOADED is set.
     */
    public static void beginVulkanResizeCooldown() {
        if (!VULKAN_LOADED) {
            return;
        }
        vulkanResizeCooldownFrames = Math.max(vulkanResizeCooldownFrames, 40);
        close();
    }

    /**
     * Has no body; the per-frame reset happens at the start of beginFrame instead.
     */
    public static void endFrame() {
    }

    /**
     * Applies the frame's bloom after the effect draws: first the deferred shader-visible effects,
     * then each dirty channel's blur and composite onto the main target. Everything is recorded on
     * one encoder, which is submitted on every path once it has been created.
     */
    public static void render() {
        // Cooldown frames are skipped here without decrementing; only beginFrame counts them down.
        if (VULKAN_LOADED && vulkanResizeCooldownFrames > 0) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return;
        }

        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean deferredGatewayActive = isDeferredGatewayActive(config);
        boolean deferredPortalActive = isDeferredPortalActive(config);
        // Same idle test as beginFrame; it also frees the targets if the config turned everything
        // off between the two calls.
        if (!isAnyBloomActive(config) && !deferredGatewayActive && !deferredPortalActive) {
            clearExistingTargets();
            return;
        }

        RenderSystem.assertOnRenderThread();
        ensureCurrentDevice();
        RenderTarget mainRenderTarget = client.gameRenderer.mainRenderTarget();
        // Unlike beginFrame, this also requires the color view, because the composites render into
        // it.
        if (mainRenderTarget == null || mainRenderTarget.getColorTexture() == null || mainRenderTarget.getColorTextureView() == null) {
            return;
        }

        int width = mainRenderTarget.width;
        int height = mainRenderTarget.height;
        if (width <= 0 || height <= 0) {
            return;
        }

        int bloomDivisor = bloomResolutionDivisor(config);
        int bloomWidth = Math.max(1, width / bloomDivisor);
        int bloomHeight = Math.max(1, height / bloomDivisor);
        // The size is checked again because the main target can resize after beginFrame. A change
        // deletes the channel targets already drawn this frame along with their dirty flags, so
        // that frame adds no bloom.
        ensureRenderTargets(width, height, bloomWidth, bloomHeight);
        // Both bloom halves must have views; without them no pass can run, so nothing is recorded.
        if (!hasPostRenderTargets()) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Deferred effects run before the process flags below are read, because
        // replaceShaderBloomSource sets the bloom channel's dirty flag. Moving this block after
        // the flags would drop that depth-masked bloom for the frame.
        if (deferredGatewayActive && shaderVisibleEndGatewayDirty) {
            // Overwrites the END_GATEWAY bloom source with the depth-masked copy, then draws the
            // effect itself onto the main target. Clearing the flag afterwards stops a second
            // render() call in the same frame from repeating both passes.
            replaceShaderBloomSource(encoder, mainRenderTarget, shaderVisibleEndGatewayTarget, Channel.END_GATEWAY);
            compositeShaderVisibleEffect(encoder, mainRenderTarget, shaderVisibleEndGatewayTarget, "End Gateway");
            shaderVisibleEndGatewayDirty = false;
        }
        if (deferredPortalActive && shaderVisibleNetherPortalDirty) {
            replaceShaderBloomSource(encoder, mainRenderTarget, shaderVisibleNetherPortalTarget, Channel.NETHER_PORTAL);
            compositeShaderVisibleEffect(encoder, mainRenderTarget, shaderVisibleNetherPortalTarget, "Nether Portal");
            shaderVisibleNetherPortalDirty = false;
        }
        if (deferredGatewayActive && shaderVisibleHeldEndGatewayDirty) {
            replaceShaderBloomSource(encoder, mainRenderTarget, shaderVisibleHeldEndGatewayTarget, Channel.HELD_END_GATEWAY);
            compositeShaderVisibleEffect(encoder, mainRenderTarget, shaderVisibleHeldEndGatewayTarget, "Held End Gateway");
            shaderVisibleHeldEndGatewayDirty = false;
        }
        if (deferredPortalActive && shaderVisibleHeldNetherPortalDirty) {
            replaceShaderBloomSource(encoder, mainRenderTarget, shaderVisibleHeldNetherPortalTarget, Channel.HELD_NETHER_PORTAL);
            compositeShaderVisibleEffect(encoder, mainRenderTarget, shaderVisibleHeldNetherPortalTarget, "Held Nether Portal");
            shaderVisibleHeldNetherPortalDirty = false;
        }
        // Each flag needs the channel's dirty mark from this frame, the matching config toggles
        // and an intensity above zero.
        boolean processGlint = shouldProcessGlint(config);
        boolean processHeldGlint = shouldProcessHeldGlint(config);
        boolean processHeldEndGateway = shouldProcessHeldEndGateway(config);
        boolean processHeldNetherPortal = shouldProcessHeldNetherPortal(config);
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
            || processHeldGlint
            || processHeldEndGateway
            || processHeldNetherPortal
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
        // Nothing is dirty, but the encoder may still hold the deferred passes above, so it is
        // submitted before returning.
        if (!processAny) {
            encoder.submit();
            return;
        }

        // List order is the order in which composites reach the main target. Held and low-quality
        // channels reuse their family's main intensity and spread; dropped channels, low-quality
        // ones included, take the dropped-item values.
        List<BloomChannel> channels = new ArrayList<>(12);
        if (processGlint) {
            channels.add(new BloomChannel(Channel.GLINT, glintRenderTarget, config.glintBloomIntensity, config.glintBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processHeldGlint) {
            channels.add(new BloomChannel(Channel.HELD_GLINT, heldGlintRenderTarget, config.glintBloomIntensity, config.glintBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processHeldEndGateway) {
            channels.add(new BloomChannel(Channel.HELD_END_GATEWAY, heldEndGatewayRenderTarget, config.endGatewayBloomIntensity, config.endGatewayBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processHeldNetherPortal) {
            channels.add(new BloomChannel(Channel.HELD_NETHER_PORTAL, heldNetherPortalRenderTarget, config.netherPortalBloomIntensity, config.netherPortalBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processDroppedGlint) {
            channels.add(new BloomChannel(Channel.DROPPED_GLINT, droppedGlintRenderTarget, config.glintDroppedItemBloomIntensity, config.glintDroppedItemBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processEndGateway) {
            channels.add(new BloomChannel(Channel.END_GATEWAY, endGatewayRenderTarget, config.endGatewayBloomIntensity, config.endGatewayBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processDroppedEndGateway) {
            channels.add(new BloomChannel(Channel.DROPPED_END_GATEWAY, droppedEndGatewayRenderTarget, config.endGatewayDroppedItemBloomIntensity, config.endGatewayDroppedItemBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processNetherPortal) {
            channels.add(new BloomChannel(Channel.NETHER_PORTAL, netherPortalRenderTarget, config.netherPortalBloomIntensity, config.netherPortalBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processDroppedNetherPortal) {
            channels.add(new BloomChannel(Channel.DROPPED_NETHER_PORTAL, droppedNetherPortalRenderTarget, config.netherPortalDroppedItemBloomIntensity, config.netherPortalDroppedItemBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processLowGlint) {
            channels.add(new BloomChannel(Channel.LOW_GLINT, lowGlintRenderTarget, config.glintBloomIntensity, config.glintBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processLowDroppedGlint) {
            channels.add(new BloomChannel(Channel.LOW_DROPPED_GLINT, lowDroppedGlintRenderTarget, config.glintDroppedItemBloomIntensity, config.glintDroppedItemBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processLowEndGateway) {
            channels.add(new BloomChannel(Channel.LOW_END_GATEWAY, lowEndGatewayRenderTarget, config.endGatewayBloomIntensity, config.endGatewayBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processLowDroppedEndGateway) {
            channels.add(new BloomChannel(Channel.LOW_DROPPED_END_GATEWAY, lowDroppedEndGatewayRenderTarget, config.endGatewayDroppedItemBloomIntensity, config.endGatewayDroppedItemBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processLowNetherPortal) {
            channels.add(new BloomChannel(Channel.LOW_NETHER_PORTAL, lowNetherPortalRenderTarget, config.netherPortalBloomIntensity, config.netherPortalBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        if (processLowDroppedNetherPortal) {
            channels.add(new BloomChannel(Channel.LOW_DROPPED_NETHER_PORTAL, lowDroppedNetherPortalRenderTarget, config.netherPortalDroppedItemBloomIntensity, config.netherPortalDroppedItemBloomSpread, OPTIMIZED_BLOOM_QUALITY));
        }
        // All channels share bloom targets A and B, so they are processed one after another, each
        // clearing and refilling them before its own composite.
        processChannelsBatched(encoder, mainRenderTarget, channels);
        encoder.submit();
    }

    /**
     * Destroys every target and resets the remembered sizes to -1, so the next ensureRenderTargets
     * records fresh sizes. Targets come back lazily on the next beginFrame or OutputTarget
     * resolve.
     */
    public static void close() {
        deleteRenderTargets();
        lastWidth = -1;
        lastHeight = -1;
        lastBloomWidth = -1;
        lastBloomHeight = -1;
    }

    /**
     * Skips the render-thread assertion and close when nothing is allocated, which keeps repeated
     * idle frames cheap.
     */
    private static void clearExistingTargets() {
        if (!hasAnyRenderTargets()) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        close();
    }

    /**
     * Clears every allocated target, shader-visible and channel targets included;
     * clearRenderTarget skips null entries. The kawase chain is not in this list.
     */
    private static void clearAllTargets(CommandEncoder encoder) {
        clearRenderTarget(encoder, shaderVisibleEndGatewayTarget);
        clearRenderTarget(encoder, shaderVisibleNetherPortalTarget);
        clearRenderTarget(encoder, shaderVisibleHeldEndGatewayTarget);
        clearRenderTarget(encoder, shaderVisibleHeldNetherPortalTarget);
        clearRenderTarget(encoder, glintRenderTarget);
        clearRenderTarget(encoder, heldGlintRenderTarget);
        clearRenderTarget(encoder, heldEndGatewayRenderTarget);
        clearRenderTarget(encoder, heldNetherPortalRenderTarget);
        clearRenderTarget(encoder, endGatewayRenderTarget);
        clearRenderTarget(encoder, netherPortalRenderTarget);
        clearRenderTarget(encoder, droppedGlintRenderTarget);
        clearRenderTarget(encoder, droppedEndGatewayRenderTarget);
        clearRenderTarget(encoder, droppedNetherPortalRenderTarget);
        clearRenderTarget(encoder, lowGlintRenderTarget);
        clearRenderTarget(encoder, lowEndGatewayRenderTarget);
        clearRenderTarget(encoder, lowNetherPortalRenderTarget);
        clearRenderTarget(encoder, lowDroppedGlintRenderTarget);
        clearRenderTarget(encoder, lowDroppedEndGatewayRenderTarget);
        clearRenderTarget(encoder, lowDroppedNetherPortalRenderTarget);
        clearRenderTarget(encoder, bloomRenderTargetA);
        clearRenderTarget(encoder, bloomRenderTargetB);
        clearRenderTarget(encoder, inputRenderTarget);
    }

    /**
     * Clears only the targets whose channel is dirty, and resets both flags for each one through
     * clearChannelTarget.
     */
    private static void clearDirtyTargets(CommandEncoder encoder) {
        for (Channel channel : Channel.values()) {
            if (dirtyChannels[channel.ordinal()]) {
                clearChannelTarget(encoder, channel);
            }
        }
    }

    private static void clearChannelTarget(CommandEncoder encoder, Channel channel) {
        clearRenderTarget(encoder, targetFor(channel));
        resetChannel(channel);
    }

    /**
     * Clears the intermediate targets, kawase chain included, and leaves channel and
     * shader-visible targets untouched.
     */
    private static void clearPostRenderTargets(CommandEncoder encoder) {
        clearRenderTarget(encoder, bloomRenderTargetA);
        clearRenderTarget(encoder, bloomRenderTargetB);
        clearRenderTarget(encoder, inputRenderTarget);
        for (TextureTarget framebuffer : kawaseRenderTargets) {
            clearRenderTarget(encoder, framebuffer);
        }
    }

    /**
     * Clears color to transparent black and, when the target has depth, clears depth to 0.0 in the
     * same command; a null target, or one without a color texture, is ignored.
     */
    private static void clearRenderTarget(CommandEncoder encoder, RenderTarget framebuffer) {
        if (framebuffer == null || framebuffer.getColorTexture() == null) {
            return;
        }
        if (framebuffer.getDepthTexture() != null) {
            encoder.clearColorAndDepthTextures(framebuffer.getColorTexture(), new Vector4f(0.0f, 0.0f, 0.0f, 0.0f), framebuffer.getDepthTexture(), 0.0d);
        } else {
            encoder.clearColorTexture(framebuffer.getColorTexture(), new Vector4f(0.0f, 0.0f, 0.0f, 0.0f));
        }
    }

    /**
     * Blurs one channel's mask and adds it to the main target. It clears A and B, copies the
     * source into A at bloom resolution, blurs through B back into A, and composites A. The dirty
     * flag is reset only after a successful copy, so a failed copy leaves the channel dirty until
     * the next beginFrame.
     */
    private static void processChannel(CommandEncoder encoder, RenderTarget mainRenderTarget, Channel channel, TextureTarget sourceRenderTarget, int intensity, int spread, int quality) {
        if (sourceRenderTarget == null || sourceRenderTarget.getColorTextureView() == null) {
            return;
        }
        if (bloomRenderTargetA == null || bloomRenderTargetB == null) {
            return;
        }
        // Clearing both halves first keeps the previous channel's blur from leaking into this one.
        clearRenderTarget(encoder, bloomRenderTargetA);
        clearRenderTarget(encoder, bloomRenderTargetB);
        boolean copied = copyMaskToBloom(encoder, sourceRenderTarget);
        if (!copied) {
            return;
        }
        blurAndComposite(encoder, mainRenderTarget, intensity, spread, quality);
        resetChannel(channel);
    }

    /**
     * Skips entries with no source view or with intensity at or below zero; a skipped channel
     * keeps its dirty flag.
     */
    private static void processChannelsBatched(CommandEncoder encoder, RenderTarget mainRenderTarget, List<BloomChannel> channels) {
        for (BloomChannel channel : channels) {
            if (channel.sourceRenderTarget() == null || channel.sourceRenderTarget().getColorTextureView() == null || channel.intensity() <= 0) {
                continue;
            }
            processChannel(encoder, mainRenderTarget, channel.channel(), channel.sourceRenderTarget(), channel.intensity(), channel.spread(), channel.quality());
        }
    }

    /**
     * The blur must finish before the composite, since the composite reads bloomRenderTargetA,
     * where the vertical pass leaves the result.
     */
    private static void blurAndComposite(CommandEncoder encoder, RenderTarget mainRenderTarget, int intensity, int spread, int quality) {
        gaussianBlur(encoder, spread, quality);
        composite(encoder, mainRenderTarget, intensity, spread, quality);
    }

    /**
     * The horizontal pass reads A and writes B; the vertical pass reads B and writes A. Both draw
     * with quality 1 whatever the argument.
     */
    private static void gaussianBlur(CommandEncoder encoder, int spread, int quality) {
        blur(encoder, true, spread, 1);
        blur(encoder, false, spread, 1);
    }

    /**
     * Blurs through a chain of half-size targets instead of the two Gaussian passes. It
     * downsamples A through the kawase levels, upsamples back into B, then copies the last output
     * into A so composite finds it there. If the chain cannot be built, it falls back to
     * gaussianBlur.
     */
    private static void dualKawaseBlur(CommandEncoder encoder, int spread, int quality) {
        if (bloomRenderTargetA == null || bloomRenderTargetB == null) {
            return;
        }
        // Quality 1 or lower gives 1 level: A goes into kawase[0], no upsample step runs, and
        // kawase[0] is copied back to A. Any higher quality gives 2 levels: A to kawase[0] to
        // kawase[1], then kawase[1] into B, and B is copied to A.
        int levels = clamp(quality <= 1 ? 1 : 2, 1, 2);
        ensureKawaseRenderTargets(levels);
        if (kawaseRenderTargets.length == 0 || kawaseRenderTargets[0] == null || kawaseRenderTargets[0].getColorTextureView() == null) {
            gaussianBlur(encoder, spread, Math.max(1, Math.min(quality, 2)));
            return;
        }

        TextureTarget input = bloomRenderTargetA;
        for (int i = 0; i < levels; i++) {
            TextureTarget output = kawaseRenderTargets[i];
            // Any missing view stops the remaining passes, leaving A as it was.
            if (output == null || output.getColorTextureView() == null || input == null || input.getColorTextureView() == null) {
                return;
            }
            kawasePass(encoder, input, output, spread, i, false, quality);
            input = output;
        }

        for (int i = levels - 2; i >= 0; i--) {
            // Each upsample writes into the next larger level; level 0 writes into B rather than
            // A.
            TextureTarget output = i == 0 ? bloomRenderTargetB : kawaseRenderTargets[i - 1];
            if (output == null || output.getColorTextureView() == null || input == null || input.getColorTextureView() == null) {
                return;
            }
            kawasePass(encoder, input, output, spread, i, true, quality);
            input = output;
        }

        if (input != bloomRenderTargetA) {
            copyBloomTexture(encoder, input, bloomRenderTargetA, spread, quality);
        }
    }

    /**
     * Draws the full-resolution channel target into A through a linear-filtered sampler, which
     * scales it down to bloom resolution. Returns false without drawing if A or the source has no
     * color view.
     */
    private static boolean copyMaskToBloom(CommandEncoder encoder, RenderTarget sourceRenderTarget) {
        if (bloomRenderTargetA == null || bloomRenderTargetA.getColorTextureView() == null || sourceRenderTarget == null || sourceRenderTarget.getColorTextureView() == null) {
            return false;
        }
        // The try-with-resources block ends the render pass before the next pass is recorded on
        // the encoder.
        try (RenderPass pass = encoder.createRenderPass(() -> "Custom Glint Bloom Copy", bloomRenderTargetA.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(getBloomMaskCopyPipeline());
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", sourceRenderTarget.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            drawScreen(pass, bloomRenderTargetA, 0, 1, false);
        }
        return true;
    }

    /**
     * The direction picks the pair: horizontal reads A into B, vertical reads B into A. A missing
     * target or view skips the pass without any signal to the caller.
     */
    private static void blur(CommandEncoder encoder, boolean horizontal, int spread, int quality) {
        TextureTarget input = horizontal ? bloomRenderTargetA : bloomRenderTargetB;
        TextureTarget output = horizontal ? bloomRenderTargetB : bloomRenderTargetA;
        if (input == null || output == null || input.getColorTextureView() == null || output.getColorTextureView() == null) {
            return;
        }
        try (RenderPass pass = encoder.createRenderPass(
            () -> horizontal ? "Custom Glint Bloom Horizontal" : "Custom Glint Bloom Vertical",
            output.getColorTextureView(),
            Optional.empty()
        )) {
            // The pipeline is chosen by direction and spread, because the radius and blur strength
            // are compiled in as shader defines, not passed as uniforms.
            pass.setPipeline(getBlurPipeline(horizontal, spread));
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", input.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            drawScreen(pass, output, spread, quality, false);
        }
    }

    /**
     * Draws input into output with the kawase pipeline for this spread, level and direction;
     * callers must check both views first, since this method does not.
     */
    private static void kawasePass(CommandEncoder encoder, TextureTarget input, TextureTarget output, int spread, int passIndex, boolean upsample, int quality) {
        try (RenderPass pass = encoder.createRenderPass(
            () -> upsample ? "Custom Glint Bloom Kawase Upsample" : "Custom Glint Bloom Kawase Downsample",
            output.getColorTextureView(),
            Optional.empty()
        )) {
            pass.setPipeline(getKawasePipeline(spread, passIndex, upsample));
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", input.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            drawScreen(pass, output, spread, quality, false);
        }
    }

    /**
     * Copies input into output with the vanilla ENTITY_OUTLINE_BLIT pipeline; the copy is skipped
     * if any target or view is missing.
     */
    private static void copyBloomTexture(CommandEncoder encoder, TextureTarget input, TextureTarget output, int spread, int quality) {
        if (input == null || output == null || input.getColorTextureView() == null || output.getColorTextureView() == null) {
            return;
        }
        try (RenderPass pass = encoder.createRenderPass(
            () -> "Custom Glint Bloom Kawase Final Copy",
            output.getColorTextureView(),
            Optional.empty()
        )) {
            pass.setPipeline(RenderPipelines.ENTITY_OUTLINE_BLIT);
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", input.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            drawScreen(pass, output, spread, quality, false);
        }
    }

    /**
     * Copies the main color into inputRenderTarget with ENTITY_OUTLINE_BLIT; returns false,
     * drawing nothing, when either target or its view is missing.
     */
    private static boolean copyMainRenderTarget(CommandEncoder encoder, RenderTarget mainRenderTarget) {
        if (inputRenderTarget == null || inputRenderTarget.getColorTextureView() == null || mainRenderTarget == null || mainRenderTarget.getColorTextureView() == null) {
            return false;
        }
        try (RenderPass pass = encoder.createRenderPass(() -> "Custom Glint Bloom Main Copy", inputRenderTarget.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderPipelines.ENTITY_OUTLINE_BLIT);
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", mainRenderTarget.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(3, 1, 0, 0);
        }
        return true;
    }

    /**
     * Adds A onto the main target with an additive pipeline chosen by intensity. It assumes both A
     * and the main view exist; processChannel and render() check this before it runs.
     */
    private static void composite(CommandEncoder encoder, RenderTarget mainRenderTarget, int intensity, int spread, int quality) {
        try (RenderPass pass = encoder.createRenderPass(() -> "Custom Glint Bloom Composite", mainRenderTarget.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(getCompositePipeline(intensity));
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", bloomRenderTargetA.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            drawScreen(pass, mainRenderTarget, spread, quality, true);
        }
    }

    /**
     * Draws a deferred effect onto the main target with the shader-visible pipeline, binding the
     * effect color, the effect depth and the active scene depth for its fragment shader. Returns
     * without drawing unless all three views exist and IrisPipelineCompat reports a scene depth
     * texture.
     */
    private static void compositeShaderVisibleEffect(CommandEncoder encoder, RenderTarget mainRenderTarget, TextureTarget effectTarget, String effectName) {
        if (effectTarget == null || effectTarget.getColorTextureView() == null || effectTarget.getDepthTextureView() == null || mainRenderTarget.getColorTextureView() == null) {
            return;
        }

        GpuTexture sceneDepthTexture = IrisPipelineCompat.activeSceneDepthTexture();
        if (sceneDepthTexture == null) {
            return;
        }

        // Resources close in reverse order, so the pass ends before the temporary scene depth view
        // is closed.
        try (
            GpuTextureView sceneDepthView = RenderSystem.getDevice().createTextureView(sceneDepthTexture);
            RenderPass pass = encoder.createRenderPass(() -> "Custom Glint Deferred " + effectName, mainRenderTarget.getColorTextureView(), Optional.empty())
        ) {
            pass.setPipeline(getShaderVisibleCompositePipeline());
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", effectTarget.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // Depth textures use NEAREST filtering so each fragment reads one stored depth value
            // rather than a blend of neighbours.
            pass.bindTexture("EffectDepthSampler", effectTarget.getDepthTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.bindTexture("SceneDepthSampler", sceneDepthView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Registered on first use and cached. It blends with premultiplied alpha, unlike the bloom
     * composites, which add.
     */
    private static RenderPipeline getShaderVisibleCompositePipeline() {
        if (shaderVisibleCompositePipeline == null) {
            shaderVisibleCompositePipeline = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/shader_visible_gateway_composite"))
                .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/shader_visible_gateway_composite"))
                .withBindGroupLayout(SHADER_VISIBLE_COMPOSITE_SAMPLERS)
                .withCull(false)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build());
        }
        return shaderVisibleCompositePipeline;
    }

    /**
     * Under a shader pack, rebuilds a bloom channel's source from a shader-visible effect target.
     * The channel target is cleared, then receives the effect through the same depth-masking
     * pipeline as the main composite, and the channel is marked dirty so render() blooms it. Any
     * missing target, view or scene depth returns early.
     */
    private static void replaceShaderBloomSource(CommandEncoder encoder, RenderTarget mainRenderTarget, TextureTarget effectTarget, Channel bloomChannel) {
        if (!IrisPipelineCompat.isShaderPackInUse() || effectTarget == null) {
            return;
        }
        RenderTarget bloomTarget = targetFor(bloomChannel);
        if (bloomTarget == null || bloomTarget.getColorTexture() == null || bloomTarget.getColorTextureView() == null || effectTarget.getColorTextureView() == null || effectTarget.getDepthTextureView() == null || IrisPipelineCompat.activeSceneDepthTexture() == null) {
            return;
        }

        // Clearing first drops whatever the channel received through its own OutputTarget this
        // frame, so only the masked copy is bloomed.
        clearRenderTarget(encoder, bloomTarget);
        GpuTexture sceneDepthTexture = IrisPipelineCompat.activeSceneDepthTexture();
        if (sceneDepthTexture == null) {
            return;
        }
        try (
            GpuTextureView sceneDepthView = RenderSystem.getDevice().createTextureView(sceneDepthTexture);
            RenderPass pass = encoder.createRenderPass(() -> "Custom Glint Depth-Masked Bloom Source", bloomTarget.getColorTextureView(), Optional.empty())
        ) {
            pass.setPipeline(getShaderVisibleCompositePipeline());
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", effectTarget.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.bindTexture("EffectDepthSampler", effectTarget.getDepthTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.bindTexture("SceneDepthSampler", sceneDepthView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.draw(3, 1, 0, 0);
        }
        dirtyChannels[bloomChannel.ordinal()] = true;
    }

    /**
     * Registered once on first use; it reads the channel target through the IN_SAMPLER layout and
     * sets no color target state here.
     */
    private static RenderPipeline getBloomMaskCopyPipeline() {
        if (bloomMaskCopyPipeline == null) {
            bloomMaskCopyPipeline = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/bloom_mask_copy"))
                .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/customglint_bloom_mask_copy"))
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                .withCull(false)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build());
        }
        return bloomMaskCopyPipeline;
    }

    /**
     * Single-pass alternative to blur plus composite. It reads A with a pipeline whose defines
     * hold the clamped intensity and the spread-derived radius, and adds the result onto the main
     * target. Returns early if A has no view.
     */
    private static void fastComposite(CommandEncoder encoder, RenderTarget mainRenderTarget, int intensity, int spread) {
        if (bloomRenderTargetA == null || bloomRenderTargetA.getColorTextureView() == null) {
            return;
        }
        try (RenderPass pass = encoder.createRenderPass(() -> "Custom Glint Bloom Fast Composite", mainRenderTarget.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(getFastCompositePipeline(intensity, spread));
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("InSampler", bloomRenderTargetA.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            drawScreen(pass, mainRenderTarget, spread, 1, true);
        }
    }

    /**
     * Issues one three-vertex draw with no vertex buffer bound in this code, relying on each
     * pipeline's vertex shader; the other arguments do not change the draw.
     */
    private static void drawScreen(RenderPass pass, RenderTarget framebuffer, int spread, int quality, boolean allowRegionScissor) {
        pass.draw(3, 1, 0, 0);
    }

    /**
     * Supplier behind each channel OutputTarget. It makes sure the bloom and channel targets exist
     * at the current main size, then marks the channel dirty and refreshes its depth. It can run
     * mid-frame, and a size change at that point deletes all targets and flags. Returns null when
     * there is no client or main target.
     */
    private static RenderTarget getTargetRenderTarget(Channel channel) {
        RenderSystem.assertOnRenderThread();
        ensureCurrentDevice();
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return null;
        }
        RenderTarget mainRenderTarget = client.gameRenderer.mainRenderTarget();
        if (mainRenderTarget == null) {
            return null;
        }
        // Sizes are clamped to at least 1, so a zero-sized main target still yields valid texture
        // sizes.
        int width = Math.max(1, mainRenderTarget.width);
        int height = Math.max(1, mainRenderTarget.height);
        CustomGlintConfig config = CustomGlintConfigManager.get();
        int bloomDivisor = bloomResolutionDivisor(config);
        int bloomWidth = Math.max(1, width / bloomDivisor);
        int bloomHeight = Math.max(1, height / bloomDivisor);
        ensureRenderTargets(width, height, bloomWidth, bloomHeight);
        ensureChannelTarget(channel, width, height);

        RenderTarget target = targetFor(channel);
        if (target == null) {
            return null;
        }
        prepareChannelTarget(channel, mainRenderTarget, target);
        return target;
    }

    /**
     * Marks the channel dirty and copies the main depth into it, so draws into the channel see the
     * scene's depth. This runs on every resolve, so each resolve overwrites the channel's depth
     * again.
     */
    private static void prepareChannelTarget(Channel channel, RenderTarget mainRenderTarget, RenderTarget target) {
        int index = channel.ordinal();
        dirtyChannels[index] = true;

        // With a shader pack active, these channels keep their own depth instead of copying the main depth.
        boolean ownsStableDepth = IrisPipelineCompat.isShaderPackInUse()
            && (channel == Channel.GLINT
            || channel == Channel.HELD_GLINT
            || channel == Channel.HELD_END_GATEWAY
            || channel == Channel.HELD_NETHER_PORTAL);
        // Copies only when both targets have depth; channel targets are always created with depth,
        // so in practice only a main target without depth skips the copy.
        if (!ownsStableDepth && mainRenderTarget.getDepthTexture() != null && target.getDepthTexture() != null) {
            target.copyDepthFrom(mainRenderTarget);
        }
    }

    /**
     * Creates the End gateway effect target if needed and marks it for render(); returns null
     * before the client or main target exists.
     */
    private static RenderTarget getShaderVisibleEndGatewayTarget() {
        RenderSystem.assertOnRenderThread();
        ensureCurrentDevice();
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer.mainRenderTarget() == null) {
            return null;
        }
        RenderTarget main = client.gameRenderer.mainRenderTarget();
        ensureShaderVisibleEndGatewayTarget(Math.max(1, main.width), Math.max(1, main.height));
        if (shaderVisibleEndGatewayTarget == null) {
            return null;
        }
        shaderVisibleEndGatewayDirty = true;
        return shaderVisibleEndGatewayTarget;
    }

    /**
     * Created once at the given size; a later size change takes effect only after
     * deleteRenderTargets sets the field back to null.
     */
    private static void ensureShaderVisibleEndGatewayTarget(int width, int height) {
        if (shaderVisibleEndGatewayTarget == null) {
            shaderVisibleEndGatewayTarget = createTextureTarget("customglint_shader_visible_end_gateway", width, height, true);
        }
    }

    private static RenderTarget getShaderVisibleNetherPortalTarget() {
        RenderSystem.assertOnRenderThread();
        ensureCurrentDevice();
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer.mainRenderTarget() == null) {
            return null;
        }
        RenderTarget main = client.gameRenderer.mainRenderTarget();
        ensureShaderVisibleNetherPortalTarget(Math.max(1, main.width), Math.max(1, main.height));
        if (shaderVisibleNetherPortalTarget == null) {
            return null;
        }
        shaderVisibleNetherPortalDirty = true;
        return shaderVisibleNetherPortalTarget;
    }

    private static void ensureShaderVisibleNetherPortalTarget(int width, int height) {
        if (shaderVisibleNetherPortalTarget == null) {
            shaderVisibleNetherPortalTarget = createTextureTarget("customglint_shader_visible_nether_portal", width, height, true);
        }
    }

    /**
     * Held variant of the getter above; render() reaches the target only through
     * replaceShaderBloomSource and compositeShaderVisibleEffect, which both check it for null.
     */
    private static RenderTarget getShaderVisibleHeldEndGatewayTarget() {
        RenderSystem.assertOnRenderThread();
        ensureCurrentDevice();
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer.mainRenderTarget() == null) {
            return null;
        }
        RenderTarget main = client.gameRenderer.mainRenderTarget();
        ensureShaderVisibleHeldEndGatewayTarget(Math.max(1, main.width), Math.max(1, main.height));
        shaderVisibleHeldEndGatewayDirty = true;
        return shaderVisibleHeldEndGatewayTarget;
    }

    private static void ensureShaderVisibleHeldEndGatewayTarget(int width, int height) {
        if (shaderVisibleHeldEndGatewayTarget == null) {
            shaderVisibleHeldEndGatewayTarget = createTextureTarget("customglint_shader_visible_held_end_gateway", width, height, true);
        }
    }

    private static RenderTarget getShaderVisibleHeldNetherPortalTarget() {
        RenderSystem.assertOnRenderThread();
        ensureCurrentDevice();
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer.mainRenderTarget() == null) {
            return null;
        }
        RenderTarget main = client.gameRenderer.mainRenderTarget();
        ensureShaderVisibleHeldNetherPortalTarget(Math.max(1, main.width), Math.max(1, main.height));
        shaderVisibleHeldNetherPortalDirty = true;
        return shaderVisibleHeldNetherPortalTarget;
    }

    private static void ensureShaderVisibleHeldNetherPortalTarget(int width, int height) {
        if (shaderVisibleHeldNetherPortalTarget == null) {
            shaderVisibleHeldNetherPortalTarget = createTextureTarget("customglint_shader_visible_held_nether_portal", width, height, true);
        }
    }

    /**
     * Maps a channel to its field; returns null while the target has not been created, which
     * callers treat as absent.
     */
    private static RenderTarget targetFor(Channel channel) {
        return switch (channel) {
            case GLINT -> glintRenderTarget;
            case HELD_GLINT -> heldGlintRenderTarget;
            case HELD_END_GATEWAY -> heldEndGatewayRenderTarget;
            case HELD_NETHER_PORTAL -> heldNetherPortalRenderTarget;
            case END_GATEWAY -> endGatewayRenderTarget;
            case NETHER_PORTAL -> netherPortalRenderTarget;
            case DROPPED_GLINT -> droppedGlintRenderTarget;
            case DROPPED_END_GATEWAY -> droppedEndGatewayRenderTarget;
            case DROPPED_NETHER_PORTAL -> droppedNetherPortalRenderTarget;
            case LOW_GLINT -> lowGlintRenderTarget;
            case LOW_END_GATEWAY -> lowEndGatewayRenderTarget;
            case LOW_NETHER_PORTAL -> lowNetherPortalRenderTarget;
            case LOW_DROPPED_GLINT -> lowDroppedGlintRenderTarget;
            case LOW_DROPPED_END_GATEWAY -> lowDroppedEndGatewayRenderTarget;
            case LOW_DROPPED_NETHER_PORTAL -> lowDroppedNetherPortalRenderTarget;
        };
    }

    /**
     * For each effect family with bloom active, creates the shared world channel plus held,
     * dropped and low-quality variants as the config asks. Held needs the item bloom toggle;
     * dropped also needs a positive dropped intensity; low needs the armor limit and its
     * low-quality overflow; low-dropped needs the dropped-item limit, its overflow and the dropped
     * conditions. Example: glint intensity 50 with item bloom on, dropped intensity 0 and no
     * limits creates only GLINT and HELD_GLINT.
     */
    private static void ensureConfiguredChannelTargets(CustomGlintConfig config, int width, int height) {
        if (isGlintBloomActive(config)) {
            ensureChannelTarget(Channel.GLINT, width, height);
            if (config.itemGlintBloomEnabled) {
                ensureChannelTarget(Channel.HELD_GLINT, width, height);
            }
            if (config.itemGlintBloomEnabled && config.glintDroppedItemBloomIntensity > 0) {
                ensureChannelTarget(Channel.DROPPED_GLINT, width, height);
            }
            if (config.armorBloomLimitEnabled && config.armorBloomLimitLowQualityOverflow) {
                ensureChannelTarget(Channel.LOW_GLINT, width, height);
            }
            if (config.droppedItemBloomLimitEnabled && config.droppedItemBloomLimitLowQualityOverflow && config.itemGlintBloomEnabled && config.glintDroppedItemBloomIntensity > 0) {
                ensureChannelTarget(Channel.LOW_DROPPED_GLINT, width, height);
            }
        }
        if (isEndGatewayBloomActive(config)) {
            ensureChannelTarget(Channel.END_GATEWAY, width, height);
            if (config.itemEndGatewayBloomEnabled) {
                ensureChannelTarget(Channel.HELD_END_GATEWAY, width, height);
            }
            if (config.itemEndGatewayBloomEnabled && config.endGatewayDroppedItemBloomIntensity > 0) {
                ensureChannelTarget(Channel.DROPPED_END_GATEWAY, width, height);
            }
            if (config.armorBloomLimitEnabled && config.armorBloomLimitLowQualityOverflow) {
                ensureChannelTarget(Channel.LOW_END_GATEWAY, width, height);
            }
            if (config.droppedItemBloomLimitEnabled && config.droppedItemBloomLimitLowQualityOverflow && config.itemEndGatewayBloomEnabled && config.endGatewayDroppedItemBloomIntensity > 0) {
                ensureChannelTarget(Channel.LOW_DROPPED_END_GATEWAY, width, height);
            }
        }
        if (isNetherPortalBloomActive(config)) {
            ensureChannelTarget(Channel.NETHER_PORTAL, width, height);
            if (config.itemNetherPortalBloomEnabled) {
                ensureChannelTarget(Channel.HELD_NETHER_PORTAL, width, height);
            }
            if (config.itemNetherPortalBloomEnabled && config.netherPortalDroppedItemBloomIntensity > 0) {
                ensureChannelTarget(Channel.DROPPED_NETHER_PORTAL, width, height);
            }
            if (config.armorBloomLimitEnabled && config.armorBloomLimitLowQualityOverflow) {
                ensureChannelTarget(Channel.LOW_NETHER_PORTAL, width, height);
            }
            if (config.droppedItemBloomLimitEnabled && config.droppedItemBloomLimitLowQualityOverflow && config.itemNetherPortalBloomEnabled && config.netherPortalDroppedItemBloomIntensity > 0) {
                ensureChannelTarget(Channel.LOW_DROPPED_NETHER_PORTAL, width, height);
            }
        }
    }

    /**
     * No-op if the channel already has a target, so its size is fixed at creation; every channel
     * target is full size and has depth.
     */
    private static void ensureChannelTarget(Channel channel, int width, int height) {
        if (targetFor(channel) != null) {
            return;
        }
        switch (channel) {
            case GLINT -> glintRenderTarget = createTextureTarget("customglint_glint_bloom", width, height, true);
            case HELD_GLINT -> heldGlintRenderTarget = createTextureTarget("customglint_held_glint_bloom", width, height, true);
            case HELD_END_GATEWAY -> heldEndGatewayRenderTarget = createTextureTarget("customglint_held_end_gateway_bloom", width, height, true);
            case HELD_NETHER_PORTAL -> heldNetherPortalRenderTarget = createTextureTarget("customglint_held_nether_portal_bloom", width, height, true);
            case END_GATEWAY -> endGatewayRenderTarget = createTextureTarget("customglint_end_gateway_bloom", width, height, true);
            case NETHER_PORTAL -> netherPortalRenderTarget = createTextureTarget("customglint_nether_portal_bloom", width, height, true);
            case DROPPED_GLINT -> droppedGlintRenderTarget = createTextureTarget("customglint_dropped_glint_bloom", width, height, true);
            case DROPPED_END_GATEWAY -> droppedEndGatewayRenderTarget = createTextureTarget("customglint_dropped_end_gateway_bloom", width, height, true);
            case DROPPED_NETHER_PORTAL -> droppedNetherPortalRenderTarget = createTextureTarget("customglint_dropped_nether_portal_bloom", width, height, true);
            case LOW_GLINT -> lowGlintRenderTarget = createTextureTarget("customglint_low_glint_bloom", width, height, true);
            case LOW_END_GATEWAY -> lowEndGatewayRenderTarget = createTextureTarget("customglint_low_end_gateway_bloom", width, height, true);
            case LOW_NETHER_PORTAL -> lowNetherPortalRenderTarget = createTextureTarget("customglint_low_nether_portal_bloom", width, height, true);
            case LOW_DROPPED_GLINT -> lowDroppedGlintRenderTarget = createTextureTarget("customglint_low_dropped_glint_bloom", width, height, true);
            case LOW_DROPPED_END_GATEWAY -> lowDroppedEndGatewayRenderTarget = createTextureTarget("customglint_low_dropped_end_gateway_bloom", width, height, true);
            case LOW_DROPPED_NETHER_PORTAL -> lowDroppedNetherPortalRenderTarget = createTextureTarget("customglint_low_dropped_nether_portal_bloom", width, height, true);
        }
    }

    /**
     * All targets use RGBA8_UNORM color. useDepth adds a depth attachment: true for channel and
     * shader-visible targets, false for the bloom and kawase targets.
     */
    private static TextureTarget createTextureTarget(String name, int width, int height, boolean useDepth) {
        return new TextureTarget(name, width, height, useDepth, GpuFormat.RGBA8_UNORM);
    }

    /**
     * Destroys one channel's target and nulls its field, so the next ensureChannelTarget recreates
     * it; a null field is left alone.
     */
    private static void resetChannelTarget(Channel channel) {
        switch (channel) {
            case GLINT -> {
                if (glintRenderTarget != null) {
                    glintRenderTarget.destroyBuffers();
                    glintRenderTarget = null;
                }
            }
            case HELD_GLINT -> {
                if (heldGlintRenderTarget != null) {
                    heldGlintRenderTarget.destroyBuffers();
                    heldGlintRenderTarget = null;
                }
            }
            case HELD_END_GATEWAY -> {
                if (heldEndGatewayRenderTarget != null) {
                    heldEndGatewayRenderTarget.destroyBuffers();
                    heldEndGatewayRenderTarget = null;
                }
            }
            case HELD_NETHER_PORTAL -> {
                if (heldNetherPortalRenderTarget != null) {
                    heldNetherPortalRenderTarget.destroyBuffers();
                    heldNetherPortalRenderTarget = null;
                }
            }
            case END_GATEWAY -> {
                if (endGatewayRenderTarget != null) {
                    endGatewayRenderTarget.destroyBuffers();
                    endGatewayRenderTarget = null;
                }
            }
            case NETHER_PORTAL -> {
                if (netherPortalRenderTarget != null) {
                    netherPortalRenderTarget.destroyBuffers();
                    netherPortalRenderTarget = null;
                }
            }
            case DROPPED_GLINT -> {
                if (droppedGlintRenderTarget != null) {
                    droppedGlintRenderTarget.destroyBuffers();
                    droppedGlintRenderTarget = null;
                }
            }
            case DROPPED_END_GATEWAY -> {
                if (droppedEndGatewayRenderTarget != null) {
                    droppedEndGatewayRenderTarget.destroyBuffers();
                    droppedEndGatewayRenderTarget = null;
                }
            }
            case DROPPED_NETHER_PORTAL -> {
                if (droppedNetherPortalRenderTarget != null) {
                    droppedNetherPortalRenderTarget.destroyBuffers();
                    droppedNetherPortalRenderTarget = null;
                }
            }
            case LOW_GLINT -> {
                if (lowGlintRenderTarget != null) {
                    lowGlintRenderTarget.destroyBuffers();
                    lowGlintRenderTarget = null;
                }
            }
            case LOW_END_GATEWAY -> {
                if (lowEndGatewayRenderTarget != null) {
                    lowEndGatewayRenderTarget.destroyBuffers();
                    lowEndGatewayRenderTarget = null;
                }
            }
            case LOW_NETHER_PORTAL -> {
                if (lowNetherPortalRenderTarget != null) {
                    lowNetherPortalRenderTarget.destroyBuffers();
                    lowNetherPortalRenderTarget = null;
                }
            }
            case LOW_DROPPED_GLINT -> {
                if (lowDroppedGlintRenderTarget != null) {
                    lowDroppedGlintRenderTarget.destroyBuffers();
                    lowDroppedGlintRenderTarget = null;
                }
            }
            case LOW_DROPPED_END_GATEWAY -> {
                if (lowDroppedEndGatewayRenderTarget != null) {
                    lowDroppedEndGatewayRenderTarget.destroyBuffers();
                    lowDroppedEndGatewayRenderTarget = null;
                }
            }
            case LOW_DROPPED_NETHER_PORTAL -> {
                if (lowDroppedNetherPortalRenderTarget != null) {
                    lowDroppedNetherPortalRenderTarget.destroyBuffers();
                    lowDroppedNetherPortalRenderTarget = null;
                }
            }
        }
    }

    /**
     * Compares devices by reference. On the first call it only records the device; on a later
     * change it drops every target reference and flag, since those textures were made on the old
     * device.
     */
    private static void ensureCurrentDevice() {
        GpuDevice currentDevice = RenderSystem.getDevice();
        if (renderDevice == currentDevice) {
            return;
        }
        if (renderDevice != null) {
            abandonRenderTargets();
        }
        renderDevice = currentDevice;
    }

    /**
     * Nulls every target reference without calling destroyBuffers, and resets the sizes and flags;
     * the usual ensure paths then recreate the targets on the new device.
     */
    private static void abandonRenderTargets() {
        shaderVisibleEndGatewayTarget = null;
        shaderVisibleNetherPortalTarget = null;
        shaderVisibleHeldEndGatewayTarget = null;
        shaderVisibleHeldNetherPortalTarget = null;
        glintRenderTarget = null;
        heldGlintRenderTarget = null;
        heldEndGatewayRenderTarget = null;
        heldNetherPortalRenderTarget = null;
        endGatewayRenderTarget = null;
        netherPortalRenderTarget = null;
        droppedGlintRenderTarget = null;
        droppedEndGatewayRenderTarget = null;
        droppedNetherPortalRenderTarget = null;
        lowGlintRenderTarget = null;
        lowEndGatewayRenderTarget = null;
        lowNetherPortalRenderTarget = null;
        lowDroppedGlintRenderTarget = null;
        lowDroppedEndGatewayRenderTarget = null;
        lowDroppedNetherPortalRenderTarget = null;
        inputRenderTarget = null;
        bloomRenderTargetA = null;
        bloomRenderTargetB = null;
        kawaseRenderTargets = new TextureTarget[0];
        lastWidth = -1;
        lastHeight = -1;
        lastBloomWidth = -1;
        lastBloomHeight = -1;
        resetFrameState();
    }

    /**
     * Any change to the main or bloom size deletes every target, channel and shader-visible ones
     * included; only A and B are created here. Example: resizing from 1920x1080 to 1280x720
     * recreates A and B at 320x180.
     */
    private static void ensureRenderTargets(int width, int height, int bloomWidth, int bloomHeight) {
        if (lastWidth != width || lastHeight != height || lastBloomWidth != bloomWidth || lastBloomHeight != bloomHeight) {
            deleteRenderTargets();
            lastWidth = width;
            lastHeight = height;
            lastBloomWidth = bloomWidth;
            lastBloomHeight = bloomHeight;
        }
        if (bloomRenderTargetA == null) {
            bloomRenderTargetA = createTextureTarget("customglint_bloom_a", bloomWidth, bloomHeight, false);
        }
        if (bloomRenderTargetB == null) {
            bloomRenderTargetB = createTextureTarget("customglint_bloom_b", bloomWidth, bloomHeight, false);
        }
    }

    /**
     * Rebuilds the chain unless it already has the requested length, clamped to 1..4, and every
     * view is present. Each level halves the one before, starting from lastBloomWidth and
     * lastBloomHeight: 480x270 gives 240x135, then 120x67, and a side of 1 stays 1.
     */
    private static void ensureKawaseRenderTargets(int levels) {
        int safeLevels = clamp(levels, 1, 4);
        if (kawaseRenderTargets.length == safeLevels && hasValidKawaseRenderTargets()) {
            return;
        }
        deleteKawaseRenderTargets();
        kawaseRenderTargets = new TextureTarget[safeLevels];
        int width = Math.max(1, lastBloomWidth);
        int height = Math.max(1, lastBloomHeight);
        for (int i = 0; i < safeLevels; i++) {
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
            kawaseRenderTargets[i] = createTextureTarget("customglint_bloom_kawase_" + i, width, height, false);
        }
    }

    private static boolean hasValidKawaseRenderTargets() {
        for (TextureTarget framebuffer : kawaseRenderTargets) {
            if (framebuffer == null || framebuffer.getColorTextureView() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Destroys and nulls every target, kawase chain included, then resets all frame flags, since
     * the dirty marks refer to targets that no longer exist.
     */
    private static void deleteRenderTargets() {
        if (shaderVisibleEndGatewayTarget != null) {
            shaderVisibleEndGatewayTarget.destroyBuffers();
            shaderVisibleEndGatewayTarget = null;
        }
        if (shaderVisibleNetherPortalTarget != null) {
            shaderVisibleNetherPortalTarget.destroyBuffers();
            shaderVisibleNetherPortalTarget = null;
        }
        if (shaderVisibleHeldEndGatewayTarget != null) {
            shaderVisibleHeldEndGatewayTarget.destroyBuffers();
            shaderVisibleHeldEndGatewayTarget = null;
        }
        if (shaderVisibleHeldNetherPortalTarget != null) {
            shaderVisibleHeldNetherPortalTarget.destroyBuffers();
            shaderVisibleHeldNetherPortalTarget = null;
        }
        if (glintRenderTarget != null) {
            glintRenderTarget.destroyBuffers();
            glintRenderTarget = null;
        }
        if (heldGlintRenderTarget != null) {
            heldGlintRenderTarget.destroyBuffers();
            heldGlintRenderTarget = null;
        }
        if (heldEndGatewayRenderTarget != null) {
            heldEndGatewayRenderTarget.destroyBuffers();
            heldEndGatewayRenderTarget = null;
        }
        if (heldNetherPortalRenderTarget != null) {
            heldNetherPortalRenderTarget.destroyBuffers();
            heldNetherPortalRenderTarget = null;
        }
        if (endGatewayRenderTarget != null) {
            endGatewayRenderTarget.destroyBuffers();
            endGatewayRenderTarget = null;
        }
        if (netherPortalRenderTarget != null) {
            netherPortalRenderTarget.destroyBuffers();
            netherPortalRenderTarget = null;
        }
        if (droppedGlintRenderTarget != null) {
            droppedGlintRenderTarget.destroyBuffers();
            droppedGlintRenderTarget = null;
        }
        if (droppedEndGatewayRenderTarget != null) {
            droppedEndGatewayRenderTarget.destroyBuffers();
            droppedEndGatewayRenderTarget = null;
        }
        if (droppedNetherPortalRenderTarget != null) {
            droppedNetherPortalRenderTarget.destroyBuffers();
            droppedNetherPortalRenderTarget = null;
        }
        if (lowGlintRenderTarget != null) {
            lowGlintRenderTarget.destroyBuffers();
            lowGlintRenderTarget = null;
        }
        if (lowEndGatewayRenderTarget != null) {
            lowEndGatewayRenderTarget.destroyBuffers();
            lowEndGatewayRenderTarget = null;
        }
        if (lowNetherPortalRenderTarget != null) {
            lowNetherPortalRenderTarget.destroyBuffers();
            lowNetherPortalRenderTarget = null;
        }
        if (lowDroppedGlintRenderTarget != null) {
            lowDroppedGlintRenderTarget.destroyBuffers();
            lowDroppedGlintRenderTarget = null;
        }
        if (lowDroppedEndGatewayRenderTarget != null) {
            lowDroppedEndGatewayRenderTarget.destroyBuffers();
            lowDroppedEndGatewayRenderTarget = null;
        }
        if (lowDroppedNetherPortalRenderTarget != null) {
            lowDroppedNetherPortalRenderTarget.destroyBuffers();
            lowDroppedNetherPortalRenderTarget = null;
        }
        if (inputRenderTarget != null) {
            inputRenderTarget.destroyBuffers();
            inputRenderTarget = null;
        }
        if (bloomRenderTargetA != null) {
            bloomRenderTargetA.destroyBuffers();
            bloomRenderTargetA = null;
        }
        if (bloomRenderTargetB != null) {
            bloomRenderTargetB.destroyBuffers();
            bloomRenderTargetB = null;
        }
        deleteKawaseRenderTargets();
        resetFrameState();
    }

    /**
     * Leaves an empty array, which hasAnyRenderTargets reads as no kawase targets.
     */
    private static void deleteKawaseRenderTargets() {
        for (TextureTarget framebuffer : kawaseRenderTargets) {
            if (framebuffer != null) {
                framebuffer.destroyBuffers();
            }
        }
        kawaseRenderTargets = new TextureTarget[0];
    }

    /**
     * True if any target field is set or the kawase chain is nonempty; decides whether
     * clearExistingTargets has to call close.
     */
    private static boolean hasAnyRenderTargets() {
        return shaderVisibleEndGatewayTarget != null
            || shaderVisibleNetherPortalTarget != null
            || shaderVisibleHeldEndGatewayTarget != null
            || shaderVisibleHeldNetherPortalTarget != null
            || glintRenderTarget != null
            || heldGlintRenderTarget != null
            || heldEndGatewayRenderTarget != null
            || heldNetherPortalRenderTarget != null
            || endGatewayRenderTarget != null
            || netherPortalRenderTarget != null
            || droppedGlintRenderTarget != null
            || droppedEndGatewayRenderTarget != null
            || droppedNetherPortalRenderTarget != null
            || lowGlintRenderTarget != null
            || lowEndGatewayRenderTarget != null
            || lowNetherPortalRenderTarget != null
            || lowDroppedGlintRenderTarget != null
            || lowDroppedEndGatewayRenderTarget != null
            || lowDroppedNetherPortalRenderTarget != null
            || inputRenderTarget != null
            || bloomRenderTargetA != null
            || bloomRenderTargetB != null
            || kawaseRenderTargets.length > 0;
    }

    /**
     * Both bloom halves with views; render() returns before creating an encoder when this is
     * false.
     */
    private static boolean hasPostRenderTargets() {
        return bloomRenderTargetA != null && bloomRenderTargetA.getColorTextureView() != null
            && bloomRenderTargetB != null && bloomRenderTargetB.getColorTextureView() != null;
    }

    /**
     * True as soon as any channel is marked dirty this frame.
     */
    private static boolean hasDirtyChannels() {
        for (boolean dirty : dirtyChannels) {
            if (dirty) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears all dirty and cleared flags, including the four shader-visible flags.
     */
    private static void resetFrameState() {
        Arrays.fill(dirtyChannels, false);
        Arrays.fill(clearedChannels, false);
        shaderVisibleEndGatewayDirty = false;
        shaderVisibleNetherPortalDirty = false;
        shaderVisibleHeldEndGatewayDirty = false;
        shaderVisibleHeldNetherPortalDirty = false;
    }

    /**
     * Clears both flags for one channel, after it has been bloomed or its target cleared.
     */
    private static void resetChannel(Channel channel) {
        int index = channel.ordinal();
        dirtyChannels[index] = false;
        clearedChannels[index] = false;
    }

    /**
     * GLINT is shared by item and armor glint, so either toggle enables it; the held and dropped
     * glint channels need only the item toggle.
     */
    private static boolean shouldProcessGlint(CustomGlintConfig config) {
        return dirtyChannels[Channel.GLINT.ordinal()]
            && config.glintBloomIntensity > 0
            && (config.itemGlintBloomEnabled || config.armorGlintBloomEnabled);
    }

    private static boolean shouldProcessHeldGlint(CustomGlintConfig config) {
        return dirtyChannels[Channel.HELD_GLINT.ordinal()]
            && config.glintBloomIntensity > 0
            && config.itemGlintBloomEnabled;
    }

    /**
     * Held End gateway needs both the item effect and its bloom toggle, plus the main End gateway
     * intensity.
     */
    private static boolean shouldProcessHeldEndGateway(CustomGlintConfig config) {
        return dirtyChannels[Channel.HELD_END_GATEWAY.ordinal()]
            && config.endGatewayBloomIntensity > 0
            && config.itemEndGatewayEffectEnabled
            && config.itemEndGatewayBloomEnabled;
    }

    private static boolean shouldProcessHeldNetherPortal(CustomGlintConfig config) {
        return dirtyChannels[Channel.HELD_NETHER_PORTAL.ordinal()]
            && config.netherPortalBloomIntensity > 0
            && config.itemNetherPortalEffectEnabled
            && config.itemNetherPortalBloomEnabled;
    }

    private static boolean shouldProcessDroppedGlint(CustomGlintConfig config) {
        return dirtyChannels[Channel.DROPPED_GLINT.ordinal()]
            && config.glintDroppedItemBloomIntensity > 0
            && config.itemGlintBloomEnabled;
    }

    /**
     * The world End gateway channel serves both items and armor, so either effect-and-bloom pair
     * qualifies it.
     */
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
     * Low-quality glint uses the armor toggle and the main glint intensity.
     */
    private static boolean shouldProcessLowGlint(CustomGlintConfig config) {
        return dirtyChannels[Channel.LOW_GLINT.ordinal()]
            && config.glintBloomIntensity > 0
            && config.armorGlintBloomEnabled;
    }

    /**
     * Low-quality dropped channels follow the same rules as their dropped counterparts.
     */
    private static boolean shouldProcessLowDroppedGlint(CustomGlintConfig config) {
        return dirtyChannels[Channel.LOW_DROPPED_GLINT.ordinal()]
            && config.glintDroppedItemBloomIntensity > 0
            && config.itemGlintBloomEnabled;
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
     * Returns 4 for any config, so bloom targets are a quarter of the main width and height.
     */
    private static int bloomResolutionDivisor(CustomGlintConfig config) {
        return 4;
    }

    /**
     * These quality helpers return OPTIMIZED_BLOOM_QUALITY whatever their arguments.
     */
    private static int armorQuality(CustomGlintConfig config, int quality) {
        return OPTIMIZED_BLOOM_QUALITY;
    }

    private static int droppedItemQuality(CustomGlintConfig config, int quality) {
        return OPTIMIZED_BLOOM_QUALITY;
    }

    private static int reducedQuality(int quality) {
        return OPTIMIZED_BLOOM_QUALITY;
    }

    /**
     * Spread is clamped to 1..100 and turned into two defines with integer division: radius = 2 +
     * spread*62/100 and blur = 80 + spread*3. Spread 50 gives radius 33 and blur 230; spread 0
     * clamps to 1 and gives radius 2 and blur 83; spread 100 gives 64 and 380.
     */
    private static RenderPipeline getBlurPipeline(boolean horizontal, int spread) {
        int clampedSpread = clamp(spread, 1, 100);
        int radius = 2 + (clampedSpread * 62 / 100);
        int blur = 80 + (clampedSpread * 3);
        BlurKey key = new BlurKey(horizontal ? 1 : 0, radius, blur);
        return BLUR_PIPELINES.computeIfAbsent(key, CustomGlintBloomPostProcessor::createBlurPipeline);
    }

    /**
     * Returns false for any config.
     */
    private static boolean isDualKawaseBlur(CustomGlintConfig config) {
        return false;
    }

    /**
     * Clamps to 0..300 before the lookup, so 450 shares the pipeline for 300 and any negative
     * value shares the one for 0.
     */
    private static RenderPipeline getCompositePipeline(int intensity) {
        int clampedIntensity = clamp(intensity, 0, 300);
        return COMPOSITE_PIPELINES.computeIfAbsent(clampedIntensity, CustomGlintBloomPostProcessor::createCompositePipeline);
    }

    /**
     * Uses the same clamps as the composite and blur keys, and the same radius formula as blur;
     * spread 50 with intensity 120 gives the key (120, 33).
     */
    private static RenderPipeline getFastCompositePipeline(int intensity, int spread) {
        int clampedIntensity = clamp(intensity, 0, 300);
        int clampedSpread = clamp(spread, 1, 100);
        int radius = 2 + (clampedSpread * 62 / 100);
        FastCompositeKey key = new FastCompositeKey(clampedIntensity, radius);
        return FAST_COMPOSITE_PIPELINES.computeIfAbsent(key, CustomGlintBloomPostProcessor::createFastCompositePipeline);
    }

    /**
     * The location name comes from the key's hash in hex, and the direction, radius and blur
     * percent become shader defines; each key is registered once through computeIfAbsent.
     */
    private static RenderPipeline createBlurPipeline(BlurKey key) {
        return RenderPipelines.register(baseScreenPipeline("bloom_blur_" + key.name(), "customglint_bloom_blur")
            .withShaderDefine("BLOOM_HORIZONTAL", key.horizontal())
            .withShaderDefine("BLOOM_RADIUS_PIXELS", key.radius())
            .withShaderDefine("BLOOM_BLUR_PERCENT", key.blur())
            .build());
    }

    /**
     * Offset = 1 + spread*4/100, plus the pass index on upsample passes. Spread 50 gives 3 when
     * downsampling and 4 when upsampling at pass 1; spread 100 gives 5 when downsampling.
     */
    private static RenderPipeline getKawasePipeline(int spread, int passIndex, boolean upsample) {
        int clampedSpread = clamp(spread, 1, 100);
        int offset = Math.max(1, 1 + (clampedSpread * 4 / 100) + (upsample ? Math.max(0, passIndex) : 0));
        KawaseKey key = new KawaseKey(upsample ? 1 : 0, offset);
        return KAWASE_PIPELINES.computeIfAbsent(key, CustomGlintBloomPostProcessor::createKawasePipeline);
    }

    private static RenderPipeline createKawasePipeline(KawaseKey key) {
        return RenderPipelines.register(baseScreenPipeline("bloom_kawase_" + key.name(), "customglint_bloom_kawase")
            .withShaderDefine("BLOOM_KAWASE_OFFSET", key.offset())
            .withShaderDefine("BLOOM_KAWASE_UPSAMPLE", key.upsample())
            .build());
    }

    /**
     * One pipeline per intensity: the location and BLOOM_INTENSITY_PERCENT both carry the clamped
     * value, and ADDITIVE blending adds the blurred bloom onto the main color.
     */
    private static RenderPipeline createCompositePipeline(int intensity) {
        return RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/bloom_composite_" + intensity))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/customglint_bloom_composite"))
            .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
            .withShaderDefine("BLOOM_INTENSITY_PERCENT", intensity)
            .withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build());
    }

    /**
     * Like the composite pipeline, with the radius added as a define and the location suffixed by
     * the key's hex hash.
     */
    private static RenderPipeline createFastCompositePipeline(FastCompositeKey key) {
        return RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/bloom_fast_composite_" + key.name()))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/customglint_bloom_fast_composite"))
            .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
            .withShaderDefine("BLOOM_INTENSITY_PERCENT", key.intensity())
            .withShaderDefine("BLOOM_RADIUS_PIXELS", key.radius())
            .withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build());
    }

    /**
     * Shared builder for the blur and kawase passes: screenquad vertex shader, a fragment shader
     * from this mod's core folder, one InSampler binding, no culling, and ColorTargetState.DEFAULT
     * rather than additive blending. Callers add their defines and build.
     */
    private static RenderPipeline.Builder baseScreenPipeline(String name, String fragmentShader) {
        return RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
            .withLocation(Identifier.fromNamespaceAndPath("customglint", "pipeline/" + name))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("customglint", "core/" + fragmentShader))
            .withCull(false)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
    }

    /**
     * True if any of the six activity flags is set; reads the per-frame cache.
     */
    private static boolean isAnyBloomActive(CustomGlintConfig config) {
        BloomActivity activity = bloomActivity(config);
        return activity.itemGlint()
            || activity.armorGlint()
            || activity.itemEndGateway()
            || activity.armorEndGateway()
            || activity.itemNetherPortal()
            || activity.armorNetherPortal();
    }

    /**
     * Depends only on the shader pack and the effect toggles, not on bloom, so under a shader pack
     * the shader-visible targets stay alive even when bloom is off.
     */
    private static boolean isDeferredGatewayActive(CustomGlintConfig config) {
        return IrisPipelineCompat.isShaderPackInUse()
            && (config.armorEndGatewayEffectEnabled || config.itemEndGatewayEffectEnabled);
    }

    private static boolean isDeferredPortalActive(CustomGlintConfig config) {
        return IrisPipelineCompat.isShaderPackInUse()
            && (config.armorNetherPortalEffectEnabled || config.itemNetherPortalEffectEnabled);
    }

    /**
     * A cache hit needs the same frame and the same config object by reference; otherwise the six
     * flags are recomputed and stored. Example: item glint on, glint intensity 0 and dropped
     * intensity 40 give itemGlint true, while armor glint on with glint intensity 0 gives
     * armorGlint false.
     */
    private static BloomActivity bloomActivity(CustomGlintConfig config) {
        if (cachedBloomActivityFrame == frameIndex && cachedBloomActivityConfig == config && cachedBloomActivity != null) {
            return cachedBloomActivity;
        }

        cachedBloomActivityFrame = frameIndex;
        cachedBloomActivityConfig = config;
        cachedBloomActivity = new BloomActivity(
            config.itemGlintBloomEnabled && (config.glintBloomIntensity > 0 || config.glintDroppedItemBloomIntensity > 0),
            config.armorGlintBloomEnabled && config.glintBloomIntensity > 0,
            config.itemEndGatewayEffectEnabled && config.itemEndGatewayBloomEnabled && (config.endGatewayBloomIntensity > 0 || config.endGatewayDroppedItemBloomIntensity > 0),
            config.armorEndGatewayEffectEnabled && config.armorEndGatewayBloomEnabled && config.endGatewayBloomIntensity > 0,
            config.itemNetherPortalEffectEnabled && config.itemNetherPortalBloomEnabled && (config.netherPortalBloomIntensity > 0 || config.netherPortalDroppedItemBloomIntensity > 0),
            config.armorNetherPortalEffectEnabled && config.armorNetherPortalBloomEnabled && config.netherPortalBloomIntensity > 0
        );
        return cachedBloomActivity;
    }

    /**
     * Clearing the config and the value as well as the frame guarantees a miss even if frameIndex
     * wraps around to MIN_VALUE.
     */
    private static void invalidateFrameCaches() {
        cachedBloomActivityFrame = Integer.MIN_VALUE;
        cachedBloomActivityConfig = null;
        cachedBloomActivity = null;
    }

    /**
     * Same glint test as the first two BloomActivity flags, computed without the cache.
     */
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

    /**
     * Bounds are inclusive; every caller here passes min no greater than max.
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

    /**
     * Six flags computed together by bloomActivity and cached per frame.
     */
    private record BloomActivity(boolean itemGlint, boolean armorGlint, boolean itemEndGateway, boolean armorEndGateway, boolean itemNetherPortal, boolean armorNetherPortal) {
    }

    /**
     * One queued bloom job for render(): the source target plus the intensity, spread and quality
     * its composite uses.
     */
    private record BloomChannel(Channel channel, TextureTarget sourceRenderTarget, int intensity, int spread, int quality) {
    }

    /**
     * The fields are the values compiled into the blur shader, so record equality makes equal
     * settings share one pipeline.
     */
    private record BlurKey(int horizontal, int radius, int blur) {
        /**
         * Hex form of the record hash, used only as a location suffix; a hash of 255, for example,
         * gives ff.
         */
        private String name() {
            return Integer.toHexString(hashCode());
        }
    }

    private record KawaseKey(int upsample, int offset) {
        private String name() {
            return Integer.toHexString(hashCode());
        }
    }

    private record FastCompositeKey(int intensity, int radius) {
        private String name() {
            return Integer.toHexString(hashCode());
        }
    }
}
