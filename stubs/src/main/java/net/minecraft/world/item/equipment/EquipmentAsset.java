// Stand-in for Minecraft's EquipmentAsset: the registry type equipment asset keys point into.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
