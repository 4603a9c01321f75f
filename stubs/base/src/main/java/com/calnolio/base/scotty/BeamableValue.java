// Part of the runtime stand-in: dataless base class of beamable values.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.superjava.Value;

import org.jetbrains.annotations.NotNull;

public abstract class BeamableValue extends BeamableObject implements Value {
	public static final BeamInfo<BeamableValue> BEAM_INFO = BeamInfo.ofAbstract(BeamableValue.class, 0, 2);

	protected BeamableValue() {
	}

	protected BeamableValue(@NotNull BeamableObjectReader reader) {
		super(reader);
	}
}
