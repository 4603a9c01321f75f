// Part of the runtime stand-in: dataless base class of deeply immutable beamable values.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.Value;

import org.jetbrains.annotations.NotNull;

public abstract class DeeplyImmutableBeamableValue extends BeamableObject implements Value, DeeplyImmutable {
	public static final BeamInfo<DeeplyImmutableBeamableValue> BEAM_INFO = BeamInfo.ofAbstract(DeeplyImmutableBeamableValue.class, 0, 3);

	protected DeeplyImmutableBeamableValue() {
	}

	protected DeeplyImmutableBeamableValue(@NotNull BeamableObjectReader reader) {
		super(reader);
	}
}
