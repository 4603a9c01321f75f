// Part of the stand-in for the SuperJava framework: a method of a class, as method-hierarchy validators see it.
package com.calnolio.compile_superjava;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.MethodContext;
import com.calnolio.compile_superjava.component.SuperJavaClassState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

final class ClassMethod implements MethodContext {
	private final Compilation compilation;
	private final ClassNode owner;
	private final MethodNode method;
	private boolean errors;

	ClassMethod(@NotNull Compilation compilation, @NotNull ClassNode owner, @NotNull MethodNode method) {
		this.compilation = compilation;
		this.owner = owner;
		this.method = method;
	}

	@Override public @NotNull MethodNode getAsmMethodNode() {
		return method;
	}

	@Override public @NotNull ClassNode getOwnerClassNode() {
		return owner;
	}

	@Override public @NotNull SuperJavaClassState getOwnerSuperJavaClassState() {
		return compilation.state(owner);
	}

	@Override public Frame<BasicValue>[] getFrames() {
		return compilation.frames(owner, method);
	}

	@Override public void raiseDiagnostic(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable String location,
			@Nullable Throwable cause) {
		errors |= kind == Diagnostic.Kind.ERROR;
		compilation.report(new DefaultDiagnostic(kind, message, location));
	}

	@Override public void raiseDiagnosticOnOwnerClass(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable Throwable cause) {
		raiseDiagnostic(kind, message, ASMUtils.toFullyQualifiedName(owner), cause);
	}

	@Override public boolean hasErrorDiagnostics() {
		return errors;
	}
}
