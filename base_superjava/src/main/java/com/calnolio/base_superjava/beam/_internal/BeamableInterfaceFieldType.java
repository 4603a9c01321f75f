package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.Result;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Field type utilized for fields with interface type.
 */
public final class BeamableInterfaceFieldType extends ExtendsBeamableFieldType {

    static final class InterfaceFieldTypeCreator extends ExtendsBeamableFieldType.ExtendsBeamableFieldTypeCreator {
        /**
         * Creates an instance.
         *
         * @param context the beamable field type creator context
         */
        InterfaceFieldTypeCreator(@NotNull BeamableFieldTypeCreator.Context context) {
            super(context);
        }

        @Override
        @NotNull
        public Result<BeamableFieldType> createIfResponsible() {
            // Responsible only for Beamable subtypes whose class file has the interface flag. This
            // creator must stay ahead of the object creator in the factory list, because that one
            // accepts any Beamable subtype other than Beamable itself, interfaces included.
            if (InheritanceUtil.getInstance(getEnhance()).isInstanceOf(getTypeInfo().getTypeName(), "com.calnolio.base.scotty.Beamable")
                    && ASMUtils.isInterface(getEnhance().getFileLoader().getClass(getTypeInfo().getTypeName().fullyQualifiedName()).access)) {
                // No beam info is resolved for interfaces, so null is passed for it. Nullability
                // is evaluated only after the type parameters have been collected successfully.
                return collectTypeParameters().flatMap(typeParameters -> Result.of(new BeamableInterfaceFieldType(getTypeInfo(), isNullable(), null, typeParameters)));
            } else {
                return Result.empty();
            }
        }
    }

    /**
     * Creates an instance.
     *
     * @param beamInfoField      the beam class information
     * @param typeParameters     the list of type parameters
     */
    private BeamableInterfaceFieldType(@NotNull AbstractTypeUseInfo info,
                                       boolean nullable,
                                       @Nullable BeamInfoField beamInfoField,
                                       @NotNull List<TypeParameter> typeParameters) {
        // false: an interface-typed field never requires final-field initialization from the
        // owner.
        super(info, nullable, beamInfoField, typeParameters, false);
    }

    /**
     * Gets the name of the interface.
     */
    @NotNull
    public String getInterfaceName() {
        return getType().getTypeName().simpleName();
    }

}
