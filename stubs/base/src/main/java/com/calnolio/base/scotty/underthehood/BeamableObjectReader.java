// Part of the runtime stand-in: what a generated reader constructor (or $read) of a beamable class gets.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import org.jetbrains.annotations.NotNull;

public interface BeamableObjectReader {
	/** The reader of one class level's fields, the first being firstFieldName. */
	@NotNull ValueReader position(@NotNull String firstFieldName);

	/** The last step of each level's reader; info is that level's BEAM_INFO (see BeamInfo.validate). */
	void validate(@NotNull Beamable beamable, @NotNull BeamInfo<?> info);
}
