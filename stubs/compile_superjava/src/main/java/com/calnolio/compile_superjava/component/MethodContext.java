// Part of the stand-in for the SuperJava framework: one method, as method-hierarchy validators see it.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

public interface MethodContext {
	@NotNull MethodNode getAsmMethodNode();

	@NotNull ClassNode getOwnerClassNode();

	@NotNull SuperJavaClassState getOwnerSuperJavaClassState();

	/** Analyzer frames: frames[i] is the state before instruction i, null where unreachable. */
	Frame<BasicValue>[] getFrames();

	void raiseDiagnostic(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable String location, @Nullable Throwable cause);

	void raiseDiagnosticOnOwnerClass(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable Throwable cause);

	/** Whether an error was raised through this context. */
	boolean hasErrorDiagnostics();
}
