// Stand-in for Minecraft's EntityRenderState: where an entity is drawn this frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
	public double x;
	public double y;
	public double z;
}
