// Part of the stand-in for the SuperJava framework (compile_asm): static helpers over ASM trees, types and names.
package com.calnolio.compile_asm;

import com.calnolio.compile_base.info.FieldInfo;
import com.calnolio.compile_base.info.MethodInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.info.common.TypeInfo;
import com.calnolio.compile_base.name.TypeName;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/** Static helpers for the ASM class-file model. "dotted" names are {@code a.b.C$D}, "internal" ones {@code a/b/C$D}. */
public final class ASMUtils {
	public static final String OBJECT_INTERNAL = "java/lang/Object";
	public static final String ENUM_INTERNAL = "java/lang/Enum";
	public static final Type TYPE_OBJECT_DOUBLE = Type.getType(Double.class);
	public static final Type TYPE_OBJECT_FLOAT = Type.getType(Float.class);

	private static final Map<String, String> PRIMITIVE_DESCRIPTORS = Map.of("boolean", "Z", "char", "C", "byte", "B",
			"short", "S", "int", "I", "float", "F", "long", "J", "double", "D", "void", "V");
	/** Wrapper types, indexed by Type sort (BOOLEAN = 1 .. DOUBLE = 8). */
	private static final Type[] BOXES = Stream.of(Void.class, Boolean.class, Character.class, Byte.class, Short.class,
			Integer.class, Float.class, Long.class, Double.class).map(Type::getType).toArray(Type[]::new);

	private ASMUtils() {}

	// access flags

	public static boolean isAbstract(int access) { return (access & Opcodes.ACC_ABSTRACT) != 0; }
	public static boolean isInterface(int access) { return (access & Opcodes.ACC_INTERFACE) != 0; }
	public static boolean isEnum(int access) { return (access & Opcodes.ACC_ENUM) != 0; }
	public static boolean isFinal(int access) { return (access & Opcodes.ACC_FINAL) != 0; }
	public static boolean isPrivate(int access) { return (access & Opcodes.ACC_PRIVATE) != 0; }
	public static boolean isStatic(int access) { return (access & Opcodes.ACC_STATIC) != 0; }
	public static boolean isTransient(int access) { return (access & Opcodes.ACC_TRANSIENT) != 0; }
	public static boolean isModuleDescriptor(int access) { return (access & Opcodes.ACC_MODULE) != 0; }

	/** A plain class (abstract or not): no interface, annotation, enum or module descriptor. */
	public static boolean isClass(int access) {
		return (access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM | Opcodes.ACC_MODULE)) == 0;
	}

	// members and classes

	public static boolean isConstructor(@NotNull MethodNode method) { return "<init>".equals(method.name); }
	public static boolean isClassInitializationMethod(@NotNull MethodNode method) { return "<clinit>".equals(method.name); }

	/** A method with a body that is neither static nor private; in an interface, a default method. */
	public static boolean isDefaultMethod(@NotNull MethodNode method) {
		return (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) == 0;
	}

	/** The InnerClasses entry describing the class itself; empty for a top-level class. */
	public static @NotNull Optional<InnerClassNode> getInnerClassNode(@NotNull ClassNode classNode) {
		return classNode.innerClasses.stream().filter(inner -> inner.name.equals(classNode.name)).findFirst();
	}

	public static boolean isAnonymousClass(@NotNull ClassNode classNode) {
		return getInnerClassNode(classNode).map(inner -> inner.innerName == null).orElse(false);
	}

	/** A named class declared in a block: it has an EnclosingMethod attribute and a simple name. */
	public static boolean isLocalClass(@NotNull ClassNode classNode) {
		return classNode.outerClass != null && getInnerClassNode(classNode).map(inner -> inner.innerName != null).orElse(false);
	}

	/** The kind word for messages: "annotation", "interface", "enum" or "class". */
	public static @NotNull String getDisplayableNameOfType(@NotNull ClassNode classNode) {
		int access = classNode.access;
		return (access & Opcodes.ACC_ANNOTATION) != 0 ? "annotation"
				: isInterface(access) ? "interface" : isEnum(access) ? "enum" : "class";
	}

	/** The ASM field of the class with the name of the given field. */
	public static @NotNull FieldNode getField(@NotNull ClassNode classNode, @NotNull FieldInfo field) {
		return classNode.fields.stream().filter(f -> f.name.equals(field.name)).findFirst().orElseThrow(
				() -> new IllegalArgumentException("No field '" + field.name + "' in " + toFullyQualifiedName(classNode)));
	}

	/** "a/b/Foo" gives "Foo". */
	public static @NotNull String getSimpleName(@NotNull String internalName) {
		return internalName.substring(internalName.lastIndexOf('/') + 1);
	}

	// types

	public static boolean isPrimitiveType(@NotNull Type type) {
		return type.getSort() >= Type.BOOLEAN && type.getSort() <= Type.DOUBLE;
	}

	public static boolean isArray(@NotNull Type type) { return type.getSort() == Type.ARRAY; }

	/** True if one type is a primitive and the other its wrapper, in either order. */
	public static boolean areCompatibleBoxables(@NotNull Type a, @NotNull Type b) {
		return isPrimitiveType(a) && BOXES[a.getSort()].equals(b) || isPrimitiveType(b) && BOXES[b.getSort()].equals(a);
	}

	/** A primitive becomes its wrapper type; other types are returned unchanged. */
	public static @NotNull Type convertToComplexType(@NotNull Type type) {
		return isPrimitiveType(type) ? BOXES[type.getSort()] : type;
	}

	/** The erased type of a type use, with its array dimensions; a joker becomes its bound's erasure. */
	public static @NotNull Type toType(@NotNull AbstractTypeUseInfo typeUse) {
		return Type.getType("[".repeat(typeUse.getArrayDimensionCount()) + toAsmDescriptor(typeUse.getTypeName().erasure()));
	}

	/** The object type of a declared type. */
	public static @NotNull Type toType(@NotNull TypeInfo typeInfo) {
		return Type.getObjectType(toAsmInternalName(typeInfo.name.fullyQualifiedName()));
	}

	// names and descriptors

	/** "a.b.C" gives "La/b/C;", a primitive name such as "byte" gives "B". */
	public static @NotNull String toAsmDescriptor(@NotNull String dottedName) {
		String primitive = PRIMITIVE_DESCRIPTORS.get(dottedName);
		return primitive != null ? primitive : "L" + toAsmInternalName(dottedName) + ";";
	}

	/** "a.b.C" gives "a/b/C" (also for package names; "" stays ""). */
	public static @NotNull String toAsmInternalName(@NotNull String dottedName) { return dottedName.replace('.', '/'); }

	/** Internal or dotted name to the dotted form; a nested class keeps its '$'. */
	public static @NotNull String toFullyQualifiedName(@NotNull String name) { return name.replace('/', '.'); }

	public static @NotNull String toFullyQualifiedName(@NotNull ClassNode classNode) { return toFullyQualifiedName(classNode.name); }

	public static @NotNull String toFullyQualifiedName(@NotNull Type type) { return type.getClassName(); }

	/** The TypeName of a field descriptor (for an array, the name that Type.getClassName gives). */
	public static @NotNull TypeName descriptorToTypeName(@NotNull String descriptor) {
		return TypeName.forType(Type.getType(descriptor).getClassName());
	}

	// methods, handles and display strings

	public static @NotNull Method toAsmMethod(@NotNull MethodNode method) { return new Method(method.name, method.desc); }

	public static @NotNull Method toAsmMethod(@NotNull MethodInfo method) { return new Method(method.name, method.descriptor); }

	public static @NotNull Handle getHandle(int tag, @NotNull Type owner, @NotNull Method method, boolean isInterface) {
		return new Handle(tag, owner.getInternalName(), method.getName(), method.getDescriptor(), isInterface);
	}

	/** E.g. "equals(java.lang.Object)". */
	public static @NotNull String toDisplayableString(@NotNull MethodNode method) { return displayable(method.name, method.desc); }

	public static @NotNull String toDisplayableString(@NotNull Method method) {
		return displayable(method.getName(), method.getDescriptor());
	}

	/** E.g. "a.b.C.of(int, int)". */
	public static @NotNull String toDisplayableString(@NotNull MethodInsnNode call) {
		return toFullyQualifiedName(call.owner) + "." + displayable(call.name, call.desc);
	}

	/** E.g. "a.b.C.FIELD". */
	public static @NotNull String toDisplayableString(@NotNull FieldInsnNode access) {
		return toFullyQualifiedName(access.owner) + "." + access.name;
	}

	private static String displayable(String name, String descriptor) {
		return Arrays.stream(Type.getArgumentTypes(descriptor)).map(Type::getClassName)
				.collect(Collectors.joining(", ", name + "(", ")"));
	}

	// annotations (visible and invisible)

	public static @NotNull Optional<AnnotationNode> findSingleAnnotation(@NotNull String descriptor, @NotNull MethodNode method) {
		return findAnnotation(descriptor, method.visibleAnnotations, method.invisibleAnnotations);
	}

	public static @NotNull Optional<AnnotationNode> findSingleAnnotation(@NotNull String descriptor, @NotNull ClassNode classNode) {
		return findAnnotation(descriptor, classNode.visibleAnnotations, classNode.invisibleAnnotations);
	}

	public static @NotNull Optional<AnnotationNode> findSingleAnnotation(@NotNull String descriptor, @NotNull FieldNode field) {
		return findAnnotation(descriptor, field.visibleAnnotations, field.invisibleAnnotations);
	}

	private static Optional<AnnotationNode> findAnnotation(String descriptor, @Nullable List<AnnotationNode> visible,
			@Nullable List<AnnotationNode> invisible) {
		return Stream.of(visible, invisible).filter(Objects::nonNull).flatMap(List::stream)
				.filter(annotation -> annotation.desc.equals(descriptor)).findFirst();
	}

	/** The explicitly given value of the element with that name, if it is of the given class. */
	@NotNull
	public static <T> Optional<T> getAnnotationValue(@NotNull AnnotationNode annotation, @NotNull String name, @NotNull Class<T> type) {
		List<Object> values = annotation.values;
		for (int i = 0; values != null && i + 1 < values.size(); i += 2) {
			if (name.equals(values.get(i))) {
				return Optional.of(values.get(i + 1)).filter(type::isInstance).map(type::cast);
			}
		}
		return Optional.empty();
	}

	// bytecode analysis

	/**
	 * The instructions computing each declared argument (receiver excluded) of the method call at callIndex,
	 * without labels, line numbers and frames. frames[i] is the state before instruction i. Argument k starts at
	 * the last index before the next argument where the stack holds exactly the values below it, provided no jump
	 * crosses that point (so a conditional expression stays whole).
	 */
	public static @NotNull List<List<AbstractInsnNode>> getMethodCallArguments(@NotNull InsnList insns, int callIndex,
			@NotNull Frame<BasicValue>[] frames) {
		int count = Type.getArgumentTypes(((MethodInsnNode) insns.get(callIndex)).desc).length;
		int base = frames[callIndex].getStackSize() - count;
		List<int[]> jumps = new ArrayList<>(); // {source index, target index}
		for (int i = 0; i < callIndex; i++) {
			AbstractInsnNode insn = insns.get(i);
			List<LabelNode> targets = insn instanceof JumpInsnNode jump ? List.of(jump.label)
					: insn instanceof TableSwitchInsnNode table ? withDefault(table.labels, table.dflt)
					: insn instanceof LookupSwitchInsnNode lookup ? withDefault(lookup.labels, lookup.dflt) : List.of();
			for (LabelNode target : targets) {
				jumps.add(new int[] {i, insns.indexOf(target)});
			}
		}
		List<List<AbstractInsnNode>> arguments = new ArrayList<>(Collections.nCopies(count, null));
		int end = callIndex;
		for (int k = count - 1; k >= 0; k--) {
			int start = end - 1;
			while (start > 0 && !(frames[start] != null && frames[start].getStackSize() == base + k
					&& !isCrossed(jumps, start, callIndex))) {
				start--;
			}
			List<AbstractInsnNode> argument = new ArrayList<>();
			for (int i = start; i < end; i++) {
				if (insns.get(i).getOpcode() >= 0) {
					argument.add(insns.get(i));
				}
			}
			arguments.set(k, argument);
			end = start;
		}
		return arguments;
	}

	private static List<LabelNode> withDefault(List<LabelNode> labels, LabelNode dflt) {
		List<LabelNode> all = new ArrayList<>(labels);
		all.add(dflt);
		return all;
	}

	/** True if a jump leads from before index into [index, callIndex], or from [index, callIndex) to before index. */
	private static boolean isCrossed(List<int[]> jumps, int index, int callIndex) {
		for (int[] jump : jumps) {
			if (jump[0] < index ? jump[1] >= index && jump[1] <= callIndex : jump[1] < index) {
				return true;
			}
		}
		return false;
	}
}
