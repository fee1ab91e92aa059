// Stand-in for YetAnotherConfigLib's Controller: how an option's value is edited and shown.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

public interface Controller<T> {
	Option<T> option();

	Component formatValue();
}
