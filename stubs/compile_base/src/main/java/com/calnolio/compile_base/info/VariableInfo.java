// Part of the stand-in for the SuperJava framework: a named, typed variable (parameter or field).
package com.calnolio.compile_base.info;

import org.jetbrains.annotations.NotNull;

public class VariableInfo {
	public final @NotNull String name;
	public final @NotNull TypeUseInfo type;

	public VariableInfo(@NotNull String name, @NotNull TypeUseInfo type) {
		this.name = name;
		this.type = type;
	}

	public @NotNull TypeUseInfo getType() { return type; }
}
