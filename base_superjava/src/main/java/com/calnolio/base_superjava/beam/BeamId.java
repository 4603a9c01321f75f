/*
 * Pairs a vendor id with a class id as an immutable value that only create builds; toString gives
 * the "(vendorId=2, classId=9)" form seen in the duplicate-BeamId error message.
 */
package com.calnolio.base_superjava.beam;

import org.jetbrains.annotations.NotNull;

/**
 * The compile-time BeamId of a beamable: the vendor id and the class id read from the
 * initialization of its BEAM_INFO field.
 */
final class BeamId {

    final int vendorId;
    final int classId;

    private BeamId(int vendorId, int classId) {
        this.vendorId = vendorId;
        this.classId = classId;
    }

    @NotNull
    static BeamId create(int vendorId, int classId) {
        return new BeamId(vendorId, classId);
    }

    @Override
    public String toString() {
        return String.format("(vendorId=%d, classId=%d)", vendorId, classId);
    }
}
