// Stand-in for Minecraft's EquipmentAssetManager: equipment client info by asset key; unknown keys have no layers.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentAssetManager {
	private static final EquipmentClientInfo MISSING = new EquipmentClientInfo(Map.of());
	private final Map<ResourceKey<EquipmentAsset>, EquipmentClientInfo> equipment;

	public EquipmentAssetManager(Map<ResourceKey<EquipmentAsset>, EquipmentClientInfo> equipment) {
		this.equipment = equipment;
	}

	public EquipmentClientInfo get(ResourceKey<EquipmentAsset> key) {
		return equipment.getOrDefault(key, MISSING);
	}
}
