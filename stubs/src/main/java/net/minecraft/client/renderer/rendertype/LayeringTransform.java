// Stand-in for Minecraft's LayeringTransform: how a render type is pushed off the surface it overlays.
package net.minecraft.client.renderer.rendertype;

public record LayeringTransform(String name) {
	public static final LayeringTransform VIEW_OFFSET_Z_LAYERING = new LayeringTransform("view_offset_z_layering");
}
