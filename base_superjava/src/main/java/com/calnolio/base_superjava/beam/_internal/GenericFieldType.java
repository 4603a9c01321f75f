/*
 * Models a field whose declared type is one of the enhanced class's own type parameters, called
 * jokers here. It records which joker the field uses, by its position in the class's joker list
 * and by its simple name, along with that joker's upper class bound. The nested creator compares
 * the field's type name with each joker the enhanced type declares. On a match it builds this
 * field type using the read and write methods of ExtendsBeamableFieldType. A JOKER-kind name with
 * no matching joker gives the default diagnostic, and any other field gives an empty result.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_base.info.JokerInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.info.common.JokerableTypeInfo;
import com.calnolio.compile_base.info.common.TypeInfo;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.component.Result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GenericFieldType extends BeamableFieldType {
    @Nullable
    private final AbstractTypeUseInfo upperClassBound;
    /**
     * Position of the matching joker in the enhanced type's joker list, set by the creator's loop;
     * for example, a field typed with the second declared joker gets 1.
     */
    private final int typeParameterIndex;
    private final String typeParameterName;

    private GenericFieldType(@NotNull AbstractTypeUseInfo info,
                             @Nullable AbstractTypeUseInfo upperClassBound,
                             int typeParameterIndex,
                             @NotNull String typeParameterName,
                             boolean nullable) {
        super(info, nullable, ExtendsBeamableFieldType.readBeamableMethod, ExtendsBeamableFieldType.writeBeamableMethod, false);
        this.upperClassBound = upperClassBound;
        this.typeParameterIndex = typeParameterIndex;
        this.typeParameterName = typeParameterName;
    }

    public int getTypeParameterIndex() {
        return this.typeParameterIndex;
    }

    @NotNull
    public String getTypeParameterName() {
        return this.typeParameterName;
    }

    @Nullable
    public AbstractTypeUseInfo upperClassBoundType() {
        return this.upperClassBound;
    }

    static final class JokerFieldTypeCreator extends BeamableFieldTypeCreator {

        JokerFieldTypeCreator(@NotNull Context context) {
            super(context);
        }

        @Override
        @NotNull
        Result<BeamableFieldType> createIfResponsible() {
            TypeInfo enhancedTypeInfo = getEnhance().getTypeNode().info();
            // All three conditions must hold: the name is of kind JOKER, the enhanced type's info
            // can carry jokers, and its joker list is not empty.
            if (TypeName.Kind.JOKER == getTypeInfo().getTypeName().getKind()
                    && enhancedTypeInfo instanceof JokerableTypeInfo
                    && !((JokerableTypeInfo) enhancedTypeInfo).jokers.isEmpty()) {

                for (int i = 0; i < ((JokerableTypeInfo) enhancedTypeInfo).jokers.size(); i++) {
                    JokerInfo joker = ((JokerableTypeInfo) enhancedTypeInfo).jokers.get(i);
                    // Matching compares full type names, and the first match wins, so its loop
                    // index becomes the stored index.
                    if (joker.name.equals(getTypeInfo().getTypeName())) {
                        return Result.of(new GenericFieldType(getTypeInfo(),
                                joker.upperClassBound, i, joker.name.simpleName(), isNullable()));
                    }
                }
                // The name is a joker-kind type that matches none of the class's jokers, so the
                // result is an error instead of empty.
                return Result.error(getDefaultDiagnostic());

            } else {
                return Result.empty();
            }
        }
    }
}
