// Part of the stand-in for the SuperJava framework: common names, types and methods.
package com.calnolio.compile_superjava;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public final class SuperJavaCommons {
	public static final String CLASS_CLASS_NAME = "java.lang.Class";
	public static final String OBJECT_CLASS_NAME = "java.lang.Object";
	public static final String STRING_CLASS_NAME = "java.lang.String";
	public static final Type TYPE_OPEN = Type.getObjectType("com/calnolio/base/superjava/Open");
	public static final Type TYPE_NO_SUPER_JAVA = Type.getObjectType("com/calnolio/base/superjava/NoSuperJava");
	public static final Type TYPE_ENHANCED_BY_SUPER_JAVA = Type.getObjectType("com/calnolio/base/superjava/EnhancedBySuperJava");
	public static final Type TYPE_GENERATED_BY_SUPER_JAVA = Type.getObjectType("com/calnolio/base/superjava/GeneratedBySuperJava");
	public static final Type TYPE_OBJECT = Type.getObjectType("java/lang/Object");
	public static final Type TYPE_OBJECTS = Type.getObjectType("java/util/Objects");
	public static final Type TYPE_ARRAYS = Type.getObjectType("java/util/Arrays");
	public static final Type TYPE_IO_EXCEPTION = Type.getObjectType("java/io/IOException");
	public static final Type TYPE_PRIMITIVE_VOID = Type.VOID_TYPE;
	public static final Method SIMPLE_CONSTRUCTOR = new Method("<init>", "()V");
	public static final Method METHOD_OBJECT_EQUALS = new Method("equals", "(Ljava/lang/Object;)Z");
	public static final Method METHOD_OBJECT_HASH_CODE = new Method("hashCode", "()I");
	public static final Method METHOD_OBJECT_GET_CLASS = new Method("getClass", "()Ljava/lang/Class;");
	public static final Method METHOD_DOUBLE_COMPARE = new Method("compare", "(DD)I");
	public static final Method METHOD_FLOAT_COMPARE = new Method("compare", "(FF)I");
	public static final Method METHOD_OBJECTS_EQUALS = new Method("equals", "(Ljava/lang/Object;Ljava/lang/Object;)Z");
	public static final Method METHOD_OBJECTS_HASH = new Method("hash", "([Ljava/lang/Object;)I");
	public static final Method METHOD_ARRAYS_EQUALS_OBJECT = new Method("equals", "([Ljava/lang/Object;[Ljava/lang/Object;)Z");
	public static final Method METHOD_ARRAYS_HASH_CODE_OBJECT = new Method("hashCode", "([Ljava/lang/Object;)I");

	private SuperJavaCommons() {
	}
}
