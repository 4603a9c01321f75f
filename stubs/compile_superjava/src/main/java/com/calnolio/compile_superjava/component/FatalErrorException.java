// Part of the stand-in for the SuperJava framework: the exception that aborts the current execution unit.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;

/** Thrown to abort a unit after its diagnostic was raised; the constructor records nothing. */
public class FatalErrorException extends Exception {
	private final Diagnostic diagnostic;

	public FatalErrorException(@NotNull Diagnostic diagnostic) {
		super(diagnostic.getMessage());
		this.diagnostic = diagnostic;
	}

	public @NotNull Diagnostic getDiagnostic() {
		return diagnostic;
	}
}
