// Stand-in for Blaze3D's RenderTarget: a colour texture and an optional depth texture, with views, held on the CPU.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class RenderTarget {
	public int width;
	public int height;
	protected final String label;
	protected final boolean useDepth;
	protected GpuTexture colorTexture;
	protected GpuTextureView colorTextureView;
	protected GpuTexture depthTexture;
	protected GpuTextureView depthTextureView;

	protected RenderTarget(String label, boolean useDepth) {
		this.label = label;
		this.useDepth = useDepth;
	}

	protected void createBuffers(int width, int height, GpuFormat format) {
		GpuDevice device = RenderSystem.getDevice();
		this.width = width;
		this.height = height;
		colorTexture = new GpuTexture(label + " / Color", format, width, height);
		colorTextureView = device.createTextureView(colorTexture);
		if (useDepth) {
			depthTexture = new GpuTexture(label + " / Depth", GpuFormat.D32_FLOAT, width, height);
			depthTextureView = device.createTextureView(depthTexture);
		}
	}

	public GpuTexture getColorTexture() {
		return colorTexture;
	}

	public GpuTextureView getColorTextureView() {
		return colorTextureView;
	}

	public GpuTexture getDepthTexture() {
		return depthTexture;
	}

	public GpuTextureView getDepthTextureView() {
		return depthTextureView;
	}

	/** Copies the other target's depth into this one, scaled to this size. */
	public void copyDepthFrom(RenderTarget other) {
		if (depthTexture == null || other.depthTexture == null) {
			throw new IllegalStateException("Depth copy needs a depth texture on both " + label + " and " + other.label);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				depthTexture.image().setPixelABGR(x, y, other.depthTexture.image().getPixelABGR(x * other.width / width, y * other.height / height));
			}
		}
		GpuDevice.record("copy depth " + other.depthTexture + " -> " + depthTexture);
	}

	public void destroyBuffers() {
		for (AutoCloseable closeable : new AutoCloseable[] {colorTextureView, colorTexture, depthTextureView, depthTexture}) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		colorTexture = null;
		colorTextureView = null;
		depthTexture = null;
		depthTextureView = null;
	}
}
