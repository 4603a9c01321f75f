// Part of the runtime stand-in: the field types generated agents register.
package com.calnolio.base.scotty.underthehood;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class Types {
	public static final Type BOOLEAN = new Type("boolean", false);
	public static final Type BYTE = new Type("byte", false);
	public static final Type INT = new Type("int", false);
	public static final Type LONG = new Type("long", false);
	public static final Type DOUBLE = new Type("double", false);
	public static final Type STRING = new Type("String", false);
	public static final Type ANY = new Type("Object", false);

	private Types() {
	}

	/** The type of a @Nullable field. */
	public static @NotNull Type nullable(@NotNull Type type) {
		return new Type(type.name(), true);
	}

	/** The type of a field declared with a Beamable interface (its simple name). */
	public static @NotNull Type ofInterface(@NotNull String name) {
		return new Type(name, false);
	}

	/** The type of a field declared with a type parameter of its class (the parameter's simple name). */
	public static @NotNull Type ofTypeParameter(@NotNull String name) {
		return new Type(name, false);
	}

	/** A generic beamable type with its type arguments, e.g. Box<Circle>. */
	public static @NotNull Type generified(@NotNull Type type, @NotNull Type[] arguments) {
		return new Type(type.name() + Arrays.stream(arguments).map(Type::name).collect(Collectors.joining(", ", "<", ">")), type.nullable());
	}
}
