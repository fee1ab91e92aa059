// Stand-in for Minecraft's TextureAtlasSprite: where a sprite sits in its atlas, as UV bounds.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
	private final Identifier atlasLocation;
	private final SpriteContents contents;
	private final float u0;
	private final float u1;
	private final float v0;
	private final float v1;

	public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
		this.atlasLocation = atlasLocation;
		this.contents = contents;
		this.u0 = (float) x / atlasWidth;
		this.u1 = (float) (x + contents.width()) / atlasWidth;
		this.v0 = (float) y / atlasHeight;
		this.v1 = (float) (y + contents.height()) / atlasHeight;
	}

	public Identifier atlasLocation() {
		return atlasLocation;
	}

	public SpriteContents contents() {
		return contents;
	}

	public float getU0() {
		return u0;
	}

	public float getU1() {
		return u1;
	}

	public float getV0() {
		return v0;
	}

	public float getV1() {
		return v1;
	}
}
