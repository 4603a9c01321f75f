// Part of the stand-in for the SuperJava framework: what is known about a method or constructor.
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.modifier.Modifier;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodInfo {
	public final @NotNull String name;
	public final @NotNull List<VariableInfo> arguments;
	/** null for void. */
	public final @Nullable TypeUseInfo returnType;
	public final @NotNull List<TypeUseInfo> exceptions;
	public final @NotNull Set<Modifier> modifiers;
	/** Declaration annotations. */
	public final @NotNull Collection<AnnotationUseInfo> annotations;
	/** The erased class-file descriptor. */
	public final @NotNull String descriptor;

	public MethodInfo(@NotNull String name, @NotNull List<VariableInfo> arguments, @Nullable TypeUseInfo returnType,
			@NotNull List<TypeUseInfo> exceptions, @NotNull Set<Modifier> modifiers,
			@NotNull Collection<AnnotationUseInfo> annotations, @NotNull String descriptor) {
		this.name = name;
		this.arguments = arguments;
		this.returnType = returnType;
		this.exceptions = exceptions;
		this.modifiers = modifiers;
		this.annotations = annotations;
		this.descriptor = descriptor;
	}
}
