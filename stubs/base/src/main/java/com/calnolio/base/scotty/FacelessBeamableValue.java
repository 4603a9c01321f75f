// Part of the runtime stand-in: dataless base class of deeply immutable beamable values.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.Value;

import org.jetbrains.annotations.NotNull;

public abstract class FacelessBeamableValue extends BeamableObject implements Value, DeeplyImmutable {
	public static final BeamInfo<FacelessBeamableValue> BEAM_INFO = BeamInfo.ofAbstract(FacelessBeamableValue.class, 0, 5);

	protected FacelessBeamableValue() {
	}

	protected FacelessBeamableValue(@NotNull BeamableObjectReader reader) {
		super(reader);
	}
}
