// Part of the stand-in for the SuperJava framework: an annotation with its explicitly given element values.
package com.calnolio.compile_base.literal;

import com.calnolio.compile_base.name.TypeName;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The annotation type and its explicitly written elements in class-file order. */
public record AnnotationLiteral(@NotNull TypeName type, @NotNull List<Element> values) implements Literal {
	public record Element(@NotNull String name, @NotNull Literal literal) {}
}
