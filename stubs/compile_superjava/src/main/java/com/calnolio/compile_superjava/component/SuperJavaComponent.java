// Part of the stand-in for the SuperJava framework: the service a plug-in provides; the compiler loads it through ServiceLoader.
package com.calnolio.compile_superjava.component;

import java.util.Set;
import org.jetbrains.annotations.NotNull;

public interface SuperJavaComponent {
	@NotNull String getId();

	default @NotNull Set<Validator> getValidators() {
		return Set.of();
	}

	default @NotNull Set<MethodHierarchyValidator> getMethodHierarchyValidators() {
		return Set.of();
	}

	default @NotNull Set<Enhancer> getEnhancers() {
		return Set.of();
	}

	default @NotNull Set<Finalizer> getFinalizers() {
		return Set.of();
	}

	/** Receives an argument {@code id.key=value}, before the units are requested; rejects with IllegalArgumentException. */
	default void handleArgument(@NotNull String key, @NotNull String value) {
		throw new IllegalArgumentException(String.format("Unknown argument with key '%s' for component '%s'.", key, getId()));
	}
}
