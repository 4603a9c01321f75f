// Part of the stand-in for the SuperJava framework: what is known about a field.
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.modifier.Modifier;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FieldInfo extends VariableInfo {
	public final @NotNull Set<Modifier> modifiers;
	/** Declaration annotations. */
	public final @NotNull Collection<AnnotationUseInfo> annotations;

	/** A field without modifiers and annotations. */
	public FieldInfo(@NotNull String name, @NotNull TypeUseInfo type) {
		this(name, type, Set.of(), List.of());
	}

	public FieldInfo(@NotNull String name, @NotNull TypeUseInfo type, @NotNull Set<Modifier> modifiers,
			@NotNull Collection<AnnotationUseInfo> annotations) {
		super(name, type);
		this.modifiers = modifiers;
		this.annotations = annotations;
	}
}
