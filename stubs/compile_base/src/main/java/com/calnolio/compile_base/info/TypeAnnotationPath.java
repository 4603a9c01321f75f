// Part of the stand-in for the SuperJava framework: where a type annotation sits inside a type use.
package com.calnolio.compile_base.info;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A mutable path of steps; new TypeAnnotationPath() is the type use itself. toString renders each step
 *  self-delimited ("0;", "[", "."), so a string prefix is a path prefix. */
public final class TypeAnnotationPath {
	private final List<String> steps = new ArrayList<>();

	/** Appends "type argument i". */
	public @NotNull TypeAnnotationPath argument(int i) { return step(i + ";"); }

	/** Appends "element type of an array". */
	public @NotNull TypeAnnotationPath arrayElement() { return step("["); }

	/** Appends "inner type of a nested type". */
	public @NotNull TypeAnnotationPath innerType() { return step("."); }

	/** Appends the steps of other. */
	public @NotNull TypeAnnotationPath load(@NotNull TypeAnnotationPath other) {
		steps.addAll(other.steps);
		return this;
	}

	private TypeAnnotationPath step(String step) {
		steps.add(step);
		return this;
	}

	@Override
	public boolean equals(Object o) { return o instanceof TypeAnnotationPath p && p.steps.equals(steps); }

	@Override
	public int hashCode() { return steps.hashCode(); }

	@Override
	public String toString() { return String.join("", steps); }
}
