// Part of the stand-in for the SuperJava framework: the value implementation of Diagnostic.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record DefaultDiagnostic(@NotNull Kind getKind, @NotNull String getMessage, @Nullable String getLocation)
		implements Diagnostic {

	public static @NotNull Builder error(@NotNull String message) {
		return new Builder(Kind.ERROR, message);
	}

	public static final class Builder {
		private final Kind kind;
		private final String message;
		private String location;

		Builder(@NotNull Kind kind, @NotNull String message) {
			this.kind = kind;
			this.message = message;
		}

		public @NotNull Builder setLocation(@Nullable String location) {
			this.location = location;
			return this;
		}

		public @NotNull Diagnostic build() {
			return new DefaultDiagnostic(kind, message, location);
		}
	}
}
