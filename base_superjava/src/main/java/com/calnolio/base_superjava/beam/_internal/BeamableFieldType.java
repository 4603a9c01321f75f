package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * The representation of beamable field types.
 * <p>
 * The following kinds of types are beamable:
 * <ul>
 *     <li>Primitives, arrays, enumeration, and string types,</li>
 *     <li>classes implementing the Beamable interface,</li>
 *     <li>collection and map types with beamable component types,</li>
 *     <li>interfaces implementing the Beamable interface,</li>
 *     <li>types with type parameters and beamable upper bounds.</li>
 * </ul>
 */
public abstract class BeamableFieldType {

    /**
     * The type use info of the beamable field type.
     */
    private final AbstractTypeUseInfo type;

    /**
     * The read method.
     */
    private final Method valueReaderMethod;

    /**
     * The write method.
     */
    private final Method valueWriterMethod;

    /**
     * If the field type needs to be initialized from the owner class or not.
     */
    private final boolean requireFinalFieldInitializerFromOwner;

    /**
     * If the field is annotated with {@link org.jetbrains.annotations.Nullable}
     */
    private final boolean nullable;

    /**
     * Creates an instance.
     *
     * @param type
     *         the type use info
     * @param nullable
     *         if the type is nullable
     * @param valueReaderMethod
     *         the read method
     * @param valueWriterMethod
     *         the write method
     * @param requireFinalFieldInitializerFromOwner
     *         if we can initialize a final beamable field with copy from the owner class (this)
     */
    BeamableFieldType(@NotNull AbstractTypeUseInfo type,
                      boolean nullable,
                      @NotNull Method valueReaderMethod,
                      @NotNull Method valueWriterMethod,
                      boolean requireFinalFieldInitializerFromOwner) {
        this.type = type;
        this.valueReaderMethod = valueReaderMethod;
        this.valueWriterMethod = valueWriterMethod;
        this.requireFinalFieldInitializerFromOwner = requireFinalFieldInitializerFromOwner;
        this.nullable = nullable;
    }

    /**
     * For a top-level field the flag comes from declaration annotations. For a type argument it
     * comes from the type-use annotation at that argument's path.
     */
    public final boolean isAnnotatedWithNullable() {
        return nullable;
    }

    /**
     * Gives the field type in ASM IR.
     */
    @NotNull
    public final Type getAsmType() {
        // Converted again on each call from the type use info; the result is not cached.
        return ASMUtils.toType(type);
    }

    /**
     * Returns the type use info of the field type.
     */
    @NotNull
    public final AbstractTypeUseInfo getType() {
        return type;
    }

    /**
     * Gives the read method.
     */
    @NotNull
    public final Method getValueReaderMethod() {
        // Throws a NullPointerException with this message if a subclass passed null. A non-null
        // placeholder method still passes this check.
        return Objects.requireNonNull(valueReaderMethod, "Beamable field type does not have a ValueReader method");
    }

    /**
     * Gives the write method.
     */
    @NotNull
    public final Method getValueWriterMethod() {
        // Same rule as the reader: null fails here, and a non-null placeholder passes.
        return Objects.requireNonNull(valueWriterMethod, "Beamable field type does not have a ValueWriter method");
    }

    public final boolean isRequireFinalFieldInitializerFromOwner() {
        return requireFinalFieldInitializerFromOwner;
    }

}
