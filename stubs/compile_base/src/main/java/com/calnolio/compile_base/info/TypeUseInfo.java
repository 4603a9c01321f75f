// Part of the stand-in for the SuperJava framework: the type use of a field, parameter, return value or superclass.
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.name.TypeName;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeUseInfo extends AbstractTypeUseInfo {
	/** The type annotations on this use and on its nested type arguments, each with its path from here. */
	public final List<TypeAnnotationUseInfo> typeAnnotations = new ArrayList<>();

	public TypeUseInfo(@NotNull TypeName typeName, int arrayDimensionCount) {
		super(typeName, arrayDimensionCount);
	}

	/** A fresh use without array dimensions, type arguments or annotations (all lists mutable). */
	public static @NotNull TypeUseInfo ofType(@NotNull TypeName typeName) { return new TypeUseInfo(typeName, 0); }

	public static @NotNull TypeUseInfo ofType(@NotNull Class<?> type) { return ofType(TypeName.forType(type.getName())); }
}
