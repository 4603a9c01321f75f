// Part of the runtime stand-in: what a generated $write writes the fields to.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Each call writes one field and returns the writer for the next one; null is written as null (@Nullable fields). */
public interface ValueWriter {
	@NotNull ValueWriter writeBoolean(boolean value) throws IOException;

	@NotNull ValueWriter writeByte(byte value) throws IOException;

	@NotNull ValueWriter writeInt(int value) throws IOException;

	@NotNull ValueWriter writeLong(long value) throws IOException;

	@NotNull ValueWriter writeDouble(double value) throws IOException;

	@NotNull ValueWriter writeBooleanObject(@Nullable Boolean value) throws IOException;

	@NotNull ValueWriter writeByteObject(@Nullable Byte value) throws IOException;

	@NotNull ValueWriter writeIntObject(@Nullable Integer value) throws IOException;

	@NotNull ValueWriter writeLongObject(@Nullable Long value) throws IOException;

	@NotNull ValueWriter writeDoubleObject(@Nullable Double value) throws IOException;

	@NotNull ValueWriter writeString(@Nullable String value) throws IOException;

	/** A boxed boolean, byte, int, long or double, a String, a Beamable or null. */
	@NotNull ValueWriter writeAny(@Nullable Object value) throws IOException;

	/** A beamable object, enum or particle, written with its BeamId. */
	@NotNull ValueWriter writeBeamable(@Nullable Beamable value) throws IOException;

	/** A generic beamable object; writers write its type parameters' fields, null to write them as writeAny does. */
	@NotNull ValueWriter writeBeamable(@Nullable Beamable value, @Nullable GenericWriter<?>[] writers) throws IOException;

	@NotNull ValueWriter writeBeamableParticle(@Nullable BeamableParticle value) throws IOException;
}
