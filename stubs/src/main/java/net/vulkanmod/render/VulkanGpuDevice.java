// Stand-in for VulkanMod's GpuDevice: the game's device while VulkanMod renders, which wraps VulkanMod's images as textures.
package net.vulkanmod.render;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;

import net.vulkanmod.vulkan.texture.VulkanImage;

public class VulkanGpuDevice extends GpuDevice {
	/** A texture for the game to use, of the image's name, format and size. */
	public GpuTexture gpuTextureFromVulkanImage(VulkanImage image) {
		return new GpuTexture(image.name(), image.format(), image.width(), image.height());
	}
}
