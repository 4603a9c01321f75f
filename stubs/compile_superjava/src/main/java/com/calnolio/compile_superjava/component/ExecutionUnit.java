// Part of the stand-in for the SuperJava framework: the common parent of validators, enhancers and finalizers.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;

public interface ExecutionUnit {
	/** NONE: runs on every class each round; FILE: only reads the class file handed in. */
	enum IncrementalCapability { NONE, FILE }

	@NotNull String getId();

	default @NotNull IncrementalCapability getIncrementalBuildCapability() {
		return IncrementalCapability.NONE;
	}
}
