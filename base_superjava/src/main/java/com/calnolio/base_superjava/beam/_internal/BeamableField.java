/*
 * Immutable record of one beamable field: the version number it belongs to, its AST node and the
 * field type chosen by the creator chain.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_ast.node.FieldNode;

import org.jetbrains.annotations.NotNull;

public final class BeamableField {

    private final int since;
    private final FieldNode fieldNode;
    private final BeamableFieldType beamableFieldType;

    /**
     * Package-private, so instances come from inside this package, such as from
     * BeamableFieldFactory.create.
     */
    BeamableField(int since,
                  @NotNull FieldNode fieldNode,
                  @NotNull BeamableFieldType beamableFieldType) {
        this.since = since;
        this.fieldNode = fieldNode;
        this.beamableFieldType = beamableFieldType;
    }

    public int getSince() {
        return since;
    }

    @NotNull
    public FieldNode getFieldNode() {
        return fieldNode;
    }

    @NotNull
    public BeamableFieldType getBeamableFieldType() {
        return beamableFieldType;
    }
}
