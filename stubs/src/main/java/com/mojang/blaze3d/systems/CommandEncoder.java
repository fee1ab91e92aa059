// Stand-in for Blaze3D's CommandEncoder: clears CPU textures and opens render passes, recording each command.
package com.mojang.blaze3d.systems;

import java.util.Optional;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Vector4fc;

public class CommandEncoder {
	private final GpuDevice device;

	CommandEncoder(GpuDevice device) {
		this.device = device;
	}

	public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor) {
		clearColor.ifPresent(color -> clearColorTexture(colorTexture.texture(), color));
		return new RenderPass(device, label.get(), colorTexture);
	}

	public void clearColorTexture(GpuTexture texture, Vector4fc color) {
		int argb = channel(color.w()) << 24 | channel(color.x()) << 16 | channel(color.y()) << 8 | channel(color.z());
		fill(texture.image(), (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16));
		GpuDevice.record("clear " + texture + " to " + color);
	}

	public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc color, GpuTexture depthTexture, double depth) {
		clearColorTexture(colorTexture, color);
		fill(depthTexture.image(), Float.floatToIntBits((float) depth));
		GpuDevice.record("clear " + depthTexture + " to depth " + depth);
	}

	/**
	 * Only logs "submit"; nothing is queued, because every command here has already acted on the
	 * CPU textures.
	 */
	public void submit() {
		GpuDevice.record("submit");
	}

	private static int channel(float value) {
		return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
	}

	private static void fill(NativeImage image, int abgr) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setPixelABGR(x, y, abgr);
			}
		}
	}
}
