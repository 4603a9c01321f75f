// Part of the stand-in for the SuperJava framework: a wildcard type argument.
package com.calnolio.compile_base.info;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WildcardAsJokerUseInfo implements JokerUseInfo {
	public enum Kind { Any, Extends, Super }

	public final @NotNull Kind kind;
	/** The bound of "? extends X" or "? super X"; null for Any. */
	public final @Nullable TypeAsJokerUseInfo bound;

	public WildcardAsJokerUseInfo(@NotNull Kind kind, @Nullable TypeAsJokerUseInfo bound) {
		this.kind = kind;
		this.bound = bound;
	}

	@Override
	public @Nullable TypeAsJokerUseInfo getTypeUseInfo() { return bound; }

	@Override
	public boolean equals(Object o) {
		return o instanceof WildcardAsJokerUseInfo w && w.kind == kind && Objects.equals(w.bound, bound);
	}

	@Override
	public int hashCode() { return Objects.hash(kind, bound); }
}
