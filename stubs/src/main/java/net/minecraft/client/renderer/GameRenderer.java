// Stand-in for Minecraft's GameRenderer: the main render target, the frame's render state and the level render.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
	private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true, GpuFormat.RGBA8_UNORM);
	private final GameRenderState gameRenderState = new GameRenderState();

	public RenderTarget mainRenderTarget() {
		return mainRenderTarget;
	}

	public GameRenderState gameRenderState() {
		return gameRenderState;
	}

	public void renderLevel(DeltaTracker deltaTracker) {
		// No level is drawn yet
	}
}
