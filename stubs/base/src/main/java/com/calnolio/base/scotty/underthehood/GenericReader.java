// Part of the runtime stand-in: reads one value (generated code passes e.g. ValueReader::readInt to readNullable).
package com.calnolio.base.scotty.underthehood;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface GenericReader<T> {
	T read(@NotNull ValueReader reader) throws IOException;
}
