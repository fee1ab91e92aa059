// Stand-in for Minecraft's EquipmentClientInfo: an equipment asset's texture layers per layer type.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public record EquipmentClientInfo(Map<LayerType, List<Layer>> layers) {
	public List<Layer> getLayers(LayerType type) {
		return layers.getOrDefault(type, List.of());
	}

	/**
	 * The game defines more layer types than these two, such as wings and animal bodies.
	 */
	public enum LayerType {
		HUMANOID("humanoid"),
		HUMANOID_LEGGINGS("humanoid_leggings");

		private final String directory;

		LayerType(String directory) {
			this.directory = directory;
		}
	}

	public record Layer(Identifier textureId, Optional<Dyeable> dyeable, boolean usePlayerTexture) {
		public Identifier getTextureLocation(LayerType type) {
			return Identifier.fromNamespaceAndPath(textureId.getNamespace(), "textures/entity/equipment/" + type.directory + "/" + textureId.getPath() + ".png");
		}
	}

	public record Dyeable(Optional<Integer> colorWhenUndyed) {
	}
}
