// Stand-in for Blaze3D's RenderPass: records its pipeline, uniforms, bound textures and draws instead of drawing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.vertices.ImmediateState;

public class RenderPass implements AutoCloseable {
	private final GpuDevice device;
	private final String label;
	private RenderPipeline pipeline;
	private boolean closed;

	RenderPass(GpuDevice device, String label, GpuTextureView colorTexture) {
		this.device = device;
		this.label = label;
		GpuDevice.record("pass \"" + label + "\" onto " + colorTexture);
	}

	public void setPipeline(RenderPipeline pipeline) {
		checkOpen();
		device.compile(pipeline);
		this.pipeline = pipeline;
		GpuDevice.record("  pipeline " + pipeline.getLocation());
	}

	/**
	 * Takes no value, unlike the game's setUniform, so only the name reaches the log.
	 */
	void setUniform(String name) {
		checkOpen();
		GpuDevice.record("  uniform " + name);
	}

	public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
		checkOpen();
		if (texture == null || texture.isClosed()) {
			throw new IllegalStateException("Pass \"" + label + "\" binds a missing or closed view to " + name);
		}
		GpuDevice.record("  texture " + name + " = " + texture + " " + sampler);
	}

	/**
	 * Draws nothing: the call and its counts only go to the device log.
	 */
	public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
		checkOpen();
		if (pipeline == null) {
			throw new IllegalStateException("Pass \"" + label + "\" draws without a pipeline");
		}
		GpuDevice.record("  draw " + vertexCount + " vertices x" + instanceCount + " from " + firstVertex);
		if (IrisApi.getInstance().isShaderPackInUse()) {
			// Iris hooks every draw: unless ImmediateState.bypass is set, the shader pack's program replaces the pipeline's
			GpuDevice.record(ImmediateState.bypass ? "  iris: bypassed, own pipeline kept" : "  iris: shader pack program");
		}
	}

	@Override
	public void close() {
		closed = true;
		GpuDevice.record("end pass \"" + label + "\"");
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("Pass \"" + label + "\" is closed");
		}
	}
}
