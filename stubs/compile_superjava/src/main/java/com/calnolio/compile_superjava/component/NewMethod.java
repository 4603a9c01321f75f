// Part of the stand-in for the SuperJava framework: the code generator of a method that is added to a class.
package com.calnolio.compile_superjava.component;

import com.calnolio.compile_asm.ExtendedMethod;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.MethodNode;

public class NewMethod extends ExtendedGeneratorAdapter {
	private final ClassModifier modifier;
	private final MethodNode node;

	NewMethod(@NotNull ClassModifier modifier, @NotNull MethodNode node, @NotNull String[] parameterNames) {
		super(node, node.access, node.name, node.desc, modifier.getType(), parameterNames);
		this.modifier = modifier;
		this.node = node;
	}

	/** Ends the code and adds the method to the class. */
	@Override
	public void endMethod() {
		super.endMethod();
		modifier.addMethod(node);
	}

	/**
	 * Puts the body into a new private static synthetic method of implMethodType (parameters named by
	 * parameterNames; the exceptions of sam if it is an ExtendedMethod) and emits an invokedynamic of
	 * invokedType that captures the values on the stack, which are the first arguments of the body.
	 * staticBody is true at every call site: the body is always a static method.
	 */
	public void callLambda(@NotNull Method sam, @NotNull Type implMethodType, @NotNull Type instantiatedMethodType,
			@NotNull Type invokedType, boolean staticBody, @NotNull LambdaBody body, @NotNull String... parameterNames)
			throws FatalErrorException {
		String name = modifier.lambdaName(getName());
		NewMethodBuilder builder = modifier.newMethod(name, implMethodType.getReturnType())
				.setAccess(Opcodes.ACC_PRIVATE, Opcodes.ACC_STATIC, Opcodes.ACC_SYNTHETIC);
		Type[] arguments = implMethodType.getArgumentTypes();
		for (int i = 0; i < arguments.length; i++)
			builder.addParameter(parameterNames[i], arguments[i]);
		if (sam instanceof ExtendedMethod extended)
			builder.addExceptions(extended.getExceptionTypes());
		NewMethod lambda = builder.build();
		body.generate(lambda);
		lambda.endMethod();
		invokeDynamic(sam.getName(), invokedType.getDescriptor(), METAFACTORY, Type.getMethodType(sam.getDescriptor()),
				new Handle(Opcodes.H_INVOKESTATIC, modifier.getType().getInternalName(), name, implMethodType.getDescriptor(),
						modifier.isInterface()), instantiatedMethodType);
	}

	/** callLambda with lambdaMethodType as both the implementation and the instantiated type. */
	public void callLambda(@NotNull Method sam, @NotNull Type lambdaMethodType, @NotNull Type invokedType, boolean staticBody,
			@NotNull LambdaBody body, @NotNull String... parameterNames) throws FatalErrorException {
		callLambda(sam, lambdaMethodType, lambdaMethodType, invokedType, staticBody, body, parameterNames);
	}
}
