/*
 * Picks the single instance field of a BeamableParticle implementation and works out how its value
 * is serialized: the scotty type name it maps to, whether it is a boxed wrapper, and which
 * no-argument reader and one-argument writer handle it. create only stores the candidate fields,
 * the class and the type node. initAndValidate must run before any getter, because the getters
 * read fields that it fills and they assert on fieldNode. Validation failures are raised on the
 * ClassFileToEnhance and also thrown as FatalErrorException.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.base_superjava.beam.BeamCommons;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.Result;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.commons.Method;

/**
 * Utility class which wraps the inner field of a {@code base.scotty.BeamableParticle} implementation which
 * provides access to the basic information.
 */
public final class BeamableParticleValueField {

    // Static final fields ------------------------------------------------------------------------

    /**
     * Boxed primitive types; an inner field of one of these types is a boxed field.
     */
    private static final Set<TypeName> BOXED_TYPES = Set.of(TypeName.BOOLEAN_OBJECT, TypeName.BYTE_OBJECT,
            TypeName.SHORT_OBJECT, TypeName.INTERGER, TypeName.LONG_OBJECT, TypeName.FLOAT_OBJECT,
            TypeName.DOUBLE_OBJECT);

    /**
     * Each reader descriptor takes no arguments and returns the primitive or String; a boxed field
     * shares the reader of its primitive type.
     */
    private static final Method readBooleanMethod = Method.getMethod("boolean readBoolean()");
    private static final Method readByteMethod = Method.getMethod("byte readByte()");
    private static final Method readIntMethod = Method.getMethod("int readInt()");
    private static final Method readLongMethod = Method.getMethod("long readLong()");
    private static final Method readDoubleMethod = Method.getMethod("double readDouble()");
    private static final Method readStringMethod = Method.getMethod(String.class.getName() + " readString()");

    /**
     * Each writer descriptor takes one value of the matching type and returns void.
     */
    private static final Method writeBooleanMethod = Method.getMethod("void writeBoolean(boolean)");
    private static final Method writeByteMethod = Method.getMethod("void writeByte(byte)");
    private static final Method writeIntMethod = Method.getMethod("void writeInt(int)");
    private static final Method writeLongMethod = Method.getMethod("void writeLong(long)");
    private static final Method writeDoubleMethod = Method.getMethod("void writeDouble(double)");
    private static final Method writeStringMethod = Method.getMethod("void writeString(" + String.class.getName() + ")");

    // Instance fields ----------------------------------------------------------------------------

    private final List<FieldNode> particleFields;
    @NotNull
    private final ClassFileToEnhance enhanceClass;
    @NotNull
    private final TypeNode<?> typeNode;

    // Instance fields after initAndValidate() ----------------------------------------------------

    private FieldNode fieldNode;
    /**
     * Like readerMethod and writerMethod, this is assigned only on the successful type branches of
     * initAndValidate.
     */
    private String scottyTypesFieldName;
    private boolean boxed;
    private Method readerMethod;
    private Method writerMethod;

    // Constructors -------------------------------------------------------------------------------

    private BeamableParticleValueField(List<FieldNode> particleFields, @NotNull ClassFileToEnhance enhanceClass,
                                       @NotNull TypeNode<?> typeNode) {
        this.particleFields = particleFields;
        this.enhanceClass = enhanceClass;
        this.typeNode = typeNode;
    }

    /**
     * Always succeeds and runs no checks, so a class with zero or several candidate fields is
     * reported only when initAndValidate is called.
     */
    @NotNull
    public static Result<BeamableParticleValueField> create(@NotNull List<FieldNode> particleFields,
                                                            @NotNull ClassFileToEnhance enhanceClass,
                                                            TypeNode<?> typeNode) {
        return Result.of(new BeamableParticleValueField(particleFields, enhanceClass, typeNode));
    }

    // Methods ------------------------------------------------------------------------------------

    @NotNull
    public FieldNode getFieldNode() {
        // Every getter runs this assertion first; when assertions are disabled it is skipped and
        // the getter returns whatever the field currently holds.
        assertInitialized();
        return fieldNode;
    }

    public boolean isBoxed() {
        assertInitialized();
        return boxed;
    }

    @NotNull
    public String getScottyTypesFieldName() {
        assertInitialized();
        return scottyTypesFieldName;
    }

    @NotNull
    public Method getBeamableParticleReaderMethod() {
        assertInitialized();
        return readerMethod;
    }

    @NotNull
    public Method getBeamableParticleWriterMethod() {
        assertInitialized();
        return writerMethod;
    }

    /**
     * Works in three steps: it requires exactly one candidate, then detects boxing, then runs a
     * type switch in which the first matching branch fills scottyTypesFieldName, readerMethod and
     * writerMethod and returns. Only boolean, byte, int, long and double, primitive or boxed, and
     * String are accepted. Anything else, including any array, reaches the invalid-type diagnostic
     * at the end.
     */
    public BeamableParticleValueField initAndValidate() throws FatalErrorException {
        // Returns at once when an earlier call has already set fieldNode, so a repeat call neither
        // re-runs the checks nor raises the diagnostic again.
        if (this.fieldNode != null) {
            return this;
        }

        // Get the inner field and validate
        if (this.particleFields.size() != 1) {
            // The same message covers an empty list (size 0) and several candidates (for example
            // size 2), and it names the class from the type node.
            Diagnostic diagnostic = DefaultDiagnostic.error(String.format(
                    "The class '%s' inherits '%s' must have exactly one non-static and non-transient " +
                        "field himself or in his hierarchy.",
                            this.typeNode.info().name.fullyQualifiedName(), "com.calnolio.base.scotty.BeamableParticle"
                    ))
                    .setLocation(this.typeNode.info().name.fullyQualifiedName())
                    .build();
            // The diagnostic is first reported to the class under enhancement and then thrown,
            // which stops initAndValidate here.
            this.enhanceClass.raiseDiagnostic(diagnostic);
            throw new FatalErrorException(diagnostic);
        }

        this.fieldNode = this.particleFields.get(0);
        // Worked example: an Integer field is in BOXED_TYPES, so boxed is true, and an int field
        // gives false; both then map to INT below.
        this.boxed = BOXED_TYPES.contains(this.fieldNode.info().type.getTypeName());

        // Check an valid type
        if (this.fieldNode.info().type.getArrayDimensionCount() == 0) {
            // Reached only for non-array fields; an int[] field skips every branch and ends in the
            // invalid-type error.
            TypeName typeName = this.fieldNode.info().type.getTypeName();

            // Check boolean or boolean object
            if (typeName.equals(TypeName.BOOLEAN) || typeName.equals(TypeName.BOOLEAN_OBJECT)) {
                // Both boolean and java.lang.Boolean end here; getScottyTypesFieldName later
                // returns this string.
                this.scottyTypesFieldName = "BOOLEAN";
                this.readerMethod = readBooleanMethod;
                this.writerMethod = writeBooleanMethod;
                return this;
            }

            // Check byte or byte object
            if (typeName.equals(TypeName.BYTE) || typeName.equals(TypeName.BYTE_OBJECT)) {
                this.scottyTypesFieldName = "BYTE";
                this.readerMethod = readByteMethod;
                this.writerMethod = writeByteMethod;
                return this;
            }

            // Check int or integer object
            if (typeName.equals(TypeName.INT) || typeName.equals(TypeName.INTERGER)) {
                this.scottyTypesFieldName = "INT";
                this.readerMethod = readIntMethod;
                this.writerMethod = writeIntMethod;
                return this;
            }

            // Check long or long object
            if (typeName.equals(TypeName.LONG) || typeName.equals(TypeName.LONG_OBJECT)) {
                this.scottyTypesFieldName = "LONG";
                this.readerMethod = readLongMethod;
                this.writerMethod = writeLongMethod;
                return this;
            }

            // Check double or double object
            if (typeName.equals(TypeName.DOUBLE) || typeName.equals(TypeName.DOUBLE_OBJECT)) {
                this.scottyTypesFieldName = "DOUBLE";
                this.readerMethod = readDoubleMethod;
                this.writerMethod = writeDoubleMethod;
                return this;
            }

            // At last, check the string type
            if (String.class.getName().equals(typeName.fullyQualifiedName())) {
                // String is matched by comparing fully qualified names rather than a TypeName
                // constant, and it is never boxed because BOXED_TYPES holds only wrapper types.
                this.scottyTypesFieldName = "STRING";
                this.readerMethod = readStringMethod;
                this.writerMethod = writeStringMethod;
                return this;
            }
        }

        // Invalid type
        Diagnostic diagnostic = DefaultDiagnostic.error(String.format(
                "The field '%s' must have an valid type for beamable particle.",
                        BeamCommons.getTypeAndName(this.fieldNode)))
                        .setLocation(ASMUtils.toFullyQualifiedName(this.enhanceClass.getClassNode()))
                        .build();
        // Same order as the size check: report, then throw, with the location set to the enhanced
        // class rather than the field.
        this.enhanceClass.raiseDiagnostic(diagnostic);
        throw new FatalErrorException(diagnostic);
    }

    private void assertInitialized() {
        assert this.fieldNode != null : " call initAndValidate() first";
    }
}
