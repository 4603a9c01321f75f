// Part of the runtime stand-in: what a generated reader reads the fields from, in the order $write wrote them.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The readX methods fail on a null; a @Nullable field is read through readNullable. */
public interface ValueReader {
	boolean readBoolean() throws IOException;

	byte readByte() throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	double readDouble() throws IOException;

	@NotNull String readString() throws IOException;

	@NotNull Object readAny() throws IOException;

	/** type is the declared type of the field; the value read must be an instance of it. */
	@NotNull <T extends Beamable> T readBeamable(@NotNull Class<T> type) throws IOException;

	/** A generic beamable object; readers read its type parameters' fields, null to read them as readAny does. */
	@NotNull <T extends Beamable> T readBeamable(@NotNull Class<T> type, @Nullable GenericReader<?>[] readers) throws IOException;

	@NotNull <T extends BeamableParticle> T readBeamableParticle(@NotNull BeamInfo<T> info) throws IOException;

	/** Null if a null was written here, else what reader reads. */
	@Nullable <T> T readNullable(@NotNull GenericReader<T> reader) throws IOException;
}
