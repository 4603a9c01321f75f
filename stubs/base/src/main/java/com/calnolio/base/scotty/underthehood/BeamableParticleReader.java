// Part of the runtime stand-in: what a generated particle reader reads the particle's one value from.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface BeamableParticleReader {
	boolean readBoolean() throws IOException;

	byte readByte() throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	double readDouble() throws IOException;

	@NotNull String readString() throws IOException;

	/** The last step of the particle's reader (see BeamInfo.validate). */
	void validate(@NotNull BeamableParticle particle, @NotNull BeamInfo<?> info);
}
