// Stand-in for Minecraft's SimpleTexture: a texture read from the resources under its id.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
	public SimpleTexture(Identifier id, ResourceManager resources) {
		this.label = id.toString();
		try (InputStream in = resources.open(id)) {
			this.image = NativeImage.read(in);
		} catch (IOException e) {
			// The game shows its magenta and black missing texture
			this.label = id + " (missing)";
			this.image = new NativeImage(2, 2, false);
			for (int i = 0; i < 4; i++) {
				this.image.setPixel(i % 2, i / 2, (i == 0 || i == 3) ? 0xFFF800F8 : 0xFF000000);
			}
		}
	}
}
