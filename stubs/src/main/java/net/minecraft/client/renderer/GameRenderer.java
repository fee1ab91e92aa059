// Stand-in for Minecraft's GameRenderer: the main render target, the frame's render state and a level render that draws one fixed plain scene.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedMap;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class GameRenderer {
	private static final Identifier ITEM_ATLAS = Identifier.withDefaultNamespace("textures/atlas/items.png");
	private static final ResourceKey<EquipmentAsset> LEATHER = new ResourceKey<>(Identifier.withDefaultNamespace("equipment_asset"), Identifier.withDefaultNamespace("leather"));
	private static final RenderType ITEM_TRANSLUCENT = RenderType.create("item_entity_translucent_cull", RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
			.withTexture("Sampler0", ITEM_ATLAS)
			.setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
			.createRenderSetup());

	/**
	 * This stub fixes the main target at 854 by 480 with a depth buffer, while the game sizes its
	 * main target to the window's framebuffer.
	 */
	private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true, GpuFormat.RGBA8_UNORM);
	private final GameRenderState gameRenderState = new GameRenderState();
	private final ItemFeatureRenderer itemFeatureRenderer = new ItemFeatureRenderer();
	private final SubmitNodeCollector submitNodeCollector = new SubmitNodeCollector();
	private final EquipmentLayerRenderer equipmentLayerRenderer = new EquipmentLayerRenderer(new EquipmentAssetManager(Map.of(LEATHER,
			new EquipmentClientInfo(Map.of(EquipmentClientInfo.LayerType.HUMANOID, List.of(new EquipmentClientInfo.Layer(Identifier.withDefaultNamespace("leather"),
					Optional.of(new EquipmentClientInfo.Dyeable(Optional.of(0xFFA06540))), false)))))));
	private final Model<EntityRenderState> playerModel = new Model<>(-0.25F, 0.0F, -0.125F, 0.25F, 0.75F, 0.125F);
	private final EntityRenderState player = new EntityRenderState();
	private TextureAtlasSprite itemSprite;
	private SequencedMap<RenderType, List<ByteBufferBuilder.Vertex>> lastFrameLayers = new LinkedHashMap<>();

	public RenderTarget mainRenderTarget() {
		return mainRenderTarget;
	}

	public GameRenderState gameRenderState() {
		return gameRenderState;
	}

	/** The layers the last level render wrote, with their vertices, in the order they were first written. */
	public SequencedMap<RenderType, List<ByteBufferBuilder.Vertex>> lastFrameLayers() {
		return lastFrameLayers;
	}

	/**
	 * The scene: an enchanted item held in first person, the same item in the inventory GUI, an enchanted item on the ground,
	 * a plain item, and a player wearing enchanted dyed leather armor; then every layer written is drawn.
	 */
	public void renderLevel(DeltaTracker deltaTracker) {
		// This stub never reads the delta tracker and submits the same fixed scene on each call,
		// whereas Minecraft's renderLevel draws the joined level and uses the tracker's partial
		// tick.
		List<BakedQuad> item = List.of(itemQuad());
		submitItem(item, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemStackRenderState.FoilType.STANDARD, 0.56F, -0.52F, -0.72F);
		submitItem(item, ItemDisplayContext.GUI, ItemStackRenderState.FoilType.STANDARD, -0.8F, -0.8F, -1.0F);
		submitItem(item, ItemDisplayContext.GROUND, ItemStackRenderState.FoilType.STANDARD, 0.0F, -1.2F, -3.0F);
		submitItem(item, ItemDisplayContext.GUI, ItemStackRenderState.FoilType.NONE, -0.6F, -0.8F, -1.0F);

		ItemStack chestplate = new ItemStack();
		chestplate.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3366CC));
		chestplate.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		PoseStack playerPose = new PoseStack();
		playerPose.translate(-1.0F, -1.0F, -4.0F);
		equipmentLayerRenderer.renderLayers(EquipmentClientInfo.LayerType.HUMANOID, LEATHER, playerModel, player, chestplate, playerPose,
				submitNodeCollector, 0xF000F0, null, 0, 1);
		itemFeatureRenderer.renderNodes(submitNodeCollector);

		lastFrameLayers = itemFeatureRenderer.layers();
		itemFeatureRenderer.draw();
	}

	private void submitItem(List<BakedQuad> quads, ItemDisplayContext context, ItemStackRenderState.FoilType foil, float x, float y, float z) {
		PoseStack pose = new PoseStack();
		pose.translate(x, y, z);
		pose.scale(0.25F, 0.25F, 0.25F);
		itemFeatureRenderer.render(new ItemFeatureRenderer.Submit(pose.last(), context, foil, quads));
	}

	/** A flat item: one quad showing the whole sprite of the item atlas. */
	private BakedQuad itemQuad() {
		// On the first call this stub reads the atlas PNG through the resource manager and keeps
		// the whole image as one sprite at 0,0 that is as large as the atlas, while the game's
		// item atlas holds many stitched sprites.
		if (itemSprite == null) {
			try (InputStream in = Minecraft.getInstance().getResourceManager().open(ITEM_ATLAS)) {
				NativeImage atlas = NativeImage.read(in);
				itemSprite = new TextureAtlasSprite(ITEM_ATLAS, new SpriteContents(atlas, atlas.getWidth(), atlas.getHeight()), atlas.getWidth(), atlas.getHeight(), 0, 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		TextureAtlasSprite s = itemSprite;
		Vector3fc[] corners = {new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(1, 1, 0), new Vector3f(0, 1, 0)};
		float[] uvs = {s.getU0(), s.getV1(), s.getU1(), s.getV1(), s.getU1(), s.getV0(), s.getU0(), s.getV0()};
		return new BakedQuad(corners, uvs, new Vector3f(0, 0, 1), new BakedQuad.MaterialInfo(s, ITEM_TRANSLUCENT));
	}
}
