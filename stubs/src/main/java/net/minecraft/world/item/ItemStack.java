// Stand-in for Minecraft's ItemStack: a stack known by its data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;

public class ItemStack {
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<T> type) {
		return (T) components.get(type);
	}

	public <T> void set(DataComponentType<T> type, T value) {
		components.put(type, value);
	}

	/** No items or enchantments here: the glint override component alone decides. */
	public boolean hasFoil() {
		return Boolean.TRUE.equals(get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
	}
}
