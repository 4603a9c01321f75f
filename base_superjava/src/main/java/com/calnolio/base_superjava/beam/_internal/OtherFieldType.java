/*
 * Covers fields declared as String or as Object. Each is paired with a no-argument read method and
 * a write method that returns ValueWriter. It also gets a types field name, "STRING" or "ANY",
 * which it exposes through ScottysTypesFieldNameOwner. The creator compares the fully qualified
 * type name with those two classes. Anything else gives an empty result, so this creator never
 * produces an error.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.component.Result;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.commons.Method;

public final class OtherFieldType extends BeamableFieldType implements ScottysTypesFieldNameOwner {
    /**
     * Method.getMethod parses Java-style declarations into a name and a descriptor, which is why
     * class names are spelled out in full.
     */
    private final static Method readStringMethod = Method.getMethod(
            String.format("%s readString()", SuperJavaCommons.STRING_CLASS_NAME));

    private final static Method writeStringMethod = Method.getMethod(
            String.format("%s writeString(%s)", "com.calnolio.base.scotty.underthehood.ValueWriter", SuperJavaCommons.STRING_CLASS_NAME));

    private final static Method readAnyMethod = Method.getMethod(
            String.format("%s readAny()", SuperJavaCommons.OBJECT_CLASS_NAME));

    private final static Method writeAnyMethod = Method.getMethod(
            String.format("%s writeAny(%s)", "com.calnolio.base.scotty.underthehood.ValueWriter", SuperJavaCommons.OBJECT_CLASS_NAME));

    private final String scottyTypesFieldName;

    private OtherFieldType(@NotNull AbstractTypeUseInfo info,
                           boolean nullable,
                           @NotNull String scottyTypesFieldName,
                           @NotNull Method readMethod,
                           @NotNull Method writeMethod) {
        super(info, nullable, readMethod, writeMethod, false);
        this.scottyTypesFieldName = scottyTypesFieldName;
    }

    @NotNull
    private static OtherFieldType ofString(@NotNull AbstractTypeUseInfo i, boolean n) {
        // A String field reads with readString, writes with writeString(String), and is named
        // "STRING" in the types field.
        return new OtherFieldType(i, n,
                "STRING",
                readStringMethod,
                writeStringMethod);
    }

    @NotNull
    private static OtherFieldType ofAny(@NotNull AbstractTypeUseInfo i, boolean n) {
        return new OtherFieldType(i, n,
                "ANY", readAnyMethod, writeAnyMethod);
    }

    @NotNull
    @Override
    public String getScottyTypesFieldName() {
        return this.scottyTypesFieldName;
    }

    static final class OtherFieldTypeCreator extends BeamableFieldTypeCreator {
        OtherFieldTypeCreator(@NotNull Context context) {
            super(context);
        }

        @Override
        @NotNull
        Result<BeamableFieldType> createIfResponsible() {
            TypeName typeName = getTypeInfo().getTypeName();
            // The match is on the exact name, so other CharSequence types, or a field typed with a
            // subclass of Object, go to the empty branch.
            if (String.class.getName().equals(typeName.fullyQualifiedName())) {
                return Result.of(ofString(getTypeInfo(), isNullable()));
            } else if (Object.class.getName().equals(typeName.fullyQualifiedName())) {
                // Only a field declared exactly as Object maps to "ANY" with readAny and
                // writeAny(Object), and it keeps the context's nullability.
                return Result.of(ofAny(getTypeInfo(), isNullable()));
            } else {
                return Result.empty();
            }
        }
    }
}
