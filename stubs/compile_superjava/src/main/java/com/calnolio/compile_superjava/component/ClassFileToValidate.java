// Part of the stand-in for the SuperJava framework: one class file of the directory, as validators see it.
package com.calnolio.compile_superjava.component;

import com.calnolio.compile_ast.node.TypeNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public interface ClassFileToValidate extends Context {
	@NotNull ClassNode getClassNode();

	/** The superclass's node (Object's node for direct subclasses of Object). */
	ClassNode getSuperClassNode();

	@NotNull TypeNode<?> getTypeNode();

	@NotNull Type getType();

	@NotNull SuperJavaClassState getSuperJavaClassState();

	/** Whether this class is, or inherits from, the given type (dotted or internal name). */
	boolean isInstanceOf(@NotNull String superType);

	/** False for module-info and package-info. */
	boolean isType();

	void raiseDiagnosticOnCurrentClass(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable Throwable cause);

	@NotNull FatalErrorException raiseFatalErrorOnCurrentClass(@NotNull String message, @Nullable Throwable cause);
}
