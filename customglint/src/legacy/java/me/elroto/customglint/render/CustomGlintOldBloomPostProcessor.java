/*
 * Adds a bloom glow around glint, end gateway and nether portal rendering by drawing that geometry
 * into six full-size offscreen targets and then blending a blurred copy back onto the main
 * framebuffer. There is one target for each effect, in a held form and a dropped-item form. Render
 * phase target objects, built by reflection, bind a channel's offscreen framebuffer when drawing
 * starts and rebind the main framebuffer when it ends. On the channel's first bind in a frame they
 * clear the target and mark the channel dirty. Each frame the caller is expected to call
 * beginFrame, then let the targets draw, then render, which downsamples each dirty channel, blurs
 * it between two shared buffers and adds it to the main image, and then endFrame, which clears the
 * used targets. Any throwable on this path disables bloom for the session and frees every GL
 * object the class owns.
 */
package me.elroto.customglint.render;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class CustomGlintOldBloomPostProcessor {
    private CustomGlintOldBloomPostProcessor() {
    }

    /**
     * Checked once at class load; besides feeding DEPTHLESS_TARGETS, this flag alone enables the
     * resize cooldown that beginFrame counts down and isBloomRuntimeReady respects.
     */
    private static final boolean VULKAN_LOADED = FabricLoader.getInstance().isModLoaded("vulkanmod");
    private static final boolean SODIUM_LOADED = FabricLoader.getInstance().isModLoaded("sodium");
    private static final boolean LUNAR_LOADED = FabricLoader.getInstance().isModLoaded("lunar")
        || FabricLoader.getInstance().isModLoaded("lunar-client");
    /**
     * When any of the three checked mod ids is loaded, offscreen targets are allocated without
     * depth, are cleared colour-only, and never receive a depth copy from the main framebuffer.
     */
    private static final boolean DEPTHLESS_TARGETS = VULKAN_LOADED || SODIUM_LOADED || LUNAR_LOADED;
    /**
     * Sizes the per-channel flag arrays, which are indexed by Channel.ordinal(). Adding an enum
     * constant grows the arrays automatically, but it also needs a framebuffer field, a targetFor
     * case, a release call and a process call.
     */
    private static final int CHANNEL_COUNT = Channel.values().length;

    /**
     * Set by beginTarget after a channel's target is bound for drawing in this frame. render only
     * processes dirty channels, and clearDirtyTargets wipes their framebuffers and resets the
     * flag.
     */
    private static final boolean[] dirtyChannels = new boolean[CHANNEL_COUNT];
    /**
     * Records that a channel's target was already cleared this frame, so that a second bind in the
     * same frame keeps the earlier draws instead of wiping them; reset by beginFrame and close.
     */
    private static final boolean[] clearedChannels = new boolean[CHANNEL_COUNT];
    /**
     * Created once in static initialisation and never replaced. The lambdas resolve the channel's
     * framebuffer through targetFor each time they run, so these objects stay usable after
     * framebuffers are recreated; each one is null if no suitable constructor was found.
     */
    private static final Object GLINT_TARGET = createTarget(
        "customglint_old_glint_bloom",
        Channel.GLINT
    );
    private static final Object END_GATEWAY_TARGET = createTarget(
        "customglint_old_end_gateway_bloom",
        Channel.END_GATEWAY
    );
    private static final Object NETHER_PORTAL_TARGET = createTarget(
        "customglint_old_nether_portal_bloom",
        Channel.NETHER_PORTAL
    );
    private static final Object DROPPED_GLINT_TARGET = createTarget(
        "customglint_old_dropped_glint_bloom",
        Channel.DROPPED_GLINT
    );
    private static final Object DROPPED_END_GATEWAY_TARGET = createTarget(
        "customglint_old_dropped_end_gateway_bloom",
        Channel.DROPPED_END_GATEWAY
    );
    private static final Object DROPPED_NETHER_PORTAL_TARGET = createTarget(
        "customglint_old_dropped_nether_portal_bloom",
        Channel.DROPPED_NETHER_PORTAL
    );

    /**
     * Builds one oversized triangle from gl_VertexID alone, with no vertex attributes, which is
     * why drawFullscreen binds an empty VAO and draws three vertices. Vertex 1 at (3,-1) gets
     * TexCoord (2,0) and vertex 2 at (-1,3) gets (0,2), so the triangle covers all of clip space
     * [-1,1] and TexCoord runs from 0 to 1 across the visible part.
     */
    private static final String FULLSCREEN_VERTEX = "#version 150\n"
        + "out vec2 TexCoord;\n"
        + "void main() {\n"
        + "    vec2 position;\n"
        + "    if (gl_VertexID == 0) {\n"
        + "        position = vec2(-1.0, -1.0);\n"
        + "    } else if (gl_VertexID == 1) {\n"
        + "        position = vec2(3.0, -1.0);\n"
        + "    } else {\n"
        + "        position = vec2(-1.0, 3.0);\n"
        + "    }\n"
        + "    TexCoord = position * 0.5 + 0.5;\n"
        + "    gl_Position = vec4(position, 0.0, 1.0);\n"
        + "}\n";

    /**
     * Plain texture copy; renderCopy draws it into the smaller bloomA viewport, which shrinks the
     * full-size source to bloom resolution.
     */
    private static final String COPY_FRAGMENT = "#version 150\n"
        + "uniform sampler2D SourceTexture;\n"
        + "in vec2 TexCoord;\n"
        + "out vec4 FragColor;\n"
        + "void main() {\n"
        + "    FragColor = texture(SourceTexture, TexCoord);\n"
        + "}\n";

    /**
     * Samples the centre plus two symmetric pairs along TexelDirection scaled by Radius. The
     * weights 0.2270270270 + 2×0.3162162162 + 2×0.0702702703 sum to 1.0, so uniform areas keep
     * their brightness. The Radius floor of 0.01 stops all five taps from collapsing onto the
     * centre.
     */
    private static final String BLUR_FRAGMENT = "#version 150\n"
        + "uniform sampler2D SourceTexture;\n"
        + "uniform vec2 TexelDirection;\n"
        + "uniform float Radius;\n"
        + "in vec2 TexCoord;\n"
        + "out vec4 FragColor;\n"
        + "void main() {\n"
        + "    vec2 direction = TexelDirection * max(Radius, 0.01);\n"
        + "    vec4 color = texture(SourceTexture, TexCoord) * 0.2270270270;\n"
        + "    color += texture(SourceTexture, TexCoord + direction * 1.3846153846) * 0.3162162162;\n"
        + "    color += texture(SourceTexture, TexCoord - direction * 1.3846153846) * 0.3162162162;\n"
        + "    color += texture(SourceTexture, TexCoord + direction * 3.2307692308) * 0.0702702703;\n"
        + "    color += texture(SourceTexture, TexCoord - direction * 3.2307692308) * 0.0702702703;\n"
        + "    FragColor = color;\n"
        + "}\n";

    /**
     * Scales rgb and alpha by Intensity; renderComposite draws this with ONE/ONE additive
     * blending, so the result is added onto the main image rather than replacing it.
     */
    private static final String COMPOSITE_FRAGMENT = "#version 150\n"
        + "uniform sampler2D SourceTexture;\n"
        + "uniform float Intensity;\n"
        + "in vec2 TexCoord;\n"
        + "out vec4 FragColor;\n"
        + "void main() {\n"
        + "    vec4 color = texture(SourceTexture, TexCoord);\n"
        + "    FragColor = vec4(color.rgb * Intensity, color.a * Intensity);\n"
        + "}\n";

    /**
     * Instances of the reflectively loaded framebuffer class at the main framebuffer's size; null
     * means not yet allocated or released, and ensureFramebuffers fills in any null one.
     */
    private static Object glintFramebuffer;
    private static Object endGatewayFramebuffer;
    private static Object netherPortalFramebuffer;
    private static Object droppedGlintFramebuffer;
    private static Object droppedEndGatewayFramebuffer;
    private static Object droppedNetherPortalFramebuffer;
    /**
     * Reduced-size RGBA16F ping-pong buffers shared by every channel, which works only because
     * render processes channels strictly one after another.
     */
    private static RawFramebuffer bloomA;
    private static RawFramebuffer bloomB;
    /**
     * GL names, with 0 meaning not created; ensurePostProcessor creates only the ones still at 0,
     * and deletePostProcessor resets them to 0.
     */
    private static int copyProgram;
    private static int blurProgram;
    private static int compositeProgram;
    private static int fullscreenVao;

    /**
     * Start at -1 so that the first ensureFramebuffers call always sees a size change; close
     * resets them to -1 for the same reason.
     */
    private static int lastWidth = -1;
    private static int lastHeight = -1;
    private static int lastBloomWidth = -1;
    private static int lastBloomHeight = -1;
    /**
     * Incremented once per beginFrame and exposed through currentFrameIndex; nothing in this class
     * reads it otherwise.
     */
    private static int frameIndex;
    /**
     * Frames remaining before bloom reports ready again after a resize; only counted down in
     * beginFrame and only when VULKAN_LOADED is true.
     */
    private static int vulkanResizeCooldownFrames;
    /**
     * Set by disableRuntime and cleared only by bootstrap; while it is true, beginTarget and
     * render do nothing and every *BloomActive check returns false.
     */
    private static boolean runtimeDisabled;
    /**
     * Limits the disable message to one print until bootstrap resets it.
     */
    private static boolean failureReported;

    /**
     * Re-arms bloom after a disableRuntime and lets a later failure be reported again. Nothing is
     * allocated here; GL resources are created lazily on first use.
     */
    public static void bootstrap() {
        runtimeDisabled = false;
        failureReported = false;
    }

    public static int currentFrameIndex() {
        return frameIndex;
    }

    /**
     * The dropped flag selects the dropped-item channel. The result can be null when target
     * construction failed at class load.
     */
    public static Object glintTarget(boolean dropped) {
        return dropped ? DROPPED_GLINT_TARGET : GLINT_TARGET;
    }

    public static Object endGatewayTarget(boolean dropped) {
        return dropped ? DROPPED_END_GATEWAY_TARGET : END_GATEWAY_TARGET;
    }

    public static Object netherPortalTarget(boolean dropped) {
        return dropped ? DROPPED_NETHER_PORTAL_TARGET : NETHER_PORTAL_TARGET;
    }

    /**
     * Item checks pass when either the held or the dropped intensity is above 0, while the armor
     * variants consult only the held intensity. The end gateway and nether portal checks
     * additionally require the effect itself to be enabled.
     */
    public static boolean itemGlintBloomActive(CustomGlintConfig config) {
        return isBloomRuntimeReady()
            && config.itemGlintBloomEnabled
            && (config.glintBloomIntensity > 0 || config.glintDroppedItemBloomIntensity > 0);
    }

    public static boolean armorGlintBloomActive(CustomGlintConfig config) {
        return isBloomRuntimeReady()
            && config.armorGlintBloomEnabled
            && config.glintBloomIntensity > 0;
    }

    public static boolean itemEndGatewayBloomActive(CustomGlintConfig config) {
        return isBloomRuntimeReady()
            && config.itemEndGatewayEffectEnabled
            && config.itemEndGatewayBloomEnabled
            && (config.endGatewayBloomIntensity > 0
            || config.endGatewayDroppedItemBloomIntensity > 0);
    }

    public static boolean armorEndGatewayBloomActive(CustomGlintConfig config) {
        return isBloomRuntimeReady()
            && config.armorEndGatewayEffectEnabled
            && config.armorEndGatewayBloomEnabled
            && config.endGatewayBloomIntensity > 0;
    }

    public static boolean itemNetherPortalBloomActive(CustomGlintConfig config) {
        return isBloomRuntimeReady()
            && config.itemNetherPortalEffectEnabled
            && config.itemNetherPortalBloomEnabled
            && (config.netherPortalBloomIntensity > 0
            || config.netherPortalDroppedItemBloomIntensity > 0);
    }

    public static boolean armorNetherPortalBloomActive(CustomGlintConfig config) {
        return isBloomRuntimeReady()
            && config.armorNetherPortalEffectEnabled
            && config.armorNetherPortalBloomEnabled
            && config.netherPortalBloomIntensity > 0;
    }

    /**
     * Resets the per-channel flags every frame, even during the cooldown. When the main
     * framebuffer size differs from the last one, only the six full-size targets are released
     * here. Bloom buffers are handled later by ensureFramebuffers, which compares the stored bloom
     * size.
     */
    public static void beginFrame() {
        frameIndex++;
        Arrays.fill(dirtyChannels, false);
        Arrays.fill(clearedChannels, false);
        // While the cooldown is positive, the size check is skipped entirely. For example, a
        // cooldown of 40 reaches 0 after 40 beginFrame calls, and from then on isBloomRuntimeReady
        // can return true.
        if (VULKAN_LOADED && vulkanResizeCooldownFrames > 0) {
            vulkanResizeCooldownFrames--;
            return;
        }

        class_310 client = class_310.method_1551();
        if (client != null && client.field_1687 != null) {
            class_276 mainFramebuffer = client.method_1522();
            if (mainFramebuffer == null) {
                return;
            }
            int width = framebufferWidth(mainFramebuffer);
            int height = framebufferHeight(mainFramebuffer);
            if (width <= 0 || height <= 0) {
                return;
            }
            // Storing the new size here means ensureFramebuffers rebuilds the bloom buffers only
            // if the bloom size also changed. With divisor 4, going from 1920 to 1921 pixels wide
            // gives 480 both times, so bloomA and bloomB are kept.
            if (lastWidth != width || lastHeight != height) {
                releaseFramebuffers();
                lastWidth = width;
                lastHeight = height;
            }
        }
    }

    /**
     * Skips all GL work unless at least one channel was drawn this frame. Bloom size is the main
     * size divided by the clamped divisor and at least 1; for example, 1920×1080 with divisor 4
     * gives 480×270.
     */
    public static void render() {
        class_310 client = class_310.method_1551();
        if (runtimeDisabled || client == null || client.field_1687 == null || !hasDirtyChannels()) {
            return;
        }
        class_276 mainFramebuffer = client.method_1522();
        if (mainFramebuffer == null) {
            return;
        }

        int width = framebufferWidth(mainFramebuffer);
        int height = framebufferHeight(mainFramebuffer);
        if (width <= 0 || height <= 0) {
            return;
        }

        GlState state = null;
        try {
            CustomGlintConfig config = CustomGlintConfigManager.get();
            int bloomWidth = Math.max(1, width / bloomResolutionDivisor(config));
            int bloomHeight = Math.max(1, height / bloomResolutionDivisor(config));
            ensureFramebuffers(width, height, bloomWidth, bloomHeight);
            ensurePostProcessor();
            // Captured after allocation and shader setup, and restored in finally even when a
            // channel throws, so the post passes do not leak blend, program or binding changes
            // into later rendering.
            state = GlState.capture();
            int mainFbo = framebufferId(mainFramebuffer);
            if (mainFbo < 0) {
                throw new IllegalStateException("main framebuffer unavailable");
            }

            // Every call reuses bloomA and bloomB and composites straight into the main
            // framebuffer before the next starts. Each dropped channel uses its own intensity and
            // spread but shares the quality setting of its held counterpart.
            process(
                Channel.GLINT,
                mainFbo,
                width,
                height,
                config.glintBloomIntensity,
                config.glintBloomSpread,
                config.glintBloomQuality
            );
            process(
                Channel.DROPPED_GLINT,
                mainFbo,
                width,
                height,
                config.glintDroppedItemBloomIntensity,
                config.glintDroppedItemBloomSpread,
                config.glintBloomQuality
            );
            process(
                Channel.END_GATEWAY,
                mainFbo,
                width,
                height,
                config.endGatewayBloomIntensity,
                config.endGatewayBloomSpread,
                config.endGatewayBloomQuality
            );
            process(
                Channel.DROPPED_END_GATEWAY,
                mainFbo,
                width,
                height,
                config.endGatewayDroppedItemBloomIntensity,
                config.endGatewayDroppedItemBloomSpread,
                config.endGatewayBloomQuality
            );
            process(
                Channel.NETHER_PORTAL,
                mainFbo,
                width,
                height,
                config.netherPortalBloomIntensity,
                config.netherPortalBloomSpread,
                config.netherPortalBloomQuality
            );
            process(
                Channel.DROPPED_NETHER_PORTAL,
                mainFbo,
                width,
                height,
                config.netherPortalDroppedItemBloomIntensity,
                config.netherPortalDroppedItemBloomSpread,
                config.netherPortalBloomQuality
            );
        } catch (Throwable throwable) {
            // Any failure, including a GL or reflection error, turns bloom off for the session and
            // frees all resources through close.
            disableRuntime(throwable);
        } finally {
            if (state != null) {
                state.restore();
            }
            // Runs after restore, so the main framebuffer ends up as the draw target with its
            // viewport set by its own method, overriding the restored draw binding.
            beginWrite(mainFramebuffer, true);
        }
    }

    /**
     * Wipes the targets that were drawn this frame so the next frame starts from empty targets,
     * then rebinds the main framebuffer with its viewport.
     */
    public static void endFrame() {
        clearDirtyTargets();
    }

    /**
     * Frees the offscreen targets, the bloom buffers, the programs and the VAO, and resets the
     * cached sizes so the next ensureFramebuffers reallocates everything. runtimeDisabled is left
     * untouched.
     */
    public static void close() {
        releaseFramebuffers();
        deletePostProcessor();
        lastWidth = -1;
        lastHeight = -1;
        lastBloomWidth = -1;
        lastBloomHeight = -1;
        Arrays.fill(dirtyChannels, false);
        Arrays.fill(clearedChannels, false);
    }

    /**
     * Keeps whichever cooldown is longer, the remaining one or 40 frames, then frees everything so
     * that after the cooldown the targets are rebuilt at the current size.
     */
    public static void beginVulkanResizeCooldown() {
        if (!VULKAN_LOADED) {
            return;
        }
        vulkanResizeCooldownFrames = Math.max(vulkanResizeCooldownFrames, 40);
        close();
    }

    /**
     * Looks for a declared constructor taking (String, Runnable, Runnable). The first Runnable
     * binds the channel's target and the second rebinds the main framebuffer. Returns null if
     * neither class name loads or no such constructor can be invoked.
     */
    private static Object createTarget(String name, Channel channel) {
        Class<?> type = classFor("net.minecraft.client.render.RenderPhase$Target", "net.minecraft.class_4668$class_4678");
        if (type == null) {
            return null;
        }
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != 3 || types[0] != String.class || types[1] != Runnable.class || types[2] != Runnable.class) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(
                    name,
                    (Runnable) () -> beginTarget(channel),
                    (Runnable) CustomGlintOldBloomPostProcessor::endTarget
                );
            } catch (Throwable ignored) {
                // Try the next matching constructor.
            }
        }
        return null;
    }

    /**
     * Allocates lazily using the same size rules as render. Any problem, including a missing or
     * unbindable target, is thrown and then turned into disableRuntime, so bloom stops rather than
     * drawing into the wrong framebuffer.
     */
    private static void beginTarget(Channel channel) {
        if (runtimeDisabled) {
            return;
        }
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.method_1522() == null) {
                return;
            }
            class_276 mainFramebuffer = client.method_1522();
            int width = framebufferWidth(mainFramebuffer);
            int height = framebufferHeight(mainFramebuffer);
            if (width <= 0 || height <= 0) {
                return;
            }
            CustomGlintConfig config = CustomGlintConfigManager.get();
            int bloomWidth = Math.max(1, width / bloomResolutionDivisor(config));
            int bloomHeight = Math.max(1, height / bloomResolutionDivisor(config));
            ensureFramebuffers(width, height, bloomWidth, bloomHeight);
            Object target = targetFor(channel);
            if (target == null || framebufferId(target) < 0 || framebufferColorTexture(target) <= 0) {
                throw new IllegalStateException("bloom target unavailable");
            }

            int index = channel.ordinal();
            // Clears only on the channel's first bind of the frame. When depth is kept, the main
            // framebuffer's depth is copied in so that draws into the target can be depth-tested
            // against what the main framebuffer already holds.
            if (!clearedChannels[index]) {
                clearFramebuffer(target);
                if (!DEPTHLESS_TARGETS) {
                    copyDepth(target, mainFramebuffer);
                }
                clearedChannels[index] = true;
            }
            // The viewport is not changed here; the target has the main framebuffer's size, so the
            // current viewport still matches.
            if (!beginWrite(target, false)) {
                throw new IllegalStateException("could not bind bloom target");
            }
            // Marked dirty only after a successful bind, so render never processes a channel whose
            // target was not bound this frame.
            dirtyChannels[index] = true;
        } catch (Throwable throwable) {
            disableRuntime(throwable);
        }
    }

    /**
     * Restores the main framebuffer as the draw target without touching the viewport; it does not
     * check runtimeDisabled and changes no flags.
     */
    private static void endTarget() {
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1522() != null) {
            beginWrite(client.method_1522(), false);
        }
    }

    /**
     * Clamps the settings: quality to 1..4 passes, spread/10 to 0.65..8, intensity/100 to 0..4.
     * For example, quality 2 with spread 30 gives radius 3.0, so pass 0 blurs at 2.1 and pass 1 at
     * 3.45; intensity 150 composites at 1.5.
     */
    private static void process(
        Channel channel,
        int mainFbo,
        int mainWidth,
        int mainHeight,
        int intensity,
        int spread,
        int quality
    ) {
        // Returns quietly for channels that were not drawn or have zero intensity. A drawn channel
        // without a colour texture throws, which disables bloom.
        if (!dirtyChannels[channel.ordinal()] || intensity <= 0 || bloomA == null || bloomB == null) {
            return;
        }

        Object source = targetFor(channel);
        int sourceTexture = framebufferColorTexture(source);
        if (sourceTexture <= 0) {
            throw new IllegalStateException("bloom source texture unavailable for " + channel.name());
        }

        renderCopy(sourceTexture, bloomA);
        int passes = Math.max(1, Math.min(4, quality));
        float radius = Math.max(0.65F, Math.min(8.0F, spread / 10.0F));
        RawFramebuffer input = bloomA;
        RawFramebuffer output = bloomB;
        // Each pass runs a horizontal blur from A to B and then a vertical blur from B back to A.
        // The two swaps return input to bloomA after every pass, so the final result is always
        // read from bloomA.
        for (int pass = 0; pass < passes; pass++) {
            float passRadius = radius * (0.7F + pass * 0.45F);
            // 1/width is one texel in bloom space; at a bloom width of 480, the step is about
            // 0.00208 before scaling by the pass radius.
            renderBlur(input.texture, output, 1.0F / output.width, 0.0F, passRadius);
            RawFramebuffer swap = input;
            input = output;
            output = swap;
            renderBlur(input.texture, output, 0.0F, 1.0F / output.height, passRadius);
            swap = input;
            input = output;
            output = swap;
        }

        // Draws at the full main size into the main FBO; linear filtering of the RGBA16F texture
        // upsamples the small blurred result.
        renderComposite(input.texture, mainFbo, mainWidth, mainHeight, Math.max(0.0F, Math.min(4.0F, intensity / 100.0F)));
    }

    /**
     * Clears the output first and disables blending, depth and culling, so the copy replaces
     * rather than mixes with older contents.
     */
    private static void renderCopy(int sourceTexture, RawFramebuffer output) {
        bindOutput(output.fbo, output.width, output.height, true);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDepthMask(false);
        GL20.glUseProgram(copyProgram);
        bindTexture(copyProgram, sourceTexture);
        drawFullscreen();
    }

    /**
     * Uniform locations are looked up on every call; the uniforms are set after glUseProgram
     * because glUniform applies to the program currently in use.
     */
    private static void renderBlur(int sourceTexture, RawFramebuffer output, float directionX, float directionY, float radius) {
        bindOutput(output.fbo, output.width, output.height, true);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDepthMask(false);
        GL20.glUseProgram(blurProgram);
        bindTexture(blurProgram, sourceTexture);
        GL20.glUniform2f(GL20.glGetUniformLocation(blurProgram, "TexelDirection"), directionX, directionY);
        GL20.glUniform1f(GL20.glGetUniformLocation(blurProgram, "Radius"), radius);
        drawFullscreen();
    }

    /**
     * Does not clear, so the main image is kept; ONE/ONE with FUNC_ADD adds the scaled bloom to
     * both colour and alpha.
     */
    private static void renderComposite(int sourceTexture, int targetFbo, int width, int height, float intensity) {
        bindOutput(targetFbo, width, height, false);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
        GL20.glUseProgram(compositeProgram);
        bindTexture(compositeProgram, sourceTexture);
        GL20.glUniform1f(GL20.glGetUniformLocation(compositeProgram, "Intensity"), intensity);
        drawFullscreen();
    }

    /**
     * Always uses texture unit 0 and points the sampler at it; the program must already be in use
     * because glUniform1i targets the current program.
     */
    private static void bindTexture(int program, int texture) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "SourceTexture"), 0);
    }

    /**
     * The VAO has no attributes; the three vertices are placed by gl_VertexID in
     * FULLSCREEN_VERTEX.
     */
    private static void drawFullscreen() {
        GL30.glBindVertexArray(fullscreenVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    /**
     * FBO 0 is the default framebuffer, whose draw buffer is GL_BACK; any other FBO draws to
     * colour attachment 0, where createRawFramebuffer attaches its texture.
     */
    private static void bindOutput(int fbo, int width, int height, boolean clear) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glDrawBuffer(fbo == 0 ? GL11.GL_BACK : GL30.GL_COLOR_ATTACHMENT0);
        GL11.glViewport(0, 0, width, height);
        GL11.glColorMask(true, true, true, true);
        if (clear) {
            GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }
    }

    /**
     * Any change in main or bloom size frees both the full-size targets and the bloom buffers
     * before reallocating. Afterwards every slot must be non-null, or the exception lets callers
     * disable bloom instead of drawing into missing buffers.
     */
    private static void ensureFramebuffers(int width, int height, int bloomWidth, int bloomHeight) {
        if (lastWidth != width || lastHeight != height
            || lastBloomWidth != bloomWidth || lastBloomHeight != bloomHeight) {
            releaseFramebuffers();
            deleteRawFramebuffer(bloomA);
            deleteRawFramebuffer(bloomB);
            bloomA = null;
            bloomB = null;
            lastWidth = width;
            lastHeight = height;
            lastBloomWidth = bloomWidth;
            lastBloomHeight = bloomHeight;
        }
        if (glintFramebuffer == null) {
            glintFramebuffer = newFramebuffer(width, height, !DEPTHLESS_TARGETS);
        }
        if (endGatewayFramebuffer == null) {
            endGatewayFramebuffer = newFramebuffer(width, height, !DEPTHLESS_TARGETS);
        }
        if (netherPortalFramebuffer == null) {
            netherPortalFramebuffer = newFramebuffer(width, height, !DEPTHLESS_TARGETS);
        }
        if (droppedGlintFramebuffer == null) {
            droppedGlintFramebuffer = newFramebuffer(width, height, !DEPTHLESS_TARGETS);
        }
        if (droppedEndGatewayFramebuffer == null) {
            droppedEndGatewayFramebuffer = newFramebuffer(width, height, !DEPTHLESS_TARGETS);
        }
        if (droppedNetherPortalFramebuffer == null) {
            droppedNetherPortalFramebuffer = newFramebuffer(width, height, !DEPTHLESS_TARGETS);
        }
        if (bloomA == null) {
            bloomA = createRawFramebuffer(bloomWidth, bloomHeight);
        }
        if (bloomB == null) {
            bloomB = createRawFramebuffer(bloomWidth, bloomHeight);
        }
        if (glintFramebuffer == null || endGatewayFramebuffer == null || netherPortalFramebuffer == null
            || droppedGlintFramebuffer == null || droppedEndGatewayFramebuffer == null
            || droppedNetherPortalFramebuffer == null || bloomA == null || bloomB == null) {
            throw new IllegalStateException("framebuffer allocation failed");
        }
    }

    /**
     * Creates only the missing objects, so after close or disableRuntime they are rebuilt on the
     * next render.
     */
    private static void ensurePostProcessor() {
        if (fullscreenVao == 0) {
            fullscreenVao = GL30.glGenVertexArrays();
        }
        if (copyProgram == 0) {
            copyProgram = createProgram(FULLSCREEN_VERTEX, COPY_FRAGMENT);
        }
        if (blurProgram == 0) {
            blurProgram = createProgram(FULLSCREEN_VERTEX, BLUR_FRAGMENT);
        }
        if (compositeProgram == 0) {
            compositeProgram = createProgram(FULLSCREEN_VERTEX, COMPOSITE_FRAGMENT);
        }
    }

    /**
     * The vertex shader is deleted if the fragment shader fails to compile. After linking, both
     * shaders are detached and deleted whatever the outcome, and a failed link deletes the program
     * and throws with its info log.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader;
        try {
            fragmentShader = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (IllegalStateException e) {
            GL20.glDeleteShader(vertexShader);
            throw e;
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);
        int linked = GL20.glGetProgrami(program, GL20.GL_LINK_STATUS);
        // The log is read before the shaders are detached so that it still describes this link
        // attempt.
        String log = GL20.glGetProgramInfoLog(program);
        GL20.glDetachShader(program, vertexShader);
        GL20.glDetachShader(program, fragmentShader);
        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        if (linked == 0) {
            GL20.glDeleteProgram(program);
            throw new IllegalStateException(log);
        }
        return program;
    }

    /**
     * Returns a compiled shader, or throws with the compile log after deleting the shader, so
     * callers never receive a failed shader name.
     */
    private static int compileShader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    /**
     * Saves and restores the draw, read and 2D texture bindings around allocation. RGBA16F keeps
     * values above 1.0 and gives more precision across repeated blur passes. An incomplete
     * framebuffer is deleted and reported as null, which ensureFramebuffers turns into an
     * exception.
     */
    private static RawFramebuffer createRawFramebuffer(int width, int height) {
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Null data allocates storage without uploading pixels; the blur passes clear the buffers
        // before use.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL30.glDeleteFramebuffers(fbo);
            GL11.glDeleteTextures(texture);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            return null;
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        return new RawFramebuffer(fbo, texture, width, height);
    }

    /**
     * Accepts either a four-argument constructor (width, height, depth, isSystemMac) or a
     * three-argument one (width, height, depth); any other signature, or one that throws, is
     * skipped. Returns null when none fits.
     */
    private static Object newFramebuffer(int width, int height, boolean depth) {
        Class<?> type = classFor("net.minecraft.client.gl.SimpleFramebuffer", "net.minecraft.class_6364");
        if (type == null) {
            return null;
        }
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            try {
                constructor.setAccessible(true);
                if (types.length == 4 && types[0] == int.class && types[1] == int.class
                    && types[2] == boolean.class && types[3] == boolean.class) {
                    return constructor.newInstance(width, height, depth, isSystemMac());
                }
                if (types.length == 3 && types[0] == int.class && types[1] == int.class && types[2] == boolean.class) {
                    return constructor.newInstance(width, height, depth);
                }
            } catch (Throwable ignored) {
                // Try the next constructor.
            }
        }
        return null;
    }

    /**
     * The switch covers every Channel constant; the result is null for a channel whose framebuffer
     * is not allocated.
     */
    private static Object targetFor(Channel channel) {
        return switch (channel) {
            case GLINT -> glintFramebuffer;
            case END_GATEWAY -> endGatewayFramebuffer;
            case NETHER_PORTAL -> netherPortalFramebuffer;
            case DROPPED_GLINT -> droppedGlintFramebuffer;
            case DROPPED_END_GATEWAY -> droppedEndGatewayFramebuffer;
            case DROPPED_NETHER_PORTAL -> droppedNetherPortalFramebuffer;
        };
    }

    /**
     * Only channels drawn this frame are cleared and reset; the main framebuffer is then rebound
     * with its viewport so later rendering continues there.
     */
    private static void clearDirtyTargets() {
        for (Channel channel : Channel.values()) {
            if (dirtyChannels[channel.ordinal()]) {
                Object target = targetFor(channel);
                if (target != null) {
                    clearFramebuffer(target);
                }
                dirtyChannels[channel.ordinal()] = false;
            }
        }
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1522() != null) {
            beginWrite(client.method_1522(), true);
        }
    }

    /**
     * Saves the bindings, viewport, colour mask and depth mask, and restores them afterwards. The
     * depth mask must be on for the depth clear to take effect, which is why it follows
     * DEPTHLESS_TARGETS. Returns early, without binding anything, when the framebuffer id cannot
     * be read.
     */
    private static void clearFramebuffer(Object framebuffer) {
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = viewport();
        boolean[] colorMask = colorMask();
        boolean depthMask = GL11.glGetInteger(GL11.GL_DEPTH_WRITEMASK) != 0;
        int fbo = framebufferId(framebuffer);
        if (fbo < 0) {
            return;
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, framebufferWidth(framebuffer), framebufferHeight(framebuffer));
        GL11.glColorMask(true, true, true, true);
        GL11.glDepthMask(!DEPTHLESS_TARGETS);
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        if (DEPTHLESS_TARGETS) {
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        } else {
            GL11.glClearDepth(1.0D);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
        GL11.glDepthMask(depthMask);
    }

    /**
     * Copies depth only, from the main framebuffer into the target, using NEAREST because depth
     * blits accept no other filter. Both framebuffers normally share the main size, so this is a
     * one-to-one copy.
     */
    private static void copyDepth(Object target, Object source) {
        int sourceFbo = framebufferId(source);
        int targetFbo = framebufferId(target);
        if (sourceFbo < 0 || targetFbo < 0) {
            throw new IllegalStateException("depth framebuffer unavailable");
        }
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sourceFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, targetFbo);
        GL30.glBlitFramebuffer(
            0,
            0,
            framebufferWidth(source),
            framebufferHeight(source),
            0,
            0,
            framebufferWidth(target),
            framebufferHeight(target),
            GL11.GL_DEPTH_BUFFER_BIT,
            GL11.GL_NEAREST
        );
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
    }

    // Binds the framebuffer through its own method to read its GL id, then restores the previous bindings.
    private static int framebufferId(Object framebuffer) {
        if (framebuffer == null) {
            return -1;
        }
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // -1 signals that no beginWrite-style method could be invoked; callers treat a negative id
        // as unavailable.
        if (!beginWrite(framebuffer, false)) {
            return -1;
        }
        // The id is whatever the framebuffer's own method left bound as the draw framebuffer.
        int id = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        return id;
    }

    /**
     * Prefers a zero-argument int accessor and falls back to the field. Returns -1 when neither
     * gives a positive id, since 0 would be the default texture.
     */
    private static int framebufferColorTexture(Object framebuffer) {
        if (framebuffer == null) {
            return -1;
        }
        Integer texture = invokeInt(framebuffer, "getColorAttachment", "method_30277");
        if (texture != null && texture > 0) {
            return texture;
        }
        int fieldTexture = intField(framebuffer, "colorAttachment", "field_1475");
        return fieldTexture > 0 ? fieldTexture : -1;
    }

    /**
     * Matches by either name and a single boolean parameter; returns false when the object is null
     * or no such method succeeds.
     */
    private static boolean beginWrite(Object framebuffer, boolean setViewport) {
        return invokeAny(framebuffer, new String[]{"beginWrite", "method_1235"}, setViewport);
    }

    /**
     * Walks from the runtime class up to Object, trying each name on each class. Only
     * zero-argument methods returning int qualify, and the first one that invokes successfully
     * wins; returns null if none does.
     */
    private static Integer invokeInt(Object instance, String... names) {
        if (instance == null) {
            return null;
        }
        Class<?> type = instance.getClass();
        while (type != null) {
            for (String name : names) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    if (method.getParameterCount() != 0 || method.getReturnType() != int.class) {
                        continue;
                    }
                    method.setAccessible(true);
                    return (Integer) method.invoke(instance);
                } catch (Throwable ignored) {
                    // Try a different name or superclass.
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Fields are nulled after deletion so ensureFramebuffers reallocates them, even when a delete
     * method was not found.
     */
    private static void releaseFramebuffers() {
        deleteFramebuffer(glintFramebuffer);
        deleteFramebuffer(endGatewayFramebuffer);
        deleteFramebuffer(netherPortalFramebuffer);
        deleteFramebuffer(droppedGlintFramebuffer);
        deleteFramebuffer(droppedEndGatewayFramebuffer);
        deleteFramebuffer(droppedNetherPortalFramebuffer);
        glintFramebuffer = null;
        endGatewayFramebuffer = null;
        netherPortalFramebuffer = null;
        droppedGlintFramebuffer = null;
        droppedEndGatewayFramebuffer = null;
        droppedNetherPortalFramebuffer = null;
    }

    /**
     * Looks for a zero-argument method under either name; a null framebuffer is ignored.
     */
    private static void deleteFramebuffer(Object framebuffer) {
        invokeAny(framebuffer, new String[]{"delete", "method_1238"});
    }

    /**
     * Deletes the FBO and its texture; the caller must null its reference afterwards, as
     * ensureFramebuffers and deletePostProcessor do.
     */
    private static void deleteRawFramebuffer(RawFramebuffer framebuffer) {
        if (framebuffer == null) {
            return;
        }
        GL30.glDeleteFramebuffers(framebuffer.fbo);
        GL11.glDeleteTextures(framebuffer.texture);
    }

    /**
     * Resets every name to 0 after deletion so ensurePostProcessor recreates it on demand.
     */
    private static void deletePostProcessor() {
        deleteRawFramebuffer(bloomA);
        deleteRawFramebuffer(bloomB);
        bloomA = null;
        bloomB = null;
        if (copyProgram != 0) {
            GL20.glDeleteProgram(copyProgram);
            copyProgram = 0;
        }
        if (blurProgram != 0) {
            GL20.glDeleteProgram(blurProgram);
            blurProgram = 0;
        }
        if (compositeProgram != 0) {
            GL20.glDeleteProgram(compositeProgram);
            compositeProgram = 0;
        }
        if (fullscreenVao != 0) {
            GL30.glDeleteVertexArrays(fullscreenVao);
            fullscreenVao = 0;
        }
    }

    /**
     * Uses the texture size first and falls back to the viewport size when that is not positive;
     * returns 0 if neither field is found, which callers treat as invalid.
     */
    private static int framebufferWidth(Object framebuffer) {
        int value = intField(framebuffer, "textureWidth", "field_1482");
        if (value <= 0) {
            value = intField(framebuffer, "viewportWidth", "field_1480");
        }
        return value;
    }

    private static int framebufferHeight(Object framebuffer) {
        int value = intField(framebuffer, "textureHeight", "field_1481");
        if (value <= 0) {
            value = intField(framebuffer, "viewportHeight", "field_1477");
        }
        return value;
    }

    /**
     * For each name in turn, searches the runtime class and then its superclasses. A missing
     * field, or one that getInt cannot read, moves on to the superclass. Returns 0 when nothing
     * matches.
     */
    private static int intField(Object instance, String... names) {
        if (instance == null) {
            return 0;
        }
        for (String name : names) {
            Class<?> type = instance.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.getInt(instance);
                } catch (Throwable ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        return 0;
    }

    /**
     * Checks candidates from the runtime class upward, filtering on argument count, parameter
     * types and then name. The first successful invoke returns true. An exception from the invoked
     * method is caught and the search continues, so false can also mean that a matching method ran
     * and threw.
     */
    private static boolean invokeAny(Object instance, String[] names, Object... args) {
        if (instance == null) {
            return false;
        }
        Class<?> type = instance.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != args.length || !parametersMatch(method.getParameterTypes(), args)) {
                    continue;
                }
                boolean named = false;
                for (String name : names) {
                    if (method.getName().equals(name)) {
                        named = true;
                        break;
                    }
                }
                if (!named) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(instance, args);
                    return true;
                } catch (Throwable ignored) {
                    // Keep trying other compatible method signatures.
                }
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * A null argument matches any parameter. Among primitives, only boolean and int are accepted,
     * and each needs the matching boxed argument, so beginWrite(true) matches a boolean parameter
     * but not an int one.
     */
    private static boolean parametersMatch(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                continue;
            }
            if (types[i].isPrimitive()) {
                if (types[i] != boolean.class && types[i] != int.class) {
                    return false;
                }
                if (types[i] == boolean.class && !(args[i] instanceof Boolean)) {
                    return false;
                }
                if (types[i] == int.class && !(args[i] instanceof Integer)) {
                    return false;
                }
                continue;
            }
            if (!types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a static boolean from class_310 under either name; returns false if neither can be
     * read, and that value is passed to the four-argument framebuffer constructor.
     */
    private static boolean isSystemMac() {
        for (String name : new String[]{"IS_SYSTEM_MAC", "field_1703"}) {
            try {
                Field field = class_310.class.getDeclaredField(name);
                field.setAccessible(true);
                return field.getBoolean(null);
            } catch (Throwable ignored) {
                // Try the next name.
            }
        }
        return false;
    }

    /**
     * During a cooldown this returns false, so the *BloomActive checks report bloom as inactive
     * until the count reaches 0.
     */
    private static boolean isBloomRuntimeReady() {
        return !runtimeDisabled && (!VULKAN_LOADED || vulkanResizeCooldownFrames <= 0);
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
     * Clamps the divisor to 2..10, using 4 when there is no config; for example, 1 becomes 2 and
     * 16 becomes 10.
     */
    private static int bloomResolutionDivisor(CustomGlintConfig config) {
        return Math.max(2, Math.min(10, config == null ? 4 : config.bloomResolutionDivisor));
    }

    /**
     * Frees all GL resources through close and keeps bloom off until bootstrap. The message is
     * printed once, with a fixed reason when no throwable is given.
     */
    private static void disableRuntime(Throwable throwable) {
        runtimeDisabled = true;
        close();
        if (!failureReported) {
            failureReported = true;
            String reason = throwable == null
                ? "unsupported OpenGL path"
                : throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
            System.err.println("[Custom Glint] Old-version bloom was disabled for this session: " + reason);
        }
    }

    /**
     * Tries the first name, then the second; returns null if neither loads.
     */
    private static Class<?> classFor(String namedName, String intermediaryName) {
        try {
            return Class.forName(namedName);
        } catch (Throwable ignored) {
            try {
                return Class.forName(intermediaryName);
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Returns x, y, width and height in that order, ready to pass back to glViewport.
     */
    private static int[] viewport() {
        IntBuffer buffer = BufferUtils.createIntBuffer(4);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, buffer);
        return new int[]{buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3)};
    }

    /**
     * GL returns the four mask flags as bytes, and any non-zero byte means true.
     */
    private static boolean[] colorMask() {
        ByteBuffer buffer = BufferUtils.createByteBuffer(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, buffer);
        return new boolean[]{
            buffer.get(0) != 0,
            buffer.get(1) != 0,
            buffer.get(2) != 0,
            buffer.get(3) != 0
        };
    }

    /**
     * Ordinals index dirtyChannels and clearedChannels, and clearDirtyTargets walks the constants
     * in declaration order.
     */
    private enum Channel {
        GLINT,
        END_GATEWAY,
        NETHER_PORTAL,
        DROPPED_GLINT,
        DROPPED_END_GATEWAY,
        DROPPED_NETHER_PORTAL
    }

    /**
     * A bare GL framebuffer with a single colour texture; its width and height are the bloom size
     * used for viewports and texel steps.
     */
    private record RawFramebuffer(int fbo, int texture, int width, int height) {
    }

    /**
     * Snapshot of the GL state that the post passes change, taken before processing and put back
     * afterwards. The texture binding is recorded for unit 0 only, because bindTexture never uses
     * another unit.
     */
    private static final class GlState {
        private final int program;
        private final int vao;
        private final int activeTexture;
        private final int texture;
        private final int drawFramebuffer;
        private final int readFramebuffer;
        private final int[] viewport;
        private final boolean blend;
        private final boolean depth;
        private final boolean cull;
        private final boolean scissor;
        private final boolean depthMask;
        private final boolean[] colorMask;
        private final int blendSrcRgb;
        private final int blendDstRgb;
        private final int blendSrcAlpha;
        private final int blendDstAlpha;
        private final int blendEquationRgb;
        private final int blendEquationAlpha;

        private GlState(
            int program,
            int vao,
            int activeTexture,
            int texture,
            int drawFramebuffer,
            int readFramebuffer,
            int[] viewport,
            boolean blend,
            boolean depth,
            boolean cull,
            boolean scissor,
            boolean depthMask,
            boolean[] colorMask,
            int blendSrcRgb,
            int blendDstRgb,
            int blendSrcAlpha,
            int blendDstAlpha,
            int blendEquationRgb,
            int blendEquationAlpha
        ) {
            this.program = program;
            this.vao = vao;
            this.activeTexture = activeTexture;
            this.texture = texture;
            this.drawFramebuffer = drawFramebuffer;
            this.readFramebuffer = readFramebuffer;
            this.viewport = viewport;
            this.blend = blend;
            this.depth = depth;
            this.cull = cull;
            this.scissor = scissor;
            this.depthMask = depthMask;
            this.colorMask = colorMask;
            this.blendSrcRgb = blendSrcRgb;
            this.blendDstRgb = blendDstRgb;
            this.blendSrcAlpha = blendSrcAlpha;
            this.blendDstAlpha = blendDstAlpha;
            this.blendEquationRgb = blendEquationRgb;
            this.blendEquationAlpha = blendEquationAlpha;
        }

        /**
         * Switches to unit 0 to read its binding and then reselects the saved unit, so the
         * snapshot itself leaves the active unit unchanged.
         */
        private static GlState capture() {
            int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL13.glActiveTexture(activeTexture);
            return new GlState(
                GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                activeTexture,
                texture,
                GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                viewport(),
                GL11.glIsEnabled(GL11.GL_BLEND),
                GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                GL11.glIsEnabled(GL11.GL_CULL_FACE),
                GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                GL11.glGetInteger(GL11.GL_DEPTH_WRITEMASK) != 0,
                colorMask(),
                GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)
            );
        }

        /**
         * Binds the saved texture on unit 0 before reselecting the saved active unit; reversing
         * these steps would bind the texture on the wrong unit.
         */
        private void restore() {
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            setEnabled(GL11.GL_BLEND, blend);
            setEnabled(GL11.GL_DEPTH_TEST, depth);
            setEnabled(GL11.GL_CULL_FACE, cull);
            setEnabled(GL11.GL_SCISSOR_TEST, scissor);
            GL11.glDepthMask(depthMask);
            GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL13.glActiveTexture(activeTexture);
        }

        /**
         * Maps the captured boolean back onto glEnable or glDisable for one capability.
         */
        private static void setEnabled(int capability, boolean enabled) {
            if (enabled) {
                GL11.glEnable(capability);
            } else {
                GL11.glDisable(capability);
            }
        }
    }
}
