// Part of the runtime stand-in: dataless base class of deeply immutable beamable objects.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.superjava.DeeplyImmutable;

import org.jetbrains.annotations.NotNull;

public abstract class DeeplyImmutableBeamableObject extends BeamableObject implements DeeplyImmutable {
	public static final BeamInfo<DeeplyImmutableBeamableObject> BEAM_INFO = BeamInfo.ofAbstract(DeeplyImmutableBeamableObject.class, 0, 4);

	protected DeeplyImmutableBeamableObject() {
	}

	protected DeeplyImmutableBeamableObject(@NotNull BeamableObjectReader reader) {
		super(reader);
	}
}
