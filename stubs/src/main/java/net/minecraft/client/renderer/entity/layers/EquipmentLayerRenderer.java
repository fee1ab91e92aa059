// Stand-in for Minecraft's EquipmentLayerRenderer: submits each visible, dye-coloured texture layer of worn equipment.
package net.minecraft.client.renderer.entity.layers;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentLayerRenderer {
	private static final Map<Identifier, RenderType> ARMOR_TYPES = new HashMap<>();
	private static final RenderType ARMOR_ENTITY_GLINT = RenderType.create("armor_entity_glint", RenderSetup.builder(RenderPipelines.GLINT)
			.withTexture("Sampler0", Identifier.withDefaultNamespace("textures/misc/enchanted_glint_armor.png"))
			.setTextureTransform(TextureTransform.ARMOR_ENTITY_GLINT_TEXTURING)
			.createRenderSetup());
	private final EquipmentAssetManager equipmentAssets;

	public EquipmentLayerRenderer(EquipmentAssetManager equipmentAssets) {
		this.equipmentAssets = equipmentAssets;
	}

	/** Trims are left out: the asset's texture layers are submitted, then the armor glint when the stack has foil. */
	public <S> void renderLayers(EquipmentClientInfo.LayerType layerType, ResourceKey<EquipmentAsset> equipmentAssetKey, Model<? super S> model, S state,
			ItemStack stack, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, Identifier playerTexture, int outlineColor, int order) {
		int dyeColor = DyedItemColor.getOrDefault(stack, 0);
		int layerOrder = order;
		for (EquipmentClientInfo.Layer layer : equipmentAssets.get(equipmentAssetKey).getLayers(layerType)) {
			int color = layer.dyeable().map(dyeable -> dyeColor != 0 ? dyeColor : dyeable.colorWhenUndyed().map(undyed -> 0xFF000000 | undyed).orElse(0)).orElse(-1);
			if (color == 0) {
				continue;
			}
			Identifier texture = layer.usePlayerTexture() && playerTexture != null ? playerTexture : layer.getTextureLocation(layerType);
			collector.order(layerOrder++).submitModel(model, state, poseStack, armorType(texture), lightCoords, OverlayTexture.NO_OVERLAY, color, null, outlineColor, null);
		}
		if (stack.hasFoil()) {
			collector.order(layerOrder).submitModel(model, state, poseStack, ARMOR_ENTITY_GLINT, lightCoords, OverlayTexture.NO_OVERLAY, -1, null, outlineColor, null);
		}
	}

	private static RenderType armorType(Identifier texture) {
		return ARMOR_TYPES.computeIfAbsent(texture, id -> RenderType.create("armor_translucent",
				RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT).withTexture("Sampler0", id).useOverlay().createRenderSetup()));
	}
}
