// Part of the runtime stand-in: the field types generated agents register.
package com.calnolio.base.scotty.underthehood;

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
}
