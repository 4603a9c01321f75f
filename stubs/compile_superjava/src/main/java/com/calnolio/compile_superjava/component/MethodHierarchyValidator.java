// Part of the stand-in for the SuperJava framework: checks each pair of a method and a method it overrides.
package com.calnolio.compile_superjava.component;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface MethodHierarchyValidator extends ExecutionUnit {
	boolean shouldValidateMethodHierarchyOfClass(@NotNull ClassFileToValidate classFile);

	/** temporaryValues is a scratch list, fresh per call. */
	void validateMethodHierarchy(@NotNull MethodContext method, @NotNull MethodContext parentMethod,
			@NotNull List<String> temporaryValues) throws FatalErrorException;
}
