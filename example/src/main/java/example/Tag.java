/*
 * A beamable value with ids 1 and 2 that wraps one String name and is nested in Order; toString
 * prints for example "Tag(urgent)".
 */
package example;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableValue;

/** A beamable value nested in Order. */
public final class Tag extends BeamableValue {
	public static final BeamInfo<Tag> BEAM_INFO = BeamInfo.of(Tag.class, 1, 2);

	String name;

	public Tag(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "Tag(" + name + ")";
	}
}
