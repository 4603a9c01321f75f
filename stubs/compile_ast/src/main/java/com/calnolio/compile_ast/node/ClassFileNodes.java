// Part of the stand-in for the SuperJava framework: builds type nodes and their infos from class files.
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.AnnotationUseInfo;
import com.calnolio.compile_base.info.ClassInfo;
import com.calnolio.compile_base.info.FieldInfo;
import com.calnolio.compile_base.info.JokerInfo;
import com.calnolio.compile_base.info.JokerUseInfo;
import com.calnolio.compile_base.info.MethodInfo;
import com.calnolio.compile_base.info.ModuleInfo;
import com.calnolio.compile_base.info.TypeAnnotationPath;
import com.calnolio.compile_base.info.TypeAnnotationUseInfo;
import com.calnolio.compile_base.info.TypeAsJokerUseInfo;
import com.calnolio.compile_base.info.TypeUseInfo;
import com.calnolio.compile_base.info.VariableInfo;
import com.calnolio.compile_base.info.WildcardAsJokerUseInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.literal.AnnotationLiteral;
import com.calnolio.compile_base.literal.ArrayLiteral;
import com.calnolio.compile_base.literal.ConstantLiteral;
import com.calnolio.compile_base.literal.EnumLiteral;
import com.calnolio.compile_base.literal.IntLiteral;
import com.calnolio.compile_base.literal.Literal;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;
import org.objectweb.asm.TypeReference;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.TypeAnnotationNode;

public final class ClassFileNodes {
	private static final ModuleNode<?> UNNAMED = new ModuleNode<>(new ModuleInfo(null));
	private static final Map<String, ModuleNode<?>> MODULES = new ConcurrentHashMap<>();

	private ClassFileNodes() {}

	/** The type node of a class read from a class file (ClassNode, EnumNode, or another TypeNode kind for
	 *  interfaces and annotations). typeNodeLookup gives another type's node by internal name (null when
	 *  unknown); it is called lazily (e.g. for enclosing classes in NodeUtils.resolveJoker), never while
	 *  building. */
	public static @NotNull TypeNode<?> typeNode(@NotNull org.objectweb.asm.tree.ClassNode classNode,
			@NotNull ModuleNode<?> module, @NotNull Function<String, TypeNode<?>> typeNodeLookup) {
		if ((classNode.access & Opcodes.ACC_ENUM) != 0) return new EnumNode<>(classNode, module, typeNodeLookup);
		if ((classNode.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_MODULE)) != 0) return new BaseTypeNode(classNode, module, typeNodeLookup);
		return new ClassNode(classNode, module, typeNodeLookup);
	}

	/** The one ModuleNode per module name; null gives the unnamed module. */
	public static @NotNull ModuleNode<?> moduleNode(@Nullable String name) {
		return name == null ? UNNAMED : MODULES.computeIfAbsent(name, n -> new ModuleNode<>(new ModuleInfo(n)));
	}

	/** scope finds a type variable's declaration by name (at the time a joker's erasure is asked for). */
	static ClassInfo classInfo(org.objectweb.asm.tree.ClassNode node, int access, Function<String, JokerInfo> scope) {
		Declaration declaration = new Declaration();
		String signature = node.signature != null ? node.signature : node.superName != null ? "L" + node.superName + ";" : null;
		if (signature != null) new SignatureReader(signature).accept(declaration);
		TypeUseInfo superClass = declaration.superClass == null ? null : root(declaration.superClass, scope,
				node.invisibleTypeAnnotations, node.visibleTypeAnnotations,
				r -> r.getSort() == TypeReference.CLASS_EXTENDS && r.getSuperTypeIndex() == -1);
		return new ClassInfo(name(node.name), modifiers(access, false), annotations(node.invisibleAnnotations, node.visibleAnnotations),
				jokers(declaration, scope), superClass);
	}

	static FieldInfo fieldInfo(org.objectweb.asm.tree.FieldNode field, Function<String, JokerInfo> scope) {
		TypeUseInfo type = root(typeSignature(field.signature != null ? field.signature : field.desc), scope,
				field.invisibleTypeAnnotations, field.visibleTypeAnnotations, r -> r.getSort() == TypeReference.FIELD);
		return new FieldInfo(field.name, type, modifiers(field.access, true), annotations(field.invisibleAnnotations, field.visibleAnnotations));
	}

	static MethodInfo methodInfo(org.objectweb.asm.tree.MethodNode method, Function<String, JokerInfo> classScope) {
		Declaration declaration = new Declaration();
		new SignatureReader(method.signature != null ? method.signature : method.desc).accept(declaration);
		List<JokerInfo> methodJokers = new ArrayList<>();
		Function<String, JokerInfo> scope = name -> methodJokers.stream().filter(j -> j.name.fullyQualifiedName().equals(name))
				.findFirst().orElseGet(() -> classScope.apply(name));
		methodJokers.addAll(jokers(declaration, scope));
		List<VariableInfo> arguments = new ArrayList<>();
		for (int i = 0; i < declaration.parameters.size(); i++) {
			int index = i;
			String name = method.parameters != null && i < method.parameters.size() ? method.parameters.get(i).name : null;
			arguments.add(new VariableInfo(name != null ? name : "arg" + i, root(declaration.parameters.get(i), scope, method.invisibleTypeAnnotations,
					method.visibleTypeAnnotations, r -> r.getSort() == TypeReference.METHOD_FORMAL_PARAMETER && r.getFormalParameterIndex() == index)));
		}
		Signature returned = declaration.returnType;
		TypeUseInfo returnType = returned.name.equals("void") ? null : root(returned, scope, method.invisibleTypeAnnotations,
				method.visibleTypeAnnotations, r -> r.getSort() == TypeReference.METHOD_RETURN);
		// Exceptions from the Signature, else (when it names none) from the Exceptions attribute.
		List<Signature> thrown = !declaration.exceptions.isEmpty() ? declaration.exceptions
				: method.exceptions.stream().map(e -> typeSignature("L" + e + ";")).toList();
		List<TypeUseInfo> exceptions = new ArrayList<>();
		for (int i = 0; i < thrown.size(); i++) {
			int index = i;
			exceptions.add(root(thrown.get(i), scope, method.invisibleTypeAnnotations, method.visibleTypeAnnotations,
					r -> r.getSort() == TypeReference.THROWS && r.getExceptionIndex() == index));
		}
		return new MethodInfo(method.name, arguments, returnType, exceptions, modifiers(method.access, false),
				annotations(method.invisibleAnnotations, method.visibleAnnotations), method.desc);
	}

	private static TypeName name(String internalName) { return TypeName.forType(internalName.replace('/', '.')); }

	private static Set<Modifier> modifiers(int access, boolean field) {
		Set<Modifier> modifiers = EnumSet.noneOf(Modifier.class);
		for (Modifier modifier : Modifier.values()) {
			int flag = switch (modifier) {
				case PUBLIC -> Opcodes.ACC_PUBLIC;
				case PROTECTED -> Opcodes.ACC_PROTECTED;
				case PRIVATE -> Opcodes.ACC_PRIVATE;
				case STATIC -> Opcodes.ACC_STATIC;
				case FINAL -> Opcodes.ACC_FINAL;
				case ABSTRACT -> field ? 0 : Opcodes.ACC_ABSTRACT;
				case TRANSIENT -> field ? Opcodes.ACC_TRANSIENT : 0; // the same bit is ACC_VARARGS on methods
			};
			if ((access & flag) != 0) modifiers.add(modifier);
		}
		return modifiers;
	}

	/** Invisible (CLASS retention) ones first, then visible ones. */
	private static <T> Stream<T> both(@Nullable List<T> invisible, @Nullable List<T> visible) {
		return Stream.of(invisible, visible).filter(l -> l != null).flatMap(List::stream);
	}

	private static List<AnnotationUseInfo> annotations(List<AnnotationNode> invisible, List<AnnotationNode> visible) {
		return both(invisible, visible).map(a -> new AnnotationUseInfo(literal(a))).toList();
	}

	private static AnnotationLiteral literal(AnnotationNode annotation) {
		List<AnnotationLiteral.Element> values = new ArrayList<>();
		for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
			values.add(new AnnotationLiteral.Element((String) annotation.values.get(i), literal(annotation.values.get(i + 1))));
		}
		return new AnnotationLiteral(TypeName.forType(Type.getType(annotation.desc).getClassName()), values);
	}

	private static Literal literal(Object value) {
		if (value instanceof Integer i) return new IntLiteral(i);
		if (value instanceof String[] e) return new EnumLiteral(TypeName.forType(Type.getType(e[0]).getClassName()), e[1]);
		if (value instanceof AnnotationNode a) return literal(a);
		if (value instanceof List<?> l) return new ArrayLiteral(l.stream().map(ClassFileNodes::literal).toList());
		return new ConstantLiteral(value);
	}

	private static List<JokerInfo> jokers(Declaration declaration, Function<String, JokerInfo> scope) {
		List<JokerInfo> jokers = new ArrayList<>();
		for (int i = 0; i < declaration.jokerNames.size(); i++) {
			Signature classBound = declaration.classBounds.get(i);
			jokers.add(new JokerInfo(joker(declaration.jokerNames.get(i), scope),
					classBound == null ? null : use(classBound, TypeAsJokerUseInfo::ofType, scope),
					declaration.interfaceBounds.get(i).stream().map(b -> use(b, TypeAsJokerUseInfo::ofType, scope)).toList()));
		}
		return jokers;
	}

	/** A joker's erasure is that of its declaration's class bound, else of its first interface bound, else Object. */
	private static TypeName joker(String name, Function<String, JokerInfo> scope) {
		return TypeName.forJoker(name, () -> {
			JokerInfo joker = scope.apply(name);
			AbstractTypeUseInfo bound = joker == null ? null : joker.upperClassBound != null ? joker.upperClassBound
					: joker.upperInterfaceBounds.isEmpty() ? null : joker.upperInterfaceBounds.get(0);
			return bound == null ? "java.lang.Object" : bound.getTypeName().erasure();
		});
	}

	/** A root type use with the type annotations whose type reference matches, each with its path. */
	private static TypeUseInfo root(Signature signature, Function<String, JokerInfo> scope, List<TypeAnnotationNode> invisible,
			List<TypeAnnotationNode> visible, Predicate<TypeReference> matches) {
		TypeUseInfo use = use(signature, TypeUseInfo::new, scope);
		both(invisible, visible).filter(a -> matches.test(new TypeReference(a.typeRef)))
				.forEach(a -> use.typeAnnotations.add(new TypeAnnotationUseInfo(literal(a), path(a.typePath))));
		return use;
	}

	/** Type arguments map to argument(i); a wildcard's bound shares its wildcard's path, so "*" steps are dropped. */
	private static TypeAnnotationPath path(@Nullable TypePath typePath) {
		TypeAnnotationPath path = new TypeAnnotationPath();
		for (int i = 0; typePath != null && i < typePath.getLength(); i++) {
			switch (typePath.getStep(i)) {
				case TypePath.TYPE_ARGUMENT -> path.argument(typePath.getStepArgument(i));
				case TypePath.ARRAY_ELEMENT -> path.arrayElement();
				case TypePath.INNER_TYPE -> path.innerType();
				default -> { }
			}
		}
		return path;
	}

	private static <U extends AbstractTypeUseInfo> U use(Signature signature, BiFunction<TypeName, Integer, U> create,
			Function<String, JokerInfo> scope) {
		U use = create.apply(signature.joker ? joker(signature.name, scope) : name(signature.name), signature.dimensions);
		// The named type's own arguments first, then those of its enclosing types; none at all gives an empty list.
		for (int i = signature.arguments.size() - 1; i >= 0; i--) {
			use.jokerUses.add(signature.arguments.get(i).stream().map(a -> argument(a, scope)).toList());
		}
		if (use.jokerUses.stream().allMatch(List::isEmpty)) use.jokerUses.clear();
		return use;
	}

	private static JokerUseInfo argument(Signature argument, Function<String, JokerInfo> scope) {
		return switch (argument.wildcard) {
			case SignatureVisitor.INSTANCEOF -> use(argument, TypeAsJokerUseInfo::ofType, scope);
			case SignatureVisitor.EXTENDS -> new WildcardAsJokerUseInfo(WildcardAsJokerUseInfo.Kind.Extends, use(argument, TypeAsJokerUseInfo::ofType, scope));
			case SignatureVisitor.SUPER -> new WildcardAsJokerUseInfo(WildcardAsJokerUseInfo.Kind.Super, use(argument, TypeAsJokerUseInfo::ofType, scope));
			default -> new WildcardAsJokerUseInfo(WildcardAsJokerUseInfo.Kind.Any, null);
		};
	}

	private static Signature typeSignature(String signature) {
		Signature type = new Signature('=');
		new SignatureReader(signature).acceptType(type);
		return type;
	}

	/** One type of a signature (or descriptor): name (internal, primitive or type variable), dimensions, arguments. */
	private static final class Signature extends SignatureVisitor {
		final char wildcard;
		String name;
		boolean joker;
		int dimensions;
		/** The argument lists of the outermost class and then of each inner class. */
		final List<List<Signature>> arguments = new ArrayList<>();

		Signature(char wildcard) {
			super(Opcodes.ASM9);
			this.wildcard = wildcard;
		}

		@Override
		public void visitBaseType(char descriptor) { name = Type.getType(String.valueOf(descriptor)).getClassName(); }

		@Override
		public void visitTypeVariable(String variable) {
			name = variable;
			joker = true;
		}

		@Override
		public SignatureVisitor visitArrayType() {
			dimensions++;
			return this;
		}

		@Override
		public void visitClassType(String internalName) {
			name = internalName;
			arguments.add(new ArrayList<>());
		}

		@Override
		public void visitInnerClassType(String innerName) {
			name += "$" + innerName;
			arguments.add(new ArrayList<>());
		}

		@Override
		public void visitTypeArgument() { arguments.get(arguments.size() - 1).add(new Signature('*')); }

		@Override
		public SignatureVisitor visitTypeArgument(char wildcard) {
			Signature argument = new Signature(wildcard);
			arguments.get(arguments.size() - 1).add(argument);
			return argument;
		}
	}

	/** What a class or method Signature (or a method descriptor) declares. */
	private static final class Declaration extends SignatureVisitor {
		final List<String> jokerNames = new ArrayList<>();
		final List<Signature> classBounds = new ArrayList<>();
		final List<List<Signature>> interfaceBounds = new ArrayList<>();
		final List<Signature> parameters = new ArrayList<>();
		final List<Signature> exceptions = new ArrayList<>();
		Signature superClass;
		Signature returnType;

		Declaration() { super(Opcodes.ASM9); }

		@Override
		public void visitFormalTypeParameter(String name) {
			jokerNames.add(name);
			classBounds.add(null);
			interfaceBounds.add(new ArrayList<>());
		}

		@Override
		public SignatureVisitor visitClassBound() {
			Signature bound = new Signature('=');
			classBounds.set(classBounds.size() - 1, bound);
			return bound;
		}

		@Override
		public SignatureVisitor visitInterfaceBound() { return add(interfaceBounds.get(interfaceBounds.size() - 1), new Signature('=')); }

		@Override
		public SignatureVisitor visitSuperclass() { return superClass = new Signature('='); }

		@Override
		public SignatureVisitor visitInterface() { return new Signature('='); }

		@Override
		public SignatureVisitor visitParameterType() { return add(parameters, new Signature('=')); }

		@Override
		public SignatureVisitor visitReturnType() { return returnType = new Signature('='); }

		@Override
		public SignatureVisitor visitExceptionType() { return add(exceptions, new Signature('=')); }

		private static Signature add(List<Signature> list, Signature signature) {
			list.add(signature);
			return signature;
		}
	}
}
