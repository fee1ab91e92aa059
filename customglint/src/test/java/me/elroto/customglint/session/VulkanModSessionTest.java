/*
 * Starts the client with VulkanMod on its own game dir. One test checks that both VulkanMod mixins
 * apply and how the main pass gets its attachments with and without depth. The other checks that a
 * GUI resize, the cursor entering and swapchain recreation each free the held bloom target and
 * keep the bloom composite off for a cooldown of frames.
 */
package me.elroto.customglint.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;

import me.elroto.customglint.render.CustomGlintBloomPostProcessor;
import net.fabricmc.loader.impl.launch.MixinRecords;
import net.minecraft.client.Minecraft;
import net.vulkanmod.vulkan.Renderer;
import net.vulkanmod.vulkan.framebuffer.Framebuffer;
import net.vulkanmod.vulkan.pass.DefaultMainPass;
import net.vulkanmod.vulkan.texture.VulkanImage;

class VulkanModSessionTest {
	private static final String COMPOSITE = "Custom Glint Bloom Composite";
	private static Minecraft minecraft;

	@BeforeAll
	static void start() {
		minecraft = Session.start("session-vulkanmod", true, gameDir -> {
		});
	}

	@Test
	void bothMixinsApplyAndTheMainPassWithoutDepthGetsColourOnlyAttachments() {
		List<String> applied = MixinRecords.applied().stream().map(MixinRecords.Applied::mixin).toList();
		assertTrue(applied.containsAll(List.of("me.elroto.customglint.mixin.VulkanDefaultMainPassMixin", "me.elroto.customglint.mixin.VulkanRendererMixin")));

		DefaultMainPass colourOnly = Renderer.getInstance().getMainPass();
		assertEquals(1, colourOnly.getColorAttachmentTextures().length);
		assertEquals("VulkanMod main colour", colourOnly.getColorAttachmentTextures()[0].getLabel());
		// The view must wrap this same texture object, so drawing through the view lands in the
		// texture checked above.
		assertSame(colourOnly.getColorAttachmentTextures()[0], colourOnly.getColorAttachmentTextureViews()[0].texture());
		assertNull(colourOnly.getDepthAttachmentTexture());
		assertEquals(0, colourOnly.getImageIdx());

		// With both attachments the mixin steps aside and VulkanMod's own method makes the depth texture too
		DefaultMainPass withDepth = new DefaultMainPass(new Framebuffer(new VulkanImage("colour", GpuFormat.RGBA8_UNORM, 8, 8),
				new VulkanImage("depth", GpuFormat.D32_FLOAT, 8, 8)));
		assertEquals("depth", withDepth.getDepthAttachmentTexture().getLabel());
	}

	@Test
	void resizeCursorEnteredAndSwapchainRecreationReleaseBloomTargetsAndPauseBloomForTheCooldown() {
		// Bloom is switched on, with a dropped-item intensity of 80, so the composite pass runs on
		// a normal frame.
		Session.configure(config -> {
			config.itemGlintBloomEnabled = true;
			config.glintDroppedItemBloomIntensity = 80;
		});
		// The three events run in turn, each after a frame with bloom, so each one on its own must
		// free the target and start the cooldown.
		for (Runnable pause : List.<Runnable>of(minecraft::resizeGui, minecraft::cursorEntered, Renderer.getInstance()::recreateSwapChain)) {
			assertTrue(Session.frame(minecraft).passRan(COMPOSITE));
			// Taken before the pause, so the check below looks at the target that existed when the
			// event happened.
			RenderTarget held = CustomGlintBloomPostProcessor.HELD_GLINT_TARGET.getRenderTarget();

			pause.run();

			assertNull(held.getColorTexture());
			// Each frame's start counts the 40-frame cooldown down; the bloom passes wait while any of it is left
			for (int frame = 1; frame < 40; frame++) {
				assertFalse(Session.frame(minecraft).passRan(COMPOSITE), "frame " + frame + " after the pause");
			}
			// Trace: the pause leaves 40 frames; frame 1 counts down to 39 left and skips bloom,
			// and frame 40 reaches 0 and runs the composite. That also sets up the next event in
			// the loop.
			assertTrue(Session.frame(minecraft).passRan(COMPOSITE));
		}
	}
}
