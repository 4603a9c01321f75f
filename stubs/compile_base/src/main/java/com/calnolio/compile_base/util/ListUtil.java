// Part of the stand-in for the SuperJava framework: list helpers.
package com.calnolio.compile_base.util;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ListUtil {
	private ListUtil() {}

	/** The items joined by the separator, e.g. "a, b, c". */
	public static @NotNull String toString(@NotNull List<String> items, @NotNull String separator) {
		return String.join(separator, items);
	}
}
