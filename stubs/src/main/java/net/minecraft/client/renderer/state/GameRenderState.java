// Stand-in for Minecraft's GameRenderState: the per-frame switches the game renders with.
package net.minecraft.client.renderer.state;

public class GameRenderState {
	public boolean useShaderTransparency;

	public boolean useShaderTransparency() {
		return useShaderTransparency;
	}
}
