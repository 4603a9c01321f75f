/*
 * Collects the beamable types that other compiler components register while a build runs, grouped
 * by ASM package name. At the end of each execution round it emits ASM bytecode for one public
 * final class per pending package that implements ScottysAgent. That class has a no-argument
 * constructor, getManagedBeamIds(), which returns the packed, sorted beam ids, and load(long),
 * which dispatches on vendor id and class id to build a BeamableDef. The round then writes a
 * META-INF/services file for the agents recorded in that round and, unless disabled, adds provides
 * clauses to named module descriptors. Registrations through addBeamableObject,
 * addBeamableParticle and registerAgentClassName must happen before finalizeExecutionRound.
 * Per-package beamables persist across rounds, while pending packages and recorded agent names are
 * cleared after every round.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamInfoField;
import com.calnolio.base_superjava.beam._internal.BeamableField;
import com.calnolio.base_superjava.beam._internal.BeamableFieldType;
import com.calnolio.base_superjava.beam._internal.BeamableInterfaceFieldType;
import com.calnolio.base_superjava.beam._internal.BeamableParticleFieldType;
import com.calnolio.base_superjava.beam._internal.BeamableParticleValueField;
import com.calnolio.base_superjava.beam._internal.ExtendsBeamableFieldType;
import com.calnolio.base_superjava.beam._internal.GenericFieldType;
import com.calnolio.base_superjava.beam._internal.ScottysTypesFieldNameOwner;
import com.calnolio.base_superjava.beam._internal.TransientField;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.EnumNode;
import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.NodeUtils;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_base.info.ClassInfo;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.FinalizeContext;
import com.calnolio.compile_superjava.component.Finalizer;
import com.calnolio.compile_superjava.component.NewMethod;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.commons.TableSwitchGenerator;
import org.objectweb.asm.tree.ClassNode;

/**
 * Holds the mutable state shared between registration calls and the round finalizer. Only
 * addBeamableEntry and registerAgentClassName take the lock; the generation path reads the same
 * maps without it.
 */
public final class ScottysAgentFinalizer implements Finalizer {
    // ------- Static fields -------
    private static final Logger LOGGER = LogManager.getLogger(ScottysAgentFinalizer.class);
    /**
     * Public option keys and the default simple name for generated agent classes; agentClassName
     * starts at this default until setAgentClassName replaces it.
     */
    public static final String ARG_SCOTTYS_AGENT_CLASS_NAME = "scottysAgentClassSimpleName";
    public static final String ARG_DISABLE_MODULE_DESCRIPTOR_MODIFICATION = "disableModuleDescriptorModification";
    public static final String DEFAULT_SCOTTYS_AGENT_CLASS_SIMPLE_NAME = "_ScottysAgent";

    /**
     * Binary class names of the runtime definition types. The handler interfaces are nested types,
     * so they are joined with '$' to form their binary names.
     */
    private static final String BEAMABLE_DEF_CLASS_NAME = "com.calnolio.base.scotty.underthehood.BeamableDef";
    private static final String BEAMABLE_OBJECT_DEF_CLASS_NAME = "com.calnolio.base.scotty.underthehood.BeamableObjectDef";
    private static final String BEAMABLE_PARTICLE_DEF_CLASS_NAME = "com.calnolio.base.scotty.underthehood.BeamableParticleDef";
    private static final String TYPED_OBJECT_READ_HANDLER_CLASS_NAME = BEAMABLE_OBJECT_DEF_CLASS_NAME + "$TypedBeamableObjectReadHandler";
    private static final String OBJECT_READ_HANDLER_CLASS_NAME = BEAMABLE_OBJECT_DEF_CLASS_NAME + "$BeamableObjectReadHandler";
    private static final String TYPED_OBJECT_WRITE_HANDLER_CLASS_NAME = BEAMABLE_OBJECT_DEF_CLASS_NAME + "$TypedBeamableObjectWriteHandler";
    private static final String OBJECT_WRITE_HANDLER_CLASS_NAME = BEAMABLE_OBJECT_DEF_CLASS_NAME + "$BeamableObjectWriteHandler";
    private static final String PARTICLE_READ_HANDLER_CLASS_NAME = BEAMABLE_PARTICLE_DEF_CLASS_NAME + "$BeamableParticleReadHandler";
    private static final String PARTICLE_WRITE_HANDLER_CLASS_NAME = BEAMABLE_PARTICLE_DEF_CLASS_NAME + "$BeamableParticleWriteHandler";

    /**
     * ASM types derived from the names above; they serve as owners and operand types for the
     * emitted getstatic, invokestatic and invokevirtual instructions.
     */
    private static final Type BEAMABLE_DEF_TYPE = Type.getType(ASMUtils.toAsmDescriptor(BEAMABLE_DEF_CLASS_NAME));
    private static final Type BEAMABLE_OBJECT_DEF_TYPE = Type.getType(ASMUtils.toAsmDescriptor(BEAMABLE_OBJECT_DEF_CLASS_NAME));
    private static final Type TYPED_OBJECT_READ_HANDLER_TYPE = Type.getType(ASMUtils.toAsmDescriptor(TYPED_OBJECT_READ_HANDLER_CLASS_NAME));
    private static final Type OBJECT_READ_HANDLER_TYPE = Type.getType(ASMUtils.toAsmDescriptor(OBJECT_READ_HANDLER_CLASS_NAME));
    private static final Type TYPED_OBJECT_WRITE_HANDLER_TYPE = Type.getType(ASMUtils.toAsmDescriptor(TYPED_OBJECT_WRITE_HANDLER_CLASS_NAME));
    private static final Type OBJECT_WRITE_HANDLER_TYPE = Type.getType(ASMUtils.toAsmDescriptor(OBJECT_WRITE_HANDLER_CLASS_NAME));
    private static final Type BEAMABLE_PARTICLE_DEF_TYPE = Type.getType(ASMUtils.toAsmDescriptor(BEAMABLE_PARTICLE_DEF_CLASS_NAME));
    private static final Type PARTICLE_READ_HANDLER_TYPE = Type.getType(ASMUtils.toAsmDescriptor(PARTICLE_READ_HANDLER_CLASS_NAME));
    private static final Type PARTICLE_WRITE_HANDLER_TYPE = Type.getType(ASMUtils.toAsmDescriptor(PARTICLE_WRITE_HANDLER_CLASS_NAME));
    private static final Type TYPES_TYPE = Type.getType(ASMUtils.toAsmDescriptor("com.calnolio.base.scotty.underthehood.Types"));
    private static final Type SCOTTYS_AGENT_TYPE = Type.getType(ASMUtils.toAsmDescriptor("com.calnolio.base.scotty.underthehood.ScottysAgent"));
    private static final Type TYPE_TYPE = Type.getType(ASMUtils.toAsmDescriptor("com.calnolio.base.scotty.underthehood.Type"));
    /**
     * Static interface method on ScottysAgent that takes the packed long beam id and returns an
     * int array; load() reads index 0 as the vendor id and index 1 as the class id.
     */
    private static final Method SPLIT_BEAM_ID_METHOD = new Method("splitBeamId", Type.getType(int[].class), new Type[]{Type.LONG_TYPE});
    /**
     * Static register methods on ScottysAgent. Each takes a BeamInfo and the simple type name, and
     * the particle variant also takes a value Type. Each returns the definition that the later
     * fluent calls extend.
     */
    private static final Method REGISTER_OBJECT_METHOD = Method.getMethod(String.format("%s register (%s, %s)",
            BEAMABLE_OBJECT_DEF_CLASS_NAME, "com.calnolio.base.scotty.BeamInfo", SuperJavaCommons.STRING_CLASS_NAME));
    private static final Method REGISTER_PARTICLE_METHOD = Method.getMethod(String.format("%s register (%s, %s, %s)",
            BEAMABLE_PARTICLE_DEF_CLASS_NAME, "com.calnolio.base.scotty.BeamInfo", "com.calnolio.base.scotty.underthehood.Type", String.class.getName()));
    /**
     * Fluent builder methods on BeamableObjectDef. Each returns a BeamableObjectDef again, so one
     * definition reference stays on the operand stack through a whole chain of invokevirtual
     * calls.
     */
    private static final Method OBJECT_SUPER_CLASS_METHOD = Method
            .getMethod(BEAMABLE_OBJECT_DEF_CLASS_NAME + "  superClass(com.calnolio.base.scotty.BeamId)");
    private static final Method OBJECT_FIELD_METHOD = Method
            .getMethod(BEAMABLE_OBJECT_DEF_CLASS_NAME + " field(int,"
                    + SuperJavaCommons.STRING_CLASS_NAME + ",com.calnolio.base.scotty.underthehood.Type)");
    private static final Method OBJECT_TRANSIENT_FIELD_METHOD = Method
            .getMethod(BEAMABLE_OBJECT_DEF_CLASS_NAME + " transientField(" + SuperJavaCommons.STRING_CLASS_NAME + ")");
    private static final Method OBJECT_READ_TYPED_METHOD = Method
            .getMethod(BEAMABLE_OBJECT_DEF_CLASS_NAME + " readTyped(" + TYPED_OBJECT_READ_HANDLER_CLASS_NAME + ")");
    private static final Method OBJECT_READ_METHOD = Method.getMethod(BEAMABLE_OBJECT_DEF_CLASS_NAME + " read("
            + OBJECT_READ_HANDLER_CLASS_NAME + ")");
    private static final Method OBJECT_WRITE_TYPED_METHOD = Method
            .getMethod(BEAMABLE_OBJECT_DEF_CLASS_NAME + " writeTyped(" + TYPED_OBJECT_WRITE_HANDLER_CLASS_NAME + ")");
    private static final Method OBJECT_WRITE_METHOD = Method
            .getMethod(BEAMABLE_OBJECT_DEF_CLASS_NAME + " write(" + OBJECT_WRITE_HANDLER_CLASS_NAME + ")");
    /**
     * Functional method descriptors of the read and write handler interfaces. The variants with
     * GenericReader[] or GenericWriter[] are used for types that declare jokers.
     */
    private static final Method OBJECT_READ_GENERIC_METHOD = Method.getMethod("com.calnolio.base.scotty.Beamable read("
            + "com.calnolio.base.scotty.underthehood.BeamableObjectReader,com.calnolio.base.scotty.underthehood.GenericReader[])");
    private static final Method OBJECT_READ_READER_METHOD = Method.getMethod("com.calnolio.base.scotty.Beamable read("
            + "com.calnolio.base.scotty.underthehood.BeamableObjectReader)");
    private static final Method OBJECT_WRITE_GENERIC_METHOD = Method
            .getMethod("void write(com.calnolio.base.scotty.Beamable,com.calnolio.base.scotty.underthehood.ValueWriter,"
                    + "com.calnolio.base.scotty.underthehood.GenericWriter[])");
    private static final Method OBJECT_WRITE_VALUE_METHOD = Method
            .getMethod("void write(com.calnolio.base.scotty.Beamable,com.calnolio.base.scotty.underthehood.ValueWriter)");
    /**
     * Builder methods of BeamableParticleDef and its handler methods. These mirror the object ones
     * but have no field or typed variants.
     */
    private static final Method PARTICLE_SUPER_CLASS_METHOD = Method
            .getMethod(BEAMABLE_PARTICLE_DEF_CLASS_NAME + " superClass(com.calnolio.base.scotty.BeamId)");
    private static final Method PARTICLE_READ_METHOD = Method
            .getMethod(BEAMABLE_PARTICLE_DEF_CLASS_NAME + " read(" + PARTICLE_READ_HANDLER_CLASS_NAME + ")");
    private static final Method PARTICLE_WRITE_METHOD = Method
            .getMethod(BEAMABLE_PARTICLE_DEF_CLASS_NAME + " write(" + PARTICLE_WRITE_HANDLER_CLASS_NAME + ")");
    private static final Method PARTICLE_READ_READER_METHOD = Method.getMethod("com.calnolio.base.scotty.Beamable read("
            + "com.calnolio.base.scotty.underthehood.BeamableParticleReader)");
    private static final Method PARTICLE_WRITE_WRITER_METHOD = Method
            .getMethod("void write(com.calnolio.base.scotty.Beamable,com.calnolio.base.scotty.underthehood.BeamableParticleWriter)");
    /**
     * Static factories on Types that build or wrap Type values while emitFieldType pushes a
     * field's type.
     */
    private static final Method NULLABLE_METHOD = Method.getMethod("com.calnolio.base.scotty.underthehood.Type nullable("
            + "com.calnolio.base.scotty.underthehood.Type)");
    private static final Method OF_INTERFACE_METHOD = Method.getMethod("com.calnolio.base.scotty.underthehood.Type ofInterface("
            + SuperJavaCommons.STRING_CLASS_NAME + ")");
    private static final Method GENERIFIED_METHOD = Method.getMethod(String.format("%s generified(%s, %s[])",
            "com.calnolio.base.scotty.underthehood.Type", "com.calnolio.base.scotty.underthehood.Type",
            "com.calnolio.base.scotty.underthehood.Type"));
    private static final Method OF_TYPE_PARAMETER_METHOD = Method.getMethod(String.format("%s ofTypeParameter(%s)",
            "com.calnolio.base.scotty.underthehood.Type", SuperJavaCommons.STRING_CLASS_NAME));

    // ------- Instance fields -------
    private String agentClassName = DEFAULT_SCOTTYS_AGENT_CLASS_SIMPLE_NAME;
    /**
     * When true, finalizeExecutionRound skips rewriting module descriptors and only the service
     * file announces the agents.
     */
    private boolean moduleDescriptorModificationDisabled;
    /**
     * All registered beamables by ASM package name (slash separated). This map is never cleared,
     * so a package that gains a beamable in a later round gets an agent regenerated with every
     * entry registered so far.
     */
    private final Map<String, List<RegisteredBeamable>> beamablesByPackage = new HashMap<>();
    /**
     * Guards the registration maps against concurrent add and register calls.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Packages that received at least one new beamable since the last round; only these get a new
     * agent class.
     */
    private final Set<String> pendingPackages = new HashSet<>();
    /**
     * Agent internal class names per module and package for the current round. It holds both
     * existing agents reported through registerAgentClassName and agents generated this round, and
     * it is cleared after each round.
     */
    private final Map<ModuleNode<?>, Map<String, String>> agentClassNamesByModule = new HashMap<>();
    /**
     * Internal names of agent classes generated in earlier rounds. It is used only to log that a
     * class is being recreated.
     */
    private final Set<String> recreatedClassNames = new HashSet<>();

    /**
     * Package-private, so instances are created inside this package and configured there through
     * the setters.
     */
    ScottysAgentFinalizer() {
    }

    @Override
    public @NotNull String getId() {
        return this.getClass().getName();
    }

    /**
     * Round finalizer: it generates agents for pending packages, writes the service file and
     * patches module descriptors, then always clears the per-round state, including on the skip
     * path.
     */
    @Override
    public void finalizeExecutionRound(@NotNull FinalizeContext context) {
        // Nothing was registered this round, so no class, service file or descriptor change is
        // produced.
        if (pendingPackages.isEmpty() && agentClassNamesByModule.isEmpty()) {
            LOGGER.debug("Skip creation of '{}' because no beamable types found in this execution round.", agentClassName);
        } else {
            if (!pendingPackages.isEmpty()) {
                LOGGER.debug("Create new class '{}' in {} package(s) in this execution round.", agentClassName, pendingPackages.size());
                // Each pending package gets at most one agent per round, because pendingPackages
                // is a set.
                for (String packageName : pendingPackages) {
                    List<RegisteredBeamable> packageBeamables = beamablesByPackage.get(packageName);
                    // Holds because addBeamableEntry always adds to the package list and to
                    // pendingPackages under the same lock.
                    assert !packageBeamables.isEmpty();
                    // Builds an internal name: package "com/example" and simple name
                    // "_ScottysAgent" give "com/example/_ScottysAgent", while a blank default
                    // package gives just "_ScottysAgent".
                    String agentFullName = packageName + (!packageName.isBlank() ? "/" : "") + agentClassName;
                    // The module of the package's first registered type decides which module the
                    // class file and its descriptor entry belong to.
                    ModuleNode<?> module = packageBeamables.get(0).typeNode.module();
                    Map<String, String> currentAgentNames = agentClassNamesByModule.computeIfAbsent(module, m -> new HashMap<>());
                    // An agent type already reported for this package in the same round through
                    // registerAgentClassName takes precedence, so no class is generated here.
                    if (currentAgentNames.containsKey(packageName)) {
                        LOGGER.debug("Skip creation of '{}' because an existing ScottyAgent '{}' is present'.",
                                ASMUtils.toFullyQualifiedName(agentFullName), currentAgentNames.get(packageName));
                        continue;
                    }
                    // Recorded before generation, so the service file and the descriptor rewrite
                    // below include this agent.
                    currentAgentNames.put(packageName, agentFullName);
                    if (recreatedClassNames.contains(agentFullName)) {
                        LOGGER.debug("Recreate class '{}' in this execution round, because new at least one Beamable was created in package.",
                                ASMUtils.toFullyQualifiedName(agentFullName));
                    }
                    // The generated class covers every beamable ever registered for the package,
                    // not only the ones added this round.
                    createAgentClass(context, packageName, packageBeamables, agentFullName, module);
                }
            }
            // Flattens the agent names of all modules into one list. The service file is written
            // whenever this branch runs, even if every pending package was skipped.
            writeServiceFile(context, agentClassNamesByModule.values().stream().flatMap(names -> names.values().stream())
                    .collect(Collectors.toUnmodifiableList()));
            // Descriptors are patched after the classes exist, so the provides clause names
            // classes that are present in output.
            if (!moduleDescriptorModificationDisabled) {
                modifyModuleDescriptors(context, agentClassNamesByModule);
            }
        }
        // Clears pending packages and agent names but keeps beamablesByPackage and
        // recreatedClassNames for later rounds.
        clearPendingRegistrations();
    }

    /**
     * Registers an object-style beamable with its persisted and transient fields.
     * superTypeBeamInfoField is null when there is no beamable super type to link in load().
     */
    void addBeamableObject(@NotNull TypeNode<?> typeNode, @NotNull BeamId beamId, @NotNull BeamInfoField beamInfoField,
                           @Nullable BeamInfoField superTypeBeamInfoField, @NotNull List<BeamableField> beamableFields,
                           @NotNull List<TransientField> transientFields, @NotNull InstanceCreationKind instanceCreationKind) {
        addBeamableEntry(typeNode, new BeamableObjectEntry(typeNode, beamId, beamInfoField, superTypeBeamInfoField, beamableFields,
                transientFields, instanceCreationKind));
    }

    /**
     * Registers a particle-style beamable whose single value field determines the Types constant
     * passed at registration.
     */
    void addBeamableParticle(@NotNull TypeNode<?> typeNode, @NotNull BeamId beamId, @NotNull BeamInfoField beamInfoField,
                             @Nullable BeamInfoField superTypeBeamInfoField, @NotNull BeamableParticleValueField valueField,
                             @NotNull InstanceCreationKind instanceCreationKind) {
        addBeamableEntry(typeNode, new BeamableParticleEntry(typeNode, beamId, beamInfoField, superTypeBeamInfoField, valueField, instanceCreationKind));
    }

    /**
     * Records a user-supplied agent class for its package. Both the package and the class name are
     * converted to internal form so they match the keys and values used for generated agents.
     * During the same round this suppresses generation for that package.
     */
    void registerAgentClassName(@NotNull TypeNode<?> typeNode) {
        lock.lock();
        try {
            String agentPackageName = ASMUtils.toAsmInternalName(typeNode.info().name.packageName());
            String agentClassName = ASMUtils.toAsmInternalName(typeNode.info().name.fullyQualifiedName());
            agentClassNamesByModule.computeIfAbsent(typeNode.module(), m -> new HashMap<>()).put(agentPackageName, agentClassName);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Affects only agents generated afterwards; names already recorded keep their old simple name.
     */
    void setAgentClassName(@NotNull String agentClassName) {
        this.agentClassName = agentClassName;
    }

    void setDisableModuleDescriptorModification(boolean value) {
        moduleDescriptorModificationDisabled = value;
    }

    /**
     * Groups the entry by ASM package name and marks the package pending, so the next round
     * regenerates its agent.
     */
    private void addBeamableEntry(@NotNull TypeNode<?> typeNode, RegisteredBeamable beamableEntry) {
        lock.lock();
        try {
            String packageName = NodeUtils.getAsmPackageName(typeNode);
            beamablesByPackage.computeIfAbsent(packageName, s -> new ArrayList<>()).add(beamableEntry);
            pendingPackages.add(packageName);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Generates one agent class implementing ScottysAgent at class file version 11. The
     * constructor, getManagedBeamIds and load are added in that order before endClass, and only
     * then are the bytes taken and written to the module.
     */
    private void createAgentClass(@NotNull FinalizeContext context, @NotNull String packageName, @NotNull List<RegisteredBeamable> beamables,
                                  @NotNull String agentClassName, @NotNull ModuleNode<?> module) {
        LOGGER.debug("Create new class '{}' in package '{}' for {} beamable type(s).", this.agentClassName, packageName, beamables.size());

        ClassModifier classModifier = context.getFileCreator().createClass(Opcodes.V11, agentClassName, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null,
                null, new String[]{SCOTTYS_AGENT_TYPE.getInternalName()});
        addConstructor(classModifier);
        addGetManagedBeamIds(classModifier, beamables);
        addLoadMethod(classModifier, beamables, context);
        classModifier.endClass();

        context.getFileCreator().writeClassFile(classModifier.toByteArray(), true, module.info().name);
        // Marks the name so that a later round generating the same class logs it as a recreation.
        recreatedClassNames.add(agentClassName);
    }

    /**
     * Writes one fully qualified class name per line, each followed by a newline, into the
     * ServiceLoader file named after the ScottysAgent interface.
     */
    private void writeServiceFile(@NotNull FinalizeContext context, @NotNull List<String> agentClassNames) {
        StringBuilder builder = new StringBuilder();
        agentClassNames.forEach(className -> builder.append(ASMUtils.toFullyQualifiedName(className)).append("\n"));
        LOGGER.debug("Create service file for service '{}'.", "com.calnolio.base.scotty.underthehood.ScottysAgent");
        // The bytes are prepared once, and the supplier hands out this same stream instance.
        ByteArrayInputStream targetData = new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
        context.getFileCreator().writeResource(Path.of("META-INF", "services", "com.calnolio.base.scotty.underthehood.ScottysAgent"),
                () -> targetData, true);
    }

    /**
     * For each module except the unnamed one, rewrites its module-info through
     * ModuleProvidesVisitor so that it provides ScottysAgent with the recorded agent classes.
     */
    private void modifyModuleDescriptors(@NotNull FinalizeContext context, @NotNull Map<ModuleNode<?>, ? extends Map<String, String>> agentClassNamesByModule) {
        ModuleNode<?> unnamedModule = context.getFileLoader().getUnnamedModuleNode();
        agentClassNamesByModule.forEach((module, providedAgents) -> {
            // The unnamed module has no descriptor to modify
            if (!module.equals(unnamedModule)) {
                LOGGER.debug("Modify descriptor of module '{}' for provided service '{}'.", module.info().name,
                        "com.calnolio.base.scotty.underthehood.ScottysAgent");
                // Passes the agent internal names of this module only; other modules get their own
                // provides lists.
                context.modifyModuleDescriptor(module.info().name)
                        .accept((write, read) -> new ModuleProvidesVisitor(write, providedAgents.values().toArray(new String[0])));
            }
        });
    }

    /**
     * Resets only the per-round state; see the field comments for what persists.
     */
    private void clearPendingRegistrations() {
        pendingPackages.clear();
        agentClassNamesByModule.clear();
    }

    /**
     * Emits a public no-argument constructor whose body just calls Object's constructor, as
     * required before the method returns.
     */
    private void addConstructor(@NotNull ClassModifier classModifier) {
        NewMethod constructorMethod = classModifier.newMethod("<init>", SuperJavaCommons.TYPE_PRIMITIVE_VOID)
                .setAccess(Opcodes.ACC_PUBLIC).build();
        constructorMethod.loadThis();
        constructorMethod.invokeConstructor(SuperJavaCommons.TYPE_OBJECT, new Method("<init>", Type.VOID_TYPE, new Type[0]));
        constructorMethod.returnVoid();
        constructorMethod.endMethod();
    }

    /**
     * Emits a method that allocates a long array of the entry count and fills it with constant
     * stores, so the ids are baked into the bytecode.
     */
    private void addGetManagedBeamIds(@NotNull ClassModifier classModifier, @NotNull List<RegisteredBeamable> beamables) {
        NewMethod getManagedBeamIdsMethod = classModifier.newMethod("getManagedBeamIds", Type.getType(long[].class))
                .setAccess(Opcodes.ACC_PUBLIC).build();
        // Leaves the new array on the stack; each iteration duplicates it, pushes index and value,
        // and stores, so the array remains for the final return.
        getManagedBeamIdsMethod.newArray(Type.LONG_TYPE, beamables.size());
        // Packs vendorId into the high 32 bits and ORs in classId. For example vendor 3 and class
        // 7 give 3 << 32 | 7 = 12884901895. The ids are then sorted ascending.
        long[] beamIds = beamables.stream().mapToLong(b -> ((long) b.beamId.vendorId) << 32 | b.beamId.classId).sorted().toArray();
        for (int i = 0; i < beamIds.length; i++) {
            getManagedBeamIdsMethod.dup();
            getManagedBeamIdsMethod.push(i);
            getManagedBeamIdsMethod.push(beamIds[i]);
            getManagedBeamIdsMethod.arrayStore(Type.LONG_TYPE);
        }
        getManagedBeamIdsMethod.returnValue();
        getManagedBeamIdsMethod.endMethod();
    }

    /**
     * Emits load(long beamId), returning BeamableDef with generic signature BeamableDef<*>. The
     * code splits the id, tests each known vendor id in turn, and within a vendor switches on the
     * class id. Each case builds and returns one definition, and every unmatched path returns
     * null.
     */
    private void addLoadMethod(@NotNull ClassModifier classModifier, @NotNull List<RegisteredBeamable> beamables, @NotNull FinalizeContext context) {
        NewMethod loadMethod = classModifier.newMethod("load", BEAMABLE_DEF_TYPE).addParameter("beamId", Type.LONG_TYPE)
                .setSignature("(J)L" + BEAMABLE_DEF_TYPE.getInternalName() + "<*>;").setAccess(Opcodes.ACC_PUBLIC).build();
        // Locals for the split array and its two components, scoped to the whole method.
        int splitBeamId = loadMethod.newLocalVariable("splitBeamId", Type.getType(int[].class), null, loadMethod.getMethodEndLabel());
        int vendorId = loadMethod.newLocalVariable("vendorId", Type.INT_TYPE, null, loadMethod.getMethodEndLabel());
        int classId = loadMethod.newLocalVariable("classId", Type.INT_TYPE, null, loadMethod.getMethodEndLabel());

        // Synthetic line numbers 1 to 8 tag the parts of load (split, read vendor, read class,
        // vendor test, switch, case, default, final return) in stack traces.
        loadMethod.lineNumber(1);
        loadMethod.loadArg(0);
        // Calls the static interface method, hence the interface flag, on the beamId argument.
        loadMethod.invokeStatic(SCOTTYS_AGENT_TYPE, SPLIT_BEAM_ID_METHOD, true);
        loadMethod.storeLocal(splitBeamId);

        loadMethod.lineNumber(2);
        loadMethod.loadLocal(splitBeamId);
        loadMethod.push(0);
        loadMethod.arrayLoad(Type.INT_TYPE);
        loadMethod.storeLocal(vendorId);

        loadMethod.lineNumber(3);
        loadMethod.loadLocal(splitBeamId);
        loadMethod.push(1);
        loadMethod.arrayLoad(Type.INT_TYPE);
        loadMethod.storeLocal(classId);

        // Each distinct vendor id gets one comparison block, emitted in ascending order.
        int[] vendorIds = beamables.stream().mapToInt(b -> b.beamId.vendorId).distinct().sorted().toArray();
        for (int currentVendorId : vendorIds) {
            Label labelVendorIdSkipSwitch = loadMethod.newLabel();
            loadMethod.lineNumber(4);
            loadMethod.loadLocal(vendorId);
            loadMethod.push(currentVendorId);
            // Jumps past this vendor's switch when the vendor id differs, so the next vendor test
            // or the final null return runs.
            loadMethod.ifICmp(GeneratorAdapter.NE, labelVendorIdSkipSwitch);

            // Maps class id to entry for this vendor. Two entries with the same vendor and class
            // id, such as types A and B both with class id 7, raise an error diagnostic located at
            // the agent class, and A is kept.
            Map<Integer, RegisteredBeamable> types = beamables.stream().filter(beamable -> beamable.beamId.vendorId == currentVendorId)
                    .collect(Collectors.toMap(beamable -> beamable.beamId.classId, Function.identity(),
                            (first, duplicate) -> {
                                context.raiseDiagnostic(DefaultDiagnostic
                                        .error(String.format("Duplicate BeamId %s in beamables %s and %s.", first.beamId, first.typeNode.info().name,
                                                duplicate.typeNode.info().name)).setLocation(classModifier.getType().getClassName()).build());
                                return first;
                            }));

            loadMethod.lineNumber(5);
            loadMethod.loadLocal(classId);
            // The switch keys are the vendor's class ids in ascending order, and each case body is
            // produced by the generator below.
            loadMethod.tableSwitch(types.keySet().stream().mapToInt(Integer::intValue).sorted().toArray(), new TableSwitchGenerator() {
                @Override
                public void generateCase(int i, Label label) {
                    loadMethod.lineNumber(6);
                    // The key comes from types.keySet(), so the lookup always finds an entry.
                    RegisteredBeamable beamable = types.get(i);
                    if (beamable instanceof BeamableObjectEntry) {
                        emitObjectBeamable(loadMethod, beamable);
                    } else if (beamable instanceof BeamableParticleEntry) {
                        emitParticleBeamable(loadMethod, beamable);
                    } else {
                        throw new IllegalStateException(String.format("Unknown sub type of '%s'.", RegisteredBeamable.class.getName()));
                    }
                    // Returns the definition reference that the emit helper leaves on the stack.
                    loadMethod.returnValue();
                }

                // An unknown class id under a known vendor returns null directly instead of
                // testing further vendors.
                @Override
                public void generateDefault() {
                    // Returns null
                    loadMethod.lineNumber(7);
                    loadMethod.pushNull();
                    loadMethod.returnValue();
                }
            }, false);

            // Marks the target of the vendor mismatch jump, placed after the switch so that
            // control flows on to the next vendor test.
            loadMethod.visitLabel(labelVendorIdSkipSwitch);
        }
        // Reached when no vendor matched, including when the entry list yields no vendors at all.
        loadMethod.lineNumber(8);
        // If no Beamable is found, return null
        loadMethod.pushNull();
        loadMethod.returnValue();

        loadMethod.endMethod();
    }

    /**
     * Emits the fluent registration chain for an object entry, leaving one BeamableObjectDef on
     * the stack. The chain is register(BeamInfo, simpleName), then superClass, the field and
     * transient field declarations, and the read and write handlers. Enums stop after superClass,
     * and abstract types stop after the field declarations.
     */
    private void emitObjectBeamable(@NotNull NewMethod loadMethod, @NotNull RegisteredBeamable beamable) {
        loadMethod.getStatic(beamable.beamInfoField.getFieldOwnerType(), beamable.beamInfoField.getField().name, beamable.beamInfoField.getFieldType());
        loadMethod.push(beamable.typeNode.info().name.simpleName());
        loadMethod.invokeStatic(SCOTTYS_AGENT_TYPE, REGISTER_OBJECT_METHOD, true);

        // Enum entries get no field declarations and no handlers, so their definition has only
        // registration and the optional super class.
        boolean isEnum = beamable.typeNode instanceof EnumNode<?>;

        // Reads the super type's static BeamInfo, takes its BeamId, and links it with superClass,
        // consuming and returning the definition.
        if (beamable.superBeamInfoField != null) {
            loadMethod.getStatic(beamable.superBeamInfoField.getFieldOwnerType(), beamable.superBeamInfoField.getField().name,
                    beamable.superBeamInfoField.getFieldType());
            loadMethod.invokeVirtual(BeamCommons.TYPE_BEAM_INFO, BeamCommons.METHOD_BEAM_INFO_BEAM_ID);
            loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_SUPER_CLASS_METHOD);
        }

        // The cast is safe because this helper is called only for BeamableObjectEntry instances.
        if (!isEnum) {
            BeamableObjectEntry objectBeamable = (BeamableObjectEntry) beamable;
            for (BeamableField field : objectBeamable.beamableFields) {
                // Pushes since, field name and field Type in the order of field(int, String,
                // Type), declaring each persisted field in list order.
                loadMethod.push(field.getSince());
                loadMethod.visitLdcInsn(field.getFieldNode().info().name);
                emitFieldType(loadMethod, field.getBeamableFieldType());
                loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_FIELD_METHOD);
            }
            // Transient fields are declared by name only.
            for (TransientField transientField : objectBeamable.transientFields) {
                loadMethod.visitLdcInsn(transientField.getFieldNode().name);
                loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_TRANSIENT_FIELD_METHOD);
            }
        }

        // Abstract types cannot be instantiated, so they get no read or write handlers.
        boolean isConcrete = !beamable.typeNode.info().modifiers.contains(Modifier.ABSTRACT);
        if (isEnum || !isConcrete) {
            return;
        }
        Type instanceType = ASMUtils.toType(beamable.typeNode.info());
        ClassInfo beamableInfo = beamable.typeNode.info();
        // Picks how instances are created. NEW_READ_METHOD binds the type's static read method,
        // and NEW_CONSTRUCTOR binds a constructor taking the reader. Types with jokers use the
        // typed handler, which also receives a GenericReader array.
        switch (beamable.instanceKind) {
            case NEW_READ_METHOD:
                if (beamableInfo.jokers.isEmpty()) {
                    loadMethod.callMethodReference(OBJECT_READ_HANDLER_TYPE, OBJECT_READ_READER_METHOD,
                            Type.getMethodType(instanceType, BeamCommons.TYPE_BEAMABLE_OBJECT_READER), ASMUtils.getHandle(Opcodes.H_INVOKESTATIC,
                                    instanceType, BeamCommons.valueReadMethod(instanceType, BeamCommons.TYPE_BEAMABLE_OBJECT_READER, false),
                                    false));
                    loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_READ_METHOD);
                } else {
                    // Typed variant: the handler's read takes the object reader and a
                    // GenericReader array, matching the generic static read method.
                    loadMethod.callMethodReference(TYPED_OBJECT_READ_HANDLER_TYPE, OBJECT_READ_GENERIC_METHOD,
                            Type.getMethodType(instanceType, BeamCommons.TYPE_BEAMABLE_OBJECT_READER, BeamCommons.TYPE_GENERIC_READER_ARRAY), ASMUtils.getHandle(Opcodes.H_INVOKESTATIC,
                                    instanceType, BeamCommons.valueReadMethod(instanceType, BeamCommons.TYPE_BEAMABLE_OBJECT_READER, true),
                                    false));
                    loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_READ_TYPED_METHOD);
                }
                break;
            // Uses a constructor handle (newinvokespecial), so the handler creates the instance
            // directly from the reader arguments.
            case NEW_CONSTRUCTOR:
                if (beamableInfo.jokers.isEmpty()) {
                    loadMethod.callMethodReference(OBJECT_READ_HANDLER_TYPE, OBJECT_READ_READER_METHOD,
                            Type.getMethodType(instanceType, BeamCommons.TYPE_BEAMABLE_OBJECT_READER), ASMUtils.getHandle(Opcodes.H_NEWINVOKESPECIAL,
                                    instanceType, BeamCommons.METHOD_BEAMABLE_READER_CONSTRUCTOR, false));
                    loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_READ_METHOD);
                } else {
                    loadMethod.callMethodReference(TYPED_OBJECT_READ_HANDLER_TYPE, OBJECT_READ_GENERIC_METHOD, Type.getMethodType(instanceType,
                                    BeamCommons.TYPE_BEAMABLE_OBJECT_READER, BeamCommons.TYPE_GENERIC_READER_ARRAY),
                            ASMUtils.getHandle(Opcodes.H_NEWINVOKESPECIAL, instanceType, BeamCommons.METHOD_BEAMABLE_READER_GENERIC_CONSTRUCTOR, false));
                    loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_READ_TYPED_METHOD);
                }
                break;
            default:
                throw new IllegalStateException(String.format("Unknown call for new instance value '%s'.", beamable.instanceKind));
        }
        // Writing always uses a static write method of the type, in a typed variant with a
        // GenericWriter array when the type declares jokers.
        if (beamableInfo.jokers.isEmpty()) {
            loadMethod.callMethodReference(OBJECT_WRITE_HANDLER_TYPE, OBJECT_WRITE_VALUE_METHOD,
                    Type.getMethodType(Type.VOID_TYPE, instanceType, BeamCommons.TYPE_VALUE_WRITER),
                    ASMUtils.getHandle(Opcodes.H_INVOKESTATIC, instanceType, BeamCommons.valueWriteMethod(instanceType, false), false));
            loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_WRITE_METHOD);
        } else {
            loadMethod.callMethodReference(TYPED_OBJECT_WRITE_HANDLER_TYPE, OBJECT_WRITE_GENERIC_METHOD,
                    Type.getMethodType(Type.VOID_TYPE, instanceType, BeamCommons.TYPE_VALUE_WRITER, BeamCommons.TYPE_GENERIC_WRITER_ARRAY),
                    ASMUtils.getHandle(Opcodes.H_INVOKESTATIC, instanceType, BeamCommons.valueWriteMethod(instanceType, true), false));
            loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_WRITE_TYPED_METHOD);
        }
    }

    /**
     * Emits the chain for a particle entry. Abstract particles are registered through the object
     * register method and only linked to their super type. Concrete particles pass their value
     * type and get read and write handlers.
     */
    private void emitParticleBeamable(NewMethod loadMethod, RegisteredBeamable beamable) {
        boolean isAbstract = NodeUtils.isAbstract(beamable.typeNode.info());
        // Abstract particles return early with a BeamableObjectDef on the stack and no handlers.
        if (isAbstract) {
            loadMethod.getStatic(beamable.beamInfoField.getFieldOwnerType(), beamable.beamInfoField.getField().name, beamable.beamInfoField.getFieldType());
            loadMethod.push(beamable.typeNode.info().name.simpleName());
            loadMethod.invokeStatic(SCOTTYS_AGENT_TYPE, REGISTER_OBJECT_METHOD, true);
            if (beamable.superBeamInfoField != null) {
                loadMethod.getStatic(beamable.superBeamInfoField.getFieldOwnerType(), beamable.superBeamInfoField.getField().name,
                        beamable.superBeamInfoField.getFieldType());
                loadMethod.invokeVirtual(BeamCommons.TYPE_BEAM_INFO, BeamCommons.METHOD_BEAM_INFO_BEAM_ID);
                loadMethod.invokeVirtual(BEAMABLE_OBJECT_DEF_TYPE, OBJECT_SUPER_CLASS_METHOD);
            }
            return;
        }
        loadMethod.getStatic(beamable.beamInfoField.getFieldOwnerType(), beamable.beamInfoField.getField().name, beamable.beamInfoField.getFieldType());
        // The value field names a static Type constant on Types, which becomes the second register
        // argument.
        loadMethod.getStatic(TYPES_TYPE, ((BeamableParticleEntry) beamable).particleValueField.getScottyTypesFieldName(), TYPE_TYPE);
        loadMethod.push(beamable.typeNode.info().name.simpleName());
        loadMethod.invokeStatic(SCOTTYS_AGENT_TYPE, REGISTER_PARTICLE_METHOD, true);
        if (beamable.superBeamInfoField != null) {
            loadMethod.getStatic(beamable.superBeamInfoField.getFieldOwnerType(), beamable.superBeamInfoField.getField().name,
                    beamable.superBeamInfoField.getFieldType());
            loadMethod.invokeVirtual(BeamCommons.TYPE_BEAM_INFO, BeamCommons.METHOD_BEAM_INFO_BEAM_ID);
            loadMethod.invokeVirtual(BEAMABLE_PARTICLE_DEF_TYPE, PARTICLE_SUPER_CLASS_METHOD);
        }
        Type instanceType = ASMUtils.toType(beamable.typeNode.info());
        // Same creation choice as for objects, but particles have no typed or joker variant.
        switch (beamable.instanceKind) {
            case NEW_READ_METHOD:
                loadMethod.callMethodReference(PARTICLE_READ_HANDLER_TYPE, PARTICLE_READ_READER_METHOD,
                        Type.getMethodType(instanceType, BeamCommons.TYPE_BEAMABLE_PARTICLE_READER), ASMUtils.getHandle(Opcodes.H_INVOKESTATIC, instanceType,
                                BeamCommons.valueReadMethod(instanceType, BeamCommons.TYPE_BEAMABLE_PARTICLE_READER, false), false));
                break;
            case NEW_CONSTRUCTOR:
                loadMethod.callMethodReference(PARTICLE_READ_HANDLER_TYPE, PARTICLE_READ_READER_METHOD,
                        Type.getMethodType(instanceType, BeamCommons.TYPE_BEAMABLE_PARTICLE_READER), ASMUtils.getHandle(Opcodes.H_NEWINVOKESPECIAL,
                                instanceType, BeamCommons.METHOD_BEAMABLE_PARTICLE_READER_CONSTRUCTOR, false));
                break;
            default:
                throw new IllegalStateException(String.format("Unknown call for new instance value '%s'.", beamable.instanceKind));
        }
        // Each handler is attached right after it is built, so the definition stays the only item
        // left on the stack.
        loadMethod.invokeVirtual(BEAMABLE_PARTICLE_DEF_TYPE, PARTICLE_READ_METHOD);
        loadMethod.callMethodReference(PARTICLE_WRITE_HANDLER_TYPE, PARTICLE_WRITE_WRITER_METHOD,
                Type.getMethodType(Type.VOID_TYPE, instanceType, BeamCommons.TYPE_BEAMABLE_PARTICLE_WRITER),
                ASMUtils.getHandle(Opcodes.H_INVOKESTATIC, instanceType, BeamCommons.particleWriteMethod(instanceType), false));
        loadMethod.invokeVirtual(BEAMABLE_PARTICLE_DEF_TYPE, PARTICLE_WRITE_METHOD);
    }

    /**
     * Pushes exactly one Type value describing a field's type. Depending on the kind, that value
     * is a Types constant, the type of a referenced BeamInfo, an interface type, a generified
     * beamable type or a type parameter. Nested type arguments are handled by recursion, and a
     * nullable annotation wraps the result last.
     */
    private void emitFieldType(@NotNull NewMethod method, @NotNull BeamableFieldType fieldType) {
        // Checked first, so any kind that names a Types constant uses that constant even if it
        // also matches a later branch.
        if (fieldType instanceof ScottysTypesFieldNameOwner) {
            ScottysTypesFieldNameOwner scottysTypesFieldNameOwner = (ScottysTypesFieldNameOwner) fieldType;
            method.getStatic(TYPES_TYPE, scottysTypesFieldNameOwner.getScottyTypesFieldName(), TYPE_TYPE);
        } else if (fieldType instanceof BeamableParticleFieldType) {
            BeamableParticleFieldType beamableParticleFieldType = (BeamableParticleFieldType) fieldType;
            BeamInfoField beamInfoField = beamableParticleFieldType.getBeamInfoField();
            assert beamInfoField != null;
            method.getStatic(beamInfoField.getFieldOwnerType(), beamInfoField.getField().name, beamInfoField.getFieldType());
            // Reads the instance field type of the referenced BeamInfo to get its Type.
            method.getField(BeamCommons.TYPE_BEAM_INFO, "type", TYPE_TYPE);
        } else if (fieldType instanceof BeamableInterfaceFieldType) {
            BeamableInterfaceFieldType beamableInterfaceFieldType = (BeamableInterfaceFieldType) fieldType;
            method.push(beamableInterfaceFieldType.getInterfaceName());
            method.invokeStatic(TYPES_TYPE, OF_INTERFACE_METHOD);
        } else if (fieldType instanceof ExtendsBeamableFieldType) {
            ExtendsBeamableFieldType extendsBeamableFieldType = (ExtendsBeamableFieldType) fieldType;
            List<ExtendsBeamableFieldType.TypeParameter> typeParameters = extendsBeamableFieldType.getTypeParameters();
            BeamInfoField beamInfoField = extendsBeamableFieldType.getBeamInfoField();
            assert beamInfoField != null;
            method.getStatic(beamInfoField.getFieldOwnerType(), beamInfoField.getField().name, beamInfoField.getFieldType());
            method.getField(BeamCommons.TYPE_BEAM_INFO, "type", TYPE_TYPE);
            // Without type arguments the base Type is used unchanged and generified is not called.
            if (!typeParameters.isEmpty()) {
                method.newArray(TYPE_TYPE, typeParameters.size());
                for (int i = 0; i < typeParameters.size(); ++i) {
                    method.dup();
                    method.push(i);
                    ExtendsBeamableFieldType.TypeParameter parameter = typeParameters.get(i);
                    // A concrete argument recurses. A joker is pushed by the simple name of its
                    // type use and resolved with ofTypeParameter.
                    if (parameter.jokerUseInfo == null) {
                        emitFieldType(method, parameter.beamableFieldType);
                    } else {
                        method.push(parameter.jokerUseInfo.getTypeUseInfo().getTypeName().simpleName());
                        method.invokeStatic(TYPES_TYPE, OF_TYPE_PARAMETER_METHOD);
                    }
                    method.arrayStore(TYPE_TYPE);
                }
                method.invokeStatic(TYPES_TYPE, GENERIFIED_METHOD);
            }
        } else if (fieldType instanceof GenericFieldType) {
            // A bare type parameter field is represented by its parameter name.
            GenericFieldType genericFieldType = (GenericFieldType) fieldType;
            method.push(genericFieldType.getTypeParameterName());
            method.invokeStatic(TYPES_TYPE, OF_TYPE_PARAMETER_METHOD);
        } else {
            // Any other field type kind stops generation with an exception.
            throw new IllegalStateException(
                    String.format("snh: Unknown sub type '%s' of '%s'.", fieldType.getClass().getName(), BeamableFieldType.class.getName()));
        }
        // Wrapping happens after every branch, so a nullable generified type is wrapped as a
        // whole.
        if (fieldType.isAnnotatedWithNullable()) {
            method.invokeStatic(TYPES_TYPE, NULLABLE_METHOD);
        }
    }

    /**
     * Common data of a registered beamable: its beam id for dispatch, its type node for names and
     * modifiers, the static BeamInfo fields of itself and its optional super type, and how
     * instances are created.
     */
    private static abstract class RegisteredBeamable {
        private final BeamId beamId;
        private final TypeNode<?> typeNode;
        private final BeamInfoField beamInfoField;
        private final BeamInfoField superBeamInfoField;
        private final InstanceCreationKind instanceKind;

        private RegisteredBeamable(
                @NotNull TypeNode<?> typeNode,
                @NotNull BeamId beamId,
                @NotNull BeamInfoField beamInfoField, @Nullable BeamInfoField superBeamInfoField,
                @NotNull InstanceCreationKind instanceKind
        ) {
            this.typeNode = typeNode;
            this.beamId = beamId;
            this.beamInfoField = beamInfoField;
            this.superBeamInfoField = superBeamInfoField;
            this.instanceKind = instanceKind;
        }
    }

    /**
     * Object entry holding persisted and transient fields in declaration order for the field calls
     * in load.
     */
    private static final class BeamableObjectEntry extends RegisteredBeamable {
        private final List<BeamableField> beamableFields = new ArrayList<>();
        private final List<TransientField> transientFields = new ArrayList<>();

        private BeamableObjectEntry(
                @NotNull TypeNode<?> typeNode, @NotNull BeamId beamId, @NotNull BeamInfoField beamInfoField,
                @Nullable BeamInfoField superBeamInfoField, @NotNull List<BeamableField> beamableFields,
                @NotNull List<TransientField> transientFields, @NotNull InstanceCreationKind instanceCreationKind
        ) {
            super(typeNode, beamId, beamInfoField, superBeamInfoField, instanceCreationKind);
            // Copies the lists into its own, so later changes to the caller's lists do not affect
            // generation.
            this.beamableFields.addAll(beamableFields);
            this.transientFields.addAll(transientFields);
        }
    }

    /**
     * Particle entry whose value field supplies the Types constant for registration.
     */
    private static final class BeamableParticleEntry extends RegisteredBeamable {
        private final BeamableParticleValueField particleValueField;

        private BeamableParticleEntry(
                @NotNull TypeNode<?> typeNode, @NotNull BeamId beamId, @NotNull BeamInfoField beamInfoField,
                @Nullable BeamInfoField superBeamInfoField, @NotNull BeamableParticleValueField particleValueField,
                @NotNull InstanceCreationKind instanceCreationKind
        ) {
            super(typeNode, beamId, beamInfoField, superBeamInfoField, instanceCreationKind);
            this.particleValueField = particleValueField;
        }
    }

    /**
     * Rewrites a module descriptor so that its provides clause for ScottysAgent lists exactly the
     * given internal class names, while other provides clauses pass through unchanged.
     */
    private static final class ModuleProvidesVisitor extends ClassVisitor {
        private final String[] providedServices;
        /**
         * Set when the descriptor already had a ScottysAgent provides clause; it stops visitEnd
         * from adding a second one.
         */
        private boolean providesEmitted;

        private ModuleProvidesVisitor(@NotNull ClassNode classNode, @NotNull String[] providedServices) {
            // Writes into the given ClassNode, so the rewritten descriptor is collected there as
            // it is visited.
            super(Opcodes.ASM7, classNode);
            this.providedServices = providedServices;
        }

        /**
         * Wraps the module visitor to replace the ScottysAgent clause as it is read and to append
         * it at the end when it was absent.
         */
        @Override
        public ModuleVisitor visitModule(String name, int access, String version) {
            ModuleVisitor moduleVisitor = super.visitModule(name, access, version);
            return new ModuleVisitor(Opcodes.ASM7, moduleVisitor) {
                @Override
                public void visitProvide(String service, String... providers) {
                    // The existing providers list is replaced, not merged, with the agents
                    // recorded for this round.
                    if (service.equals(SCOTTYS_AGENT_TYPE.getInternalName())) {
                        providesEmitted = true;
                        // With an empty list the existing clause is dropped, because a provides
                        // clause needs at least one provider.
                        if (providedServices.length != 0) {
                            super.visitProvide(SCOTTYS_AGENT_TYPE.getInternalName(), providedServices);
                        }
                    } else {
                        super.visitProvide(service, providers);
                    }
                }

                @Override
                public void visitEnd() {
                    // Appends the clause when the descriptor had none, before the module visit
                    // ends.
                    if (!providesEmitted && providedServices.length != 0) {
                        super.visitProvide(SCOTTYS_AGENT_TYPE.getInternalName(), providedServices);
                    }
                    super.visitEnd();
                }
            };
        }
    }

    /**
     * How a generated handler creates instances: through a constructor taking the reader, or
     * through the type's static read method.
     */
    enum InstanceCreationKind {
        NEW_CONSTRUCTOR,
        NEW_READ_METHOD,
    }
}
