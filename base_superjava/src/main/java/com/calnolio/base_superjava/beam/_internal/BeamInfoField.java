/*
 * Bundles what is known about one field that links a beam type to its owner: both type
 * descriptors, the field in ASM's tree form and in the compile_ast node form, and its value type.
 * Instances are immutable and only hand back what the constructor received or derived.
 */
package com.calnolio.base_superjava.beam._internal;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldNode;

public final class BeamInfoField {

    private final Type beamType;
    private final Type fieldOwnerType;
    private final FieldNode field;
    private final com.calnolio.compile_ast.node.FieldNode fieldNode;
    private final Type fieldType;

    public BeamInfoField(@NotNull Type beamType,
                         @NotNull Type fieldOwnerType,
                         @NotNull FieldNode field,
                         @NotNull com.calnolio.compile_ast.node.FieldNode fieldNode) {
        this.beamType = beamType;
        this.fieldOwnerType = fieldOwnerType;
        this.field = field;
        this.fieldNode = fieldNode;

        // The field type is parsed once here from the JVM descriptor, so a desc of "I" yields
        // Type.INT_TYPE.
        this.fieldType = Type.getType(field.desc);
    }

    @NotNull
    public Type getBeamType() {
        return beamType;
    }

    @NotNull
    public Type getFieldOwnerType() {
        return fieldOwnerType;
    }

    /**
     * Gives the accessible field in ASM IR.
     */
    @NotNull
    public FieldNode getField() {
        return field;
    }

    @NotNull
    public com.calnolio.compile_ast.node.FieldNode getFieldNode() {
        return fieldNode;
    }

    @NotNull
    public Type getFieldType() {
        return fieldType;
    }
}
