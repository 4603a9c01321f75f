// Part of the runtime stand-in: what a generated particle $write writes the particle's one value to.
package com.calnolio.base.scotty.underthehood;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface BeamableParticleWriter {
	void writeBoolean(boolean value) throws IOException;

	void writeByte(byte value) throws IOException;

	void writeInt(int value) throws IOException;

	void writeLong(long value) throws IOException;

	void writeDouble(double value) throws IOException;

	void writeString(@NotNull String value) throws IOException;
}
