// Stand-in for Blaze3D's RenderSystem: the device, the sampler cache, the default uniforms and the render thread check.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
	private static GpuDevice device = new GpuDevice();
	private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
	private static Thread renderThread;

	private RenderSystem() {
	}

	public static GpuDevice getDevice() {
		return device;
	}

	/** A renderer mod such as VulkanMod hands in its own device before the game renders. */
	public static void initRenderer(GpuDevice gpuDevice) {
		device = gpuDevice;
	}

	public static SamplerCache getSamplerCache() {
		return SAMPLER_CACHE;
	}

	/** The first thread that renders becomes the render thread; any other one is refused. */
	public static void assertOnRenderThread() {
		if (renderThread == null) {
			renderThread = Thread.currentThread();
		} else if (renderThread != Thread.currentThread()) {
			throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
		}
	}

	public static void bindDefaultUniforms(RenderPass pass) {
		pass.setUniform("Projection");
		pass.setUniform("Fog");
		pass.setUniform("Globals");
		pass.setUniform("Lighting");
	}
}
