/*
 * Maps boolean, byte, int, long and double fields, both primitive and boxed, to read and write
 * methods and a types field name such as "INT". A boxed field uses the same read method as its
 * primitive but a write method that takes the wrapper object. Only boxed fields take their
 * nullability from the context. The creator rejects every array type, and the float, short and
 * char kinds in both primitive and wrapper form, with the default diagnostic. Every other type
 * gives an empty result.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.component.Result;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.commons.Method;

public final class PrimitiveFieldType extends BeamableFieldType implements ScottysTypesFieldNameOwner {
    /**
     * Each read method takes no arguments and returns the primitive, and it is shared by the
     * primitive and boxed forms of its kind.
     */
    private final static Method readBooleanMethod = Method.getMethod("boolean readBoolean()");
    private final static Method writeBooleanMethod = Method.getMethod(String.format("%s writeBoolean(boolean)", "com.calnolio.base.scotty.underthehood.ValueWriter"));
    /**
     * Write variant that takes the wrapper class; ofBoolean picks it only when the field is boxed,
     * and the other kinds follow the same pattern.
     */
    private final static Method writeBooleanObjectMethod = Method.getMethod(String.format("%s writeBooleanObject(%s)", "com.calnolio.base.scotty.underthehood.ValueWriter", Boolean.class.getName()));

    private final static Method readByteMethod = Method.getMethod("byte readByte()");
    private final static Method writeByteMethod = Method.getMethod(String.format("%s writeByte(byte)", "com.calnolio.base.scotty.underthehood.ValueWriter"));
    private final static Method writeByteObjectMethod = Method.getMethod(String.format("%s writeByteObject(%s)", "com.calnolio.base.scotty.underthehood.ValueWriter", Byte.class.getName()));

    private final static Method readIntMethod = Method.getMethod("int readInt()");
    private final static Method writeIntMethod = Method.getMethod(String.format("%s writeInt(int)", "com.calnolio.base.scotty.underthehood.ValueWriter"));
    private final static Method writeIntObjectMethod = Method.getMethod(String.format("%s writeIntObject(%s)", "com.calnolio.base.scotty.underthehood.ValueWriter", Integer.class.getName()));

    private final static Method readLongMethod = Method.getMethod("long readLong()");
    private final static Method writeLongMethod = Method.getMethod(String.format("%s writeLong(long)", "com.calnolio.base.scotty.underthehood.ValueWriter"));
    private final static Method writeLongObjectMethod = Method.getMethod(String.format("%s writeLongObject(%s)", "com.calnolio.base.scotty.underthehood.ValueWriter", Long.class.getName()));

    private final static Method readDoubleMethod = Method.getMethod("double readDouble()");
    private final static Method writeDoubleMethod = Method.getMethod(String.format("%s writeDouble(double)", "com.calnolio.base.scotty.underthehood.ValueWriter"));
    private final static Method writeDoubleObjectMethod = Method.getMethod(String.format("%s writeDoubleObject(%s)", "com.calnolio.base.scotty.underthehood.ValueWriter", Double.class.getName()));

    /**
     * True for wrapper-typed fields; the factories use it to choose between the plain write method
     * and the object write method.
     */
    private final boolean boxed;
    private final String scottyTypesFieldName;

    private PrimitiveFieldType(@NotNull AbstractTypeUseInfo info,
                               @NotNull String scottyTypesFieldName,
                               boolean nullable,
                               boolean boxed,
                               @NotNull Method readMethod,
                               @NotNull Method writeMethod) {
        super(info, nullable, readMethod, writeMethod, false);
        this.boxed = boxed;
        this.scottyTypesFieldName = scottyTypesFieldName;
    }

    /**
     * Here b marks a boxed field and n its nullability; for example, ofBoolean(info, true, true)
     * for a nullable Boolean field pairs readBoolean with writeBooleanObject(Boolean).
     */
    @NotNull
    private static PrimitiveFieldType ofBoolean(@NotNull AbstractTypeUseInfo i, boolean b, boolean n) {
        return new PrimitiveFieldType(i,
                "BOOLEAN",
                n,
                b,
                readBooleanMethod,
                b ? writeBooleanObjectMethod : writeBooleanMethod);
    }

    @NotNull
    private static PrimitiveFieldType ofByte(@NotNull AbstractTypeUseInfo i, boolean b, boolean n) {
        return new PrimitiveFieldType(i,
                "BYTE",
                n,
                b,
                readByteMethod,
                b ? writeByteObjectMethod : writeByteMethod);
    }

    /**
     * Same pattern as ofBoolean for int and Integer fields, named "INT" in the types field.
     */
    @NotNull
    private static PrimitiveFieldType ofInt(@NotNull AbstractTypeUseInfo i, boolean b, boolean n) {
        return new PrimitiveFieldType(i,
                "INT",
                n,
                b,
                readIntMethod,
                b ? writeIntObjectMethod : writeIntMethod);
    }

    @NotNull
    private static PrimitiveFieldType ofLong(@NotNull AbstractTypeUseInfo i, boolean b, boolean n) {
        return new PrimitiveFieldType(i,
                "LONG",
                n,
                b,
                readLongMethod,
                b ? writeLongObjectMethod : writeLongMethod);
    }

    @NotNull
    private static PrimitiveFieldType ofDouble(@NotNull AbstractTypeUseInfo i, boolean b, boolean n) {
        return new PrimitiveFieldType(i,
                   "DOUBLE",
                   n,
                   b,
                   readDoubleMethod,
                   b ? writeDoubleObjectMethod : writeDoubleMethod);
    }

    @NotNull
    @Override
    public String getScottyTypesFieldName() {
        return this.scottyTypesFieldName;
    }

    public boolean isBoxed() {
        return boxed;
    }

    static final class PrimitiveFieldTypeCreator extends BeamableFieldTypeCreator {
        PrimitiveFieldTypeCreator(@NotNull Context context) {
            super(context);
        }

        @Override
        @NotNull
        Result<BeamableFieldType> createIfResponsible() {
            AbstractTypeUseInfo typeInfo = getTypeInfo();
            TypeName typeName = typeInfo.getTypeName();
            // Any nonzero dimension count means an array, whatever its element type.
            boolean isArrayType = typeInfo.getArrayDimensionCount() != 0;

            // This is checked before the name, so an array of any element type, such as String[]
            // or long[], makes this creator return an error, not empty.
            if (isArrayType) {
                return Result.error(getDefaultDiagnostic());
            } else if (typeName.equals(TypeName.BOOLEAN)) {
                // Primitive fields always pass boxed false and nullable false, since they can't
                // hold null whatever the context says.
                return Result.of(ofBoolean(typeInfo, false, false));
            } else if (typeName.equals(TypeName.BYTE)) {
                return Result.of(ofByte(typeInfo, false, false));
            } else if (typeName.equals(TypeName.INT)) {
                return Result.of(ofInt(typeInfo, false, false));
            } else if (typeName.equals(TypeName.LONG)) {
                return Result.of(ofLong(typeInfo, false, false));
            } else if (typeName.equals(TypeName.DOUBLE)) {
                return Result.of(ofDouble(typeInfo, false, false));
            } else if (typeName.equals(TypeName.FLOAT) || typeName.equals(TypeName.SHORT) || typeName.equals(TypeName.CHAR)) {
                return Result.error(getDefaultDiagnostic());
            } else {
                // The wrapper classes are checked next; they use the object write methods and keep
                // the context's nullability.
                if (typeName.equals(TypeName.BOOLEAN_OBJECT)) {
                    return Result.of(ofBoolean(typeInfo, true, isNullable()));
                } else if (typeName.equals(TypeName.BYTE_OBJECT)) {
                    return Result.of(ofByte(typeInfo, true, isNullable()));
                } else if (typeName.equals(TypeName.INTERGER)) {
                    return Result.of(ofInt(typeInfo, true, isNullable()));
                } else if (typeName.equals(TypeName.LONG_OBJECT)) {
                    return Result.of(ofLong(typeInfo, true, isNullable()));
                } else if (typeName.equals(TypeName.DOUBLE_OBJECT)) {
                    return Result.of(ofDouble(typeInfo, true, isNullable()));
                } else if (typeName.equals(TypeName.SHORT_OBJECT) || typeName.equals(TypeName.FLOAT_OBJECT) || typeName.equals(TypeName.CHARACTER)) {
                    return Result.error(getDefaultDiagnostic());
                } else {
                    // Non-array types that are neither a supported primitive nor a wrapper are not
                    // handled by this creator.
                    return Result.empty();
                }
            }
        }
    }
}
