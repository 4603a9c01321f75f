/*
 * A three-constant enum made beamable through BeamableEnum, with a BEAM_INFO from ofEnum using ids
 * 1 and 1.
 */
package example;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableEnum;

/** A beamable enum. */
public enum Color implements BeamableEnum {
	RED, GREEN, BLUE;

	public static final BeamInfo<Color> BEAM_INFO = BeamInfo.ofEnum(Color.class, 1, 1);
}
