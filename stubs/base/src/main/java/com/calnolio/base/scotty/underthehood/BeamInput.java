// Part of the runtime stand-in: the reader of BeamEngine, reading the values in the order BeamOutput wrote them.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.calnolio.base.scotty.underthehood.BeamEngine.*;

final class BeamInput implements ValueReader, BeamableObjectReader, BeamableParticleReader {
	private final @NotNull DataInputStream in;
	private final @NotNull ClassLoader loader;

	BeamInput(@NotNull byte[] bytes, @NotNull ClassLoader loader) {
		this.in = new DataInputStream(new ByteArrayInputStream(bytes));
		this.loader = loader;
	}

	private int peek() throws IOException {
		in.mark(1);
		int tag = in.read();
		in.reset();
		return tag;
	}

	private void expect(int tag) throws IOException {
		int found = in.read();
		if (found != tag) {
			throw new IOException("Expected " + tagName(tag) + " but found " + tagName(found) + ".");
		}
	}

	@Override
	public boolean readBoolean() throws IOException {
		expect(BOOLEAN);
		return in.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		expect(BYTE);
		return in.readByte();
	}

	@Override
	public int readInt() throws IOException {
		expect(INT);
		return in.readInt();
	}

	@Override
	public long readLong() throws IOException {
		expect(LONG);
		return in.readLong();
	}

	@Override
	public double readDouble() throws IOException {
		expect(DOUBLE);
		return in.readDouble();
	}

	@Override
	public @NotNull String readString() throws IOException {
		expect(STRING);
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public @NotNull Object readAny() throws IOException {
		int tag = peek();
		return switch (tag) {
			case BOOLEAN -> readBoolean();
			case BYTE -> readByte();
			case INT -> readInt();
			case LONG -> readLong();
			case DOUBLE -> readDouble();
			case STRING -> readString();
			case OBJECT -> readBeamable(Beamable.class);
			default -> throw new IOException("Expected a value but found " + tagName(tag) + ".");
		};
	}

	@Override
	public @NotNull <T extends Beamable> T readBeamable(@NotNull Class<T> type) throws IOException {
		return readBeamable(type, null);
	}

	@Override
	public @NotNull <T extends Beamable> T readBeamable(@NotNull Class<T> type, @Nullable GenericReader<?>[] readers) throws IOException {
		expect(OBJECT);
		Beamable value = def(in.readLong(), loader).read(this, readers);
		if (!type.isInstance(value)) {
			throw new IOException("Expected a " + type.getName() + " but found a " + value.getClass().getName() + ".");
		}
		return type.cast(value);
	}

	@Override
	public @NotNull <T extends BeamableParticle> T readBeamableParticle(@NotNull BeamInfo<T> info) throws IOException {
		return readBeamable(info.beamClass());
	}

	@Override
	public @Nullable <T> T readNullable(@NotNull GenericReader<T> reader) throws IOException {
		if (peek() != NULL) {
			return reader.read(this);
		}
		in.read();
		return null;
	}

	/** The values of a level follow each other, so the reader is already there. */
	@Override
	public @NotNull ValueReader position(@NotNull String firstFieldName) {
		return this;
	}

	@Override
	public void validate(@NotNull Beamable beamable, @NotNull BeamInfo<?> info) {
		info.validate(beamable);
	}

	@Override
	public void validate(@NotNull BeamableParticle particle, @NotNull BeamInfo<?> info) {
		info.validate(particle);
	}
}
