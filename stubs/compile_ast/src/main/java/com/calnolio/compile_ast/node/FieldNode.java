// Part of the stand-in for the SuperJava framework: the node of a field.
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.FieldInfo;

import org.jetbrains.annotations.NotNull;

public interface FieldNode {
	/** The type that declares the field. */
	@NotNull TypeNode<?> parent();

	@NotNull FieldInfo info();
}
