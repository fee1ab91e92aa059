// Stand-in for Minecraft's ItemStackRenderState: only its foil (glint) kinds.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
	public enum FoilType {
		NONE,
		STANDARD,
		SPECIAL
	}
}
