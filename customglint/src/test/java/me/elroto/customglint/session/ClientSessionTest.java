/*
 * Runs the mod inside a started client session and checks the whole path from config to what the
 * frame draws. One session is started for all tests, with Aurora.png written into the glint folder
 * before the client starts. Each test sets config through Session.configure, draws a frame with
 * Session.frame, and reads the vertices, sampled pixels, render passes and log that the frame
 * recorded. The tests cover folder scanning while ticking, tinted glint textures, which items and
 * armor get the overlay layers, bloom targets and their release on stop, and the Iris bypass when
 * a shader pack is on.
 */
package me.elroto.customglint.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import me.elroto.customglint.TestClient;
import me.elroto.customglint.config.CustomGlintAssetScanner;
import me.elroto.customglint.render.CustomGlintBloomPostProcessor;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

class ClientSessionTest {
	private static final int AURORA = 0xFFC86432;
	private static Minecraft minecraft;

	@BeforeAll
	static void start() {
		// The callback gets the game dir before startup, so the PNG is already in place for the
		// first scan.
		minecraft = Session.start("session", false, gameDir -> {
			try {
				TestClient.writePng(gameDir.resolve("config/customglint/glints/Aurora.png"), AURORA);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	@AfterEach
	void defaults() {
		Session.configure(config -> {
		});
	}

	@Test
	void folderPngAtStartIsRegisteredAndOneAddedLaterIsPickedUpWithin40Ticks() throws IOException {
		assertNotNull(CustomGlintAssetScanner.getCustomGlintTextureIdIfPresent("Aurora"));

		TestClient.glintPng("Later", 0xFF00FF00);
		// A PNG added after start stays unknown until the scanner runs again during ticks.
		assertNull(CustomGlintAssetScanner.getCustomGlintTextureIdIfPresent("Later"));
		// 40 client ticks are enough for the periodic scan to see the new file.
		Main.tick(minecraft, 40);

		assertNotNull(CustomGlintAssetScanner.getCustomGlintTextureIdIfPresent("Later"));
	}

	@Test
	void glintLayersSampleTheChosenPngsTinted() {
		Session.configure(config -> {
			config.linkedGlintTextures = false;
			// The keys differ in case from the file name and from each other, yet both resolve to
			// Aurora.png.
			config.itemGlintTextureKey = "file:aurora";
			config.itemGlintColorEnabled = true;
			config.itemGlintColor = 0xFF8080FF;
			config.armorGlintTextureKey = "file:Aurora";
			config.armorGlintColorEnabled = true;
			config.armorGlintColor = 0xFF00FF00;
		});

		Session.Frame frame = Session.frame(minecraft);

		// Red 200, green 100, blue 50 tinted by 0xFF8080FF gives 0xFF643232. The green-only armor
		// tint keeps green 100 alone, giving 0xFF006400.
		assertEquals(0xFF643232, frame.sampledPixel("glint", "Sampler0"));
		assertEquals(0xFF006400, frame.sampledPixel("armor_entity_glint", "Sampler0"));
	}

	@Test
	void overlaysGoOnEnchantedItemsAndArmorOnly() {
		Session.configure(config -> {
			config.itemEndGatewayEffectEnabled = true;
			config.itemNetherPortalEffectEnabled = true;
			config.armorEndGatewayEffectEnabled = true;
			config.armorNetherPortalEffectEnabled = true;
		});

		Session.Frame frame = Session.frame(minecraft);

		// Held, GUI and dropped: three enchanted one-quad items; the plain item gets none
		assertEquals(12, frame.vertices(name -> name.startsWith("customglint_end_gateway_glint")));
		assertEquals(12, frame.vertices(name -> name.startsWith("customglint_nether_portal_glint")));
		assertEquals(24, frame.vertices(name -> name.startsWith("customglint_armor_entity_end_gateway_glint")));
		assertEquals(24, frame.vertices(name -> name.startsWith("customglint_armor_entity_nether_portal_glint")));

		// Undyed armor whose asset gives its undyed colour as plain RGB: the overlays are drawn opaque, as the game draws the armor
		ResourceKey<EquipmentAsset> asset = new ResourceKey<>(Identifier.withDefaultNamespace("equipment_asset"), Identifier.withDefaultNamespace("rgb_leather"));
		// An equipment asset whose leather layer gives 0xA06540 as its undyed colour, with no
		// alpha byte.
		EquipmentLayerRenderer armor = new EquipmentLayerRenderer(new EquipmentAssetManager(Map.of(asset, new EquipmentClientInfo(Map.of(EquipmentClientInfo.LayerType.HUMANOID,
				List.of(new EquipmentClientInfo.Layer(Identifier.withDefaultNamespace("leather"), Optional.of(new EquipmentClientInfo.Dyeable(Optional.of(0xA06540))), false)))))));
		ItemStack undyed = new ItemStack();
		undyed.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		SubmitNodeCollector collector = new SubmitNodeCollector();
		armor.renderLayers(EquipmentClientInfo.LayerType.HUMANOID, asset, new Model<EntityRenderState>(0, 0, 0, 1, 1, 1), new EntityRenderState(), undyed, new PoseStack(),
				collector, 0xF000F0, null, 0, 1);
		ItemFeatureRenderer features = new ItemFeatureRenderer();
		features.renderNodes(collector);
		// Every custom armor overlay layer must carry that colour with full alpha, and only that
		// colour.
		assertEquals(List.of(0xFFA06540), features.layers().entrySet().stream().filter(e -> e.getKey().name().startsWith("customglint_armor_entity_"))
				.map(e -> e.getValue().get(0).color).distinct().toList());
	}

	@Test
	void bloomGoesToItsOwnTargetsRunsAfterTheLevelAndIsReleasedOnStop() {
		Session.Frame off = Session.frame(minecraft);
		// With default settings the composite pass does not run.
		assertFalse(off.passRan("Custom Glint Bloom Composite"));
		Session.configure(config -> {
			config.itemGlintBloomEnabled = true;
			// Item glint bloom with a dropped-item intensity of 80 is enough to turn bloom on for
			// items.
			config.glintDroppedItemBloomIntensity = 80;
		});

		Session.Frame frame = Session.frame(minecraft);

		// Four vertices reach the held target and four reach the dropped target. The total of 8
		// across all bloom-named targets shows that nothing else is drawn into them.
		assertEquals(4, frame.vertices(name -> frame.layer(name).outputTarget() == CustomGlintBloomPostProcessor.HELD_GLINT_TARGET));
		assertEquals(4, frame.vertices(name -> frame.layer(name).outputTarget() == CustomGlintBloomPostProcessor.DROPPED_GLINT_TARGET));
		assertEquals(8, frame.vertices(name -> frame.layer(name).outputTarget().name().contains("bloom")));
		assertTrue(frame.passRan("Custom Glint Bloom Composite"));

		// Taken before stop, so the same target can be checked once the client has stopped.
		RenderTarget held = CustomGlintBloomPostProcessor.HELD_GLINT_TARGET.getRenderTarget();
		Main.stop(minecraft);
		// Stopping frees the bloom target's colour texture.
		assertNull(held.getColorTexture());
	}

	@Test
	void shaderPackUsesDeferredLayersAndBypassesIrisWhileCustomPipelinesDraw() throws InterruptedException {
		Session.configure(config -> config.itemEndGatewayEffectEnabled = true);
		IrisApi.getInstance().setShaderPackInUse(true);
		// A short pause follows each change of the shader pack state, here and in finally.
		Thread.sleep(20);
		try {
			Session.Frame frame = Session.frame(minecraft);

			assertTrue(frame.vertices(name -> name.startsWith("customglint_end_gateway_masked_item")) > 0);
			List<String> log = frame.log();
			// Finds where the custom masked item pass starts in the log, then takes the first iris
			// line after it.
			int customPass = IntStream.range(0, log.size()).filter(i -> log.get(i).startsWith("pass \"customglint_end_gateway_masked_item")).findFirst().orElseThrow();
			assertEquals("  iris: bypassed, own pipeline kept", log.stream().skip(customPass).filter(e -> e.startsWith("  iris:")).findFirst().orElseThrow());
			// The game's own glint pass, by contrast, uses the shader pack's program.
			assertEquals("  iris: shader pack program", log.stream().skip(log.indexOf(log.stream().filter(e -> e.startsWith("pass \"glint\"")).findFirst().orElseThrow()))
					.filter(e -> e.startsWith("  iris:")).findFirst().orElseThrow());
			// The bypass is off again once the frame is done.
			assertFalse(ImmediateState.bypass);
		} finally {
			// Turned off in finally so the shader pack state does not carry into other tests.
			IrisApi.getInstance().setShaderPackInUse(false);
			Thread.sleep(20);
		}
	}
}
