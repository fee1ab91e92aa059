/*
 * Reaches the optional Iris shader mod through reflection so that the code runs whether or not
 * Iris is present. The static initializer resolves three independent groups of handles, and each
 * group that fails leaves its fields null, which turns off only the features depending on it. The
 * shader-pack check is cached for 10 ms between reflective calls. The bypass flag is set and
 * restored through a begin/end pair, and the depth texture is read from the active Iris pipeline's
 * render targets.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.textures.GpuTexture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class IrisPipelineCompat {
    private static final Method GET_INSTANCE;
    private static final Method IS_SHADER_PACK_IN_USE;
    private static final Field IMMEDIATE_BYPASS;
    private static final Method GET_PIPELINE_MANAGER;
    private static final Method GET_PIPELINE_NULLABLE;
    private static final Field RENDER_TARGETS;
    private static final Method GET_DEPTH_TEXTURE;

    /**
     * Time of the last reflective shader-pack query, paired with cachedShaderPackInUse.
     */
    private static long lastCheckNanos;
    private static boolean cachedShaderPackInUse;

    static {
        Method getInstance = null;
        Method isShaderPackInUse = null;
        Field immediateBypass = null;
        Method getPipelineManager = null;
        Method getPipelineNullable = null;
        Field renderTargets = null;
        Method getDepthTexture = null;

        try {
            Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            getInstance = irisApi.getMethod("getInstance");
            isShaderPackInUse = irisApi.getMethod("isShaderPackInUse");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Iris is optional; without it these handles stay null.
        }

        try {
            Class<?> immediateState = Class.forName("net.irisshaders.iris.vertices.ImmediateState");
            immediateBypass = immediateState.getField("bypass");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Bypass flag unavailable; bypass calls become no-ops.
        }

        // The private renderTargets field is made accessible here so activeSceneDepthTexture can
        // read it later; any failure in this block, including setAccessible, leaves the whole
        // depth lookup disabled.
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Class<?> pipelineManager = Class.forName("net.irisshaders.iris.pipeline.PipelineManager");
            Class<?> renderingPipeline = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
            Class<?> renderTargetsClass = Class.forName("net.irisshaders.iris.targets.RenderTargets");

            getPipelineManager = iris.getMethod("getPipelineManager");
            getPipelineNullable = pipelineManager.getMethod("getPipelineNullable");
            renderTargets = renderingPipeline.getDeclaredField("renderTargets");
            renderTargets.setAccessible(true);
            getDepthTexture = renderTargetsClass.getMethod("getDepthTexture");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Depth texture lookup unavailable; activeSceneDepthTexture returns null.
        }

        GET_INSTANCE = getInstance;
        IS_SHADER_PACK_IN_USE = isShaderPackInUse;
        IMMEDIATE_BYPASS = immediateBypass;
        GET_PIPELINE_MANAGER = getPipelineManager;
        GET_PIPELINE_NULLABLE = getPipelineNullable;
        RENDER_TARGETS = renderTargets;
        GET_DEPTH_TEXTURE = getDepthTexture;
    }

    private IrisPipelineCompat() {
    }

    /**
     * Queries Iris at most once per 10,000,000 ns (10 ms) and otherwise returns the cached answer;
     * a failed query caches false until the next window.
     */
    public static boolean isShaderPackInUse() {
        if (GET_INSTANCE == null || IS_SHADER_PACK_IN_USE == null) {
            return false;
        }

        long now = System.nanoTime();
        if (now - lastCheckNanos < 10_000_000L) {
            return cachedShaderPackInUse;
        }

        lastCheckNanos = now;
        try {
            Object api = GET_INSTANCE.invoke(null);
            cachedShaderPackInUse = api != null && Boolean.TRUE.equals(IS_SHADER_PACK_IN_USE.invoke(api));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            cachedShaderPackInUse = false;
        }
        return cachedShaderPackInUse;
    }

    public static boolean canBypassShaderOverrides() {
        return IMMEDIATE_BYPASS != null && isShaderPackInUse();
    }

    /**
     * Sets the static bypass flag and returns its earlier value, which the caller must pass to
     * endShaderOverrideBypass so that nested uses restore correctly. It returns false when the
     * flag cannot be read.
     */
    public static boolean beginShaderOverrideBypass() {
        if (IMMEDIATE_BYPASS == null) {
            return false;
        }

        try {
            boolean previous = IMMEDIATE_BYPASS.getBoolean(null);
            IMMEDIATE_BYPASS.setBoolean(null, true);
            return previous;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return false;
        }
    }

    public static void endShaderOverrideBypass(boolean previous) {
        if (IMMEDIATE_BYPASS == null) {
            return;
        }

        try {
            IMMEDIATE_BYPASS.setBoolean(null, previous);
        } catch (IllegalAccessException | RuntimeException ignored) {
            // Restoring the flag is best-effort.
        }
    }

    /**
     * Returns null unless every handle resolved and a shader pack is active. The pipeline is
     * checked against the field's declaring class before the field is read, since other pipeline
     * types lack it.
     */
    public static GpuTexture activeSceneDepthTexture() {
        if (GET_PIPELINE_MANAGER == null || GET_PIPELINE_NULLABLE == null || RENDER_TARGETS == null
            || GET_DEPTH_TEXTURE == null || !isShaderPackInUse()) {
            return null;
        }

        try {
            Object manager = GET_PIPELINE_MANAGER.invoke(null);
            Object pipeline = manager == null ? null : GET_PIPELINE_NULLABLE.invoke(manager);
            if (pipeline == null || !RENDER_TARGETS.getDeclaringClass().isInstance(pipeline)) {
                return null;
            }

            Object targets = RENDER_TARGETS.get(pipeline);
            Object texture = targets == null ? null : GET_DEPTH_TEXTURE.invoke(targets);
            return texture instanceof GpuTexture gpuTexture ? gpuTexture : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
