/*
 * Generates, through the ASM-based method builder, the bytecode that restores a beamable object: a
 * protected reader constructor and a static read method. Both first ask the BeamableObjectReader
 * for a ValueReader positioned at the first field. They then push one decoded value per field and
 * finish by calling validate with the class's static beam info field. Each field kind gets an
 * InstructionEmitter that runs either in the generated method itself (depth 0) or inside a lambda
 * (depth > 0). Depth decides whether the ValueReader and the genericReaders array come from the
 * method's own arguments, from a caller-supplied callback, or from lambda arguments. Type
 * arguments that are the class's own type variables ("jokers") are resolved at run time through
 * the genericReaders array, indexed by the joker's position in the class declaration.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamInfoField;
import com.calnolio.base_superjava.beam._internal.BeamableField;
import com.calnolio.base_superjava.beam._internal.BeamableFieldFactory;
import com.calnolio.base_superjava.beam._internal.BeamableFieldType;
import com.calnolio.base_superjava.beam._internal.BeamableParticleFieldType;
import com.calnolio.base_superjava.beam._internal.BeamableParticleValueField;
import com.calnolio.base_superjava.beam._internal.CollectionFieldType;
import com.calnolio.base_superjava.beam._internal.ExtendsBeamableFieldType;
import com.calnolio.base_superjava.beam._internal.GenericFieldType;
import com.calnolio.base_superjava.beam._internal.OtherFieldType;
import com.calnolio.base_superjava.beam._internal.PrimitiveFieldType;
import com.calnolio.base_superjava.beam._internal.SoloFieldType;
import com.calnolio.base_superjava.beam._internal.TransientField;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.ExtendedMethod;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.NodeUtils;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_base.info.ClassInfo;
import com.calnolio.compile_base.info.FieldInfo;
import com.calnolio.compile_base.info.JokerInfo;
import com.calnolio.compile_base.info.JokerUseInfo;
import com.calnolio.compile_base.info.TypeAnnotationPath;
import com.calnolio.compile_base.info.TypeAsJokerUseInfo;
import com.calnolio.compile_base.info.TypeUseInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.info.common.JokerableTypeInfo;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_base.util.PrettyStringBuilder;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.ExtendedGeneratorAdapter;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.NewMethod;
import com.calnolio.compile_superjava.component.NewMethodBuilder;
import com.calnolio.compile_superjava.component.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

final class BeamReaderGenerator {

    private BeamReaderGenerator() {}

    /**
     * Returns true only when the class has no method with the read method's name and descriptor. A
     * matching static method that was generated earlier or is excluded yields false so nothing is
     * regenerated; any other matching static method is a fatal error. A matching non-static method
     * also yields false without an error.
     */
    static boolean isNoConflictingStaticMethod(
            @NotNull ExtendedMethod readMethod,
            @NotNull ClassFileToEnhance enhancer
    ) throws FatalErrorException {

        // The error message below reads the first argument type, so at least one argument is
        // required.
        assert readMethod.getArgumentTypes().length >= 1;

        for (MethodNode methodNode : enhancer.getClassNode().methods) {
            if (methodNode.name.equals(readMethod.getName()) && methodNode.desc.equals(readMethod.getDescriptor())) {
                Method existingMethod = ASMUtils.toAsmMethod(methodNode);

                if (ASMUtils.isStatic(methodNode.access)) {
                    if (enhancer.getSuperJavaClassState().isMethodOriginallyGenerated(existingMethod)) {
                        return false;
                    }

                    if (enhancer.getSuperJavaClassState().isMethodExcluded(existingMethod)) {
                        return false;
                    }

                    throw enhancer.raiseFatalErrorOnCurrentClass(String.format(
                            "A static method with name $read with a single argument of type '%s' already exits and is not annotated with '%s'.",
                            ASMUtils.toFullyQualifiedName(readMethod.getArgumentTypes()[0]), "com.calnolio.base.superjava.NoSuperJava"
                    ), null);
                }

                // Same name and descriptor but not static: the generator silently skips instead of
                // reporting a clash.
                return false;
            }
        }

        return true;
    }

    /**
     * Same scan as the static check, but every match counts regardless of access flags: generated
     * or excluded constructors yield false, any other match is fatal. The error text reads the
     * first argument type, so the constructor is expected to take at least one argument.
     */
    static boolean isNoConflictingConstructor(
            @NotNull Method constructor,
            @NotNull ClassFileToEnhance enhancer
    ) throws FatalErrorException {
        for (MethodNode methodNode : enhancer.getClassNode().methods) {
            if (methodNode.name.equals(constructor.getName()) && methodNode.desc.equals(constructor.getDescriptor())) {
                Method existingMethod = ASMUtils.toAsmMethod(methodNode);

                if (enhancer.getSuperJavaClassState().isMethodOriginallyGenerated(existingMethod)) {
                    return false;
                }

                if (enhancer.getSuperJavaClassState().isMethodExcluded(existingMethod)) {
                    return false;
                }

                throw enhancer.raiseFatalErrorOnCurrentClass(String.format(
                        "A constructor with the single argument of type '%s' already exits and is not annotated with '%s'.",
                        ASMUtils.toFullyQualifiedName(constructor.getArgumentTypes()[0]), "com.calnolio.base.superjava.NoSuperJava"
                ), null);
            }
        }

        return true;
    }

    /**
     * Emits the protected reader constructor. It passes the reader, plus generic readers for the
     * superclass's type arguments if it has any, to the superclass constructor. It then reads each
     * beamable field in list order from one positioned ValueReader and stores it. After that it
     * runs transient-field initializers and the optional modification callback, and finally asks
     * the reader to validate the new object. Diagnostics from final-field initializer checks are
     * gathered and raised only after all fields are emitted.
     */
    static void generateReaderConstructor(
            @NotNull ClassFileToEnhance beamEnhancer,
            @NotNull BeamInfoField beamInfoField,
            @NotNull Function<AbstractTypeUseInfo, Result<BeamInfoField>> getBeamInfoField,
            @NotNull Function<AbstractTypeUseInfo, Result<BeamableParticleValueField>> getParticleInfoField,
            @NotNull List<BeamableField> fields,
            @NotNull List<TransientField> transientFields,
            @Nullable Method beamModifiedCallMethod
    ) throws FatalErrorException {

        ClassInfo classInfo = beamEnhancer.getTypeNode().info();
        Method publicMethod = BeamCommons.METHOD_BEAMABLE_READER_CONSTRUCTOR;
        Method constructorMethod = new Method(publicMethod.getName(), publicMethod.getReturnType(), publicMethod.getArgumentTypes());

        Method genericsMethod = BeamCommons.METHOD_BEAMABLE_READER_GENERIC_CONSTRUCTOR;
        genericsMethod = new Method(genericsMethod.getName(), genericsMethod.getReturnType(), genericsMethod.getArgumentTypes());
        NewMethod constructor;

        // A class with type variables gets the two-argument form, so argument 1 (genericReaders)
        // exists only in that case.
        boolean hasGenerics = !classInfo.jokers.isEmpty();

        if (!hasGenerics) {
            Type[] argTypes = constructorMethod.getArgumentTypes();
            constructor = beamEnhancer.getClassModifier()
                    .newMethod(constructorMethod.getName(), constructorMethod.getReturnType())
                    .setAccess(Opcodes.ACC_PROTECTED)
                    .addParameter("beamableObjectReader", argTypes[0])
                    .addExceptions(SuperJavaCommons.TYPE_IO_EXCEPTION)
            .build();
        }
        else {
            Type[] argTypes = genericsMethod.getArgumentTypes();
            constructor = beamEnhancer.getClassModifier()
                    .newMethod(genericsMethod.getName(), genericsMethod.getReturnType())
                    .setAccess(Opcodes.ACC_PROTECTED)
                    .addParameter("beamableObjectReader", argTypes[0])
                    .addParameter("genericReaders", argTypes[1])
                    .addExceptions(SuperJavaCommons.TYPE_IO_EXCEPTION)
            .build();
        }

        // A superclass with type arguments must receive a GenericReader array for them. Otherwise
        // the plain one-argument super constructor is called.
        if (classInfo.superClass != null && !classInfo.superClass.jokerUses.isEmpty()) {
            constructor.loadThis();
            constructor.loadArg(0);

            // The array has one slot per superclass type argument, e.g. `extends Base<T, String>`
            // gives a length-2 array.
            constructor.newArray(BeamCommons.TYPE_GENERIC_READER, classInfo.superClass.jokerUses.get(0).size());

            // Maps each local type variable name to its position, so superclass slot i can be
            // filled from the matching genericReaders entry.
            Map<String, Integer> jokerNameToIndex = new HashMap<>();
            for (int i = 0; i < classInfo.jokers.size(); i++)  {
                jokerNameToIndex.put(classInfo.jokers.get(i).name.simpleName(), i);
            }

            for (int i = 0; i < classInfo.superClass.jokerUses.get(0).size(); i++) {
                JokerUseInfo jokerUse = classInfo.superClass.jokerUses.get(0).get(i);

                // A superclass argument that is one of this class's type variables is forwarded
                // as-is from this constructor's genericReaders. For `class A<X, Y> extends
                // Base<Y>`, slot 0 receives genericReaders[1].
                if (jokerUse.getTypeUseInfo().getTypeName().getKind() == TypeName.Kind.JOKER) {
                    String jokerTypeName = jokerUse.getTypeUseInfo().getTypeName().simpleName();
                    if (!jokerNameToIndex.containsKey(jokerTypeName)) {
                        // Reached e.g. when the class has no type variables but passes a type
                        // variable name through, since the map is then empty.
                        throw new IllegalStateException("Superclass joker type " + jokerTypeName + " was not found in local class!");
                    }

                    // Stack becomes array, array, i, genericReaders[idx]; the arrayStore below
                    // consumes the last three and leaves the array for the next slot.
                    constructor.dup();
                    constructor.push(i);
                    constructor.loadArg(1);
                    constructor.push(jokerNameToIndex.get(jokerTypeName));
                    constructor.arrayLoad(BeamCommons.TYPE_GENERIC_READER);
                } else {
                    // A concrete type argument such as `String` has no local reader, so a lambda
                    // that decodes that type is built and stored in the slot.
                    constructor.dup();
                    constructor.push(i);
                    TypeAnnotationPath path = new TypeAnnotationPath()
                            .argument(i);
                    String typeDescription = "Type parameter " + jokerUse.getTypeUseInfo().getTypeName().fullyQualifiedName();

                    // Builds a synthetic field description at annotation path argument(i), so type
                    // annotations on the superclass argument, such as a nullable marker, shape how
                    // it is read. Classification errors become fatal here.
                    BeamableFieldType beamableFieldType = createTypeArgumentFieldType(beamEnhancer, getBeamInfoField, getParticleInfoField, jokerUse, path, typeDescription).forceGetValueRaiseErrors(beamEnhancer);

                    // The lambda body runs at depth 1, taking its ValueReader from the lambda
                    // argument rather than from the constructor's locals.
                    emitLambdaRead(constructor, beamableFieldType, methodNode -> {
                        emitFieldRead(methodNode, beamEnhancer, typeDescription, beamableFieldType, null, 1);
                        methodNode.returnObject();
                    }, 0, "valueReader");
                }

                constructor.arrayStore(BeamCommons.TYPE_GENERIC_READER);

            }

            // The super constructor's owner is the class node's superName; requireNonNull turns a
            // missing superclass into an immediate exception.
            constructor.invokeConstructor(
                    Type.getObjectType(Objects.requireNonNull(beamEnhancer.getClassNode().superName)),
                    genericsMethod
            );
        } else {
            constructor.loadThis();
            constructor.loadArg(0);
            constructor.invokeConstructor(
                    Type.getObjectType(Objects.requireNonNull(beamEnhancer.getClassNode().superName)),
                    constructorMethod
            );
        }

        // With no beamable fields, the reader is never positioned and no fields are assigned.
        if (!fields.isEmpty()) {

            // position(firstFieldName) is called once and yields a ValueReader stored in the local
            // "reader". All fields are then read from it in list order, so the list order must
            // match the written order.
            constructor.loadArg(0);

            constructor.push(fields.get(0).getFieldNode().info().name);
            constructor.invokeInterface(BeamCommons.TYPE_BEAMABLE_OBJECT_READER, BeamCommons.METHOD_BEAMABLE_OBJECT_READER_POSITION);
            int valueReader = constructor.newLocalVariable("reader", BeamCommons.TYPE_VALUE_READER, null, constructor.getMethodEndLabel());
            constructor.storeLocal(valueReader);

            // Collected instead of thrown right away so that every bad final-field initializer in
            // the class is reported, not just the first.
            List<Diagnostic> diagnostics = new ArrayList<>();

            for (BeamableField field : fields) {

                constructor.loadThis();
                if (!(field.getBeamableFieldType() instanceof GenericFieldType)) {
                    // generic fields load the reader inside their own read instructions
                    constructor.loadLocal(valueReader);
                }

                // For generic fields the callback supplies the ValueReader after
                // createGenericReader has pushed genericReaders[index], because GenericReader.read
                // needs the item reader below the ValueReader on the stack. For the other kinds
                // the reader was pushed above, so the callback does nothing.
                emitFieldRead(constructor, beamEnhancer, field.getFieldNode().info().name, field.getBeamableFieldType(), methodNode -> {
                    if (field.getBeamableFieldType() instanceof GenericFieldType) {
                        methodNode.loadLocal(valueReader);
                    }
                }, 0);
                // May append the tail of a final field's own initializer after the read, or record
                // a diagnostic; it runs before the putField.
                checkFinalFieldInitializer(beamEnhancer, constructor, field, diagnostics);

                AbstractTypeUseInfo typeForBeaming = field.getBeamableFieldType().getType();
                Type fieldType;

                if (typeForBeaming.getTypeName().getKind() == TypeName.Kind.JOKER) {
                    // joker type fields must set to the generic type they're using
                    fieldType = resolveGenericBoundType(beamEnhancer, field.getBeamableFieldType(), field.getFieldNode().info().name);
                } else {
                    // The putField descriptor must match the declared field type; for
                    // type-variable fields that is the erased bound worked out by
                    // resolveGenericBoundType, not the variable itself.
                    fieldType = ASMUtils.toType(typeForBeaming);
                }

                constructor.putField(beamEnhancer.getType(),  field.getFieldNode().info().name, fieldType);
            }

            // With no diagnostics nothing happens; otherwise all but the last are reported and the
            // last one aborts enhancement.
            raiseDiagnostics(diagnostics, beamEnhancer);
        }

        // Transient fields are not read from the stream; only those with initializer instructions
        // are assigned, by replaying those instructions and then storing the result.
        if (!transientFields.isEmpty()) {
            for (TransientField field : transientFields) {
                field.getApplyInitializerInstructions().ifPresent(
                        initializerInstructions -> {
                            initializerInstructions.accept(constructor);
                            constructor.putField(beamEnhancer.getType(), field.getFieldNode().name, field.getFieldType());
                        }
                );
            }
        }

        // The optional callback runs after all fields are set and before validation, so it sees
        // the fully read object.
        if (beamModifiedCallMethod != null) {
            constructor.loadThis();
            constructor.invokeVirtual(beamEnhancer.getType(), beamModifiedCallMethod);
        }

        // Stack for validate is reader, this, static beam info value; validation is the last step
        // before returning.
        constructor.loadArg(0);

        constructor.loadThis();
        constructor.getStatic(beamInfoField.getFieldOwnerType(), beamInfoField.getField().name, Type.getType(beamInfoField.getField().desc));
        constructor.invokeInterface(BeamCommons.TYPE_BEAMABLE_OBJECT_READER, BeamCommons.METHOD_BEAMABLE_OBJECT_READER_VALIDATE);
        constructor.returnVoid();

        constructor.endMethod();
    }

    /**
     * Resolves the single bound type used for generics
     */
    @NotNull
    static Type resolveGenericBoundType(@NotNull ClassFileToEnhance beamEnhancer, BeamableFieldType beamableFieldType, String fieldDescription) throws FatalErrorException {
        AbstractTypeUseInfo jokerUseInfo = beamableFieldType.getType();

        JokerableTypeInfo typeInfo = beamEnhancer.getTypeNode().info();
        List<JokerInfo> jokers = typeInfo.jokers;

        // The field's type must be one of the class's own type variables; it is located by name.
        int jokerIndex = findJokerIndex(beamEnhancer, jokerUseInfo);

        if (jokerIndex == -1) {
            throw beamEnhancer.raiseFatalErrorOnCurrentClass(String.format("Cannot find generic '%s' in class.", jokerUseInfo.getTypeName().toString()), null);
        }

        JokerInfo jokerInfo = jokers.get(jokerIndex);

        Type fieldAsmType = null;
        InheritanceUtil inheritanceUtil = InheritanceUtil.getInstance(beamEnhancer);
        // A class bound that is a Beamable subtype is used directly. Otherwise the first interface
        // bound that is a Beamable subtype wins: for `T extends Foo & MyBeamable` with Foo not
        // beamable, MyBeamable is the field type.
        if (jokerInfo.upperClassBound == null || !inheritanceUtil.isInstanceOf(jokerInfo.upperClassBound.getTypeName(), "com.calnolio.base.scotty.Beamable")) {
            for (TypeAsJokerUseInfo jokerUse : jokerInfo.upperInterfaceBounds) {
                if (inheritanceUtil.isInstanceOf(jokerUse.getTypeName(), "com.calnolio.base.scotty.Beamable")) {
                    fieldAsmType = ASMUtils.toType(jokerUse);
                    break;
                }
            }
        } else {
            fieldAsmType = ASMUtils.toType(jokerInfo.upperClassBound);
        }

        // No beamable bound: an unbounded variable or one bounded only by Object erases to Object,
        // while a different non-beamable class bound such as `T extends Number` is rejected.
        if (fieldAsmType == null) {
            if (jokerInfo.upperClassBound == null || Objects.equals(SuperJavaCommons.TYPE_OBJECT, ASMUtils.toType(jokerInfo.upperClassBound))) {

                fieldAsmType =  SuperJavaCommons.TYPE_OBJECT;
            }
            else {
                throw beamEnhancer.raiseFatalErrorOnCurrentClass(String.format("The parameter type of the field '%s %s' must have a beamable upper bound.",
                    BeamCommons.getType(beamableFieldType.getType()), fieldDescription), null);
            }

        }

        return fieldAsmType;
    }

    /**
     * Emits a static factory-style read method. It positions the ValueReader at the first field,
     * pushes the BeamableObjectReader followed by one decoded value per field, and passes them all
     * to the given static method. It then validates the returned instance and returns it. A second
     * genericReaders parameter is added only when the read method's descriptor has two arguments.
     */
    static void generateStaticReadMethod(@NotNull ClassFileToEnhance beamEnhancer,
                                         @NotNull ExtendedMethod readMethod,
                                         @NotNull BeamInfoField infoField,
                                         @NotNull List<BeamableField> fields,
                                         @NotNull Method constructor
    ) throws FatalErrorException {
        Type[] argTypes = readMethod.getArgumentTypes();

        NewMethodBuilder builder = beamEnhancer.getClassModifier()
                .newMethod(readMethod.getName(), readMethod.getReturnType())
                .setAccess(Opcodes.ACC_STATIC)
                .addParameter("beamableObjectReader", argTypes[0]);
        // Generic fields load genericReaders from argument 1, so classes with type variables rely
        // on this second parameter being present.
        if (argTypes.length == 2) {
            builder.addParameter("genericReaders", argTypes[1]);
        }
        NewMethod constructorMethod = builder.addExceptions(readMethod.getExceptionTypes()).build();

        // Without fields the static method receives only the BeamableObjectReader.
        if (!fields.isEmpty()) {

            constructorMethod.loadArg(0);

            constructorMethod.push(fields.get(0).getFieldNode().info().name);
            constructorMethod.invokeInterface(BeamCommons.TYPE_BEAMABLE_OBJECT_READER, BeamCommons.METHOD_BEAMABLE_OBJECT_READER_POSITION);
            int valueReader = constructorMethod.newLocalVariable("reader", BeamCommons.TYPE_VALUE_READER, null, constructorMethod.getMethodEndLabel());
            constructorMethod.storeLocal(valueReader);

            // The BeamableObjectReader is pushed before the field values so that it becomes the
            // first argument of the static call below.
            constructorMethod.loadArg(0);

            for (BeamableField field : fields) {

                // Here the callback loads the ValueReader for every field kind, since no value was
                // pushed before emitFieldRead; generic fields still get genericReaders[index]
                // pushed ahead of it.
                emitFieldRead(constructorMethod, beamEnhancer, field.getFieldNode().info().name, field.getBeamableFieldType(), methodNode -> methodNode.loadLocal(valueReader), 0);

            }
        }
        else {
            constructorMethod.loadArg(0);
        }

        // The stack now holds the reader and all field values in list order, which must match the
        // descriptor of the given static method.
        constructorMethod.invokeStatic(beamEnhancer.getType(), constructor);

        // The result is kept in a local because it is needed twice: as the validate argument and
        // as the return value.
        int newInstance = constructorMethod.newLocalVariable("newInstance", beamEnhancer.getType(), null, constructorMethod.getMethodEndLabel());
        constructorMethod.storeLocal(newInstance);

        constructorMethod.loadArg(0);
        constructorMethod.loadLocal(newInstance);

        constructorMethod.getStatic(infoField.getFieldOwnerType(), infoField.getField().name, Type.getType(infoField.getField().desc));
        constructorMethod.invokeInterface(BeamCommons.TYPE_BEAMABLE_OBJECT_READER, BeamCommons.METHOD_BEAMABLE_OBJECT_READER_VALIDATE);

        constructorMethod.loadLocal(newInstance);

        constructorMethod.returnObject();
        constructorMethod.endMethod();
    }

    /**
     * Linear search by full type-name equality over the class's type variables; returns the
     * declaration position, or -1 when the type is not one of them.
     */
    static int findJokerIndex(@NotNull ClassFileToEnhance enhance, @NotNull AbstractTypeUseInfo type) {
        for (int i = 0; i < enhance.getTypeNode().info().jokers.size(); i++) {
            JokerInfo jokerInfo = enhance.getTypeNode().info().jokers.get(i);
            if (jokerInfo.name.equals(type.getTypeName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recursively checks whether the type is a type variable or nests one in its first list of
     * type arguments, e.g. `List<Map<String, T>>` yields true and `List<String>` false. Entries
     * without a type use are skipped.
     */
    static boolean hasJokerReference(@NotNull AbstractTypeUseInfo type) {
        if (type.getTypeName().getKind() == TypeName.Kind.JOKER) {
            return true;
        }
        else if (!type.jokerUses.isEmpty()) {
            return type.jokerUses.get(0).stream()
                    .map(JokerUseInfo::getTypeUseInfo)
                    .filter(Objects::nonNull)
                    .anyMatch(BeamReaderGenerator::hasJokerReference);
        }
        else {
            return false;
        }
    }

    /**
     * Classifies a superclass type argument as if it were a field named typeDescription, e.g.
     * "Type parameter java.lang.String". The nullable predicate is true only when the superclass
     * carries an annotation at exactly this path whose type is the JetBrains Nullable annotation.
     */
    @NotNull
    static Result<BeamableFieldType> createTypeArgumentFieldType(@NotNull ClassFileToEnhance enhance,
                                                                 @NotNull Function<AbstractTypeUseInfo, Result<BeamInfoField>> getBeamInfoField,
                                                                 @NotNull Function<AbstractTypeUseInfo, Result<BeamableParticleValueField>> getParticleInfoField,
                                                                 @NotNull JokerUseInfo jokerUse, @NotNull TypeAnnotationPath path, @NotNull String typeDescription)
    {
        ClassInfo classInfo = enhance.getTypeNode().info();

        // The synthetic FieldInfo carries the argument's type, its nested type arguments and the
        // matching superclass annotations, so the factory sees it like a real field.
        FieldInfo fieldInfo = createParameterFieldInfo(classInfo, jokerUse, path, typeDescription);

        return BeamableFieldFactory.createBeamableFieldTypeFromType(
                jokerUse.getTypeUseInfo(),
                new BeamFieldNodeAdapter(enhance, fieldInfo),
                getBeamInfoField,
                getParticleInfoField,
                enhance,
                () -> DefaultDiagnostic.error(typeDescription + " is not beamable!").setLocation(classInfo.name.fullyQualifiedName()).build(),
                result -> Collections.emptySet(),
                ctx -> classInfo.superClass != null && classInfo.superClass.typeAnnotations.stream()
                        .filter(annotationUseInfo -> annotationUseInfo.path.equals(path))
                        .anyMatch(annotationUseInfo -> {
                            return Nullable.class.getName().equals(annotationUseInfo.annotationLiteral.type().fullyQualifiedName());
                        }),
                path
        );
    }

    /**
     * Reports every diagnostic, but the last one is thrown as fatal so the whole batch is shown
     * before enhancement stops. An empty list does nothing.
     */
    private static void raiseDiagnostics(@NotNull List<Diagnostic> diagnostics, @NotNull ClassFileToEnhance enhance) throws FatalErrorException {
        int i = 0;
        for (Diagnostic diagnostic : diagnostics) {
            // The post-increment compares the index before increasing it, so only the final
            // element, at size - 1, takes the throwing branch.
            if (i++ == diagnostics.size() - 1) {
                throw enhance.raiseFatalErrorDiagnostic(diagnostic);
            } else {
                enhance.raiseDiagnostic(diagnostic);
            }
        }
    }

    /**
     * Builds a FieldInfo named by the description, holding the type argument's type name and
     * nested type arguments, plus superclass annotations whose path string begins with the given
     * path. That includes annotations nested deeper inside this argument.
     */
    @NotNull
    private static FieldInfo createParameterFieldInfo(@NotNull ClassInfo classInfo, @NotNull JokerUseInfo jokerUse, @NotNull TypeAnnotationPath path, @NotNull String typeDescription) {
        TypeUseInfo typeInfo = TypeUseInfo.ofType(jokerUse.getTypeUseInfo().getTypeName());

        if (classInfo.superClass != null) {
            classInfo.superClass.typeAnnotations.stream()
                    .filter(annotationUseInfo -> annotationUseInfo.path.toString().startsWith(path.toString()))
                    .forEach(typeInfo.typeAnnotations::add);
        }
        typeInfo.jokerUses.addAll(jokerUse.getTypeUseInfo().jokerUses);

        return new FieldInfo(typeDescription, typeInfo);
    }

    /**
     * Lambda read that captures genericReaders only when the type refers to a type variable.
     */
    private static void emitLambdaRead(
            @NotNull NewMethod constructor,
            @NotNull BeamableFieldType beamableFieldType, @NotNull
            ExtendedGeneratorAdapter.LambdaBody lambdaBody,
            int depth,
            @NotNull String argName
    ) throws FatalErrorException {
        emitLambdaReadChecked(constructor, beamableFieldType, lambdaBody, argName, depth, false);
    }

    /**
     * Emits an ItemReader lambda for read. When forced or when the type refers to a type variable,
     * the current genericReaders array is captured, so in the body argument 0 is that array and
     * argument 1 the ValueReader. Otherwise nothing is captured and argument 0 is the ValueReader.
     * loadReaderArgument and loadReaderByIndex depend on this argument layout.
     */
    private static void emitLambdaReadChecked(
            @NotNull NewMethod constructor,
            @NotNull BeamableFieldType beamableFieldType,
            @NotNull ExtendedGeneratorAdapter.LambdaBody lambdaBody,
            @NotNull String argName,
            int depth,
            boolean forceRead
    ) throws FatalErrorException {
        if (forceRead || hasJokerReference(beamableFieldType.getType())) {
            // Pushes the array to capture: the method's own genericReaders at depth 0, or the
            // captured array of the enclosing lambda at depth > 0.
            loadReaderByIndex(constructor, depth);
            constructor.callLambda(
                    BeamCommons.METHOD_VALUE_READER_ITEM_READER_READ,
                    Type.getMethodType(beamableFieldType.getAsmType(), BeamCommons.TYPE_GENERIC_READER_ARRAY, BeamCommons.TYPE_VALUE_READER),
                    Type.getMethodType(beamableFieldType.getAsmType(), BeamCommons.TYPE_VALUE_READER),
                    Type.getMethodType(BeamCommons.TYPE_VALUE_READER_ITEM_READER, BeamCommons.TYPE_GENERIC_READER_ARRAY),
                    true,
                    lambdaBody,
                    "genericReaders", argName
            );
        } else {
            constructor.callLambda(
                    BeamCommons.METHOD_VALUE_READER_ITEM_READER_READ,
                    Type.getMethodType(beamableFieldType.getAsmType(), BeamCommons.TYPE_VALUE_READER),
                    Type.getMethodType(beamableFieldType.getAsmType(), BeamCommons.TYPE_VALUE_READER),
                    Type.getMethodType(BeamCommons.TYPE_VALUE_READER_ITEM_READER),
                    true,
                    lambdaBody,
                    argName
            );
        }
    }

    /**
     * Leaves the ValueReader on the stack. A lambda that reads a type referencing a joker captures
     * genericReaders itself (see emitLambdaReadChecked).
     */
    private static void emitNullableRead(
            @NotNull NewMethod constructor,
            @NotNull BeamableFieldType beamableFieldType,
            @Nullable Consumer<NewMethod> loadedObjectMethodBeforeFinalFieldInitializerCall,
            int depth
    ) {
        loadReaderArgument(constructor, beamableFieldType, loadedObjectMethodBeforeFinalFieldInitializerCall, depth);
    }

    /**
     * Pushes the ValueReader. At depth 0 the caller's callback decides how, since the reader lives
     * in a local of the generated method. Inside a lambda it is argument 1 if genericReaders was
     * captured, else argument 0.
     */
    private static void loadReaderArgument(
            @NotNull NewMethod constructor,
            @NotNull BeamableFieldType beamableFieldType,
            @Nullable Consumer<NewMethod> loadedObjectMethodBeforeFinalFieldInitializerCall,
            int depth
    ) {
        if (depth == 0) {
            // Depth-0 callers must supply the callback; the nested lambda bodies pass null only
            // together with depth + 1.
            assert loadedObjectMethodBeforeFinalFieldInitializerCall != null;

            loadedObjectMethodBeforeFinalFieldInitializerCall.accept(constructor);
        } else {
            if (hasJokerReference(beamableFieldType.getType())) {
                constructor.loadArg(1);
            } else {
                constructor.loadArg(0);
            }
        }
    }

    /**
     * Pushes the genericReaders array: parameter 1 of the generated method at depth 0, or the
     * captured argument 0 inside a lambda.
     */
    private static void loadReaderByIndex(NewMethod constructor, int depth) {
        if (depth == 0) {
            constructor.loadArg(1);
        } else {
            constructor.loadArg(0);
        }
    }

    /**
     * Only final fields of solo kind or writable collection kind are checked. When the field type
     * needs an initializer from the owner, every initializer instruction after the first static
     * call into the field type's own class is copied into the constructor. If no such call exists,
     * a diagnostic is recorded instead.
     */
    private static void checkFinalFieldInitializer(@NotNull ClassFileToEnhance enhance,
                                                   @NotNull NewMethod constructorMethod,
                                                   @NotNull BeamableField field,
                                                   @NotNull List<Diagnostic> diagnostics) {
        BeamableFieldType type = field.getBeamableFieldType();
        boolean checkInitializer = type instanceof SoloFieldType;
        checkInitializer |= type instanceof CollectionFieldType && ((CollectionFieldType) type).isWritable();
        if (!checkInitializer || !NodeUtils.isFinal(field.getFieldNode().info())) {
            return;
        }

        // Fields without an initializer are not checked at all.
        Optional<List<AbstractInsnNode>> insnNodes = enhance.getFieldsInitializer(field.getFieldNode().info().name);
        if (insnNodes.isPresent()) {
            List<AbstractInsnNode> methodInsns = insnNodes.get();
            if (field.getBeamableFieldType().isRequireFinalFieldInitializerFromOwner()) {
                boolean encounteredStaticMethodCall = false;
                for (AbstractInsnNode insnNode : methodInsns) {
                    // Everything after that static call is copied; the call itself and the
                    // instructions before it are dropped.
                    if (encounteredStaticMethodCall) {
                        constructorMethod.addInstruction(insnNode);
                    } else if (insnNode instanceof MethodInsnNode && insnNode.getOpcode() == Opcodes.INVOKESTATIC && ((MethodInsnNode) insnNode).owner.equals(field.getBeamableFieldType().getAsmType().getInternalName())) {
                        encounteredStaticMethodCall = true;
                    }
                }

                if (!encounteredStaticMethodCall) {
                    diagnostics.add(DefaultDiagnostic.error(String.format("Initializer of the final beamable W* field '%s' must start with a method call to a static method from '%s'.", field.getFieldNode().info().name, field.getBeamableFieldType().getType().getTypeName().fullyQualifiedName()))
                            .setLocation(ASMUtils.toFullyQualifiedName(enhance.getClassNode()))
                            .build()
                    );
                }
            }
        }
    }

    /**
     * Pushes one decoded field value. Nullable primitive or "other" values go through readNullable
     * with a method reference. Other nullable kinds wrap their emitter in a lambda passed to
     * readNullable. Non-nullable values run their emitter in place at the given depth.
     */
    private static void emitFieldRead(@NotNull NewMethod constructorMethod,
                                      @NotNull ClassFileToEnhance beamEnhancer,
                                      @NotNull String description,
                                      @NotNull BeamableFieldType beamField,
                                      @Nullable Consumer<NewMethod> loadedObjectMethodBeforeFinalFieldInitializerCall,
                                      int depth) throws FatalErrorException {
        if (beamField.isAnnotatedWithNullable() &&
                (beamField instanceof PrimitiveFieldType || beamField instanceof OtherFieldType)) {
            emitNullableRead(constructorMethod, beamField, loadedObjectMethodBeforeFinalFieldInitializerCall, depth);

            callReaderMethod(constructorMethod, beamField.getValueReaderMethod());
        } else {
            // The emitter is created up front, so an unsupported field kind fails even for
            // nullable fields.
            InstructionEmitter instructionEmitter = createFieldReader(beamEnhancer, description, beamField, loadedObjectMethodBeforeFinalFieldInitializerCall);

            // readNullable takes the ValueReader and an ItemReader, so the reader is pushed first
            // and the lambda second.
            if (beamField.isAnnotatedWithNullable()) {
                emitNullableRead(constructorMethod, beamField, loadedObjectMethodBeforeFinalFieldInitializerCall, depth);

                emitReaderInvocation(constructorMethod, beamField, instructionEmitter, depth);
            }
            else {
                instructionEmitter.addInstructions(constructorMethod, depth);
            }
        }
    }

    /**
     * Picks an emitter by the concrete field-type class, checking in the order shown. A type
     * matching none of them is a compiler-internal error.
     */
    @NotNull
    private static InstructionEmitter createFieldReader(@NotNull ClassFileToEnhance beamEnhancer,
                                                        @NotNull String description,
                                                        @NotNull BeamableFieldType beamField,
                                                        Consumer<NewMethod> loadedObjectMethodBeforeFinalFieldInitializerCall) {
        if (beamField instanceof PrimitiveFieldType) {
            return createPrimitiveReader((PrimitiveFieldType) beamField, loadedObjectMethodBeforeFinalFieldInitializerCall);
        }
        else if (beamField instanceof GenericFieldType) {
            return createGenericReader((GenericFieldType) beamField, loadedObjectMethodBeforeFinalFieldInitializerCall);
        }
        else if (beamField instanceof OtherFieldType) {
            return createOtherReader((OtherFieldType) beamField, loadedObjectMethodBeforeFinalFieldInitializerCall);
        }
        else if (beamField instanceof ExtendsBeamableFieldType) {
            return createExtendsReader((ExtendsBeamableFieldType) beamField, loadedObjectMethodBeforeFinalFieldInitializerCall, description, beamEnhancer);
        }
        else if (beamField instanceof BeamableParticleFieldType) {
            return createParticleReader(beamField, loadedObjectMethodBeforeFinalFieldInitializerCall);
        }
        else {
            throw new IllegalStateException(
                    String.format("snh: Can't determine method of '%s' for type of field '%s' in class '%s'.",
                            "com.calnolio.base.scotty.underthehood.ValueReader", description, beamEnhancer.getClassNode().name)
            );
        }
    }

    /**
     * At run time calls genericReaders[typeParameterIndex].read(valueReader) and casts the result
     * to the variable's upper class bound, or, if there is none, to the read method's return type.
     */
    private static InstructionEmitter createGenericReader(@NotNull GenericFieldType beamField, Consumer<NewMethod> loadedObjectMethodBeforeFinalFieldInitializerCall) {
        return (constructorMethod, depth) -> {
            // The array element is pushed before the ValueReader because read is invoked on the
            // GenericReader with the ValueReader as its argument.
            loadReaderByIndex(constructorMethod, depth);
            constructorMethod.push(beamField.getTypeParameterIndex());
            constructorMethod.arrayLoad(BeamCommons.TYPE_GENERIC_READER);
            loadReaderArgument(constructorMethod, beamField, loadedObjectMethodBeforeFinalFieldInitializerCall, depth);
            constructorMethod.invokeInterface(BeamCommons.TYPE_GENERIC_READER, BeamCommons.METHOD_VALUE_READER_ITEM_READER_READ);

            if (beamField.upperClassBoundType() != null) {
                constructorMethod.checkCast(ASMUtils.toType(beamField.upperClassBoundType()));
            }
            else {
                constructorMethod.checkCast(beamField.getValueReaderMethod().getReturnType());
            }
        };
    }

    /**
     * Turns a no-argument ValueReader method into an ItemReader method reference and hands it to
     * readNullable. The ValueReader is expected to be on the stack already, and the result is cast
     * to the converted return type.
     */
    private static void callReaderMethod(@NotNull NewMethod constructor, @NotNull Method method) {
        assert method.getArgumentTypes().length == 0;

        Type returnType = ASMUtils.convertToComplexType(method.getReturnType());
        constructor.callMethodReference(
                BeamCommons.TYPE_VALUE_READER_ITEM_READER,
                BeamCommons.METHOD_VALUE_READER_ITEM_READER_READ,
                Type.getMethodType(returnType, BeamCommons.TYPE_VALUE_READER),
                ASMUtils.getHandle(Opcodes.H_INVOKEINTERFACE, BeamCommons.TYPE_VALUE_READER, method, true)
        );
        constructor.invokeInterface(BeamCommons.TYPE_VALUE_READER, BeamCommons.METHOD_VALUE_READER_READ_NULLABLE);
        constructor.checkCast(returnType);
    }

    /**
     * Calls the field type's ValueReader method with the particle's static beam info field as
     * argument, then casts to the field type.
     */
    @NotNull
    private static InstructionEmitter createParticleReader(@NotNull BeamableFieldType beamField, Consumer<NewMethod> loadedObjectMethodBeforeFinalFieldInitializerCall) {
        return (constructorMethod, depth) -> {
            emitNullableRead(constructorMethod, beamField, loadedObjectMethodBeforeFinalFieldInitializerCall, depth);

            BeamInfoField beamInfoField = ((BeamableParticleFieldType) beamField).getBeamInfoField();
            constructorMethod.getStatic(beamInfoField.getFieldOwnerType(), beamInfoField.getField().name, beamInfoField.getFieldType());

            constructorMethod.invokeInterface(BeamCommons.TYPE_VALUE_READER, beamField.getValueReaderMethod());

            constructorMethod.checkCast(beamField.getAsmType());
        };
    }

    /**
     * Calls the field type's ValueReader method with the field's class constant and, when the type
     * has type arguments, a GenericReader array with one entry per argument. Arguments that are
     * class type variables read through genericReaders; concrete arguments get their own reader
     * lambda or method reference. The result is cast unless the field type is Beamable itself.
     */
    @NotNull
    private static InstructionEmitter createExtendsReader(@NotNull ExtendsBeamableFieldType beamField, Consumer<NewMethod> loadedObjectMethodBeforeFinalFieldInitializerCall, @NotNull String description, @NotNull ClassFileToEnhance enhance) {

        return (constructorMethod, depth) -> {
            List<ExtendsBeamableFieldType.TypeParameter> typeParameters = beamField.getTypeParameters();

            loadReaderArgument(constructorMethod, beamField, loadedObjectMethodBeforeFinalFieldInitializerCall, depth);
            constructorMethod.push(beamField.getAsmType());

            int parameterCount = typeParameters.size();
            // With no type arguments no array is pushed, so the read method's descriptor must not
            // expect one in that case.
            if (parameterCount > 0) {
                constructorMethod.newArray(BeamCommons.TYPE_GENERIC_READER, parameterCount);

                for (int i = 0; i < parameterCount; i++) {
                    constructorMethod.dup();
                    constructorMethod.push(i);
                    BeamableFieldType paramType = typeParameters.get(i).beamableFieldType;

                    // Argument i of the field's first type-argument list is looked up among the
                    // class's type variables; a missing type use counts as not found.
                    int jokerIndex = Optional.ofNullable(beamField.getType().jokerUses.get(0).get(i).getTypeUseInfo())
                            .map(useInfo -> findJokerIndex(enhance, useInfo))
                            .orElse(-1);

                    if (jokerIndex != -1) {
                        // Nullable type-variable argument: the outer lambda keeps its ValueReader
                        // (argument 1) and wraps an inner genericReaders lookup lambda in
                        // readNullable. Both are forced to capture so argument 0 is always the
                        // array.
                        if (paramType.isAnnotatedWithNullable()) {
                            emitLambdaReadChecked(constructorMethod, paramType,
                                    methodNode -> {
                                        methodNode.loadArg(1);
                                        emitGenericArgRead(methodNode, paramType, jokerIndex, depth+1);

                                        methodNode.invokeInterface(BeamCommons.TYPE_VALUE_READER, BeamCommons.METHOD_VALUE_READER_READ_NULLABLE);
                                        methodNode.checkCast(paramType.getAsmType());
                                        methodNode.visitInsn(Opcodes.ARETURN);
                                    }, String.format("r%d", depth), depth, true
                            );
                        } else {
                            // Non-nullable type-variable argument: a capturing lambda that just
                            // delegates to genericReaders[jokerIndex].
                            emitGenericArgRead(constructorMethod, paramType, jokerIndex, depth);
                        }
                    } else {
                        // Concrete argument: nullable ones get a lambda running a full field read
                        // one level deeper, the rest a plain typed read.
                        if (paramType.isAnnotatedWithNullable()) {
                            emitLambdaRead(constructorMethod, paramType,
                                    methodNode -> {
                                        emitFieldRead(methodNode, enhance, description, paramType, null, depth + 1);
                                        methodNode.visitInsn(Opcodes.ARETURN);
                                    },
                                    depth,
                                    String.format("r%d", depth)
                            );
                        } else {
                            emitTypedRead(constructorMethod, enhance, description, paramType, depth);
                        }
                    }

                    constructorMethod.arrayStore(BeamCommons.TYPE_GENERIC_READER);
                }
            }
            constructorMethod.invokeInterface(BeamCommons.TYPE_VALUE_READER, beamField.getValueReaderMethod());

            // Beamable itself is the read method's declared result, so the cast is skipped only
            // when the field type is exactly Beamable.
            if (!BeamCommons.TYPE_BEAMABLE.equals(beamField.getAsmType())) {
                constructorMethod.checkCast(beamField.getAsmType());
            }
        };
    }

    /**
     * Emits a lambda that always captures genericReaders and, in its body, returns
     * genericReaders[jokerIndex].read(valueReader) cast to the parameter's type.
     */
    private static void emitGenericArgRead(@NotNull NewMethod constructorMethod, BeamableFieldType paramType, int jokerIndex, int depth) throws FatalErrorException {
        emitLambdaReadChecked(constructorMethod, paramType,
                methodNode -> {
                    // In a capturing lambda argument 0 is the captured array and argument 1 the
                    // ValueReader, which is why the loads are fixed here.
                    methodNode.loadArg(0);
                    methodNode.push(jokerIndex);
                    methodNode.arrayLoad(BeamCommons.TYPE_GENERIC_READER);
                    methodNode.loadArg(1);
                    methodNode.invokeInterface(BeamCommons.TYPE_GENERIC_READER, BeamCommons.METHOD_VALUE_READER_ITEM_READER_READ);

                    methodNode.checkCast(paramType.getAsmType());
                    methodNode.returnObject();
                }, String.format("r%d", depth), depth, true
        );
    }

    /**
     * Calls the primitive ValueReader method directly; a boxed field type gets the primitive
     * result boxed before it is stored.
     */
    @NotNull
    private static InstructionEmitter createPrimitiveReader(@NotNull PrimitiveFieldType beamField, Consumer<NewMethod> loadedObjectFromBeforeCall) {
        return (constructorMethod, depth) -> {
            emitNullableRead(constructorMethod, beamField, loadedObjectFromBeforeCall, depth);
            constructorMethod.invokeInterface(BeamCommons.TYPE_VALUE_READER, beamField.getValueReaderMethod());
            if (beamField.isBoxed()) {
                constructorMethod.boxIfPrimitiveType(beamField.getValueReaderMethod().getReturnType());
            }
        };
    }

    /**
     * Wraps the emitter in a lambda whose body runs at depth+1, so it takes its reader from the
     * lambda argument; the lambda captures genericReaders when the type references a joker. The
     * lambda is then handed to readNullable, and the result is cast to the field's type.
     */
    private static void emitReaderInvocation(@NotNull NewMethod constructorMethod, @NotNull BeamableFieldType beamField, @NotNull InstructionEmitter instructionEmitter, int depth) throws FatalErrorException {
        emitLambdaRead(constructorMethod, beamField,
                methodNode -> {
                    instructionEmitter.addInstructions(methodNode, depth + 1);
                    methodNode.returnValue();
                },
                depth,
                String.format("r%d", depth)
        );
        // The ValueReader pushed by the caller and the lambda above form the two operands of
        // readNullable.
        constructorMethod.invokeInterface(BeamCommons.TYPE_VALUE_READER, BeamCommons.METHOD_VALUE_READER_READ_NULLABLE);
        constructorMethod.checkCast(beamField.getAsmType());
    }

    /**
     * Calls the field type's ValueReader method directly on the pushed reader, with no cast or
     * boxing.
     */
    @NotNull
    private static InstructionEmitter createOtherReader(@NotNull OtherFieldType beamField, Consumer<NewMethod> loadedObjectMethodBeforeFinalFieldInitializerCall) {
        return (constructorMethod, depth) -> {
            emitNullableRead(constructorMethod, beamField, loadedObjectMethodBeforeFinalFieldInitializerCall, depth);
            constructorMethod.invokeInterface(BeamCommons.TYPE_VALUE_READER, beamField.getValueReaderMethod());
        };
    }

    /**
     * Emits one value read into the given method; depth 0 means the generated method itself,
     * higher values mean nested lambdas, which changes where the ValueReader and genericReaders
     * are loaded from.
     */
    @FunctionalInterface
    private interface InstructionEmitter {
        void addInstructions(@NotNull NewMethod constructorMethod, int depth) throws FatalErrorException;
    }

    /**
     * Pushes an ItemReader for a concrete type argument: a method reference when the ValueReader
     * method takes no arguments, otherwise a lambda that runs the full field read one level
     * deeper.
     */
    private static void emitTypedRead(@NotNull NewMethod constructor,
                                      @NotNull ClassFileToEnhance enhance,
                                      @NotNull String description,
                                      @NotNull BeamableFieldType beamableFieldType,
                                      int depth
    ) throws FatalErrorException {
        Method readMethod = beamableFieldType.getValueReaderMethod();

        // The method reference is typed as returning Object, which lets it serve as an ItemReader
        // for any reference result.
        if (readMethod.getArgumentTypes().length == 0) {
            constructor.callMethodReference(
                    BeamCommons.TYPE_VALUE_READER_ITEM_READER,
                    BeamCommons.METHOD_VALUE_READER_ITEM_READER_READ,
                    Type.getMethodType(SuperJavaCommons.TYPE_OBJECT, BeamCommons.TYPE_VALUE_READER),
                    ASMUtils.getHandle(Opcodes.H_INVOKEINTERFACE, BeamCommons.TYPE_VALUE_READER, readMethod, true)
            );
        }
        else {
            emitLambdaRead(constructor, beamableFieldType, methodNode -> {
                        emitFieldRead(methodNode, enhance, description, beamableFieldType, null, depth + 1);
                        methodNode.visitInsn(Opcodes.ARETURN);
                    },
                    depth,
                    String.format("r%d", depth)
            );
        }
    }

    /**
     * Minimal FieldNode over a synthetic FieldInfo so a superclass type argument can be classified
     * by the field-type factory. Parent and module are taken from the enhanced class.
     */
    private static final class BeamFieldNodeAdapter implements FieldNode {
        private final ClassFileToEnhance enhancer;
        private final FieldInfo fieldInfo;

        private BeamFieldNodeAdapter(ClassFileToEnhance enhancer, FieldInfo fieldInfo) {
            this.enhancer = enhancer;
            this.fieldInfo = fieldInfo;
        }

        @NotNull
        @Override
        public TypeNode<?> parent() {
            return enhancer.getTypeNode();
        }

        @NotNull
        public String toString(@NotNull TypeName parent) {
            // Formats as parent#name, e.g. "com.example.Foo#Type parameter java.lang.String".
            return String.format("%s#%s", parent, info().name);
        }

        @Override
        public FieldInfo info() {
            return fieldInfo;
        }

        public ModuleNode<?> module() {
            return enhancer.getModuleNode();
        }

        /**
         * Always reports a parent, which is the enhanced class's type node.
         */
        public boolean hasParent() {
            return true;
        }

        public void fill(PrettyStringBuilder builder) {

        }
    }

}
