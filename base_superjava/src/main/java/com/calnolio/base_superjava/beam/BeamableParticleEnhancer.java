/*
 * Enhances classes that inherit BeamableParticle, a beamable type that wraps a single value field.
 * It first resolves the beam info, the beam id, the validated value field and an optional static
 * factory method. Unless the class state says it was already enhanced or generated, it then adds
 * beamId(), lets ConstructorEnhancingVisitor rework the constructors, and adds two members. One is
 * either a static read method (when a factory exists) or a protected reader constructor. The other
 * is a static write method. Every class that passes ASMUtils.isClass is then registered with the
 * shared ScottysAgentFinalizer, whether or not bytecode was added in this run.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamInfoField;
import com.calnolio.base_superjava.beam._internal.BeamableParticleValueField;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.ExtendedMethod;
import com.calnolio.compile_base.info.FieldInfo;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.FatalErrorException;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

final class BeamableParticleEnhancer extends BeamableEnhancerBase {

    private static final Logger logger = LogManager.getLogger(BeamableParticleEnhancer.class);

    /**
     * Shared sink for every particle class this enhancer accepts. It receives the resolved data in
     * doEnhance after any bytecode changes.
     */
    private final ScottysAgentFinalizer finalizer;

    BeamableParticleEnhancer(@NotNull ScottysAgentFinalizer finalizer) {
        this.finalizer = finalizer;
    }

    @Override
    public @NotNull String getId() {
        return BeamComponent.BEAM_PARTICLE_ENHANCER_COMPONENT_ID;
    }

    @Override
    void doEnhance(@NotNull ClassFileToEnhance clazz) throws FatalErrorException {
        // Computed before the exclusion check but only used after it, so an excluded class is
        // skipped without the inheritance result mattering.
        var isBeamableParticle = clazz.isInstanceOf("com.calnolio.base.scotty.BeamableParticle");
        if (clazz.getSuperJavaClassState().isClassExcluded()) {
            logger.debug("Skip class '{}' for beamable object enhancement, because it is annotated as excluded.", clazz.getClassNode().name);
            return;
        }
        if (!isBeamableParticle) {
            logger.debug("Skip class '{}' for beamable particle enhancement, because it does not inherit from type '{}'.",
                    clazz.getClassNode().name, "com.calnolio.base.scotty.BeamableParticle");
            return;
        }
        logger.debug("Pick class '{}' for beamable particle enhancement, because it inherits from type '{}'.", clazz.getClassNode().name, "com.calnolio.base.scotty.BeamableParticle");

        // Types for which ASMUtils.isClass is false pass the checks above but are neither enhanced
        // nor registered with the finalizer.
        if (ASMUtils.isClass(clazz.getClassNode().access)) {
            final var beamInfo = resolve(clazz.getTypeNode(), clazz).forceGetValueRaiseErrors(clazz);
            final BeamInfoField superBeamInfo;
            final BeamId beamId = BeamIdResolver.resolveBeamId(clazz, beamInfo);
            // The value field is resolved and validated here, before any bytecode is added, so a
            // bad field stops enhancement early.
            final var fieldOfParticleValue = createValueFields(clazz.getTypeNode(), clazz).forceGetValueRaiseErrors(clazz).initAndValidate();
            // The super beam info is resolved only when the superclass is itself Beamable.
            // Otherwise null is passed to the finalizer.
            if (InheritanceUtil.getInstance(clazz).isInstanceOf(clazz.getSuperClassNode(), "com.calnolio.base.scotty.Beamable")) {
                superBeamInfo = resolve(clazz.getFileLoader().getTypeNode(clazz.getSuperClassNode().name), clazz).forceGetValueRaiseErrors(clazz);
            } else {
                superBeamInfo = null;
            }
            // True when the direct superclass is BeamableParticle itself. In that case the
            // generated reader and writer handle the value field here; otherwise both delegate to
            // the superclass.
            final var isSuperClassBeamableParticle = BeamCommons.BEAMABLE_PARTICLE_INTERNAL.equals(clazz.getClassNode().superName);
            // The factory is looked up by a single parameter of the value field's type. A null
            // result selects the reader-constructor path both here and in the finalizer.
            final var factoryMethod = findFactoryMethod(clazz, () -> List.of(fieldOfParticleValue.getFieldNode().info().type), null);
            // Already enhanced or generated classes skip bytecode changes but still reach the
            // registration below.
            if (!clazz.getSuperJavaClassState().isClassOriginallyEnhanced()
                    && !clazz.getSuperJavaClassState().isClassOriginallyGenerated()) {
                enhanceAsParticle(clazz, beamInfo, fieldOfParticleValue, isSuperClassBeamableParticle, factoryMethod);
            }

            // Example: a particle with a matching static factory is registered as NEW_READ_METHOD.
            // Without one it is registered as NEW_CONSTRUCTOR, matching the member that
            // enhanceAsParticle generates.
            final var instanceCreationKind = factoryMethod != null
                    ? ScottysAgentFinalizer.InstanceCreationKind.NEW_READ_METHOD
                    : ScottysAgentFinalizer.InstanceCreationKind.NEW_CONSTRUCTOR;
            finalizer.addBeamableParticle(clazz.getTypeNode(), beamId, beamInfo, superBeamInfo, fieldOfParticleValue, instanceCreationKind);
        }
    }

    private void enhanceAsParticle(@NotNull ClassFileToEnhance clazz,
                                   @NotNull BeamInfoField beamInfo,
                                   @NotNull BeamableParticleValueField fieldOfParticleValue,
                                   boolean isSuperClassBeamableParticle,
                                   @Nullable Method factoryMethod) throws FatalErrorException {
        logger.debug("Class '{}' will be enhanced as a beamable particle.", clazz.getClassNode().name);

        // add or check beamId method
        BeamIdMethodAdder.addBeamIdMethod(clazz, beamInfo);
        // find or check constructor
        clazz.getClassModifier().accept((write, firstVisitor) -> new ConstructorEnhancingVisitor(clazz, beamInfo, write));

        // Each generated member is added only if no member with the same signature exists. If one
        // already exists, it is left as it is and nothing is generated for that slot.
        if (factoryMethod != null) {
            ExtendedMethod readMethod = BeamCommons.valueReadMethod(clazz.getType(), BeamCommons.TYPE_BEAMABLE_PARTICLE_READER,
                    false);
            if (BeamReaderGenerator.isNoConflictingStaticMethod(readMethod, clazz)) {
                addReadMethod(clazz, readMethod, factoryMethod, beamInfo, fieldOfParticleValue);
            }
        } else if (BeamReaderGenerator.isNoConflictingConstructor(BeamCommons.METHOD_BEAMABLE_PARTICLE_READER_CONSTRUCTOR, clazz)) {
            addReaderConstructor(clazz, beamInfo, fieldOfParticleValue, isSuperClassBeamableParticle);
        }
        // write method
        final var writeMethod = BeamCommons.particleWriteMethod(clazz.getType());
        if (BeamWriterGenerator.hasNoConflictingMethod(writeMethod, clazz)) {
            addWriteMethod(writeMethod, clazz, fieldOfParticleValue, isSuperClassBeamableParticle);
        }
    }

    private void addReadMethod(@NotNull ClassFileToEnhance clazz, @NotNull ExtendedMethod readMethod,
                               @NotNull Method factoryMethod, @NotNull BeamInfoField beamInfo,
                               @NotNull BeamableParticleValueField fieldOfParticleValue) {
        final var argumentTypes = readMethod.getArgumentTypes();
        // fail if there is not exactly one argument
        assert argumentTypes.length == 1;

        // Generated body: read the value from the reader, call the factory, keep the new instance,
        // pass reader, instance and beam info to validate, then return the instance.
        var method = clazz.getClassModifier().newMethod(readMethod.getName(), readMethod.getReturnType())
                .setAccess(Opcodes.ACC_STATIC)
                .addParameter("beamableParticleReader", argumentTypes[0])
                .addExceptions(readMethod.getExceptionTypes())
                .build();

        // 1. get value from reader
        method.loadArg(0);
        final var beamableParticleReaderMethod = fieldOfParticleValue.getBeamableParticleReaderMethod();
        method.invokeInterface(BeamCommons.TYPE_BEAMABLE_PARTICLE_READER, beamableParticleReaderMethod);
        // The reader method yields a primitive, while a boxed field means the factory takes the
        // wrapper type. So boxing must happen before the call.
        if (fieldOfParticleValue.isBoxed())
            method.boxIfPrimitiveType(beamableParticleReaderMethod.getReturnType()); // primitives are boxed for the factory method call
        // 2. create particle and store reference for later verification.
        method.invokeStatic(clazz.getType(), factoryMethod);
        // The local is scoped to the method end label, so it remains valid across the validate
        // call and the final load.
        final var locVarParticle = method.newLocalVariable("newInstance", clazz.getType(),
                null, method.getMethodEndLabel());
        method.storeLocal(locVarParticle);
        // 3. validate
        method.loadArg(0);   // first argument
        method.loadLocal(locVarParticle);
        // Pushes the beam-info field as the third stack value, after the reader and the particle,
        // matching the argument order of validate.
        method.getStatic(beamInfo.getFieldOwnerType(), beamInfo.getField().name, Type.getType(beamInfo.getField().desc));
        method.invokeInterface(BeamCommons.TYPE_BEAMABLE_PARTICLE_READER, BeamCommons.METHOD_BEAMABLE_PARTICLE_READER_VALIDATE);
        // 4. return the particle
        method.loadLocal(locVarParticle);

        method.returnObject();
        method.endMethod();
    }

    private void addReaderConstructor(@NotNull ClassFileToEnhance clazz, @NotNull BeamInfoField beamInfo,
                                      @NotNull BeamableParticleValueField fieldOfParticleValue,
                                      boolean isSuperClassBeamableParticle) {
        final var argumentTypes = BeamCommons.METHOD_BEAMABLE_PARTICLE_READER_CONSTRUCTOR.getArgumentTypes();
        // fail if there is not exactly one argument
        assert argumentTypes.length == 1;

        // The constructor is protected and declares IOException, so reader failures propagate to
        // whoever builds the instance.
        var method = clazz.getClassModifier().newMethod(BeamCommons.METHOD_BEAMABLE_PARTICLE_READER_CONSTRUCTOR.getName(),
                BeamCommons.METHOD_BEAMABLE_PARTICLE_READER_CONSTRUCTOR.getReturnType())
                .setAccess(Opcodes.ACC_PROTECTED)
                .addParameter("reader", argumentTypes[0])
                .addExceptions(SuperJavaCommons.TYPE_IO_EXCEPTION)
                .build();

        // 1. super constructor
        method.loadThis();
        // Directly under BeamableParticle, the no-arg super constructor is used and this class
        // reads its own value. Otherwise the reader is passed up and no field is written here.
        if (isSuperClassBeamableParticle) {
            // requireNonNull fails with a NullPointerException if the class file has no superclass
            // name.
            method.invokeConstructor(Type.getObjectType(Objects.requireNonNull(clazz.getClassNode().superName)), SuperJavaCommons.SIMPLE_CONSTRUCTOR);
        } else {
            method.loadArg(0);
            // Passing the reader up makes the chain of generated constructors end at the class
            // directly under BeamableParticle, which is the only one that reads the value.
            method.invokeConstructor(Type.getObjectType(Objects.requireNonNull(clazz.getClassNode().superName)), BeamCommons.METHOD_BEAMABLE_PARTICLE_READER_CONSTRUCTOR);
        }
        // 2. read the value into the field
        if (isSuperClassBeamableParticle) {
            // this is pushed before the value so putField finds the receiver below the value on
            // the stack.
            method.loadThis();
            method.loadArg(0);
            final var beamableParticleReaderMethod = fieldOfParticleValue.getBeamableParticleReaderMethod();
            method.invokeInterface(BeamCommons.TYPE_BEAMABLE_PARTICLE_READER, beamableParticleReaderMethod);
            if (fieldOfParticleValue.isBoxed())
                method.boxIfPrimitiveType(beamableParticleReaderMethod.getReturnType()); // primitives are boxed for put field
            final FieldInfo fieldInfo = fieldOfParticleValue.getFieldNode().info();
            final var fieldType = ASMUtils.toType(fieldInfo.type);
            // The field is written on clazz's own type. This is valid only on this path, where
            // clazz is the class that declares the value field.
            method.putField(clazz.getType(), fieldInfo.name, fieldType);
        }
        // 3. validate
        method.loadArg(0);   // first argument
        // Validation runs after the super constructor and the field write, so the instance passed
        // to validate is fully initialized.
        method.loadThis();
        method.getStatic(beamInfo.getFieldOwnerType(), beamInfo.getField().name, Type.getType(beamInfo.getField().desc));
        method.invokeInterface(BeamCommons.TYPE_BEAMABLE_PARTICLE_READER, BeamCommons.METHOD_BEAMABLE_PARTICLE_READER_VALIDATE);
        method.returnVoid();
        method.endMethod();
    }

    private void addWriteMethod(@NotNull Method writeMethod, @NotNull ClassFileToEnhance clazz,
                                @NotNull BeamableParticleValueField fieldOfParticleValue,
                                boolean isSuperClassBeamableParticle) {
        final var argumentTypes = writeMethod.getArgumentTypes();
        // fail if there are not exactly two arguments
        assert argumentTypes.length == 2;

        // The method is static and protected and takes the instance first and the writer second.
        // Subclasses call it through the delegation branch below.
        var method = clazz.getClassModifier().newMethod(writeMethod.getName(), writeMethod.getReturnType())
                .setAccess(Opcodes.ACC_STATIC, Opcodes.ACC_PROTECTED)
                .addParameter("other", argumentTypes[0])
                .addParameter("writer", argumentTypes[1])
                .addExceptions(SuperJavaCommons.TYPE_IO_EXCEPTION)
                .build();

        if (isSuperClassBeamableParticle) {
            // The writer is loaded first so it sits below the field value on the stack as the
            // receiver of the interface call.
            method.loadArg(1);
            // 1. get field
            method.loadArg(0);
            final var fieldType = ASMUtils.toType(fieldOfParticleValue.getFieldNode().info().type);
            method.getField(clazz.getType(), fieldOfParticleValue.getFieldNode().info().name, fieldType);
            // Mirror of the read side: a boxed field is unboxed so the primitive writer method
            // receives the type it expects.
            if (fieldOfParticleValue.isBoxed())
                method.unboxIfPrimitiveType(fieldType);
            // 2. write value to writer
            method.invokeInterface(BeamCommons.TYPE_BEAMABLE_PARTICLE_WRITER,
                    fieldOfParticleValue.getBeamableParticleWriterMethod());
        } else {
            method.loadArg(0);  // first argument
            method.loadArg(1);  // second argument
            // Delegates to the superclass's static write method, whose descriptor is built for the
            // superclass type. Example: for C extends B extends BeamableParticle, C's method calls
            // B's, and B's writes the field.
            final var superType = Type.getObjectType(clazz.getClassNode().superName);
            method.invokeStatic(superType, BeamCommons.particleWriteMethod(superType));
        }
        // 3. return
        method.returnVoid();
        method.endMethod();
    }

}
