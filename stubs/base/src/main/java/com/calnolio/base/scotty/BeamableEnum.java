// Part of the runtime stand-in: the interface beamable enums implement.
package com.calnolio.base.scotty;

public interface BeamableEnum extends Beamable {
}
