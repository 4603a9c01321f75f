// Part of the runtime stand-in: the beam type of a field, as an agent registers it (see Types and BeamInfo.type).
package com.calnolio.base.scotty.underthehood;

import org.jetbrains.annotations.NotNull;

/** name is a primitive's name, String, Object or a beamable class's name; only the nullable flag is checked. */
public record Type(@NotNull String name, boolean nullable) {
}
