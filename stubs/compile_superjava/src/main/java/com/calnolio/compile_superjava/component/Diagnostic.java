// Part of the stand-in for the SuperJava framework: a message about a class, raised by an execution unit.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Diagnostic {
	enum Kind { ERROR, WARNING }

	@NotNull Kind getKind();

	@NotNull String getMessage();

	/** A class name (dotted or internal) or another free-form place; null when unknown. */
	@Nullable String getLocation();
}
