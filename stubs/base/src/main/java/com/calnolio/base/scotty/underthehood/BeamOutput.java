// Part of the runtime stand-in: the ValueWriter of BeamEngine, one per class level, checking each field's value.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.calnolio.base.scotty.underthehood.BeamEngine.*;

final class BeamOutput implements ValueWriter {
	/** Null when only checking: nothing is written and nested beamables are not entered. */
	private final @Nullable DataOutputStream out;
	final @NotNull ClassLoader loader;
	/** The fields the next writes are for, null outside a class level (no check). */
	private final @Nullable List<BeamableDef.Field> fields;
	private final @NotNull String owner;
	private int next;

	BeamOutput(@Nullable DataOutputStream out, @NotNull ClassLoader loader, @Nullable List<BeamableDef.Field> fields, @NotNull String owner) {
		this.out = out;
		this.loader = loader;
		this.fields = fields;
		this.owner = owner;
	}

	@NotNull BeamOutput level(@Nullable List<BeamableDef.Field> fields, @NotNull String owner) {
		return new BeamOutput(out, loader, fields, owner);
	}

	/** Checks the next field and writes the tag; true if the value's data is to be written. */
	private boolean put(int tag, boolean isNull) throws IOException {
		if (fields != null) {
			BeamableDef.Field field = fields.get(next++);
			if (isNull && !field.type().nullable()) {
				throw new IllegalStateException("The field " + owner + "." + field.name() + " is null but not @Nullable.");
			}
		}
		if (out == null) {
			return false;
		}
		out.writeByte(isNull ? NULL : tag);
		return !isNull;
	}

	private @NotNull ValueWriter writeNull() throws IOException {
		put(NULL, true);
		return this;
	}

	@Override
	public @NotNull ValueWriter writeBoolean(boolean value) throws IOException {
		if (put(BOOLEAN, false)) {
			out.writeBoolean(value);
		}
		return this;
	}

	@Override
	public @NotNull ValueWriter writeByte(byte value) throws IOException {
		if (put(BYTE, false)) {
			out.writeByte(value);
		}
		return this;
	}

	@Override
	public @NotNull ValueWriter writeInt(int value) throws IOException {
		if (put(INT, false)) {
			out.writeInt(value);
		}
		return this;
	}

	@Override
	public @NotNull ValueWriter writeLong(long value) throws IOException {
		if (put(LONG, false)) {
			out.writeLong(value);
		}
		return this;
	}

	@Override
	public @NotNull ValueWriter writeDouble(double value) throws IOException {
		if (put(DOUBLE, false)) {
			out.writeDouble(value);
		}
		return this;
	}

	@Override
	public @NotNull ValueWriter writeBooleanObject(@Nullable Boolean value) throws IOException {
		return value == null ? writeNull() : writeBoolean(value);
	}

	@Override
	public @NotNull ValueWriter writeByteObject(@Nullable Byte value) throws IOException {
		return value == null ? writeNull() : writeByte(value);
	}

	@Override
	public @NotNull ValueWriter writeIntObject(@Nullable Integer value) throws IOException {
		return value == null ? writeNull() : writeInt(value);
	}

	@Override
	public @NotNull ValueWriter writeLongObject(@Nullable Long value) throws IOException {
		return value == null ? writeNull() : writeLong(value);
	}

	@Override
	public @NotNull ValueWriter writeDoubleObject(@Nullable Double value) throws IOException {
		return value == null ? writeNull() : writeDouble(value);
	}

	@Override
	public @NotNull ValueWriter writeString(@Nullable String value) throws IOException {
		if (put(STRING, value == null)) {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		return this;
	}

	@Override
	public @NotNull ValueWriter writeAny(@Nullable Object value) throws IOException {
		if (value == null || value instanceof Beamable) {
			return writeBeamable((Beamable) value);
		} else if (value instanceof Boolean) {
			return writeBoolean((Boolean) value);
		} else if (value instanceof Byte) {
			return writeByte((Byte) value);
		} else if (value instanceof Integer) {
			return writeInt((Integer) value);
		} else if (value instanceof Long) {
			return writeLong((Long) value);
		} else if (value instanceof Double) {
			return writeDouble((Double) value);
		} else if (value instanceof String) {
			return writeString((String) value);
		}
		throw new IOException("A " + value.getClass().getName() + " cannot be beamed.");
	}

	@Override
	public @NotNull ValueWriter writeBeamable(@Nullable Beamable value) throws IOException {
		return writeBeamable(value, null);
	}

	@Override
	public @NotNull ValueWriter writeBeamable(@Nullable Beamable value, @Nullable GenericWriter<?>[] writers) throws IOException {
		if (put(OBJECT, value == null)) {
			long id = pack(value.beamId());
			out.writeLong(id);
			def(id, loader).write(value, this, writers);
		}
		return this;
	}

	@Override
	public @NotNull ValueWriter writeBeamableParticle(@Nullable BeamableParticle value) throws IOException {
		return writeBeamable(value);
	}

	/** This level as the writer of a particle's value. */
	@NotNull BeamableParticleWriter particleWriter() {
		return new BeamableParticleWriter() {
			@Override
			public void writeBoolean(boolean value) throws IOException {
				BeamOutput.this.writeBoolean(value);
			}

			@Override
			public void writeByte(byte value) throws IOException {
				BeamOutput.this.writeByte(value);
			}

			@Override
			public void writeInt(int value) throws IOException {
				BeamOutput.this.writeInt(value);
			}

			@Override
			public void writeLong(long value) throws IOException {
				BeamOutput.this.writeLong(value);
			}

			@Override
			public void writeDouble(double value) throws IOException {
				BeamOutput.this.writeDouble(value);
			}

			@Override
			public void writeString(@NotNull String value) throws IOException {
				BeamOutput.this.writeString(value);
			}
		};
	}
}
