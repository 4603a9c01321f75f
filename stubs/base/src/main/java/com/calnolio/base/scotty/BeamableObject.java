// Part of the runtime stand-in: the base class of every beamable class (dataless; the runtime's own BEAM_INFO has vendor 0).
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import org.jetbrains.annotations.NotNull;

public abstract class BeamableObject implements Beamable {
	/** The dataless bases have a BEAM_INFO because the plug-in resolves the superclass's one and the agent names its id. */
	public static final BeamInfo<BeamableObject> BEAM_INFO = BeamInfo.ofAbstract(BeamableObject.class, 0, 1);

	protected BeamableObject() {
	}

	/** Called first by every generated reader constructor; each level then reads its own fields. */
	protected BeamableObject(@NotNull BeamableObjectReader reader) {
	}
}
