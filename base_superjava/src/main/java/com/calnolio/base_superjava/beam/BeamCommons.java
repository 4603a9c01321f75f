/*
 * Holds the class names, ASM types and method signatures that bytecode generation refers to, plus
 * small predicates that sort type names and superclass names into fixed groups. Class names are
 * kept as dotted strings and, where bytecode needs them, turned once at class initialisation into
 * internal names, Type objects and Method or ExtendedMethod descriptors, so every caller emits and
 * compares the same values. Each predicate compares a name against a fixed set of these constants
 * and returns false for anything not listed. The three package-private builders produce the $write
 * and $read signatures, and code that declares such a method and code that invokes it must build
 * them with the same arguments.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.ExtendedMethod;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_base.info.TypeUseInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.info.common.TypeInfo;
import com.calnolio.compile_base.name.TypeName;

import java.io.IOException;
import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;

import static com.calnolio.compile_asm.ASMUtils.descriptorToTypeName;
import static com.calnolio.compile_asm.ASMUtils.toAsmDescriptor;
import static com.calnolio.compile_asm.ASMUtils.toFullyQualifiedName;
import static com.calnolio.compile_base.name.TypeName.BOOLEAN;
import static com.calnolio.compile_base.name.TypeName.BOOLEAN_OBJECT;
import static com.calnolio.compile_base.name.TypeName.BYTE;
import static com.calnolio.compile_base.name.TypeName.CHAR;
import static com.calnolio.compile_base.name.TypeName.DOUBLE;
import static com.calnolio.compile_base.name.TypeName.DOUBLE_OBJECT;
import static com.calnolio.compile_base.name.TypeName.ENUM;
import static com.calnolio.compile_base.name.TypeName.FLOAT;
import static com.calnolio.compile_base.name.TypeName.FLOAT_OBJECT;
import static com.calnolio.compile_base.name.TypeName.INT;
import static com.calnolio.compile_base.name.TypeName.LONG;
import static com.calnolio.compile_base.name.TypeName.LONG_OBJECT;
import static com.calnolio.compile_base.name.TypeName.SHORT;
import static com.calnolio.compile_superjava.SuperJavaCommons.CLASS_CLASS_NAME;
import static com.calnolio.compile_superjava.SuperJavaCommons.OBJECT_CLASS_NAME;
import static com.calnolio.compile_superjava.SuperJavaCommons.TYPE_IO_EXCEPTION;

/**
 * Holds only static members and cannot be instantiated; every field is static final, so nothing
 * changes after the class is initialised.
 */
public final class BeamCommons {

  private BeamCommons() {
    // hide constructor and prevent instantiation
  }

  /**
   * Dotted, fully qualified class names. The predicates compare them against the output of
   * toFullyQualifiedName or fullyQualifiedName, which are checked against Object.class.getName(),
   * so a name here must be spelled out in full with dots to match.
   */
  public static final String ENHANCED_BY_SUPER_JAVA_CLASS_NAME = "com.calnolio.base.superjava.EnhancedBySuperJava";
  public static final String GENERATED_BY_SUPER_JAVA_CLASS_NAME = "com.calnolio.base.superjava.GeneratedBySuperJava";
  public static final String NO_SUPER_JAVA_CLASS_NAME = "com.calnolio.base.superjava.NoSuperJava";
  public static final String OPEN_CLASS_NAME = "com.calnolio.base.superjava.Open";
  public static final String FINAL_CLASS_NAME = "com.calnolio.base.superjava.Final";
  /**
   * Type.getType parses a descriptor, not a dotted name, so the class name is first turned into
   * its descriptor form.
   */
  public static final Type FINAL_TYPE = Type.getType(ASMUtils.toAsmDescriptor(FINAL_CLASS_NAME));

  public static final String CALL_SUPER_FIRST_CLASS_NAME = "com.calnolio.base.superjava.CallSuperFirst";
  public static final Type CALL_SUPER_FIRST_TYPE = Type.getType(ASMUtils.toAsmDescriptor(CALL_SUPER_FIRST_CLASS_NAME));

  public static final String AFTER_MATERIALIZING_CLASS_NAME = "com.calnolio.base.scotty.underthehood.AfterMaterializing";

  public static final String BEAMABLE_PARTICLE_CLASS_NAME = "com.calnolio.base.scotty.BeamableParticle";
  public static final String BEAMABLE_CLASS_NAME = "com.calnolio.base.scotty.Beamable";
  public static final String BEAM_ID_CLASS_NAME = "com.calnolio.base.scotty.BeamId";
  public static final String BEAM_INFO_CLASS_NAME = "com.calnolio.base.scotty.BeamInfo";
  public static final String BEAM_INFO_BUILDER_CLASS_NAME = "com.calnolio.base.scotty.BeamInfoBuilder";
  public static final String BEAMABLE_ENUM_CLASS_NAME = "com.calnolio.base.scotty.BeamableEnum";
  public static final String BEAMABLE_OBJECT_CLASS_NAME = "com.calnolio.base.scotty.BeamableObject";
  public static final String BEAMABLE_OBJECT_READER_CLASS_NAME = "com.calnolio.base.scotty.underthehood.BeamableObjectReader";
  public static final String BEAMABLE_PARTICLE_READER_CLASS_NAME = "com.calnolio.base.scotty.underthehood.BeamableParticleReader";
  public static final String BEAMABLE_PARTICLE_WRITER_CLASS_NAME = "com.calnolio.base.scotty.underthehood.BeamableParticleWriter";
  public static final String BEAMABLE_VALUE_CLASS_NAME = "com.calnolio.base.scotty.BeamableValue";
  public static final String DEEPLY_IMMUTABLE_CLASS_NAME = "com.calnolio.base.superjava.DeeplyImmutable";
  public static final String DEEPLY_IMMUTABLE_BEAMABLE_CLASS_NAME = "com.calnolio.base.scotty.DeeplyImmutableBeamable";
  public static final String DEEPLY_IMMUTABLE_BEAMABLE_VALUE_CLASS_NAME = "com.calnolio.base.scotty.DeeplyImmutableBeamableValue";
  public static final String DEEPLY_IMMUTABLE_BEAMABLE_OBJECT_CLASS_NAME = "com.calnolio.base.scotty.DeeplyImmutableBeamableObject";
  public static final String PERSISTENT_BEAMABLE_VALUE_CLASS_NAME = "com.calnolio.base.scotty.underthehood.PersistentBeamableValue";
  public static final String PERSISTENT_BEAMABLE_OBJECT_CLASS_NAME = "com.calnolio.base.scotty.underthehood.PersistentBeamableObject";
  public static final String PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_VALUE_CLASS_NAME = "com.calnolio.base.scotty.underthehood.PersistentDeeplyImmutableBeamableValue";
  public static final String PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_OBJECT_CLASS_NAME = "com.calnolio.base.scotty.underthehood.PersistentDeeplyImmutableBeamableObject";
  public static final String FACELESS_BEAMABLE_VALUE_CLASS_NAME = "com.calnolio.base.scotty.FacelessBeamableValue";
  public static final String I_INT_LIST_CLASS_NAME = "com.calnolio.base.collection.list.IIntList";
  public static final String I_BOOLEAN_LIST_CLASS_NAME = "com.calnolio.base.collection.list.IBooleanList";
  public static final String I_BYTE_LIST_CLASS_NAME = "com.calnolio.base.collection.list.IByteList";
  public static final String I_DOUBLE_LIST_CLASS_NAME = "com.calnolio.base.collection.list.IDoubleList";
  public static final String I_LONG_LIST_CLASS_NAME = "com.calnolio.base.collection.list.ILongList";
  public static final String I_LINKED_MAP_CLASS_NAME = "com.calnolio.base.collection.map.ILinkedMap";
  public static final String I_LIST_CLASS_NAME = "com.calnolio.base.collection.list.IList";
  public static final String I_LIST_SET_CLASS_NAME = "com.calnolio.base.collection.listset.IListSet";
  public static final String I_SET_CLASS_NAME = "com.calnolio.base.collection.set.ISet";
  public static final String I_MAP_CLASS_NAME = "com.calnolio.base.collection.map.IMap";
  public static final String PARTICLE_CLASS_NAME = "com.calnolio.base.superjava.Particle";
  public static final String R_INT_LIST_CLASS_NAME = "com.calnolio.base.collection.list.RIntList";
  public static final String R_LONG_LIST_CLASS_NAME = "com.calnolio.base.collection.list.RLongList";
  public static final String R_BOOLEAN_LIST_CLASS_NAME = "com.calnolio.base.collection.list.RBooleanList";
  public static final String R_BYTE_LIST_CLASS_NAME = "com.calnolio.base.collection.list.RByteList";
  public static final String R_DOUBLE_LIST_CLASS_NAME = "com.calnolio.base.collection.list.RDoubleList";
  public static final String R_LIST_CLASS_NAME = "com.calnolio.base.collection.list.RList";
  public static final String R_LIST_SET_CLASS_NAME = "com.calnolio.base.collection.listset.RListSet";
  public static final String R_MAP_CLASS_NAME = "com.calnolio.base.collection.map.RMap";
  public static final String R_MAP_OF_LISTS_CLASS_NAME = "com.calnolio.base.collection.map.RMapOfLists";
  public static final String R_LINKED_MAP_CLASS_NAME = "com.calnolio.base.collection.map.RLinkedMap";
  public static final String R_SET_CLASS_NAME = "com.calnolio.base.collection.set.RSet";
  public static final String SAFE_CONSTRUCTOR_CLASS_NAME = "com.calnolio.base.scotty.SafeConstructor";
  public static final String SINCE_CLASS_NAME = "com.calnolio.base.scotty.Since";
  /**
   * Holds the same string as ENHANCED_BY_SUPER_JAVA_CLASS_NAME, so the two compare equal, but a
   * change to one does not carry over to the other.
   */
  public static final String ENHANCER_BY_SUPERJAVA_CLASS_NAME = "com.calnolio.base.superjava.EnhancedBySuperJava";
  public static final String SCOTTY_AGENT_CLASS_NAME = "com.calnolio.base.scotty.underthehood.ScottysAgent";
  /**
   * Names a class called Type, which is a different class from the org.objectweb.asm.Type imported
   * into this file.
   */
  public static final String SCOTTY_TYPE_CLASS_NAME = "com.calnolio.base.scotty.underthehood.Type";
  public static final String SCOTTY_TYPES_CLASS_NAME = "com.calnolio.base.scotty.underthehood.Types";
  public static final String SHALLOWLY_IMMUTABLE_CLASS_NAME = "com.calnolio.base.superjava.ShallowlyImmutable";

  public static final String TRANSIENT_FINAL_GENERATOR_CLASS_NAME = "com.calnolio.base.scotty.TransientFinalValueGenerator";
  public static final String VALUE_READER_CLASS_NAME = "com.calnolio.base.scotty.underthehood.ValueReader";
  public static final String VALUE_WRITER_CLASS_NAME = "com.calnolio.base.scotty.underthehood.ValueWriter";
  public static final String GENERIC_READER_CLASS_NAME = "com.calnolio.base.scotty.underthehood.GenericReader";
  public static final String GENERIC_WRITER_CLASS_NAME = "com.calnolio.base.scotty.underthehood.GenericWriter";
  public static final String VALUE_CLASS_NAME = "com.calnolio.base.superjava.Value";

  public static final String W_BOOLEAN_LIST_CLASS_NAME = "com.calnolio.base.collection.list.WBooleanList";
  public static final String W_BYTE_LIST_CLASS_NAME = "com.calnolio.base.collection.list.WByteList";
  public static final String W_DOUBLE_LIST_CLASS_NAME = "com.calnolio.base.collection.list.WDoubleList";
  public static final String W_INT_LIST_CLASS_NAME = "com.calnolio.base.collection.list.WIntList";
  public static final String W_LONG_LIST_CLASS_NAME = "com.calnolio.base.collection.list.WLongList";
  public static final String W_LINKED_MAP_CLASS_NAME = "com.calnolio.base.collection.map.WLinkedMap";
  public static final String W_LIST_CLASS_NAME = "com.calnolio.base.collection.list.WList";
  public static final String W_LIST_SET_CLASS_NAME = "com.calnolio.base.collection.listset.WListSet";
  public static final String W_MAP_CLASS_NAME = "com.calnolio.base.collection.map.WMap";
  public static final String W_MAP_OF_LISTS_CLASS_NAME = "com.calnolio.base.collection.map.WMapOfLists";
  public static final String W_SET_CLASS_NAME = "com.calnolio.base.collection.set.WSet";

  public static final String FACTORY_CLASS_NAME = "com.calnolio.base.scotty.Factory";
  public static final String INTERNAL_BEAM_INFO_CLASS_NAME = "com.calnolio.base.scotty._internal.InternalBeamInfo";

  // precomputations
  public static final String BEAMABLE_OBJECT_INTERNAL
      = ASMUtils.toAsmInternalName(BEAMABLE_OBJECT_CLASS_NAME);
  /**
   * Each internal-name string is computed once here from the dotted name it is given, so emitters
   * reuse one value instead of converting on every use.
   */
  public static final String BEAMABLE_OBJECT_READER_INTERNAL
      = ASMUtils.toAsmInternalName(BEAMABLE_OBJECT_READER_CLASS_NAME);
  public static final String BEAMABLE_PARTICLE_INTERNAL
      = ASMUtils.toAsmInternalName(BEAMABLE_PARTICLE_CLASS_NAME);
  public static final String BEAMABLE_PARTICLE_READER_INTERNAL
      = ASMUtils.toAsmInternalName(BEAMABLE_PARTICLE_READER_CLASS_NAME);
  public static final String BEAMABLE_PARTICLE_WRITER_INTERNAL
      = ASMUtils.toAsmInternalName(BEAMABLE_PARTICLE_WRITER_CLASS_NAME);
  public static final String VALUE_WRITER_INTERNAL
      = ASMUtils.toAsmInternalName(VALUE_WRITER_CLASS_NAME);
  public static final String GENERIC_WRITER_INTERNAL
      = ASMUtils.toAsmInternalName(GENERIC_WRITER_CLASS_NAME);
  public static final String GENERIC_READER_INTERNAL
      = ASMUtils.toAsmInternalName(GENERIC_READER_CLASS_NAME);
  public static final String SCOTTY_AGENT_INTERNAL
      = ASMUtils.toAsmInternalName(SCOTTY_AGENT_CLASS_NAME);
  public static final String BEAMABLE_VALUE_INTERNAL
      = ASMUtils.toAsmInternalName(BEAMABLE_VALUE_CLASS_NAME);
  public static final String FACELESS_BEAMABLE_VALUE_INTERNAL
      = ASMUtils.toAsmInternalName(FACELESS_BEAMABLE_VALUE_CLASS_NAME);
  public static final String DEEPLY_IMMUTABLE_BEAMABLE_VALUE_INTERNAL
      = ASMUtils.toAsmInternalName(DEEPLY_IMMUTABLE_BEAMABLE_VALUE_CLASS_NAME);
  public static final String DEEPLY_IMMUTABLE_BEAMABLE_OBJECT_INTERNAL
      = ASMUtils.toAsmInternalName(DEEPLY_IMMUTABLE_BEAMABLE_OBJECT_CLASS_NAME);
  public static final String PERSISTENT_BEAMABLE_VALUE_INTERNAL
      = ASMUtils.toAsmInternalName(PERSISTENT_BEAMABLE_VALUE_CLASS_NAME);
  public static final String PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_VALUE_INTERNAL
      = ASMUtils.toAsmInternalName(PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_VALUE_CLASS_NAME);
  public static final String PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_OBJECT_INTERNAL
      = ASMUtils.toAsmInternalName(PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_OBJECT_CLASS_NAME);
  public static final String PERSISTENT_BEAMABLE_OBJECT_INTERNAL
      = ASMUtils.toAsmInternalName(PERSISTENT_BEAMABLE_OBJECT_CLASS_NAME);

  /**
   * These Type constants are set in textual order during class initialisation. The string literals
   * above are compile-time constants and are always available, but the internal-name fields are
   * computed, so a Type built from one of them must stay below it.
   */
  public static final Type TYPE_GENERIC_READER = Type.getType(ASMUtils.toAsmDescriptor(GENERIC_READER_CLASS_NAME));
  public static final Type TYPE_GENERIC_WRITER = Type.getType(ASMUtils.toAsmDescriptor(GENERIC_WRITER_CLASS_NAME));
  /**
   * Builds an array descriptor by hand from the internal name. "[L" + internal name + ";" gives,
   * for example, [Lcom/calnolio/base/scotty/underthehood/GenericWriter;.
   */
  public static final Type TYPE_GENERIC_WRITER_ARRAY = Type.getType("[L" + GENERIC_WRITER_INTERNAL + ";");
  /**
   * Uses the same hand-built array descriptor as the writer array above. It reads
   * GENERIC_READER_INTERNAL, which is computed at class initialisation, so if this line were moved
   * above that field it would see null and build the descriptor [Lnull;.
   */
  public static final Type TYPE_GENERIC_READER_ARRAY = Type.getType("[L" + GENERIC_READER_INTERNAL + ";");
  public static final Type TYPE_BEAM_ID = Type.getType(ASMUtils.toAsmDescriptor(BEAM_ID_CLASS_NAME));
  public static final Type TYPE_BEAM_INFO = Type.getType(ASMUtils.toAsmDescriptor(BEAM_INFO_CLASS_NAME));
  public static final Type TYPE_BEAM_INFO_BUILDER = Type.getType(ASMUtils.toAsmDescriptor(BEAM_INFO_BUILDER_CLASS_NAME));
  public static final Type TYPE_BEAMABLE = Type.getType(ASMUtils.toAsmDescriptor(BEAMABLE_CLASS_NAME));
  public static final Type TYPE_BEAMABLE_OBJECT_READER = Type.getType(ASMUtils.toAsmDescriptor(BEAMABLE_OBJECT_READER_CLASS_NAME));
  public static final Type TYPE_BEAMABLE_PARTICLE_READER = Type.getType(ASMUtils.toAsmDescriptor(BEAMABLE_PARTICLE_READER_CLASS_NAME));
  public static final Type TYPE_BEAMABLE_PARTICLE_WRITER = Type.getType(ASMUtils.toAsmDescriptor(BEAMABLE_PARTICLE_WRITER_CLASS_NAME));
  public static final Type TYPE_CLASS = Type.getType(ASMUtils.toAsmDescriptor(CLASS_CLASS_NAME));
  public static final Type TYPE_FACTORY = Type.getType(ASMUtils.toAsmDescriptor(FACTORY_CLASS_NAME));
  public static final Type TYPE_SAFE_CONSTRUCTOR = Type.getType(ASMUtils.toAsmDescriptor(SAFE_CONSTRUCTOR_CLASS_NAME));
  public static final Type TYPE_TRANSIENT_FINAL_VALUE_GENERATOR = Type.getType(ASMUtils.toAsmDescriptor(TRANSIENT_FINAL_GENERATOR_CLASS_NAME));
  /**
   * Built from GENERIC_READER_CLASS_NAME, the same name that TYPE_GENERIC_READER uses, so both
   * constants describe the same type.
   */
  public static final Type TYPE_VALUE_READER_ITEM_READER = Type.getType(ASMUtils.toAsmDescriptor(GENERIC_READER_CLASS_NAME));
  public static final Type TYPE_VALUE_READER = Type.getType(ASMUtils.toAsmDescriptor(VALUE_READER_CLASS_NAME));
  public static final Type TYPE_VALUE_WRITER = Type.getType(ASMUtils.toAsmDescriptor(VALUE_WRITER_CLASS_NAME));

  /**
   * TypeName forms built by TypeName.forType from dotted names. isKnownDeeplyImmutable and
   * isEnhancedBySuperJava compare against these with equals.
   */
  public static final TypeName STRING_TYPE = TypeName.forType(String.class.getName());
  public static final TypeName URI_TYPE = TypeName.forType(URI.class.getName());
  public static final TypeName CLASS_TYPE = TypeName.forType(Class.class.getName());
  public static final TypeName BEAM_INFO_TYPE = TypeName.forType(BEAM_INFO_CLASS_NAME);
  public static final TypeName INTERNAL_BEAM_INFO_TYPE = TypeName.forType(INTERNAL_BEAM_INFO_CLASS_NAME);
  public static final TypeName ENHANCED_BY_SUPER_JAVA_CLASS_NAME_TYPE = TypeName.forType(ENHANCED_BY_SUPER_JAVA_CLASS_NAME);

  /**
   * Name, descriptor and thrown types for a read call. The descriptor is joined by hand as "(" +
   * ValueReader descriptor + ")" + Object descriptor, so the method takes one ValueReader and
   * returns Object, and the array declares IOException.
   */
  public static final ExtendedMethod METHOD_VALUE_READER_ITEM_READER_READ = ExtendedMethod.from("read",
      "(" + ASMUtils.toAsmDescriptor(VALUE_READER_CLASS_NAME) + ")"
          + ASMUtils.toAsmDescriptor(Object.class.getName()),
      new Type[]{Type.getType(IOException.class)});
  /**
   * The descriptor lists ValueWriter first and Object second and ends in V, so a call must push
   * the writer before the value and expects nothing back.
   */
  public static final ExtendedMethod METHOD_BEAMABLE_WRITER_ITEM_WRITER_WRITE = ExtendedMethod.from("write",
      "(" + ASMUtils.toAsmDescriptor(VALUE_WRITER_CLASS_NAME) + ASMUtils.toAsmDescriptor(Object.class.getName()) + ")V",
      new Type[]{Type.getType(IOException.class)});
  /**
   * Has the same name, descriptor and exceptions as METHOD_VALUE_READER_ITEM_READER_READ.
   * Likewise, METHOD_GENERIC_WRITER_WRITE below matches METHOD_BEAMABLE_WRITER_ITEM_WRITER_WRITE.
   */
  public static final ExtendedMethod METHOD_GENERIC_READER_READ = ExtendedMethod.from("read",
      "(" + ASMUtils.toAsmDescriptor(VALUE_READER_CLASS_NAME) + ")" + ASMUtils.toAsmDescriptor(Object.class.getName()),
      new Type[]{Type.getType(IOException.class)});
  public static final ExtendedMethod METHOD_GENERIC_WRITER_WRITE = ExtendedMethod.from("write",
      "(" + ASMUtils.toAsmDescriptor(VALUE_WRITER_CLASS_NAME) + ASMUtils.toAsmDescriptor(Object.class.getName()) + ")V",
      new Type[]{Type.getType(IOException.class)});

  /**
   * new Method(name, returnType, argumentTypes) builds the descriptor from Type objects. Here it
   * is a no-argument method that returns the BeamId type.
   */
  public static final Method METHOD_BEAM_INFO_BEAM_ID = new Method("beamId", TYPE_BEAM_ID, new Type[0]);
  /**
   * Each of of, ofAbstract, ofEnum and ofParticle comes in two overloads that both return
   * BeamInfo: a (Class, int, int) form and an _L form taking (Class, int). The caller must pick
   * the one that matches how many int values it pushes, or the invocation will not match a method.
   */
  public static final Method METHOD_BEAM_INFO_OF
      = new Method("of", TYPE_BEAM_INFO, new Type[]{TYPE_CLASS, Type.INT_TYPE, Type.INT_TYPE});
  public static final Method METHOD_BEAM_INFO_OF_L
      = new Method("of", TYPE_BEAM_INFO, new Type[]{TYPE_CLASS, Type.INT_TYPE});
  public static final Method METHOD_BEAM_INFO_OF_ABSTRACT
      = new Method("ofAbstract", TYPE_BEAM_INFO, new Type[]{TYPE_CLASS, Type.INT_TYPE, Type.INT_TYPE});
  public static final Method METHOD_BEAM_INFO_OF_ABSTRACT_L
      = new Method("ofAbstract", TYPE_BEAM_INFO, new Type[]{TYPE_CLASS, Type.INT_TYPE});
  public static final Method METHOD_BEAM_INFO_OF_ENUM
      = new Method("ofEnum", TYPE_BEAM_INFO, new Type[]{TYPE_CLASS, Type.INT_TYPE, Type.INT_TYPE});
  public static final Method METHOD_BEAM_INFO_OF_ENUM_L
      = new Method("ofEnum", TYPE_BEAM_INFO, new Type[]{TYPE_CLASS, Type.INT_TYPE});
  public static final Method METHOD_BEAM_INFO_OF_PARTICLE
      = new Method("ofParticle", TYPE_BEAM_INFO, new Type[]{TYPE_CLASS, Type.INT_TYPE, Type.INT_TYPE});
  public static final Method METHOD_BEAM_INFO_OF_PARTICLE_L
      = new Method("ofParticle", TYPE_BEAM_INFO, new Type[]{TYPE_CLASS, Type.INT_TYPE});
  /**
   * Method.getMethod parses a Java-style declaration (return type, name, then parenthesised
   * argument types) into a descriptor. This one becomes (Lcom/calnolio/base/scotty/Beamable;)V.
   */
  public static final Method METHOD_BEAM_INFO_VALIDATE = Method.getMethod("void validate(com.calnolio.base.scotty.Beamable)");
  /**
   * String.format fills in the declaration first, giving
   * "com.calnolio.base.scotty.underthehood.ValueReader position(java.lang.String)". getMethod then
   * turns that into a method taking a String and returning ValueReader.
   */
  public static final Method METHOD_BEAMABLE_OBJECT_READER_POSITION
      = Method.getMethod(String.format("%s position(%s)", VALUE_READER_CLASS_NAME, String.class.getName()));
  /**
   * Both validate signatures return void and take the checked object followed by a BeamInfo; they
   * differ only in that first parameter, Beamable here and BeamableParticle below.
   */
  public static final Method METHOD_BEAMABLE_OBJECT_READER_VALIDATE = Method.getMethod(String.format("void validate(%s, %s)",
      BEAMABLE_CLASS_NAME, BEAM_INFO_CLASS_NAME));
  public static final Method METHOD_BEAMABLE_PARTICLE_READER_VALIDATE = Method.getMethod(String.format("void validate(%s, %s)",
      BEAMABLE_PARTICLE_CLASS_NAME, BEAM_INFO_CLASS_NAME));
  /**
   * A method named <init> with a void return is how the JVM names constructors. These describe
   * constructors taking one reader argument, and the generic form below also takes a GenericReader
   * array.
   */
  public static final Method METHOD_BEAMABLE_PARTICLE_READER_CONSTRUCTOR
      = new Method("<init>", Type.VOID_TYPE, new Type[]{TYPE_BEAMABLE_PARTICLE_READER});
  public static final Method METHOD_BEAMABLE_READER_CONSTRUCTOR
      = new Method("<init>", Type.VOID_TYPE, new Type[]{TYPE_BEAMABLE_OBJECT_READER});
  /**
   * Type.toString returns the descriptor, so "[" + TYPE_GENERIC_READER gives
   * [Lcom/calnolio/base/scotty/underthehood/GenericReader;, the same descriptor as
   * TYPE_GENERIC_READER_ARRAY.
   */
  public static final Method METHOD_BEAMABLE_READER_GENERIC_CONSTRUCTOR
      = new Method("<init>", Type.VOID_TYPE, new Type[]{TYPE_BEAMABLE_OBJECT_READER, Type.getType("[" + TYPE_GENERIC_READER)});
  /**
   * Takes a GenericReader and returns the type named by OBJECT_CLASS_NAME.
   */
  public static final Method METHOD_VALUE_READER_READ_NULLABLE = Method.getMethod(String.format("%s readNullable(%s)",
      OBJECT_CLASS_NAME, GENERIC_READER_CLASS_NAME));

  /**
   * Passes the string through toFullyQualifiedName, then an ASM descriptor, then back to a
   * TypeName. It then delegates, so the comparison runs on the TypeName that this round trip
   * yields.
   */
  public static boolean isKnownDeeplyImmutable(String typeName) {
    return isKnownDeeplyImmutable(descriptorToTypeName(toAsmDescriptor(toFullyQualifiedName(typeName))));
  }

  /**
   * Returns true only for the thirteen listed names, compared with equals. Any other name,
   * including collections and user types, gives false, so a type that is not listed is reported as
   * not known to be deeply immutable.
   */
  public static boolean isKnownDeeplyImmutable(TypeName name) {
    return name.equals(BYTE) || name.equals(SHORT) || name.equals(TypeName.INTERGER)
        || name.equals(LONG_OBJECT) || name.equals(FLOAT_OBJECT) || name.equals(DOUBLE_OBJECT)
        || name.equals(BOOLEAN_OBJECT) || name.equals(TypeName.CHARACTER) || name.equals(STRING_TYPE)
        || name.equals(URI_TYPE) || name.equals(CLASS_TYPE) || name.equals(BEAM_INFO_TYPE)
        || name.equals(INTERNAL_BEAM_INFO_TYPE);
  }

  /**
   * Returns true if any annotation recorded on this TypeInfo has a type equal to
   * ENHANCED_BY_SUPER_JAVA_CLASS_NAME_TYPE. An empty annotation collection gives false, and
   * annotations on supertypes are not looked at.
   */
  public static boolean isEnhancedBySuperJava(TypeInfo typeInfo) {
    return typeInfo.annotations.stream()
        .anyMatch(annotation -> annotation.annotationLiteral.type().equals(ENHANCED_BY_SUPER_JAVA_CLASS_NAME_TYPE));
  }

  /**
   * Checks only the immediate superclass name stored in the ClassNode. A class extending
   * BeamableObject directly gives true, while a class extending a user class that in turn extends
   * BeamableObject gives false.
   */
  public static boolean isDirectlyDerivedFromDatalessClass(@NotNull ClassNode cls) {
    return isDatalessBaseClass(cls.superName);
  }

  /**
   * A dataless base is either one of the beamable base classes or java.lang.Object. The name goes
   * through toFullyQualifiedName first, so the ClassNode superName passed by
   * isDirectlyDerivedFromDatalessClass can be compared with the dotted Object.class.getName().
   */
  public static boolean isDatalessBaseClass(@NotNull String superClassName) {
    return isDatalessBeamableBaseClass(superClassName) || toFullyQualifiedName(superClassName).equals(Object.class.getName());
  }

  /**
   * Compares against ten base names: BeamableObject, BeamableValue, FacelessBeamableValue,
   * BeamableParticle and their deeply immutable and persistent variants. Beamable and BeamableEnum
   * are not in the set and give false.
   */
  public static boolean isDatalessBeamableBaseClass(String superClassName) {
    final String baseClass = ASMUtils.toFullyQualifiedName(superClassName);
    return baseClass.equals(BEAMABLE_OBJECT_CLASS_NAME)
        || baseClass.equals(BEAMABLE_VALUE_CLASS_NAME)
        || baseClass.equals(FACELESS_BEAMABLE_VALUE_CLASS_NAME)
        || baseClass.equals(BEAMABLE_PARTICLE_CLASS_NAME)
        || baseClass.equals(DEEPLY_IMMUTABLE_BEAMABLE_VALUE_CLASS_NAME)
        || baseClass.equals(DEEPLY_IMMUTABLE_BEAMABLE_OBJECT_CLASS_NAME)
        || baseClass.equals(PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_OBJECT_CLASS_NAME)
        || baseClass.equals(PERSISTENT_BEAMABLE_OBJECT_CLASS_NAME)
        || baseClass.equals(PERSISTENT_BEAMABLE_VALUE_CLASS_NAME)
        || baseClass.equals(PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_VALUE_CLASS_NAME);
  }

  /**
   * Unlike the string form of isKnownDeeplyImmutable, this builds the TypeName straight from the
   * fully qualified name with TypeName.forType, without the descriptor round trip.
   */
  public static boolean isPrimitive(String typeName) {
    return isPrimitive(TypeName.forType(toFullyQualifiedName(typeName)));
  }

  /**
   * Besides the eight names BYTE through CHAR, the ENUM constant also gives true; every other name
   * gives false.
   */
  public static boolean isPrimitive(TypeName name) {
    return name.equals(BYTE) || name.equals(SHORT) || name.equals(INT)
        || name.equals(LONG) || name.equals(FLOAT) || name.equals(DOUBLE)
        || name.equals(BOOLEAN) || name.equals(CHAR)
        || name.equals(ENUM);
  }

  /**
   * True for any of the eight names in isMutableBaseCollection or the nine in
   * isImmutableBaseCollection; the two sets share no name.
   */
  public static boolean isBaseCollection(TypeName name) {
    return isMutableBaseCollection(name) || isImmutableBaseCollection(name);
  }

  /**
   * Matches on fullyQualifiedName against eight names: the R and W list, set, map and linked map.
   * RIntList and the other R and W primitive lists, the list sets and the maps of lists are not in
   * the set and give false.
   */
  public static boolean isMutableBaseCollection(TypeName name) {
    final String baseType = name.fullyQualifiedName();
    return baseType.equals(R_LIST_CLASS_NAME)
        || baseType.equals(R_SET_CLASS_NAME)
        || baseType.equals(R_MAP_CLASS_NAME)
        || baseType.equals(R_LINKED_MAP_CLASS_NAME)
        || baseType.equals(W_LIST_CLASS_NAME)
        || baseType.equals(W_SET_CLASS_NAME)
        || baseType.equals(W_MAP_CLASS_NAME)
        || baseType.equals(W_LINKED_MAP_CLASS_NAME);
  }

  /**
   * Matches nine names: list, set, map, linked map, and the int, byte, boolean, long and double
   * lists. IListSet is not in the set and gives false.
   */
  public static boolean isImmutableBaseCollection(TypeName name) {
    final String baseType = name.fullyQualifiedName();
    return baseType.equals(I_LIST_CLASS_NAME)
        || baseType.equals(I_SET_CLASS_NAME)
        || baseType.equals(I_MAP_CLASS_NAME)
        || baseType.equals(I_LINKED_MAP_CLASS_NAME)
        || baseType.equals(I_INT_LIST_CLASS_NAME)
        || baseType.equals(I_BYTE_LIST_CLASS_NAME)
        || baseType.equals(I_BOOLEAN_LIST_CLASS_NAME)
        || baseType.equals(I_LONG_LIST_CLASS_NAME)
        || baseType.equals(I_DOUBLE_LIST_CLASS_NAME);
  }

  /**
   * Builds the static $write signature. When canDeeplyReferenceTypeArgs is true a GenericWriter
   * array is added as a third parameter. For a value type LFoo; that gives
   * (LFoo;Lcom/calnolio/base/scotty/underthehood/ValueWriter;[Lcom/calnolio/base/scotty/underthehood/GenericWriter;)V.
   * Code that generates the method and code that calls it must pass the same flag, or the
   * descriptors will not match.
   */
  @NotNull static Method valueWriteMethod(Type type, boolean canDeeplyReferenceTypeArgs) {
    // The return type is void either way; only the trailing GenericWriter array differs. With the
    // flag false, the descriptor for LFoo; ends at the writer:
    // (LFoo;Lcom/calnolio/base/scotty/underthehood/ValueWriter;)V.
    return canDeeplyReferenceTypeArgs ?
        new Method("$write", Type.VOID_TYPE, new Type[] {
            type, TYPE_VALUE_WRITER, TYPE_GENERIC_WRITER_ARRAY }) :
        new Method("$write", Type.VOID_TYPE, new Type[] {
            type, TYPE_VALUE_WRITER });
  }

  /**
   * Has no flag and never takes a GenericWriter array. The signature is the value type followed by
   * BeamableParticleWriter, returning void, so under the same $write name it differs from
   * valueWriteMethod only in the second parameter.
   */
  @NotNull static Method particleWriteMethod(@NotNull Type type) {
    return new Method("$write", Type.VOID_TYPE, new Type[] {
        type, TYPE_BEAMABLE_PARTICLE_WRITER });
  }

  /**
   * Builds the $read signature, returning dataType and listing TYPE_IO_EXCEPTION in the exceptions
   * array. The reader type is supplied by the caller rather than fixed, unlike the ValueWriter in
   * valueWriteMethod. With the flag true, a GenericReader array follows the reader, giving two
   * parameters instead of one, and the generated method and its callers must pass the same flag.
   */
  @NotNull static ExtendedMethod valueReadMethod(@NotNull Type dataType, @NotNull Type valueReaderType, boolean canDeeplyReferenceTypeArgs) {
    return canDeeplyReferenceTypeArgs ?
        new ExtendedMethod("$read", dataType, new Type[] {
            valueReaderType, BeamCommons.TYPE_GENERIC_READER_ARRAY },
            new Type[] { TYPE_IO_EXCEPTION }) :
        new ExtendedMethod("$read", dataType, new Type[] {
            valueReaderType }, new Type[] { TYPE_IO_EXCEPTION });
  }

  /**
   * Only whether the dimension count is above zero matters, so every array depth prints as a
   * single "[]". An int[][] field named x gives "int[] x".
   */
  public static String getTypeAndName(@NotNull FieldNode field) {
    final TypeUseInfo tu = field.info().type;
    return tu.getTypeName().fullyQualifiedName() + (tu.getArrayDimensionCount() > 0 ? "[] " : " ")
        + field.info().name;
  }

  /**
   * Follows the same rule as getTypeAndName but without the field name: any positive array
   * dimension count appends one "[]" and a count of zero appends nothing, so a two-dimensional int
   * array yields "int[]".
   */
  public static String getType(@NotNull AbstractTypeUseInfo tui) {
    return tui.getTypeName().fullyQualifiedName() + (tui.getArrayDimensionCount() > 0 ? "[]" : "");
  }
}
