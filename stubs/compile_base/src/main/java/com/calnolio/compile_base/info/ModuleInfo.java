// Part of the stand-in for the SuperJava framework: what is known about a module.
package com.calnolio.compile_base.info;

import org.jetbrains.annotations.Nullable;

public class ModuleInfo {
	/** null for the unnamed module. */
	public final @Nullable String name;

	public ModuleInfo(@Nullable String name) { this.name = name; }
}
