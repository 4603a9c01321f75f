// Part of the stand-in for the SuperJava framework: an annotation on a declaration.
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.literal.AnnotationLiteral;

import org.jetbrains.annotations.NotNull;

public class AnnotationUseInfo {
	public final @NotNull AnnotationLiteral annotationLiteral;

	public AnnotationUseInfo(@NotNull AnnotationLiteral annotationLiteral) {
		this.annotationLiteral = annotationLiteral;
	}
}
