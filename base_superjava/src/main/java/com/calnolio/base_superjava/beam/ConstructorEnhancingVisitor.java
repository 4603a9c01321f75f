/*
 * Rewrites constructor bytecode so that each eligible constructor passes the new instance to
 * validate on a static BeamInfo field before returning. visitMethod wraps only constructors that
 * the class state does not mark as excluded, originally enhanced or originally generated; all
 * other methods pass through unchanged. The wrapper sees annotations, instructions and the end of
 * the method in the order ASM visits them. A SafeConstructor annotation turns injection off. An
 * explicit validate call is reported as an error and also stops injection. A constructor with no
 * void return is reported when the method ends.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamInfoField;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.Diagnostic;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

final class ConstructorEnhancingVisitor extends ClassVisitor
{
    private final ClassFileToEnhance enhancer;
    private final BeamInfoField beamInfoField;

    /**
     * Creates a visitor that appends a call to the beam info validate method at the end of each constructor and
     * reports errors through the class file to enhance.
     *
     * @param fileToEnhance The compile unit to enhance that can signal errors.
     * @param beamInfoField The beam info field used at the end of the enhanced constructor to call the validate method on.
     * @param cv The underlying class visitor to which the visitor is applied to.
     */
    ConstructorEnhancingVisitor(@NotNull ClassFileToEnhance fileToEnhance, @NotNull BeamInfoField beamInfoField, @NotNull ClassVisitor cv)
    {
        super(Opcodes.ASM7, cv);
        this.enhancer = fileToEnhance;
        this.beamInfoField = beamInfoField;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
    {
        // Key used to query and update the class state for this exact constructor overload.
        Method method = new Method(name, descriptor);
        boolean isConstructor = name.equals("<init>");
        if (isConstructor && !this.enhancer.getSuperJavaClassState().isMethodExcluded(method) &&
                    !this.enhancer.getSuperJavaClassState().isMethodOriginallyEnhanced(method) &&
                    !this.enhancer.getSuperJavaClassState().isMethodOriginallyGenerated(method))
        {
            // The wrapper delegates to the next visitor, so every instruction it does not add is
            // passed on unchanged.
            return new MethodVisitor(Opcodes.ASM7, super.visitMethod(access, name, descriptor, signature, exceptions))
            {
                // These flags are per wrapped constructor. ASM visits annotations before code, so
                // hasSafeConstructorAnnotation is settled before any instruction arrives.
                private boolean hasSafeConstructorAnnotation;
                private boolean beamInfoValidated;
                private boolean returnInjected;

                @Override
                public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible)
                {
                    // Once a matching annotation is seen, later annotations cannot reset the flag.
                    if (!hasSafeConstructorAnnotation)
                    {
                        hasSafeConstructorAnnotation = annotationDesc.equals(BeamCommons.TYPE_SAFE_CONSTRUCTOR.getDescriptor());
                    }

                    return super.visitAnnotation(annotationDesc, visible);
                }

                @Override
                public void visitMethodInsn(int opCode, String owner, String name, String desc, boolean isInterface)
                {
                    // Only an exact INVOKEVIRTUAL of BeamInfo validate with the expected
                    // descriptor matches. The call is still written through below.
                    if (!hasSafeConstructorAnnotation && Opcodes.INVOKEVIRTUAL == opCode &&
                                BeamCommons.TYPE_BEAM_INFO.getInternalName().equals(owner) &&
                                BeamCommons.METHOD_BEAM_INFO_VALIDATE.getName().equals(name) && BeamCommons.METHOD_BEAM_INFO_VALIDATE.getDescriptor().equals(desc))
                    {
                        ConstructorEnhancingVisitor.this.enhancer.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
                                    "Call to %s#validate(%s) is not allowed in a constructor, which is not annotated with one of the following annotations: " +
                                            "'%s', '%s' or '%s'.",
                                    "com.calnolio.base.scotty.BeamInfo", "com.calnolio.base.scotty.Beamable", "com.calnolio.base.superjava.NoSuperJava",
                                    "com.calnolio.base.superjava.EnhancedBySuperJava", "com.calnolio.base.scotty.SafeConstructor"), null);
                        // Stops the automatic call from being added as well, so validate is not
                        // emitted twice; the error remains.
                        this.beamInfoValidated = true;
                    }

                    super.visitMethodInsn(opCode, owner, name, desc, isInterface);
                }

                @Override
                public void visitInsn(int opCode)
                {
                    // Only the void RETURN opcode is matched. Every such RETURN gets the call, so
                    // a constructor with two return paths gets two injected calls.
                    if (!this.beamInfoValidated && opCode == Opcodes.RETURN && !this.hasSafeConstructorAnnotation)
                    {
                        // Pushes the static BeamInfo field and then this, which become the
                        // receiver and the argument of validate.
                        this.visitFieldInsn(Opcodes.GETSTATIC, ConstructorEnhancingVisitor.this.beamInfoField.getFieldOwnerType().getInternalName(),
                                ConstructorEnhancingVisitor.this.beamInfoField.getField().name, ConstructorEnhancingVisitor.this.beamInfoField.getField().desc);
                        this.visitVarInsn(Opcodes.ALOAD, 0);
                        // Sent through super rather than this, so the check in visitMethodInsn
                        // above does not treat the injected call as a user call and flag it.
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, BeamCommons.TYPE_BEAM_INFO.getInternalName(),
                                BeamCommons.METHOD_BEAM_INFO_VALIDATE.getName(), BeamCommons.METHOD_BEAM_INFO_VALIDATE.getDescriptor(), false);

                        // Marks this constructor as enhanced in the shared class state.
                        ConstructorEnhancingVisitor.this.enhancer.getSuperJavaClassState().markMethodAsEnhanced(method);

                        this.returnInjected = true;
                    }

                    super.visitInsn(opCode);
                }

                @Override
                public void visitEnd()
                {
                    // No RETURN was seen, as in a constructor that always throws, so no validate
                    // call could be added.
                    if (!this.beamInfoValidated && !this.hasSafeConstructorAnnotation && !this.returnInjected)
                    {
                        ConstructorEnhancingVisitor.this.enhancer.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
                                "Can't find return statement in existing constructor with descriptor (%s). If the execution of this constructor is terminated " +
                                        "with an exception, the constructor must be annotated with '%s' or '%s'.",
                                descriptor, "com.calnolio.base.scotty.SafeConstructor", "com.calnolio.base.superjava.NoSuperJava"), null);
                    }

                    super.visitEnd();
                }
            };
        }

        return super.visitMethod(access, name, descriptor, signature, exceptions);
    }
}
