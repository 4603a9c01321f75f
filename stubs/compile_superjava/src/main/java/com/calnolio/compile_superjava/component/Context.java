// Part of the stand-in for the SuperJava framework: what every unit can reach: the file loader and the diagnostics.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Context {
	@NotNull FileLoader getFileLoader();

	void raiseDiagnostic(@NotNull Diagnostic diagnostic);

	/** Records the error and returns the exception for the caller to throw. */
	@NotNull FatalErrorException raiseFatalErrorDiagnostic(@NotNull Diagnostic diagnostic);

	/** Records an error with this message and location (null: none) and returns the exception. */
	default @NotNull FatalErrorException raiseFatalErrorDiagnostic(@NotNull String message, @Nullable String location,
			@Nullable Throwable cause) {
		FatalErrorException e = raiseFatalErrorDiagnostic(DefaultDiagnostic.error(message).setLocation(location).build());
		if (cause != null)
			e.initCause(cause);
		return e;
	}
}
