/*
 * A particle holding one long amount in cents, declared with ids 1 and 3 through ofParticle;
 * toString prints for example "1999 cents".
 */
package example;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableParticle;

/** A particle: a beamable that wraps exactly one value. */
public final class Amount extends BeamableParticle {
	public static final BeamInfo<Amount> BEAM_INFO = BeamInfo.ofParticle(Amount.class, 1, 3);

	private final long cents;

	public Amount(long cents) {
		this.cents = cents;
	}

	@Override
	public String toString() {
		return cents + " cents";
	}
}
