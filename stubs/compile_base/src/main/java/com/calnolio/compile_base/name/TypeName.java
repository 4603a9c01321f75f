// Part of the stand-in for the SuperJava framework: the name of a type (primitive, class or type variable).
package com.calnolio.compile_base.name;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** A type name with value equality on kind and name. Nested classes use the binary form a.b.Outer$Inner. */
public final class TypeName {
	public enum Kind { PRIMITIVE, CLASS, JOKER }

	private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "short", "int", "long", "float", "double", "char", "void");

	public static final TypeName BOOLEAN = forType("boolean"), BYTE = forType("byte"), SHORT = forType("short"),
			INT = forType("int"), LONG = forType("long"), FLOAT = forType("float"), DOUBLE = forType("double"),
			CHAR = forType("char");
	public static final TypeName BOOLEAN_OBJECT = forType("java.lang.Boolean"), BYTE_OBJECT = forType("java.lang.Byte"),
			SHORT_OBJECT = forType("java.lang.Short"), INTERGER = forType("java.lang.Integer"),
			LONG_OBJECT = forType("java.lang.Long"), FLOAT_OBJECT = forType("java.lang.Float"),
			DOUBLE_OBJECT = forType("java.lang.Double"), CHARACTER = forType("java.lang.Character"),
			ENUM = forType("java.lang.Enum");

	private final Kind kind;
	private final String name;
	private final Supplier<String> erasure;

	private TypeName(Kind kind, String name, Supplier<String> erasure) {
		this.kind = kind;
		this.name = name;
		this.erasure = erasure;
	}

	/** The name of a primitive type ("int") or of a class (dotted, binary form for nested classes). */
	public static @NotNull TypeName forType(@NotNull String dottedName) {
		return new TypeName(PRIMITIVES.contains(dottedName) ? Kind.PRIMITIVE : Kind.CLASS, dottedName, () -> dottedName);
	}

	/** A type variable; erasure gives the dotted erasure of its bound when asked (not part of equality). */
	public static @NotNull TypeName forJoker(@NotNull String name, @NotNull Supplier<String> erasure) {
		return new TypeName(Kind.JOKER, name, erasure);
	}

	public @NotNull Kind getKind() { return kind; }

	/** The dotted name; for a joker its variable name. */
	public @NotNull String fullyQualifiedName() { return name; }

	public @NotNull String simpleName() { return name.substring(name.lastIndexOf('.') + 1); }

	/** The dotted package, "" for the default package, primitives and jokers. */
	public @NotNull String packageName() {
		return kind == Kind.CLASS && name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "";
	}

	/** The dotted erasure: for a joker that of its class bound, else of its first interface bound, else java.lang.Object. */
	public @NotNull String erasure() { return erasure.get(); }

	@Override
	public boolean equals(Object o) {
		return o instanceof TypeName t && t.kind == kind && t.name.equals(name);
	}

	@Override
	public int hashCode() { return Objects.hash(kind, name); }

	@Override
	public String toString() { return name; }
}
