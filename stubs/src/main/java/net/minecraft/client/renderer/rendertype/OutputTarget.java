// Stand-in for Minecraft's OutputTarget: a named supplier of the render target a render type draws into.
package net.minecraft.client.renderer.rendertype;

import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public class OutputTarget {
	public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target", () -> Minecraft.getInstance().gameRenderer.mainRenderTarget());
	/** The game draws items here when shader transparency is on; the stand-in has no separate target and uses the main one. */
	public static final OutputTarget ITEM_ENTITY_TARGET = new OutputTarget("item_entity_target", () -> Minecraft.getInstance().gameRenderer.mainRenderTarget());

	private final String name;
	private final Supplier<RenderTarget> renderTarget;

	public OutputTarget(String name, Supplier<RenderTarget> renderTarget) {
		this.name = name;
		this.renderTarget = renderTarget;
	}

	public String name() {
		return name;
	}

	public RenderTarget getRenderTarget() {
		return renderTarget.get();
	}

	@Override
	public String toString() {
		return name;
	}
}
