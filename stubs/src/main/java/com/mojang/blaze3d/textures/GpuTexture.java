// Stand-in for Blaze3D's GpuTexture: a labelled texture whose pixels live on the CPU in a NativeImage.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;

public class GpuTexture implements AutoCloseable {
	private final String label;
	private final GpuFormat format;
	private final NativeImage image;
	private boolean closed;

	public GpuTexture(String label, GpuFormat format, NativeImage image) {
		this.label = label;
		this.format = format;
		this.image = image;
	}

	public GpuTexture(String label, GpuFormat format, int width, int height) {
		this(label, format, new NativeImage(width, height, true));
	}

	public String getLabel() {
		return label;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/** The pixels; a depth texture keeps each depth as float bits. */
	public NativeImage image() {
		return image;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public String toString() {
		return label + " (" + getWidth() + "x" + getHeight() + " " + format + ")";
	}
}
