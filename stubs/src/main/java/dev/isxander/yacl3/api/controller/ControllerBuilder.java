// Stand-in for YetAnotherConfigLib's ControllerBuilder.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;

public interface ControllerBuilder<T> {
	Controller<T> build();
}
