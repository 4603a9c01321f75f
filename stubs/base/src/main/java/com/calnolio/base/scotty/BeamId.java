// Part of the runtime stand-in: the id of a beamable type, a vendor id and a class id.
package com.calnolio.base.scotty;

public record BeamId(int vendorId, int classId) {
}
