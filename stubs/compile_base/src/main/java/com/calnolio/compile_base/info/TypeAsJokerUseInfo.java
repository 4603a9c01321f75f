// Part of the stand-in for the SuperJava framework: a type used as type argument or bound.
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.name.TypeName;

import org.jetbrains.annotations.NotNull;

public class TypeAsJokerUseInfo extends AbstractTypeUseInfo implements JokerUseInfo {
	private TypeAsJokerUseInfo(@NotNull TypeName typeName, int arrayDimensionCount) {
		super(typeName, arrayDimensionCount);
	}

	/** A fresh use without type arguments (jokerUses is mutable). */
	public static @NotNull TypeAsJokerUseInfo ofType(@NotNull TypeName typeName, int arrayDimensionCount) {
		return new TypeAsJokerUseInfo(typeName, arrayDimensionCount);
	}

	@Override
	public @NotNull AbstractTypeUseInfo getTypeUseInfo() { return this; }
}
