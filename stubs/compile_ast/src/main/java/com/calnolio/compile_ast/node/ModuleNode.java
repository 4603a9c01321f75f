// Part of the stand-in for the SuperJava framework: the node of a module (one instance per module).
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.ModuleInfo;

import org.jetbrains.annotations.NotNull;

/** Compared by identity: ClassFileNodes.moduleNode gives the one node of each module. */
public final class ModuleNode<I extends ModuleInfo> {
	private final I info;

	ModuleNode(@NotNull I info) { this.info = info; }

	public @NotNull I info() { return info; }
}
