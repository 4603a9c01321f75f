/*
 * Describes a field that generated code sets up. It holds the field's ASM node, its type parsed
 * from the descriptor, and an optional callback that emits initializer instructions into a
 * NewMethod. There are three factories: one without an initializer, one that replays a fixed list
 * of instructions, and one that calls a generator method on the instance. That last factory first
 * checks that the generator's return type can be assigned to the field. Callers get the callback
 * from getApplyInitializerInstructions and supply the NewMethod to it.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.NewMethod;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public final class TransientField {
    @NotNull
    private final FieldNode fieldNode;

    @NotNull
    private final Type fieldType;

    @Nullable
    private final Consumer<NewMethod> initializer;

    private TransientField(
            @NotNull FieldNode fieldNode,
            @NotNull Type fieldType,
            @Nullable Consumer<NewMethod> initializer) {
        this.fieldNode = fieldNode;
        this.fieldType = fieldType;
        this.initializer = initializer;
    }

    @NotNull
    public static TransientField createWithoutInitializer(@NotNull FieldNode fieldNode) {
        return new TransientField(fieldNode, Type.getType(fieldNode.desc), null);
    }

    @NotNull
    public static TransientField createWithInitializer(@NotNull FieldNode fieldNode, @NotNull List<AbstractInsnNode> initializerInstructions) {
        return new TransientField(
                fieldNode,
                Type.getType(fieldNode.desc),
                m -> initializerInstructions.forEach(m::addInstruction));
    }

    @NotNull
    public static TransientField createWithTransientFinalValueGeneratorMethod(
            @NotNull FieldNode fieldNode,
            @NotNull MethodNode methodNode,
            @NotNull ClassFileToEnhance enhance) throws FatalErrorException {
        Type fieldType = Type.getType(fieldNode.desc);
        Method method = ASMUtils.toAsmMethod(methodNode);
        Type methodReturnType = method.getReturnType();

        // A return type that fails the check ends processing of the current class with a fatal
        // error that names the method and the field.
        if (!isAssignable(fieldType, methodReturnType, enhance)) {
            throw enhance.raiseFatalErrorOnCurrentClass(
                    String.format("In a beamable class the as '@%s' annotated method '%s'" +
                                    " must have an assignable return type to the field '%s'.",
                            "com.calnolio.base.scotty.TransientFinalValueGenerator",
                            ASMUtils.toDisplayableString(method),
                            fieldNode.name), null);
        }

        return new TransientField(fieldNode, fieldType, m -> {
            // Pushes this twice; invokeVirtual uses one as its receiver, so the method's result
            // ends up on the stack above the remaining this.
            m.loadThis();
            m.loadThis();
            m.invokeVirtual(enhance.getType(), method);

            if (ASMUtils.areCompatibleBoxables(fieldType, methodReturnType)) {
                m.boxIfPrimitiveType(methodReturnType);
                m.unboxIfPrimitiveType(methodReturnType);
            }
        });
    }

    @NotNull
    public FieldNode getFieldNode() {
        return fieldNode;
    }

    @NotNull
    public Type getFieldType() {
        return fieldType;
    }

    @NotNull
    public Optional<Consumer<NewMethod>> getApplyInitializerInstructions() {
        // Empty when the field was made with createWithoutInitializer.
        return Optional.ofNullable(initializer);
    }

    private static boolean isAssignable(
            @NotNull Type fieldType,
            @NotNull Type methodReturnType,
            @NotNull ClassFileToEnhance enhance) {

        // Assignable in three cases: the two types are equal, they form a compatible boxable pair,
        // or both are non-void reference types that InheritanceUtil.isAssignableFrom accepts by
        // class name. For example, a void return never reaches the inheritance check.
        return fieldType.equals(methodReturnType)
                || ASMUtils.areCompatibleBoxables(fieldType, methodReturnType)
                || (!fieldType.getClassName().equals("void")
                && !methodReturnType.getClassName().equals("void")
                && !ASMUtils.isPrimitiveType(fieldType)
                && !ASMUtils.isPrimitiveType(methodReturnType)
                && InheritanceUtil
                .getInstance(enhance)
                .isAssignableFrom(methodReturnType.getClassName(), fieldType.getClassName()));
    }
}
