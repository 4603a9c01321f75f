// Part of the runtime stand-in: the base class of particles, beamables that wrap exactly one value (see BeamableParticleDef).
package com.calnolio.base.scotty;

import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.Particle;
import com.calnolio.base.superjava.Value;

public abstract class BeamableParticle extends BeamableObject implements Value, DeeplyImmutable, Particle {
	public static final BeamInfo<BeamableParticle> BEAM_INFO = BeamInfo.ofAbstract(BeamableParticle.class, 0, 6);

	protected BeamableParticle() {
	}
}
