// Part of the stand-in for the SuperJava framework: walks up the superclass chain of a type node.
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.TypeUseInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeNodeHierarchyWalker {
	/** Called for each superclass use; returns the node to continue from, or null to stop. */
	protected abstract @Nullable TypeNode<?> visitSuperClass(@NotNull TypeUseInfo superClass);

	/** Visits the superclass of start, then that of each node the walker returns, until null (interfaces are not visited). */
	public static void walkDepthFirst(@NotNull TypeNode<?> start, @NotNull TypeNodeHierarchyWalker walker) {
		for (TypeNode<?> node = start; node != null && node.info().superClass != null; ) {
			node = walker.visitSuperClass(node.info().superClass);
		}
	}
}
