// Part of the runtime stand-in: writes one value (the writing twin of GenericReader).
package com.calnolio.base.scotty.underthehood;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface GenericWriter<T> {
	void write(@NotNull ValueWriter writer, T value) throws IOException;
}
