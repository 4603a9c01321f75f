// Part of the runtime stand-in: the BEAM_INFO of a beamable type, holding its class and BeamId.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamEngine;
import com.calnolio.base.scotty.underthehood.Type;
import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.ShallowlyImmutable;

import org.jetbrains.annotations.NotNull;

/**
 * Every beamable class and enum declares {@code static final BeamInfo<C> BEAM_INFO = BeamInfo.of(C.class, vendorId, classId);}
 * with constant ids. The factories differ only in name (the plug-in reads the ids from the call); the forms without a
 * vendor id use vendor 779.
 */
public final class BeamInfo<T extends Beamable> {
	private static final int DEFAULT_VENDOR_ID = 779;

	/** The beam type of fields declared with this class. */
	public final @NotNull Type type;
	private final @NotNull Class<T> beamClass;
	private final @NotNull BeamId beamId;

	private BeamInfo(@NotNull Class<T> beamClass, int vendorId, int classId) {
		this.beamClass = beamClass;
		this.beamId = new BeamId(vendorId, classId);
		this.type = new Type(beamClass.getName(), false);
	}

	public static @NotNull <T extends Beamable> BeamInfo<T> of(@NotNull Class<T> c, int vendorId, int classId) {
		return new BeamInfo<>(c, vendorId, classId);
	}

	public static @NotNull <T extends Beamable> BeamInfo<T> of(@NotNull Class<T> c, int classId) {
		return of(c, DEFAULT_VENDOR_ID, classId);
	}

	public static @NotNull <T extends Beamable> BeamInfo<T> ofAbstract(@NotNull Class<T> c, int vendorId, int classId) {
		return of(c, vendorId, classId);
	}

	public static @NotNull <T extends Beamable> BeamInfo<T> ofAbstract(@NotNull Class<T> c, int classId) {
		return of(c, DEFAULT_VENDOR_ID, classId);
	}

	public static @NotNull <T extends Beamable> BeamInfo<T> ofEnum(@NotNull Class<T> c, int vendorId, int classId) {
		return of(c, vendorId, classId);
	}

	public static @NotNull <T extends Beamable> BeamInfo<T> ofEnum(@NotNull Class<T> c, int classId) {
		return of(c, DEFAULT_VENDOR_ID, classId);
	}

	public static @NotNull <T extends Beamable> BeamInfo<T> ofParticle(@NotNull Class<T> c, int vendorId, int classId) {
		return of(c, vendorId, classId);
	}

	public static @NotNull <T extends Beamable> BeamInfo<T> ofParticle(@NotNull Class<T> c, int classId) {
		return of(c, DEFAULT_VENDOR_ID, classId);
	}

	public @NotNull BeamId beamId() {
		return beamId;
	}

	public @NotNull Class<T> beamClass() {
		return beamClass;
	}

	/**
	 * Injected at the end of every constructor of the class, so it runs once per class level; it acts only on the level
	 * of the instance's own class, and only if the instance is immutable (mutable ones may get their fields later and
	 * are checked when written): every beamed field that is not @Nullable must hold a value (see BeamEngine.validate).
	 */
	public void validate(@NotNull Beamable b) {
		if (b.getClass() == beamClass && (b instanceof ShallowlyImmutable || b instanceof DeeplyImmutable)) {
			BeamEngine.validate(b, beamId);
		}
	}
}
