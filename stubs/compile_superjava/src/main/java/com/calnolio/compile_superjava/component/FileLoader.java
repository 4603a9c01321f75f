// Part of the stand-in for the SuperJava framework: finds classes of the directory, the lookup class path and the JDK.
package com.calnolio.compile_superjava.component;

import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_base.name.TypeName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;

public interface FileLoader {
	/** The class by internal or dotted name; null when unknown. */
	@Nullable ClassNode findClass(@NotNull String name);

	/** The class by internal or dotted name; throws IllegalArgumentException when unknown. */
	default @NotNull ClassNode getClass(@NotNull String name) {
		ClassNode node = findClass(name);
		if (node == null)
			throw new IllegalArgumentException("Unknown class " + name);
		return node;
	}

	/** The AST node of the class by internal or dotted name; throws IllegalArgumentException when unknown. */
	@NotNull TypeNode<?> getTypeNode(@NotNull String name);

	default @NotNull TypeNode<?> getTypeNode(@NotNull TypeName name) {
		return getTypeNode(name.erasure());
	}

	@NotNull ModuleNode<?> getUnnamedModuleNode();
}
