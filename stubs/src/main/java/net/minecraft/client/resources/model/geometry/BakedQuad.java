// Stand-in for Minecraft's BakedQuad: four positions with their UVs, the face normal and the material it is drawn with.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions, float[] uvs, Vector3fc normal, MaterialInfo materialInfo) {
	public record MaterialInfo(TextureAtlasSprite sprite, RenderType itemRenderType) {
	}
}
