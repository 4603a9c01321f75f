/*
 * Adds a public, no-argument beamId() method to a class being enhanced. The generated body reads
 * the static beam-info field described by the given BeamInfoField and returns the result of
 * calling its beam-id method. Nothing is added if the class state marks the method as already
 * generated or as excluded. A fatal error is raised if the class already declares a method with
 * the same name and descriptor. Only classes that isConcreteClass accepts get the method.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamInfoField;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.FatalErrorException;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.MethodNode;

final class BeamIdMethodAdder {

    private BeamIdMethodAdder() {
    }

    /**
     * Matched by name and descriptor, both against the class state and against the class's
     * existing methods, so an overload of beamId with parameters is not treated as a clash.
     */
    private static final Method beamIdMethod = new Method("beamId", BeamCommons.TYPE_BEAM_ID, new Type[0]);

    static void addBeamIdMethod(@NotNull ClassFileToEnhance clazz, @NotNull BeamInfoField beamInfo) throws FatalErrorException {
        if (clazz.getSuperJavaClassState().isMethodOriginallyGenerated(beamIdMethod)) {
            return;
        }
        if (clazz.getSuperJavaClassState().isMethodExcluded(beamIdMethod)) {
            return;
        }
        // Reached only after both state checks failed, so any method matching here was not
        // produced by the tool and is not excluded.
        if (clazz.getClassNode().methods.stream().anyMatch(BeamIdMethodAdder::isBeamIdMethod)) {
            // a manually written beamId() must be annotated with @NoSuperJava
            throw clazz.raiseFatalErrorOnCurrentClass(String.format("Method beamId() was manually overridden but is not " +
                    "annotated with @%s.", "com.calnolio.base.superjava.NoSuperJava"), null);
        }

        if (isConcreteClass(clazz)) {
            var method = clazz.getClassModifier()
                    .newMethod(beamIdMethod.getName(), beamIdMethod.getReturnType())
                    .setAccess(Opcodes.ACC_PUBLIC)
                    .build();
            // Together with the next two calls this gives a body equivalent to "return
            // FIELD.beamId();". The static field is read from beamInfo's owner type, which need
            // not be clazz itself.
            method.getStatic(beamInfo.getFieldOwnerType(), beamInfo.getField().name, BeamCommons.TYPE_BEAM_INFO);
            method.invokeVirtual(BeamCommons.TYPE_BEAM_INFO, BeamCommons.METHOD_BEAM_INFO_BEAM_ID);
            method.returnObject();
            method.endMethod();
        }
    }

    private static boolean isBeamIdMethod(@NotNull MethodNode node) {
        return node.name.equals(beamIdMethod.getName()) && node.desc.equals(beamIdMethod.getDescriptor());
    }

    private static boolean isConcreteClass(@NotNull ClassFileToEnhance clazz) {
        var classNode = clazz.getClassNode();
        // An enum type gets the method even when it is ACC_ABSTRACT, as it is when constants have
        // bodies. An enum class whose superclass is itself an enum class is skipped.
        if ((classNode.access & Opcodes.ACC_ENUM) != 0)
            return (clazz.getSuperClassNode().access & Opcodes.ACC_ENUM) == 0;
        return (classNode.access & Opcodes.ACC_ABSTRACT) == 0;
    }
}
