// Part of the runtime stand-in: the def of a concrete particle, which beams its one value.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BeamableParticleDef<T extends BeamableParticle> extends BeamableDef<T> {
	private final @NotNull List<Field> value;
	private BeamableParticleReadHandler<T> reader;
	private BeamableParticleWriteHandler<T> writer;

	BeamableParticleDef(@NotNull BeamInfo<T> info, @NotNull Type valueType, @NotNull String name) {
		super(info, name);
		this.value = List.of(new Field("value", valueType));
	}

	public @NotNull BeamableParticleDef<T> superClass(@NotNull BeamId superId) {
		this.superId = superId;
		return this;
	}

	public @NotNull BeamableParticleDef<T> read(@NotNull BeamableParticleReadHandler<T> reader) {
		this.reader = reader;
		return this;
	}

	public @NotNull BeamableParticleDef<T> write(@NotNull BeamableParticleWriteHandler<T> writer) {
		this.writer = writer;
		return this;
	}

	@Override
	void write(@NotNull Beamable value, @NotNull BeamOutput out, @Nullable GenericWriter<?>[] writers) throws IOException {
		writer.write(info.beamClass().cast(value), out.level(this.value, name).particleWriter());
	}

	@Override
	@NotNull T read(@NotNull BeamInput in, @Nullable GenericReader<?>[] readers) throws IOException {
		return reader.read(in);
	}

	/** Bound to the reader constructor or the static $read. */
	@FunctionalInterface
	public interface BeamableParticleReadHandler<T extends Beamable> {
		@NotNull T read(@NotNull BeamableParticleReader reader) throws IOException;
	}

	/** Bound to the static $write. */
	@FunctionalInterface
	public interface BeamableParticleWriteHandler<T extends Beamable> {
		void write(@NotNull T value, @NotNull BeamableParticleWriter writer) throws IOException;
	}
}
