/*
 * Works out the vendor and class ids of a BeamInfo field by reading the bytecode of the field's
 * owner class, without running it. It finds the one PUTSTATIC that sets the field in the static
 * initializer and runs ASM's source-value analysis over that initializer. From the stored value it
 * walks back through chained BeamInfo/BeamInfoBuilder instance calls to the static factory call
 * that started the chain. That call's int arguments are then read as literals or compile-time
 * constant fields. Each unsupported shape ends in a fatal diagnostic, located at the owner type,
 * built by the shared ErrorReporter.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamInfoField;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.InvalidClassFileException;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;
import org.objectweb.asm.util.Printer;

/**
 * Holds no state; the frame map built in resolveBeamId is passed to each tracing helper instead of
 * being kept in a field.
 */
final class BeamIdResolver {

    private BeamIdResolver() {
    }

    /**
     * The checks run in a fixed order: the store must be unique before frames are analysed, and
     * the traced call must be a method call before the two factory matchers cast it.
     */
    @NotNull
    static BeamId resolveBeamId(@NotNull ClassFileToValidate compilationUnit, @NotNull BeamInfoField beamInfoField) throws FatalErrorException {
        ClassNode sourceFileClassNode = compilationUnit.getFileLoader().getClass(beamInfoField.getFieldOwnerType().getInternalName());
        ErrorReporter errorReporter = new ErrorReporter(compilationUnit, ASMUtils.toFullyQualifiedName(sourceFileClassNode.name));

        // A class without a static initializer yields null here, which gives an empty assignment
        // list below and so the "misses initialization" error.
        MethodNode clInit = sourceFileClassNode.methods.stream()
                .filter(ASMUtils::isClassInitializationMethod)
                .findAny()
                .orElse(null);

        // All three of name, descriptor and owner must match, so a store to a same-named field of
        // another class, or one with a different type, is not counted.
        List<FieldInsnNode> assignments = (clInit == null ? List.<FieldInsnNode>of() : instructionStream(clInit.instructions)
                .filter(FieldInsnNode.class::isInstance)
                .map(FieldInsnNode.class::cast)
                .filter(node -> node.getOpcode() == Opcodes.PUTSTATIC)
                .filter(node -> node.name.equals(beamInfoField.getField().name))
                .filter(node -> node.desc.equals(beamInfoField.getField().desc))
                .filter(node -> node.owner.equals(beamInfoField.getFieldOwnerType().getInternalName()))
                .collect(Collectors.toList()));

        if (assignments.isEmpty()) {
            throw errorReporter.fatalError(String.format("Cannot find BeamId: %s misses initialization", beamInfoField.getField().name));
        }

        // Any second store is rejected, even one on a branch that never runs, e.g. a field
        // assigned in both arms of an if.
        if (assignments.size() != 1) {
            throw errorReporter.fatalError(String.format("Cannot find BeamId: %s is initialized multiple times", beamInfoField.getField().name));
        }

        var assignment = assignments.get(0);
        // clInit is non-null here, because a non-empty assignment list can only come from a
        // present initializer.
        var frames = analyzeFrames(sourceFileClassNode, clInit);
        // Each frame holds the state before its instruction runs, so position -1 at the PUTSTATIC
        // is the value about to be stored.
        var call = traceToMethodCall(getStackValue(assignment, -1, frames), frames, errorReporter, beamInfoField);

        // Reached when the trace stops at a non-call producer, such as a load of a local or of
        // another static field.
        if (!(call instanceof MethodInsnNode)) {
            throw errorReporter.fatalError(String.format("Cannot find BeamId: Unsupported operation %s in initialization of %s.\n" +
                            "Only methods of %s and %s are allowed to be used to initialize the field.",
                    Printer.OPCODES[call.getOpcode()], beamInfoField.getField().name,
                    "com.calnolio.base.scotty.BeamInfo",
                    "com.calnolio.base.scotty.BeamInfoBuilder"));
        }

        // These variants are matched with only one int read, the top stack entry, and the vendor
        // is fixed at 779.
        if (isBeamInfoOfLCall((MethodInsnNode) call)) {
            int classId = resolveIntConstant("classId", getStackValue(call, -1, frames), compilationUnit, errorReporter, beamInfoField);
            return BeamId.create(779, classId);
        }

        // The last two arguments give vendor then class: if they are 5 and 12, the stack before
        // the call ends [..., 5, 12], so -2 gives 5 and -1 gives 12.
        if (isBeamInfoOfCall((MethodInsnNode) call)) {
            int vendorId = resolveIntConstant("vendorId", getStackValue(call, -2, frames), compilationUnit, errorReporter, beamInfoField);
            int classId = resolveIntConstant("classId", getStackValue(call, -1, frames), compilationUnit, errorReporter, beamInfoField);
            return BeamId.create(vendorId, classId);
        }

        // Reached for any static or chain call that matches neither factory group, for example a
        // static helper in the user's own class.
        throw errorReporter.fatalError(String.format("Cannot find BeamId: Unsupported method call to %s in initialization of %s.\n" +
                        "Only methods of %s and %s are allowed to be used to initialize the field.",
                ASMUtils.toDisplayableString((MethodInsnNode) call), beamInfoField.getField().name,
                "com.calnolio.base.scotty.BeamInfo",
                "com.calnolio.base.scotty.BeamInfoBuilder"));
    }

    @NotNull
    private static Stream<AbstractInsnNode> instructionStream(@NotNull InsnList instructions) {
        // The stream is sequential and keeps the InsnList order, which the PUTSTATIC filter relies
        // on only for its result order.
        return StreamSupport.stream(Spliterators.spliterator(instructions.iterator(), instructions.size(), Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.ORDERED), false);
    }

    @NotNull
    private static Map<AbstractInsnNode, Frame<SourceValue>> analyzeFrames(@NotNull ClassNode sourceFileClassNode, @NotNull MethodNode methodNode) {
        try {
            Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter()).analyze(sourceFileClassNode.name, methodNode);

            AbstractInsnNode[] insns = methodNode.instructions.toArray();
            Map<AbstractInsnNode, Frame<SourceValue>> map = new HashMap<>();

            for (int i = 0; i < insns.length; ++i) {
                if (i < frames.length) {
                    map.put(insns[i], frames[i]);
                }
            }

            return map;
        } catch (AnalyzerException exception) {
            // Analysis failure is rethrown unchecked, since this method declares no checked
            // exceptions.
            throw new InvalidClassFileException(sourceFileClassNode, exception.getMessage(), exception);
        }
    }

    @NotNull
    private static SourceValue getStackValue(@NotNull AbstractInsnNode instruction, int pos, @NotNull Map<AbstractInsnNode, Frame<SourceValue>> frames) {
        assert pos < 0 : "pos is indexed from the end of the stack";
        Frame<SourceValue> frame = frames.get(instruction);
        return frame.getStack(frame.getStackSize() + pos);
    }

    @NotNull
    private static AbstractInsnNode traceToMethodCall(@NotNull SourceValue sourceValue, @NotNull Map<AbstractInsnNode, Frame<SourceValue>> frames, @NotNull ErrorReporter errorReporter, @NotNull BeamInfoField beamInfoField) throws FatalErrorException {
        while (true) {
            // A SourceValue lists every instruction that may have produced it; more than one means
            // paths merged, e.g. from a conditional expression, and the origin is ambiguous.
            if (sourceValue.insns.size() != 1) {
                throw errorReporter.fatalError(String.format("Cannot find BeamId: Unsupported jump in initialization of %s.\n" +
                                "Only methods of %s and %s are allowed to be used to initialize the field.",
                        beamInfoField.getField().name,
                        "com.calnolio.base.scotty.BeamInfo",
                        "com.calnolio.base.scotty.BeamInfoBuilder"));
            }

            var insn = sourceValue.insns.iterator().next();
            if (!(insn instanceof MethodInsnNode)) {
                return insn;
            }

            var methodInsn = (MethodInsnNode) insn;
            // Static calls, including the factories, end the walk here and are returned.
            if (!(methodInsn.getOpcode() == Opcodes.INVOKEVIRTUAL || methodInsn.getOpcode() == Opcodes.INVOKEINTERFACE)) {
                return methodInsn;
            }

            // Calls on other owners, even ones returning a BeamInfo, end the walk and are judged
            // by the caller.
            if (!(methodInsn.owner.equals(BeamCommons.TYPE_BEAM_INFO.getInternalName()) || methodInsn.owner.equals(BeamCommons.TYPE_BEAM_INFO_BUILDER.getInternalName()))) {
                return methodInsn;
            }

            if (!(Type.getReturnType(methodInsn.desc).equals(BeamCommons.TYPE_BEAM_INFO) || Type.getReturnType(methodInsn.desc).equals(BeamCommons.TYPE_BEAM_INFO_BUILDER))) {
                return methodInsn;
            }

            // follow the receiver of the builder call back through the chain
            var argumentCount = Type.getArgumentTypes(methodInsn.desc).length;
            // The receiver sits below the arguments: for a call with two arguments the stack ends
            // [..., receiver, a1, a2], so the receiver is at -1 - 2 = -3.
            sourceValue = getStackValue(methodInsn, -1 - argumentCount, frames);
        }
    }

    /**
     * Matches the static factories on BeamInfo that take an explicit vendor id; name and full
     * descriptor must both match, so an overload with another signature is not accepted.
     */
    private static boolean isBeamInfoOfCall(@NotNull MethodInsnNode methodInsnNode) {
        if (methodInsnNode.getOpcode() != Opcodes.INVOKESTATIC)
            return false;

        if (!methodInsnNode.owner.equals(BeamCommons.TYPE_BEAM_INFO.getInternalName()))
            return false;

        if (((methodInsnNode.name.equals(BeamCommons.METHOD_BEAM_INFO_OF.getName()) && methodInsnNode.desc.equals(BeamCommons.METHOD_BEAM_INFO_OF.getDescriptor())) ||
                (methodInsnNode.name.equals(BeamCommons.METHOD_BEAM_INFO_OF_ABSTRACT.getName()) && methodInsnNode.desc.equals(BeamCommons.METHOD_BEAM_INFO_OF_ABSTRACT.getDescriptor())) ||
                (methodInsnNode.name.equals(BeamCommons.METHOD_BEAM_INFO_OF_ENUM.getName()) && methodInsnNode.desc.equals(BeamCommons.METHOD_BEAM_INFO_OF_ENUM.getDescriptor())) ||
                (methodInsnNode.name.equals(BeamCommons.METHOD_BEAM_INFO_OF_PARTICLE.getName()) && methodInsnNode.desc.equals(BeamCommons.METHOD_BEAM_INFO_OF_PARTICLE.getDescriptor())))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as isBeamInfoOfCall, but for the variants resolved with only a class id argument.
     */
    private static boolean isBeamInfoOfLCall(@NotNull MethodInsnNode methodInsnNode) {
        if (methodInsnNode.getOpcode() != Opcodes.INVOKESTATIC)
            return false;

        if (!methodInsnNode.owner.equals(BeamCommons.TYPE_BEAM_INFO.getInternalName()))
            return false;

        if (((methodInsnNode.name.equals(BeamCommons.METHOD_BEAM_INFO_OF_L.getName()) && methodInsnNode.desc.equals(BeamCommons.METHOD_BEAM_INFO_OF_L.getDescriptor())) ||
                (methodInsnNode.name.equals(BeamCommons.METHOD_BEAM_INFO_OF_ABSTRACT_L.getName()) && methodInsnNode.desc.equals(BeamCommons.METHOD_BEAM_INFO_OF_ABSTRACT_L.getDescriptor())) ||
                (methodInsnNode.name.equals(BeamCommons.METHOD_BEAM_INFO_OF_ENUM_L.getName()) && methodInsnNode.desc.equals(BeamCommons.METHOD_BEAM_INFO_OF_ENUM_L.getDescriptor())) ||
                (methodInsnNode.name.equals(BeamCommons.METHOD_BEAM_INFO_OF_PARTICLE_L.getName()) && methodInsnNode.desc.equals(BeamCommons.METHOD_BEAM_INFO_OF_PARTICLE_L.getDescriptor())))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts ICONST_M1 to ICONST_5, BIPUSH, SIPUSH, LDC, and reads of fields that carry a
     * constant value; any other producer, or one that merges several paths, gives a fatal error
     * naming what.
     */
    private static int resolveIntConstant(@NotNull String what, @NotNull SourceValue sourceValue, @NotNull ClassFileToValidate compilationUnit, @NotNull ErrorReporter errorReporter, @NotNull BeamInfoField beamInfoField) throws FatalErrorException {
        if (sourceValue.insns.size() != 1) {
            throw errorReporter.fatalError(String.format("Cannot resolve %s: Unsupported jump in initialization of %s.\n" +
                            "Only literals and constants can be used as %s.",
                    what, beamInfoField.getField().name, what));
        }

        var insn = sourceValue.insns.iterator().next();
        if (insn instanceof org.objectweb.asm.tree.InsnNode) {
            // Any other zero-operand opcode falls through to the error choice below.
            switch (insn.getOpcode()) {
                case Opcodes.ICONST_M1:
                    return -1;
                case Opcodes.ICONST_0:
                    return 0;
                case Opcodes.ICONST_1:
                    return 1;
                case Opcodes.ICONST_2:
                    return 2;
                case Opcodes.ICONST_3:
                    return 3;
                case Opcodes.ICONST_4:
                    return 4;
                case Opcodes.ICONST_5:
                    return 5;
                default:
                    // not a constant
            }
        } else if (insn instanceof org.objectweb.asm.tree.IntInsnNode && (insn.getOpcode() == Opcodes.BIPUSH || insn.getOpcode() == Opcodes.SIPUSH)) {
            // BIPUSH covers -128 to 127 and SIPUSH -32768 to 32767; the operand is the value
            // itself.
            return ((IntInsnNode) insn).operand;
        } else if (insn instanceof org.objectweb.asm.tree.LdcInsnNode) {
            // Larger ints, e.g. 100000, are pushed with LDC and stored in cst.
            return (Integer) ((LdcInsnNode) insn).cst;
        } else if (insn instanceof org.objectweb.asm.tree.FieldInsnNode) {
            FieldInsnNode node = (FieldInsnNode) insn;

            // The field is looked up only among the fields declared in the owner class named by
            // the instruction.
            var field = compilationUnit.getFileLoader().getClass(node.owner).fields.stream()
                    .filter(fieldNode -> fieldNode.name.equals(node.name))
                    .filter(fieldNode -> fieldNode.desc.equals(node.desc))
                    .findAny()
                    .orElse(null);
            // value is set only for fields with a ConstantValue attribute, such as static final
            // int X = 42, which gives 42; a static final set inside a static initializer has no
            // value and goes on to the error below.
            if (field != null && field.value != null)
                return (Integer) field.value;
        }

        // The error text is chosen by the producer's kind so the message can name the offending
        // field, method or opcode.
        if (insn instanceof org.objectweb.asm.tree.FieldInsnNode) {
            throw errorReporter.fatalError(String.format("Cannot resolve %s in %s: Value of %s is not a compile-time constant.\n" +
                            "Only literals and constants can be used to specify the %s.",
                    what, beamInfoField.getField().name, ASMUtils.toDisplayableString((FieldInsnNode) insn), what));
        } else if (insn instanceof org.objectweb.asm.tree.MethodInsnNode) {
            throw errorReporter.fatalError(String.format("Cannot resolve %s in %s: Unsupported method call to %s.\n" +
                            "Only literals and constants can be used to specify the %s.",
                    what, beamInfoField.getField().name, ASMUtils.toDisplayableString((MethodInsnNode) insn), what));
        } else {
            throw errorReporter.fatalError(String.format("Cannot resolve %s in %s: Unsupported operation %s.\n" +
                            "Only literals and constants can be used to specify the %s.",
                    what, beamInfoField.getField().name, Printer.OPCODES[insn.getOpcode()], what));
        }
    }

    /**
     * Binds the compilation unit and the dotted owner-class name so every diagnostic points at the
     * class being checked.
     */
    private static final class ErrorReporter {
        private final ClassFileToValidate compilationUnit;
        private final String containingType;

        private ErrorReporter(@NotNull ClassFileToValidate compilationUnit, @NotNull String containingType) {
            this.compilationUnit = compilationUnit;
            this.containingType = containingType;
        }

        @NotNull
        private FatalErrorException fatalError(@NotNull String message) {
            // Returns the exception rather than throwing it, so callers write throw
            // errorReporter.fatalError(...) and the compiler sees that path end.
            return compilationUnit.raiseFatalErrorDiagnostic(DefaultDiagnostic.error(message).setLocation(containingType).build());
        }
    }
}
