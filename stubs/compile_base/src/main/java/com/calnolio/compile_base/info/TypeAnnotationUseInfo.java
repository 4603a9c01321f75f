// Part of the stand-in for the SuperJava framework: an annotation on a type use, with its path.
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.literal.AnnotationLiteral;

import org.jetbrains.annotations.NotNull;

public class TypeAnnotationUseInfo extends AnnotationUseInfo {
	public final @NotNull TypeAnnotationPath path;

	public TypeAnnotationUseInfo(@NotNull AnnotationLiteral annotationLiteral, @NotNull TypeAnnotationPath path) {
		super(annotationLiteral);
		this.path = path;
	}
}
