// Part of the runtime stand-in: the public entry that writes a beamable to bytes and reads it back.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamEngine;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Writes and reads beamable objects, enums and particles. The types are found through the ScottysAgents SuperJava
 * generates ({@code ServiceLoader}, looked up with the class loader of the object written or the class read).
 */
public final class Beam {
	private Beam() {
	}

	/** The bytes of the beamable and everything it references. */
	public static @NotNull byte[] write(@NotNull Beamable beamable) throws IOException {
		return BeamEngine.write(beamable);
	}

	/** Reads back what {@link #write} wrote; the result must be an instance of type. */
	public static @NotNull <T extends Beamable> T read(@NotNull byte[] bytes, @NotNull Class<T> type) throws IOException {
		return BeamEngine.read(bytes, type);
	}
}
