// Part of the stand-in for the SuperJava framework: what a finalizer can reach at the end of a round.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FinalizeContext {
	@NotNull FileCreator getFileCreator();

	@NotNull FileLoader getFileLoader();

	/** A modifier of the module-info.class of the named module in the directory. */
	@NotNull ClassModifier modifyModuleDescriptor(@Nullable String moduleName);

	void raiseDiagnostic(@NotNull Diagnostic diagnostic);
}
