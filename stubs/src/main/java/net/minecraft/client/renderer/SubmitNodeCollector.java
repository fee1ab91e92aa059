// Stand-in for Minecraft's SubmitNodeCollector: keeps submitted models and custom geometry by order, then writes them into buffers per render type.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SubmitNodeCollector {
	private final Map<Integer, List<Consumer<Function<RenderType, VertexConsumer>>>> nodesByOrder = new TreeMap<>();
	private int order;

	/**
	 * Here the order stays set for every later submit; in the game, order returns a collector for
	 * that order alone.
	 */
	public SubmitNodeCollector order(int order) {
		this.order = order;
		return this;
	}

	/**
	 * The sprite, outlineColor and crumblingOverlay arguments are ignored here, unlike the game,
	 * which applies them when it draws the model.
	 */
	public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords,
			int tintColor, TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
		PoseStack pose = copy(poseStack.last());
		submit(buffers -> {
			model.setupAnim(state);
			model.renderToBuffer(pose, buffers.apply(renderType), lightCoords, overlayCoords, tintColor);
		});
	}

	public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
		PoseStack.Pose pose = copy(poseStack.last()).last();
		submit(buffers -> renderer.render(pose, buffers.apply(renderType)));
	}

	/** Writes every submitted node, lowest order first, into the buffer each render type gets, and forgets them. */
	public void render(Function<RenderType, VertexConsumer> buffers) {
		nodesByOrder.values().forEach(nodes -> nodes.forEach(node -> node.accept(buffers)));
		nodesByOrder.clear();
	}

	private void submit(Consumer<Function<RenderType, VertexConsumer>> node) {
		nodesByOrder.computeIfAbsent(order, ignored -> new ArrayList<>()).add(node);
	}

	private static PoseStack copy(PoseStack.Pose pose) {
		PoseStack copy = new PoseStack();
		copy.last().set(pose);
		return copy;
	}

	@FunctionalInterface
	public interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer consumer);
	}
}
