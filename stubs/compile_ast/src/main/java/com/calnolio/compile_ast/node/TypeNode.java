// Part of the stand-in for the SuperJava framework: the node of a class, interface, enum or annotation type.
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.ClassInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeNode<I extends ClassInfo> {
	@NotNull I info();

	/** The fields declared in this type, in declaration order, without synthetic ones. */
	@NotNull List<FieldNode> getFields();

	/** The methods and constructors declared in this type, without synthetic and bridge methods. */
	@NotNull List<MethodNode> getMethods();

	/** The module the type was loaded from. */
	@NotNull ModuleNode<?> module();

	/** The type a nested, local or anonymous class is declared in, null otherwise or when unknown. */
	@Nullable TypeNode<?> enclosingType();
}
