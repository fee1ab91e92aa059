// Stand-in for Minecraft's ItemFeatureRenderer: writes an item's quads, then its foil (enchantment glint) layer.
package net.minecraft.client.renderer.feature;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemFeatureRenderer extends RenderTypeFeatureRenderer {
	private static final RenderType GLINT = glint("glint", OutputTarget.MAIN_TARGET);
	private static final RenderType GLINT_TRANSLUCENT = glint("glint_translucent", OutputTarget.ITEM_ENTITY_TARGET);
	private static final float SPECIAL_FOIL_SCALE = 0.0078125F;

	public void render(Submit submit) {
		QuadInstance instance = new QuadInstance();
		for (BakedQuad quad : submit.quads()) {
			getVertexBuilder(quad.materialInfo().itemRenderType()).putBakedQuad(submit.pose(), quad, instance);
		}
		if (submit.foilType() != ItemStackRenderState.FoilType.NONE) {
			prepareFoilSubmit(submit);
		}
	}

	private void prepareFoilSubmit(Submit submit) {
		QuadInstance instance = new QuadInstance();
		for (BakedQuad quad : submit.quads()) {
			VertexConsumer consumer = getVertexBuilder(useTransparentGlint(quad.materialInfo().itemRenderType()) ? GLINT_TRANSLUCENT : GLINT);
			// The display context is ignored here; the game first scales the special foil pose
			// down for GUI and first-person views.
			if (submit.foilType() == ItemStackRenderState.FoilType.SPECIAL) {
				consumer = new SheetedDecalTextureGenerator(consumer, submit.pose(), SPECIAL_FOIL_SCALE);
			}
			consumer.putBakedQuad(submit.pose(), quad, instance);
		}
	}

	private static boolean useTransparentGlint(RenderType renderType) {
		Minecraft client = Minecraft.getInstance();
		return client != null && client.gameRenderer.gameRenderState().useShaderTransparency()
				&& renderType.outputTarget() == OutputTarget.ITEM_ENTITY_TARGET;
	}

	private static RenderType glint(String name, OutputTarget target) {
		return RenderType.create(name, RenderSetup.builder(RenderPipelines.GLINT)
				.withTexture("Sampler0", Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png"))
				.setTextureTransform(TextureTransform.GLINT_TEXTURING)
				.setOutputTarget(target)
				.createRenderSetup());
	}

	public record Submit(PoseStack.Pose pose, ItemDisplayContext displayContext, ItemStackRenderState.FoilType foilType, List<BakedQuad> quads) {
	}
}
