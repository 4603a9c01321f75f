// Part of the stand-in for the SuperJava framework: a use of a type, with array dimensions and type arguments.
package com.calnolio.compile_base.info.common;

import com.calnolio.compile_base.info.JokerUseInfo;
import com.calnolio.compile_base.name.TypeName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Equal when name, array dimensions and type arguments are equal (type annotations do not count). */
public abstract class AbstractTypeUseInfo {
	private final TypeName typeName;
	private final int arrayDimensionCount;
	/** Type argument lists: get(0) those of the named type itself, then those of its enclosing types
	 *  (Outer<A>.Inner<B> gives [[B], [A]]); empty when no argument is given. */
	public final List<List<JokerUseInfo>> jokerUses = new ArrayList<>();

	protected AbstractTypeUseInfo(@NotNull TypeName typeName, int arrayDimensionCount) {
		this.typeName = typeName;
		this.arrayDimensionCount = arrayDimensionCount;
	}

	/** The name of the type, for arrays that of the element type. */
	public @NotNull TypeName getTypeName() { return typeName; }

	public int getArrayDimensionCount() { return arrayDimensionCount; }

	@Override
	public boolean equals(Object o) {
		return o instanceof AbstractTypeUseInfo u && u.typeName.equals(typeName)
				&& u.arrayDimensionCount == arrayDimensionCount && u.jokerUses.equals(jokerUses);
	}

	@Override
	public int hashCode() { return Objects.hash(typeName, arrayDimensionCount, jokerUses); }
}
