// Part of the stand-in for the SuperJava framework: GeneratorAdapter with the helpers that generated code uses.
package com.calnolio.compile_superjava.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;

/** Frames and maxima are left to the ClassWriter (COMPUTE_FRAMES); the local variable table is written at endMethod. */
public class ExtendedGeneratorAdapter extends GeneratorAdapter {
	/** The code of a lambda body, generated into its own synthetic method. */
	@FunctionalInterface
	public interface LambdaBody {
		void generate(@NotNull NewMethod m) throws FatalErrorException;
	}

	static final Handle METAFACTORY = new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory",
			"(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;"
					+ "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false);
	private static final Type[] PRIMITIVES = { Type.BOOLEAN_TYPE, Type.CHAR_TYPE, Type.BYTE_TYPE, Type.SHORT_TYPE, Type.INT_TYPE,
			Type.FLOAT_TYPE, Type.LONG_TYPE, Type.DOUBLE_TYPE };
	private static final String[] WRAPPERS = { "java/lang/Boolean", "java/lang/Character", "java/lang/Byte", "java/lang/Short",
			"java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };

	private record Local(String name, String descriptor, @Nullable String signature, Label start, Label end, int index) {}

	private final Label methodEnd = new Label();
	private final List<Local> locals = new ArrayList<>();
	/** Copies of the labels of replayed instructions, made on first sight so that jumps and targets agree. */
	private final Map<LabelNode, LabelNode> copiedLabels = new HashMap<>() {
		@Override
		public LabelNode get(Object key) {
			return computeIfAbsent((LabelNode) key, k -> new LabelNode());
		}
	};

	/** Starts the code; parameterNames name the arguments (and "this" the receiver) in the local variable table. */
	protected ExtendedGeneratorAdapter(@NotNull MethodVisitor mv, int access, @NotNull String name, @NotNull String descriptor,
			@NotNull Type owner, @NotNull String[] parameterNames) {
		super(Opcodes.ASM9, mv, access, name, descriptor);
		visitCode();
		Label start = mark();
		int index = 0;
		if ((access & Opcodes.ACC_STATIC) == 0)
			locals.add(new Local("this", owner.getDescriptor(), null, start, methodEnd, index++));
		Type[] arguments = getArgumentTypes();
		for (int i = 0; i < arguments.length; i++) {
			locals.add(new Local(parameterNames[i], arguments[i].getDescriptor(), null, start, methodEnd, index));
			index += arguments[i].getSize();
		}
	}

	public void returnObject() {
		visitInsn(Opcodes.ARETURN);
	}

	public void returnVoid() {
		visitInsn(Opcodes.RETURN);
	}

	public void returnTrue() {
		push(true);
		visitInsn(Opcodes.IRETURN);
	}

	public void returnFalse() {
		push(false);
		visitInsn(Opcodes.IRETURN);
	}

	/** Jumps to label when the boolean on the stack is false. */
	public void createIfFalse(@NotNull Label label) {
		ifZCmp(EQ, label);
	}

	public void pushNull() {
		visitInsn(Opcodes.ACONST_NULL);
	}

	/** Marks a new label carrying the line number. */
	public void lineNumber(int line) {
		visitLineNumber(line, mark());
	}

	/** Creates an array of elementType with the given length. */
	public void newArray(@NotNull Type elementType, int length) {
		push(length);
		newArray(elementType);
	}

	public void invokeStatic(@NotNull Type owner, @NotNull Method method, boolean ownerIsInterface) {
		visitMethodInsn(Opcodes.INVOKESTATIC, owner.getInternalName(), method.getName(), method.getDescriptor(), ownerIsInterface);
	}

	/** Boxes the value on the stack if type is primitive (int gives Integer); otherwise nothing. */
	public void boxIfPrimitiveType(@NotNull Type type) {
		if (type.getSort() >= Type.BOOLEAN && type.getSort() <= Type.DOUBLE)
			valueOf(type);
	}

	/** Unboxes the value on the stack if type is a wrapper type (Integer gives int); otherwise nothing. */
	public void unboxIfPrimitiveType(@NotNull Type type) {
		for (int i = 0; i < WRAPPERS.length; i++)
			if (type.getSort() == Type.OBJECT && type.getInternalName().equals(WRAPPERS[i]))
				invokeVirtual(type, new Method(PRIMITIVES[i].getClassName() + "Value", PRIMITIVES[i], new Type[0]));
	}

	/** A new local from here to end, with an entry in the local variable table; returns its index for loadLocal/storeLocal. */
	public int newLocalVariable(@NotNull String name, @NotNull Type type, @Nullable String signature, @NotNull Label end) {
		int index = newLocal(type);
		locals.add(new Local(name, type.getDescriptor(), signature, mark(), end, index));
		return index;
	}

	/** The label that endMethod places after the last instruction. */
	public @NotNull Label getMethodEndLabel() {
		return methodEnd;
	}

	/** Replays an instruction of another method: labels are copied, its locals get fresh slots, frames and line numbers are dropped. */
	public void addInstruction(@NotNull AbstractInsnNode instruction) {
		if (!(instruction instanceof FrameNode) && !(instruction instanceof LineNumberNode))
			instruction.clone(copiedLabels).accept(this);
	}

	/** A non-capturing LambdaMetafactory invokedynamic that leaves a functionalInterface implemented by impl on the stack. */
	public void callMethodReference(@NotNull Type functionalInterface, @NotNull Method sam, @NotNull Type instantiatedMethodType,
			@NotNull Handle impl) {
		invokeDynamic(sam.getName(), Type.getMethodDescriptor(functionalInterface), METAFACTORY, Type.getMethodType(sam.getDescriptor()),
				impl, instantiatedMethodType);
	}

	/** Places the method end label and writes the local variable table, then ends the code. */
	@Override
	public void endMethod() {
		mark(methodEnd);
		for (Local l : locals)
			mv.visitLocalVariable(l.name, l.descriptor, l.signature, l.start, l.end, l.index);
		super.endMethod();
	}
}
