/*
 * Adds bytecode for equals(Object) and hashCode() to classes that are instances of
 * com.calnolio.base.superjava.Value. enhance first checks whether the class qualifies and scans
 * its methods for hand-written versions, raising an error diagnostic and stopping when one is
 * neither originally generated nor excluded. Otherwise it decides whether the superclass is itself
 * a Value and collects the instance fields to include, then emits whichever method is missing
 * through the NewMethod builder. The generated code compares or hashes those fields in declaration
 * order and chains to the superclass method only when the superclass is a Value.
 */
package com.calnolio.base_superjava.equals_hashcode;

import com.calnolio.base_superjava.beam.BeamCommons;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Enhancer;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.NewMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Generates {@code equals} and {@code hashCode} methods.
 */
final class EqualsHashCodeEnhancer implements Enhancer {
  private static final Logger logger = LogManager.getLogger(EqualsHashCodeEnhancer.class);

  @NotNull
  @Override
  public String getId() {
    return EqualsHashCodeComponent.EQUALS_HASH_CODE_ENHANCER_ID;
  }

  @Override
  public @NotNull ExecutionUnit.IncrementalCapability getIncrementalBuildCapability() {
    return ExecutionUnit.IncrementalCapability.FILE;
  }

  /**
   * Used only for the name and descriptor of the non-virtual super calls, giving "()I" here and
   * "(Ljava/lang/Object;)Z" for equals.
   */
  private static final Method hashCodeMethod = new Method("hashCode", Type.getType(int.class)
      , new Type[0]);
  private static final Method equalsMethod = new Method("equals", Type.getType(boolean.class)
      , new Type[] {Type.getType(Object.class)});

  @Override
  public void enhance(@NotNull ClassFileToEnhance enhance) {
    // Class files for which isType() is false are left unchanged.
    if (!enhance.isType()) {
      return;
    }
    if (!enhance.isInstanceOf("com.calnolio.base.superjava.Value")) {
      logger.debug("Skip class '{}' for equals and hashCode generation, because it does not "
              + "inherit from '{}'.", enhance.getClassNode().name,
          "com.calnolio.base.superjava.Value");
      return;
    }
    logger.debug("Pick class '{}' for equals and hashCode generation, because it inherits "
        + "from '{}'.", enhance.getClassNode().name, "com.calnolio.base.superjava.Value");

    // Check for existing methods that were not generated
    boolean existingMethodError = false;
    // A method that was originally generated or excluded still counts as present, so it is not
    // generated again.
    boolean hasEquals = false;
    boolean hasHashCode = false;
    // The loop does not stop at the first error, so a hand-written equals and a hand-written
    // hashCode are both reported in one pass.
    for (final MethodNode methodNode : enhance.getClassNode().methods) {
      Method method = ASMUtils.toAsmMethod(methodNode);
      if (method.equals(SuperJavaCommons.METHOD_OBJECT_EQUALS)) {
        if (!enhance.getSuperJavaClassState().isMethodOriginallyGenerated(method)
            && !enhance.getSuperJavaClassState().isMethodExcluded(method)) {
          reportExistingMethodError(enhance, SuperJavaCommons.METHOD_OBJECT_EQUALS);
          existingMethodError = true;
        }
        hasEquals = true;
      }

      if (method.equals(SuperJavaCommons.METHOD_OBJECT_HASH_CODE)) {
        if (!enhance.getSuperJavaClassState().isMethodOriginallyGenerated(method)
            && !enhance.getSuperJavaClassState().isMethodExcluded(method)) {
          reportExistingMethodError(enhance, SuperJavaCommons.METHOD_OBJECT_HASH_CODE);
          existingMethodError = true;
        }
        hasHashCode = true;
      }
    }
    // Neither method is generated once any error was raised, even if the other one is missing.
    if (existingMethodError) {
      // Stop generation
      return;
    }

    // Are equals and hashCode already implemented?
    if (hasEquals && hasHashCode) {
      logger.debug("Class '{}' has already an equals and a hashCode method.",
          enhance.getClassNode().name);
      return;
    }

    // Does the super class also inherit from Value?
    boolean superIsValue = false;
    final String superName = enhance.getClassNode().superName;
    // The listed superclasses are base types whose equals/hashCode are not chained; for them
    // superIsValue stays false without loading the superclass. Any other superclass is loaded
    // through the file loader and tested for Value inheritance.
    if (!superName.equals(ASMUtils.OBJECT_INTERNAL)
        && !superName.equals(ASMUtils.ENUM_INTERNAL)
        && !superName.equals(BeamCommons.BEAMABLE_PARTICLE_INTERNAL)
        && !superName.equals(BeamCommons.BEAMABLE_VALUE_INTERNAL)
        && !superName.equals(BeamCommons.FACELESS_BEAMABLE_VALUE_INTERNAL)
        && !superName.equals(BeamCommons.DEEPLY_IMMUTABLE_BEAMABLE_VALUE_INTERNAL)
        && !superName.equals(BeamCommons.PERSISTENT_BEAMABLE_VALUE_INTERNAL)
        && !superName.equals(BeamCommons.PERSISTENT_DEEPLY_IMMUTABLE_BEAMABLE_VALUE_INTERNAL)) {
      superIsValue = InheritanceUtil.getInstance(enhance).isInstanceOf(
          enhance.getFileLoader().getClass(ASMUtils.toFullyQualifiedName(superName)),
          "com.calnolio.base.superjava.Value");
    }

    // The list keeps class-node field order, which fixes the order of comparisons in equals and of
    // elements in the hash.
    List<FieldNode> enhancedFields = getEnhancedFields(enhance);
    Type classType = enhance.getType();

    // If only one of the two methods exists, only the other is generated.
    if (!hasEquals) {
      generateEquals(enhance, classType, enhancedFields, superIsValue, superName);
    }
    if (!hasHashCode) {
      generateHashCode(enhance, classType, enhancedFields, superIsValue, superName);
    }
  }

  private void reportExistingMethodError(@NotNull ClassFileToEnhance enhance
      , @NotNull Method method) {
    enhance.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
        "Existing method '%s' must be annotated with '%s', because class inherits from '%s'."
        , ASMUtils.toDisplayableString(method)
        , "com.calnolio.base.superjava.NoSuperJava"
        , "com.calnolio.base.superjava.Value")
        , null
    );
  }

  @NotNull
  private List<FieldNode> getEnhancedFields(@NotNull final ClassFileToEnhance enhance) {
    // Static fields are not part of instance equality or hashing.
    Predicate<FieldNode> notStaticPredicate = fieldNode -> !ASMUtils.isStatic(fieldNode.access);

    // Fields carrying the NoSuperJava annotation are also left out.
    Predicate<FieldNode> noNoSuperJavaPredicate =
        fieldNode -> ASMUtils.findSingleAnnotation(SuperJavaCommons.TYPE_NO_SUPER_JAVA
            .getDescriptor(), fieldNode).isEmpty();

    return enhance.getClassNode().fields.stream()
        .filter(notStaticPredicate)
        .filter(noNoSuperJavaPredicate)
        .collect(Collectors.toList());
  }

  private void generateEquals(@NotNull ClassFileToEnhance enhance, @NotNull Type classType
      , @NotNull List<FieldNode> enhancedFields, boolean superIsValue, String superName) {
    logger.debug("Generate method equals(java.lang.Object) for class '{}'.",
        enhance.getClassNode().name);
    final NewMethod method = enhance.getClassModifier().newMethod("equals", Type.BOOLEAN_TYPE)
        .setAccess(Opcodes.ACC_PUBLIC)
        .addParameter("other", SuperJavaCommons.TYPE_OBJECT)
        .build();

    // Identity shortcut: if this and other are the same reference, return true.
    method.loadThis();
    method.loadArg(0);
    final Label labelNotSame = new Label();
    method.ifCmp(SuperJavaCommons.TYPE_OBJECT, GeneratorAdapter.NE, labelNotSame);
    method.returnTrue();
    method.visitLabel(labelNotSame);

    // A null argument jumps to the same return-false point used for a class mismatch.
    method.loadArg(0);
    final Label labelReturnFalseFirst = new Label();
    method.ifNull(labelReturnFalseFirst);

    // Compares the exact runtime classes, so an instance of a subclass is never equal to an
    // instance of this class. On mismatch control falls through to the return-false code right
    // below.
    method.loadThis();
    method.invokeVirtual(SuperJavaCommons.TYPE_OBJECT, SuperJavaCommons.METHOD_OBJECT_GET_CLASS);
    method.loadArg(0);
    method.invokeVirtual(SuperJavaCommons.TYPE_OBJECT, SuperJavaCommons.METHOD_OBJECT_GET_CLASS);
    final Label labelSameType = new Label();
    method.ifCmp(SuperJavaCommons.TYPE_OBJECT, GeneratorAdapter.EQ, labelSameType);
    method.visitLabel(labelReturnFalseFirst);
    method.returnFalse();
    method.visitLabel(labelSameType);

    if (!enhancedFields.isEmpty()) {
      // Cast given object
      method.loadArg(0);

      // Holds other cast to this class so its fields can be read with GETFIELD in the loop.
      int localVariableIndex = method.newLocalVariable("castedOther", classType, null
          , method.getMethodEndLabel());
      method.checkCast(classType);
      method.storeLocal(localVariableIndex);

      // Every failed field comparison jumps here, where 0 (false) is pushed.
      Label labelNotEqual = new Label();
      for (FieldNode fieldNode : enhancedFields) {
        final Type fieldType = Type.getType(fieldNode.desc);
        method.loadThis();
        method.getField(classType, fieldNode.name, fieldType);

        method.loadLocal(localVariableIndex);
        method.getField(classType, fieldNode.name, fieldType);

        if (ASMUtils.isPrimitiveType(fieldType)) {
          switch (fieldType.getSort()) {
            // Doubles and floats are compared through the static compare method constant on the
            // wrapper type; any nonzero result means not equal.
            case Type.DOUBLE:
              method.invokeStatic(ASMUtils.TYPE_OBJECT_DOUBLE
                  , SuperJavaCommons.METHOD_DOUBLE_COMPARE);
              method.ifZCmp(GeneratorAdapter.NE, labelNotEqual);
              break;
            case Type.LONG:
              // Longs need a long comparison, since the int compare would not match their two-slot
              // values.
              method.ifCmp(Type.LONG_TYPE, GeneratorAdapter.NE, labelNotEqual);
              break;
            case Type.FLOAT:
              method.invokeStatic(ASMUtils.TYPE_OBJECT_FLOAT, SuperJavaCommons.METHOD_FLOAT_COMPARE);
              method.ifZCmp(GeneratorAdapter.NE, labelNotEqual);
              break;
            default:
              // Remaining primitive types that can be compared with int. Conversion to boolean
              // is covered by int.
              method.ifCmp(Type.INT_TYPE, GeneratorAdapter.NE, labelNotEqual);
          }
        } else if (ASMUtils.isArray(fieldType)) {
          Method equalsArrayMethod;
          // A one-dimensional primitive array uses the Arrays.equals overload with its exact type,
          // e.g. int[] gives equals([I[I)Z. Multidimensional and object arrays use the Object[]
          // overload.
          if (fieldType.getDimensions() > 1
              || !ASMUtils.isPrimitiveType(fieldType.getElementType())) {
            // More than one dimension can be handled like an object
            equalsArrayMethod = SuperJavaCommons.METHOD_ARRAYS_EQUALS_OBJECT;
          } else {
            equalsArrayMethod = new Method("equals", Type.BOOLEAN_TYPE, new Type[] {fieldType, fieldType});
          }
          method.invokeStatic(SuperJavaCommons.TYPE_ARRAYS, equalsArrayMethod);
          // Is it the only field and no super call is needed?
          if (enhancedFields.size() <= 1 && !superIsValue) {
            method.returnValue();
            method.endMethod();
            return;
          } else {
            method.createIfFalse(labelNotEqual);
          }
        } else {
          // Reference fields use the static equals method on SuperJavaCommons.TYPE_OBJECTS, whose
          // boolean result then branches to not-equal on false.
          method.invokeStatic(SuperJavaCommons.TYPE_OBJECTS, SuperJavaCommons.METHOD_OBJECTS_EQUALS);
          method.createIfFalse(labelNotEqual);
        }
      }
      // Does the super class contribute to equality? Then call super.equals().
      if (superIsValue) {
        // super.equals runs only after all own fields matched.
        callSuperEquals(method, superName);
        method.createIfFalse(labelNotEqual);
      }

      // Both paths leave a single int (1 or 0) on the stack for the shared return.
      Label labelReturn = new Label();
      method.push(1);
      method.visitJumpInsn(Opcodes.GOTO, labelReturn);

      method.visitLabel(labelNotEqual);
      method.push(0);

      method.visitLabel(labelReturn);
      method.returnValue();
    } else {
      // With no own fields the result after the class check is super.equals(other) when the
      // superclass is a Value, otherwise true.
      if (superIsValue) {
        callSuperEquals(method, superName);
        method.returnValue();
      } else {
        method.returnTrue();
      }
    }
    method.endMethod();
  }

  private void callSuperEquals(@NotNull NewMethod method, @NotNull String superName) {
    method.loadThis();
    method.loadArg(0);
    // INVOKESPECIAL calls the superclass implementation directly instead of dispatching virtually
    // back into this generated override.
    method.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, equalsMethod.getName()
        , equalsMethod.getDescriptor(), false);
  }

  private void generateHashCode(@NotNull ClassFileToEnhance enhance, @NotNull Type classType
      , @NotNull List<FieldNode> enhancedFields, boolean superIsValue
      , @NotNull String superName) {
    logger.debug("Generate method hashCode() for class '{}'.", enhance.getClassNode().name);
    final NewMethod method = enhance.getClassModifier().newMethod("hashCode", Type.INT_TYPE)
        .setAccess(Opcodes.ACC_PUBLIC).build();

    // Arrays are hashed by content through Arrays.hashCode and folded in separately; all other
    // fields go into one Object[] for the Objects hash method.
    List<FieldNode> nonArrayFields = new ArrayList<>();
    List<FieldNode> arrayFields = new ArrayList<>();
    for (final FieldNode enhancedField : enhancedFields) {
      Type fieldType = Type.getType(enhancedField.desc);
      if (ASMUtils.isArray(fieldType)) {
        arrayFields.add(enhancedField);
      } else {
        nonArrayFields.add(enhancedField);
      }
    }

    // With no fields the hash is super.hashCode() or the constant 0.
    if (nonArrayFields.isEmpty() && arrayFields.isEmpty()) {
      if (superIsValue) {
        callSuperHashCode(method, superName);
      } else {
        method.push(0);
      }
    } else {
      if (!nonArrayFields.isEmpty()) {
        // Put all non-array values in an Object array
        method.newArray(SuperJavaCommons.TYPE_OBJECT, nonArrayFields.size());

        for (int i = 0; i < nonArrayFields.size(); ++i) {
          FieldNode enhancedField = nonArrayFields.get(i);
          Type fieldType = Type.getType(enhancedField.desc);

          // dup keeps the array reference on the stack for the next element store and for the
          // final hash call.
          method.dup();
          method.push(i);
          method.loadThis();
          method.getField(classType, enhancedField.name, fieldType);

          // Convert values to objects
          method.boxIfPrimitiveType(fieldType);

          method.arrayStore(SuperJavaCommons.TYPE_OBJECT);
        }
        // Invoke Objects.hash().
        method.invokeStatic(SuperJavaCommons.TYPE_OBJECTS, SuperJavaCommons.METHOD_OBJECTS_HASH);
        // Without arrays the super hash is combined here as hash * 31 + super.hashCode().
        if (superIsValue && arrayFields.isEmpty()) {
          method.push(31);
          method.visitInsn(Opcodes.IMUL);
          callSuperHashCode(method, superName);
          method.visitInsn(Opcodes.IADD);
        }
      }

      if (!arrayFields.isEmpty()) {
        int index;
        // A single array field with no other fields and no super call yields its Arrays.hashCode
        // result directly.
        if (nonArrayFields.isEmpty() && arrayFields.size() == 1 && !superIsValue) {
          // Avoid local var if only one is given
          appendArrayHash(method, classType, arrayFields.get(0));
        } else {
          int localVariableIndex = method.newLocalVariable("result", Type.INT_TYPE, null
              , method.getMethodEndLabel());
          // If a non-array hash is already on the stack it becomes the starting result and every
          // array is folded from index 0; otherwise the first array's hash is the start and
          // folding begins at index 1.
          if (!nonArrayFields.isEmpty()) {
            index = 0;
            method.storeLocal(localVariableIndex);
          } else {
            index = 1;
            // No hash on the stack yet, store the first array's hash in the local variable
            appendArrayHash(method, classType, arrayFields.get(index - 1));
            method.storeLocal(localVariableIndex);
          }
          for (; index < arrayFields.size(); ++index) {
            FieldNode enhancedField = arrayFields.get(index);

            // Each step computes result = 31 * result + arrayHash; for arrays a and b only, the
            // result is 31 * hash(a) + hash(b).
            method.push(31);
            method.loadLocal(localVariableIndex);
            method.visitInsn(Opcodes.IMUL);

            combineArrayHash(method, classType, enhancedField);

            method.storeLocal(localVariableIndex);
          }

          // The super hash is folded in last with the same 31 * result + value rule.
          if (superIsValue) {
            method.push(31);
            method.loadLocal(localVariableIndex);
            method.visitInsn(Opcodes.IMUL);

            callSuperHashCode(method, superName);
            method.visitInsn(Opcodes.IADD);
          } else {
            method.loadLocal(localVariableIndex);
          }
        }
      }
    }

    // Every branch above leaves exactly one int on the stack.
    method.returnValue();
    method.endMethod();
  }

  private void callSuperHashCode(@NotNull NewMethod method, @NotNull String superName) {
    method.loadThis();
    // Non-virtual call to the superclass hashCode, mirroring callSuperEquals.
    method.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, hashCodeMethod.getName()
        , hashCodeMethod.getDescriptor(), false);
  }

  private void appendArrayHash(@NotNull final NewMethod method, @NotNull Type classType
      , @NotNull final FieldNode field) {
    Type fieldType = Type.getType(field.desc);
    method.loadThis();
    method.getField(classType, field.name, fieldType);
    String descriptor;
    // One-dimensional primitive arrays get the hashCode overload for their exact type, e.g. ([I)I.
    // Everything else uses the Object[] overload, which also accepts a multidimensional primitive
    // array since it is an array of objects.
    if (ASMUtils.isPrimitiveType(fieldType.getElementType()) && fieldType.getDimensions() == 1) {
      descriptor = arrayHashDescriptor(fieldType);
    } else {
      // For multidimensional primitive arrays and all object arrays.
      descriptor = SuperJavaCommons.METHOD_ARRAYS_HASH_CODE_OBJECT.getDescriptor();
    }
    // The method name always comes from the Object[] constant; only the descriptor selects the
    // overload.
    method.visitMethodInsn(Opcodes.INVOKESTATIC
        , SuperJavaCommons.TYPE_ARRAYS.getInternalName()
        , SuperJavaCommons.METHOD_ARRAYS_HASH_CODE_OBJECT.getName(), descriptor, false);
  }

  private void combineArrayHash(@NotNull final NewMethod method, @NotNull Type classType
      , @NotNull final FieldNode field) {
    appendArrayHash(method, classType, field);
    // Expects 31 * result already on the stack and adds the array hash to it.
    method.visitInsn(Opcodes.IADD);
  }

  /**
   * Keeps the name and return type of the Object[] hashCode method and swaps in the given array
   * type as the only parameter.
   */
  private String arrayHashDescriptor(@NotNull final Type paramType) {
    return new Method(SuperJavaCommons.METHOD_ARRAYS_HASH_CODE_OBJECT.getName(),
        SuperJavaCommons.METHOD_ARRAYS_HASH_CODE_OBJECT.getReturnType(), new Type[] {paramType}
    ).getDescriptor();
  }
}
