/*
 * Starts one client without VulkanMod, shared by both tests through the static field, then checks
 * what startup leaves behind: the config file, the glint folder and the applied mixins. It also
 * checks that saving the Mod Menu screen shows up in the very next rendered frame.
 */
package me.elroto.customglint.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.terraformersmc.modmenu.ModMenu;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.YACLScreen;
import me.elroto.customglint.config.CustomGlintAssetScanner;
import net.fabricmc.loader.impl.launch.MixinRecords;
import net.minecraft.client.Minecraft;

class ClientStartTest {
	private static Minecraft minecraft;

	@BeforeAll
	static void start() {
		// The empty prepare step adds no files to the emptied game dir, so the config and folder
		// checked below can only come from startup.
		minecraft = Session.start("session-start", false, gameDir -> {
		});
	}

	@Test
	void startWritesTheConfigMakesTheFolderAndAppliesEveryMixin() {
		Session.frame(minecraft);

		assertTrue(Files.isRegularFile(Session.configFile()));
		assertTrue(Files.isDirectory(CustomGlintAssetScanner.getGlintFolder()));
		List<String> applied = MixinRecords.applied().stream().map(MixinRecords.Applied::mixin).toList();
		// Declared mixins missing from the applied ones; they are compared below as an ordered
		// list.
		List<String> notApplied = MixinRecords.declared().stream().map(MixinRecords.Declared::mixin).filter(m -> !applied.contains(m)).toList();
		// The two VulkanMod mixins are @Pseudo: without VulkanMod they have nothing to apply to
		assertEquals(List.of("me.elroto.customglint.mixin.VulkanDefaultMainPassMixin", "me.elroto.customglint.mixin.VulkanRendererMixin"), notApplied);
		assertTrue(MixinRecords.failures().isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	void savingTheModMenuScreenChangesTheNextFrame() {
		// Before the save, no layer whose name contains end_gateway gets any vertex.
		assertEquals(0, Session.frame(minecraft).vertices(name -> name.contains("end_gateway")));
		YACLScreen screen = (YACLScreen) ModMenu.openConfigScreen("customglint", null);
		// The first option of the End Gateway Overlay group in the first category; the unchecked
		// cast holds only while that option is a boolean.
		Option<Boolean> gatewayOnItems = (Option<Boolean>) screen.config.categories().getFirst().groups().stream()
				.filter(group -> group.name().getString().equals("End Gateway Overlay")).findFirst().orElseThrow()
				.options().getFirst();

		gatewayOnItems.requestSet(true);
		screen.save();

		assertTrue(Session.frame(minecraft).vertices(name -> name.contains("end_gateway_glint")) > 0);
	}
}
