// Part of the runtime stand-in: the def of a beamable class or enum (enums and abstract classes get no handlers).
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BeamableObjectDef<T extends Beamable> extends BeamableDef<T> {
	private final List<Field> fields = new ArrayList<>();
	private @Nullable BeamableObjectReadHandler<T> reader;
	private @Nullable BeamableObjectWriteHandler<T> writer;
	private @Nullable TypedBeamableObjectReadHandler<T> typedReader;
	private @Nullable TypedBeamableObjectWriteHandler<T> typedWriter;

	BeamableObjectDef(@NotNull BeamInfo<T> info, @NotNull String name) {
		super(info, name);
	}

	public @NotNull BeamableObjectDef<T> superClass(@NotNull BeamId superId) {
		this.superId = superId;
		return this;
	}

	/** The next field $write writes; since only orders the fields, and they come in that order. */
	public @NotNull BeamableObjectDef<T> field(int since, @NotNull String name, @NotNull Type type) {
		fields.add(new Field(name, type));
		return this;
	}

	/** Transient fields are not beamed (the reader constructor initializes them), so there is nothing to record. */
	public @NotNull BeamableObjectDef<T> transientField(@NotNull String name) {
		return this;
	}

	public @NotNull BeamableObjectDef<T> read(@NotNull BeamableObjectReadHandler<T> reader) {
		this.reader = reader;
		return this;
	}

	public @NotNull BeamableObjectDef<T> write(@NotNull BeamableObjectWriteHandler<T> writer) {
		this.writer = writer;
		return this;
	}

	/** For a generic class: bound to the reader constructor or $read taking the type parameters' readers. */
	public @NotNull BeamableObjectDef<T> readTyped(@NotNull TypedBeamableObjectReadHandler<T> reader) {
		this.typedReader = reader;
		return this;
	}

	/** For a generic class: bound to the $write taking the type parameters' writers. */
	public @NotNull BeamableObjectDef<T> writeTyped(@NotNull TypedBeamableObjectWriteHandler<T> writer) {
		this.typedWriter = writer;
		return this;
	}

	/** The fields of all beamable class levels, the top superclass's first (the order $write writes them in). */
	private @NotNull List<Field> allFields(@NotNull ClassLoader loader) {
		BeamableDef<?> up = superId == null ? null : BeamEngine.find(BeamEngine.pack(superId), loader);
		if (!(up instanceof BeamableObjectDef)) {
			return fields;
		}
		List<Field> all = new ArrayList<>(((BeamableObjectDef<?>) up).allFields(loader));
		all.addAll(fields);
		return all;
	}

	@Override
	void write(@NotNull Beamable value, @NotNull BeamOutput out, @Nullable GenericWriter<?>[] writers) throws IOException {
		if (info.beamClass().isEnum()) {
			out.level(null, name).writeInt(((Enum<?>) value).ordinal());
		} else if (typedWriter != null) {
			// without a caller's writers (top level, interface or Object fields) the type arguments are written as writeAny does
			if (writers == null) {
				writers = new GenericWriter<?>[info.beamClass().getTypeParameters().length];
				Arrays.fill(writers, (GenericWriter<Object>) ValueWriter::writeAny);
			}
			typedWriter.write(info.beamClass().cast(value), out.level(allFields(out.loader), name), writers);
		} else if (writer == null) {
			throw new IOException("The beamable " + name + " has no write handler.");
		} else {
			writer.write(info.beamClass().cast(value), out.level(allFields(out.loader), name));
		}
	}

	@Override
	@NotNull T read(@NotNull BeamInput in, @Nullable GenericReader<?>[] readers) throws IOException {
		if (info.beamClass().isEnum()) {
			return info.beamClass().getEnumConstants()[in.readInt()];
		} else if (typedReader != null) {
			if (readers == null) {
				readers = new GenericReader<?>[info.beamClass().getTypeParameters().length];
				Arrays.fill(readers, (GenericReader<Object>) ValueReader::readAny);
			}
			return typedReader.read(in, readers);
		} else if (reader == null) {
			throw new IOException("The beamable " + name + " has no read handler.");
		}
		return reader.read(in);
	}

	/** Bound to the reader constructor or the static $read. */
	@FunctionalInterface
	public interface BeamableObjectReadHandler<T extends Beamable> {
		@NotNull T read(@NotNull BeamableObjectReader reader) throws IOException;
	}

	/** Bound to the static $write. */
	@FunctionalInterface
	public interface BeamableObjectWriteHandler<T extends Beamable> {
		void write(@NotNull T value, @NotNull ValueWriter writer) throws IOException;
	}

	/** Bound to the reader constructor or the static $read of a generic class. */
	@FunctionalInterface
	public interface TypedBeamableObjectReadHandler<T extends Beamable> {
		@NotNull T read(@NotNull BeamableObjectReader reader, @NotNull GenericReader<?>[] readers) throws IOException;
	}

	/** Bound to the static $write of a generic class. */
	@FunctionalInterface
	public interface TypedBeamableObjectWriteHandler<T extends Beamable> {
		void write(@NotNull T value, @NotNull ValueWriter writer, @NotNull GenericWriter<?>[] writers) throws IOException;
	}
}
