// Stand-in for VulkanMod's VulkanImage: an image of VulkanMod's own, known by its name, format and size.
package net.vulkanmod.vulkan.texture;

import com.mojang.blaze3d.GpuFormat;

public record VulkanImage(String name, GpuFormat format, int width, int height) {
}
