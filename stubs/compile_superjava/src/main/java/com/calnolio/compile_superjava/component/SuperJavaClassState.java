// Part of the stand-in for the SuperJava framework: what SuperJava knows about a class: exclusions and earlier runs' marks.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.commons.Method;

public interface SuperJavaClassState {
	/** The class carries @NoSuperJava. */
	boolean isClassExcluded();

	/** The class was enhanced by an earlier run (@EnhancedBySuperJava). */
	boolean isClassOriginallyEnhanced();

	/** The class was created by an earlier run (@GeneratedBySuperJava). */
	boolean isClassOriginallyGenerated();

	/** The method carries @NoSuperJava. */
	boolean isMethodExcluded(@NotNull Method method);

	boolean isMethodOriginallyGenerated(@NotNull Method method);

	boolean isMethodOriginallyEnhanced(@NotNull Method method);

	/** Marks the method as enhanced in this run; idempotent. */
	void markMethodAsEnhanced(@NotNull Method method);
}
