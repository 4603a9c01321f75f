// Part of the runtime stand-in: the service SuperJava generates per package (_ScottysAgent) to register its beamables.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Found through ServiceLoader. A beam id is packed as {@code (long) vendorId << 32 | classId}. */
public interface ScottysAgent {
	/** The packed ids of the types load knows. */
	@NotNull long[] getManagedBeamIds();

	/** The def of the type with this packed id, null if unknown. */
	@Nullable BeamableDef<?> load(long beamId);

	/** {vendorId, classId} of a packed id. */
	static @NotNull int[] splitBeamId(long beamId) {
		return new int[] {(int) (beamId >> 32), (int) beamId};
	}

	/** Starts the def of a beamable class or enum; name is its simple name. */
	static @NotNull <T extends Beamable> BeamableObjectDef<T> register(@NotNull BeamInfo<T> info, @NotNull String name) {
		return new BeamableObjectDef<>(info, name);
	}

	/** Starts the def of a concrete particle whose value has valueType (a Types constant). */
	static @NotNull <T extends BeamableParticle> BeamableParticleDef<T> register(@NotNull BeamInfo<T> info, @NotNull Type valueType,
			@NotNull String name) {
		return new BeamableParticleDef<>(info, valueType, name);
	}
}
