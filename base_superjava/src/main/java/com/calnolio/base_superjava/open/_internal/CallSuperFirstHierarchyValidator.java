package com.calnolio.base_superjava.open._internal;

import static org.objectweb.asm.Opcodes.*;

import com.calnolio.base_superjava.open.OpenComponent;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.MethodContext;
import com.calnolio.compile_superjava.component.MethodHierarchyValidator;
import com.calnolio.compile_superjava.component.SuperJavaClassState;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Verifies that methods overriding a method annotated with {@code @Open(callSuperFirst = true)}
 * call their super method as a first statement, with all their parameters in the same order
 * as arguments.
 */
public final class CallSuperFirstHierarchyValidator
		extends CallSuperFirstSupport
		implements MethodHierarchyValidator {

	@Override public @NotNull String getId() {
		return OpenComponent.CALL_SUPER_FIRST_VALIDATOR_ID;
	}

	@Override public boolean shouldValidateMethodHierarchyOfClass(@NotNull ClassFileToValidate classFileToValidate) {
		SuperJavaClassState superJavaClassState = classFileToValidate.getSuperJavaClassState();
		return !(superJavaClassState.isClassExcluded()
				|| superJavaClassState.isClassOriginallyEnhanced()
				|| superJavaClassState.isClassOriginallyGenerated());
	}

	/**
	 * Called per pair of overriding sub method and overridden super method. It acts only when the
	 * super method is marked callSuperFirst and the sub method has a body.
	 */
	@Override public void validateMethodHierarchy(
			@NotNull MethodContext methodContextSub,
			@NotNull MethodContext methodContextSuper,
			@NotNull List<String> temporaryValues
	) throws FatalErrorException {
		// static methods are not checked
		if (ASMUtils.isStatic(methodContextSub.getAsmMethodNode().access)) {
			return;
		}
		// abstract methods have no body to check
		if (ASMUtils.isAbstract(methodContextSub.getAsmMethodNode().access)) {
			return;
		}
		// excluded subclass methods are not checked at all
		if (methodContextSub.getOwnerSuperJavaClassState().isMethodExcluded(ASMUtils.toAsmMethod(methodContextSub.getAsmMethodNode()))) {
			return;
		}
		if (!isCallSuperFirst(methodContextSuper.getAsmMethodNode())) {
			return;
		}


		Frame<BasicValue>[] frames = methodContextSub.getFrames();

		// search for the super method call
		InsnList instructions = methodContextSub.getAsmMethodNode().instructions;
		// Returning inside the loop means success or an already reported argument error. A break
		// falls through to the general diagnostic below.
		for (int i = 0; i < instructions.size(); i++) {
			AbstractInsnNode abstractInsnNode = instructions.get(i);
			// skip meta-instructions which have opcode -1
			if (abstractInsnNode instanceof LineNumberNode || abstractInsnNode instanceof LabelNode) {
				continue;
			}

			// a super call is an INVOKESPECIAL, and it passes only if isSuperCallTo matches owner,
			// name and descriptor; an INVOKEVIRTUAL of the same method calls it on another object
			if (abstractInsnNode.getOpcode() == INVOKESPECIAL) {
				// check the invocation
				MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;

				if (isSuperCallTo(methodInsnNode, methodContextSub, methodContextSuper)) {
					boolean allArgumentsForwarded = argumentsForwarded(
							ASMUtils.getMethodCallArguments(instructions, i, methodContextSub.getFrames()),
							methodContextSub,
							methodContextSuper);

					if (allArgumentsForwarded) {
						if (isSafeCallSite(methodInsnNode, i, frames)) {
							// call to super method is followed by an allowed context and all parameters are forwarded, all fine
							return;
						} else {
							// the super call is used in a context that is not allowed
							break;
						}
					} else {
						// a diagnostic was already raised for each parameter that was not forwarded
						assert methodContextSub.hasErrorDiagnostics();
						return;
					}
				}
			}

			// Runs after the call check, so a super call that itself ends the first statement is
			// examined before the loop stops.
			if (isStackClearAt(i, frames)) {
				// a statement ended before the super call, so the super call is not the first statement
				break;
			} else {
				// still inside the first statement
				continue;
			}
		}


		// the super call is missing or not the first statement
		methodContextSub.raiseDiagnosticOnOwnerClass(Diagnostic.Kind.ERROR, String.format(
				"The method '%s' overrides a with '@%s(%s = true)' annotated method and must therefore call its super method as a first statement," +
						" with all its parameters as arguments.\n" +
						"It is allowed to use the returned value of the super method call as the right-hand side of an assignment if the" +
						" left-hand side does not contain any method calls; or as the value in a return statement.",
				ASMUtils.toDisplayableString(methodContextSub.getAsmMethodNode()),
				"com.calnolio.base.superjava.Open", "callSuperFirst"),
				null);
	}

	/**
	 * Returns true if the method call is to the same method in the super class.
	 */
	private boolean isSuperCallTo(
			@NotNull MethodInsnNode methodInsnNode,
			@NotNull MethodContext methodContextSub,
			@NotNull MethodContext methodContextSuper
	) {
		// The owner must be the direct superclass name. A call whose owner is a farther ancestor
		// or an interface does not count.
		return methodInsnNode.owner.equals(methodContextSub.getOwnerClassNode().superName)
				&& methodInsnNode.name.equals(methodContextSuper.getAsmMethodNode().name)
				&& methodInsnNode.desc.equals(methodContextSuper.getAsmMethodNode().desc);
	}

	/**
	 * Accepted if the stack is empty right after the call, or if the very next node consumes the
	 * result and leaves the stack empty. Example: x = super.m(a) compiles to INVOKESPECIAL then
	 * ISTORE, and the frame after ISTORE is empty.
	 */
	private boolean isSafeCallSite(@NotNull MethodInsnNode methodInsnNode, int insnIndex, @NotNull Frame<BasicValue>[] frames) {
		if (isStackClearAt(insnIndex, frames)) {
			// safe call site
			return true;
		}

		AbstractInsnNode nextInstruction = methodInsnNode.getNext();
		if (nextInstruction == null) {
			// no more instructions
			return false;
		}

		// the result may only be stored, returned or popped
		int nextOpcode = nextInstruction.getOpcode();
		// ISTORE..SASTORE covers local and array stores, and IRETURN..ARETURN the value returns. A
		// void super call leaves the stack empty and was already accepted above.
		boolean safeNextInstruction =
				((nextOpcode >= ISTORE) && (nextOpcode <= SASTORE))
				|| ((nextOpcode >= IRETURN) && (nextOpcode <= ARETURN))
				|| (nextOpcode == PUTFIELD)
				|| (nextOpcode == PUTSTATIC)
				|| (nextOpcode == POP)
				|| (nextOpcode == POP2);
		if (!safeNextInstruction) {
			return false;
		}

		// the stack must be empty after the next instruction
		if (!isStackClearAt(insnIndex + 1, frames)) {
			return false;
		}

		// allowed instruction kinds and followed by an empty stack
		return true;
	}

	/**
	 * Tests if the stack is empty after the instruction at the given index, i.e. if the frame
	 * following it is missing or has an empty stack.
	 */
	private boolean isStackClearAt(int startIdxExclusive, @NotNull Frame<BasicValue>[] frames) {
		// frames[i + 1] holds the state after instruction i. With 5 frames, index 4 is the last
		// and counts as clear, and index 0 is never clear.
		boolean isLastInstruction = (startIdxExclusive + 1) >= frames.length;

		// never at the first instruction; at the last instruction there is no following frame
		return startIdxExclusive > 0 && (isLastInstruction ||
				// a `null` frame belongs to unreachable code
				(frames[startIdxExclusive + 1] == null || frames[startIdxExclusive + 1].getStackSize() == 0)
		);
	}

	/**
	 * Checks if the argument instructions of the super method call each just load the parameter at the same
	 * position, i.e. `aload 1, iload 2, ...`.
	 * A diagnostic is raised for each argument that does not.
	 */
	private boolean argumentsForwarded(
			@NotNull List<List<AbstractInsnNode>> argumentValuesInstructions,
			@NotNull MethodContext methodContextSub,
			@NotNull MethodContext methodContextSuper
	) {
		// Counted from the sub method's descriptor. The matched super call has the same
		// descriptor, so both sides have the same arity.
		Type[] argTypes = Type.getType(methodContextSub.getAsmMethodNode().desc).getArgumentTypes();
		int argCount = argTypes.length;
		assert argumentValuesInstructions.size() == argCount;

		// if the method has no parameters -> nothing to do -> perfectly fine
		if (argCount == 0) {
			return true;
		}

		// Keeps looping after a mismatch so every wrong argument gets its own diagnostic.
		boolean forwarded = true;
		// local variable 0 holds `this`, so parameters start at 1; long and double take two slots
		for (int i = 0, slot = 1; i < argCount; slot += argTypes[i++].getSize()) {
			List<AbstractInsnNode> argInstructions = argumentValuesInstructions.get(i);
			if (!isParameterLoad(slot, argInstructions)) {
				forwarded = false;

				methodContextSub.raiseDiagnosticOnOwnerClass(Diagnostic.Kind.ERROR, String.format(
						"The method '%s', which overrides a with '@%s(%s = true)' annotated method," +
								" must pass its %d. parameter to the %d. argument of the super method call 'super.%s'.",
						ASMUtils.toDisplayableString(methodContextSub.getAsmMethodNode()),
						"com.calnolio.base.superjava.Open", "callSuperFirst",
						i + 1, i + 1,
						ASMUtils.toDisplayableString(methodContextSuper.getAsmMethodNode())),
						null);
			}
		}
		return forwarded;
	}

	/**
	 * Returns whether the argument is a single load of the parameter in the given local variable slot.
	 */
	private boolean isParameterLoad(int slot, @NotNull List<AbstractInsnNode> argInstructions) {
		// Example: for foo(String s, int n) the expected arguments are ALOAD 1 then ILOAD 2.
		// Passing n + 1 takes several instructions and fails. ILOAD..ALOAD spans the five typed
		// loads.
		if (argInstructions.size() == 1) {
			AbstractInsnNode instructionNode = argInstructions.get(0);

			return instructionNode instanceof VarInsnNode
					&& ((VarInsnNode) instructionNode).var == slot
					&& (instructionNode.getOpcode() >= ILOAD && instructionNode.getOpcode() <= ALOAD);
		}

		// more than one instruction computes the argument instead of just loading the parameter
		return false;
	}

}
