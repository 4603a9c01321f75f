// Part of the runtime stand-in: what an agent registers for one beamable type; the engine writes and reads through it.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BeamableDef<T extends Beamable> {
	final @NotNull BeamInfo<T> info;
	final @NotNull String name;
	/** The superclass's id, when it is beamable. */
	@Nullable BeamId superId;

	BeamableDef(@NotNull BeamInfo<T> info, @NotNull String name) {
		this.info = info;
		this.name = name;
	}

	/** Writes value's content (after its id); writers are a generic value's type argument writers, null if none were passed. */
	abstract void write(@NotNull Beamable value, @NotNull BeamOutput out, @Nullable GenericWriter<?>[] writers) throws IOException;

	/** Reads what write wrote; readers as writers in write. */
	abstract @NotNull T read(@NotNull BeamInput in, @Nullable GenericReader<?>[] readers) throws IOException;

	/** A beamed field, in write order. */
	record Field(@NotNull String name, @NotNull Type type) {
	}
}
