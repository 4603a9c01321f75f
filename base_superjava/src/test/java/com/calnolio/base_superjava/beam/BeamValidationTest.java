// Tests of jobs 10 and 11: beamable validation, the BEAM_INFO checks, the beam rules and the BeamId errors.
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.UserClasses;
import com.calnolio.compile_superjava.SuperJava;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs 10 and 11: what BeamableValidator, BeamInfoFieldResolver, BeamRulesValidator and BeamIdResolver accept and refuse. */
class BeamValidationTest {

	/**
	 * S and V are the runtime's scotty and superjava package prefixes, used to build the fully
	 * qualified names in expected messages.
	 */
	private static final String S = "com.calnolio.base.scotty.", V = "com.calnolio.base.superjava.";
	/**
	 * The hint appended to those BEAM_INFO initialization errors that name an unsupported jump,
	 * operation or call.
	 */
	private static final String ONLY_METHODS = "\nOnly methods of " + S + "BeamInfo and " + S + "BeamInfoBuilder are allowed to be used to initialize the field.";

	/** Compiles each class body in package p, with the runtime's scotty and superjava packages imported. */
	private static UserClasses compile(String... bodies) {
		// Each body gets package p and the two wildcard imports in front; the imports hold no type
		// keyword, so the file name still comes from the body's first declared type.
		return UserClasses.compile(Stream.of(bodies).map(b -> "package p; import " + S + "*; import " + V + "*;\n" + b).toArray(String[]::new));
	}

	/**
	 * The field gets no access modifier, so callers prepend one where the class's visibility needs
	 * it; ids is spliced verbatim and may be one argument, two, or an expression.
	 */
	private static String info(String name, String factory, String ids) {
		return "static final BeamInfo<" + name + "> BEAM_INFO = BeamInfo." + factory + "(" + name + ".class, " + ids + ");";
	}

	/**
	 * Both lists are sorted, so expected errors may be given in any order; each gets the "error: "
	 * prefix, and errors must end the run with exit code 1.
	 */
	private static void assertErrors(SuperJava.Outcome outcome, String... expected) {
		assertEquals(Stream.of(expected).map(e -> "error: " + e).sorted().toList(), outcome.diagnostics().stream().sorted().toList());
		assertEquals(1, outcome.exitCode());
	}

	@Test
	void beamablesOfTheRightKindWithAWellFormedBeamInfoPass() throws Exception {
		UserClasses classes = compile(
				"public final class Pub extends BeamableObject { public " + info("Pub", "of", "100000, 1")
						+ " protected static final class Prot extends BeamableObject { protected " + info("Prot", "of", "2") + " } }",
				"enum Col implements BeamableEnum { RED; " + info("Col", "ofEnum", "1, 3") + " }");
		// The Outcome is compared whole: exit code 0 and no diagnostics.
		assertEquals(new SuperJava.Outcome(0, List.of()), classes.superJava());
		Object agent = classes.load("p._ScottysAgent").getConstructor().newInstance();
		// Each id packs vendorId into the high 32 bits and classId into the low ones, e.g. Col (1,
		// 3) gives 1L << 32 | 3. Prot, given only class id 2, is expected under vendor id 779. The
		// array is expected in ascending order of the packed values.
		assertArrayEquals(new long[]{1L << 32 | 3, 779L << 32 | 2, 100000L << 32 | 1},
				(long[]) agent.getClass().getMethod("getManagedBeamIds").invoke(agent));
	}

	@Test
	void beamableMustNotBePrivateAndMustExtendItsBaseType() {
		// The private nested class appears in its slashed form p/Outer$Priv inside the message,
		// while Obj and En appear by simple name.
		assertErrors(compile(
						"public final class Outer { private static final class Priv extends BeamableObject { private " + info("Priv", "of", "1, 1") + " } }",
						"final class Obj implements Beamable { " + info("Obj", "of", "1, 2") + " }",
						"enum En implements Beamable { A; " + info("En", "of", "1, 3") + " }").superJava(),
				"p.Outer$Priv: The class 'p/Outer$Priv' inherits '" + S + "Beamable' must be at least package-private.",
				"p.Obj: Class 'Obj' is an instance of '" + S + "Beamable' but not of '" + S + "BeamableObject'.",
				"p.En: Enum 'En' is an instance of '" + S + "Beamable' but not of '" + S + "BeamableEnum'.");
	}

	@Test
	void beamInfoFieldMustExistWithTheRightTypeModifiersAndVisibility() {
		// Each class breaks one rule of the BEAM_INFO field: absent, wrong type, wrong type
		// argument, wildcard, not static, not final; Vis's field is package-private in a public
		// class because info adds no modifier.
		assertErrors(compile(
						"final class None extends BeamableObject {}",
						"final class Type extends BeamableObject { static final String BEAM_INFO = \"\"; }",
						"final class Arg extends BeamableObject { static final BeamInfo<None> BEAM_INFO = BeamInfo.of(None.class, 1, 1); }",
						"final class Wild extends BeamableObject { static final BeamInfo<?> BEAM_INFO = BeamInfo.of(Wild.class, 1, 2); }",
						"final class NotStatic extends BeamableObject { final BeamInfo<NotStatic> BEAM_INFO = BeamInfo.of(NotStatic.class, 1, 3); }",
						"final class NotFinal extends BeamableObject { static BeamInfo<NotFinal> BEAM_INFO = BeamInfo.of(NotFinal.class, 1, 4); }",
						"public final class Vis extends BeamableObject { " + info("Vis", "of", "1, 5") + " }").superJava(),
				"p.None: The class 'p.None' inherits '" + S + "Beamable' must have the BEAM_INFO field: static final BeamInfo<p.None> BEAM_INFO = ...",
				"p.Type: The BEAM_INFO field has the wrong type: expected BeamInfo<p.Type>, got java.lang.String",
				"p.Arg: The BEAM_INFO field has an incorrect type parameter: expected BeamInfo<p.Arg>, got BeamInfo<p.None>",
				"p.Wild: The BEAM_INFO field has an unspecific type parameter: expected BeamInfo<p.Wild>, got BeamInfo<?>",
				"p.NotStatic: The BEAM_INFO field must be static and final.",
				"p.NotFinal: The BEAM_INFO field must be static and final.",
				"p.Vis: The visibility of the BEAM_INFO field must match the visibility of the beamable: expected public, got package-private");
	}

	@Test
	void immutableClassesAndValuesOnTheirBaseClassesPass() {
		// A shallowly immutable class may still have transient and static non-final fields and a
		// beamable interface field; deeply immutable classes may hold enums, deeply immutable
		// beamables and a boxed Long; BeamableValue fields need not be final.
		assertEquals(0, compile(
				"enum Col implements BeamableEnum, DeeplyImmutable { RED; " + info("Col", "ofEnum", "1, 1") + " }",
				"interface Shape extends Beamable {}",
				"final class Shallow extends BeamableObject implements ShallowlyImmutable { " + info("Shallow", "of", "1, 2")
						+ " final int a = 1; final Shape shape = null; transient int t; static int s; }",
				"abstract class Base extends DeeplyImmutableBeamableObject { " + info("Base", "ofAbstract", "1, 3") + " final String s = \"\"; }",
				"final class Deep extends Base { " + info("Deep", "of", "1, 4") + " final Col c = null; final Base b = null; final Long l = 0L; }",
				"final class Val extends BeamableValue { " + info("Val", "of", "1, 5") + " int x; }",
				"final class DVal extends DeeplyImmutableBeamableValue { " + info("DVal", "of", "1, 6") + " final int x = 0; }").superJava().exitCode());
	}

	@Test
	void beamRulesAreBrokenByEnumKindMutabilityAndBaseClasses() {
		// use and deep hold the shared tails of the base-class messages; deep lists the four base
		// classes allowed for DeeplyImmutable.
		String use = "' and must hence use one of the base classes '" + S + "BeamableParticle";
		String deep = use + ", " + S + "DeeplyImmutableBeamableValue, " + S + "DeeplyImmutableBeamableObject, " + S + "FacelessBeamableValue'.";
		// The base-class errors are prefixed p/X while the other errors use p.X; both forms are
		// expected as given.
		assertErrors(compile(
						"final class NotEnum extends BeamableObject implements BeamableEnum { " + info("NotEnum", "of", "1, 1") + " }",
						"final class Shallow extends BeamableObject implements ShallowlyImmutable { " + info("Shallow", "of", "1, 2") + " int a; }",
						"abstract class Mut extends BeamableObject { " + info("Mut", "ofAbstract", "1, 3") + " }",
						"final class Deep extends DeeplyImmutableBeamableObject { " + info("Deep", "of", "1, 4") + " final Mut m = null; }",
						"final class DeepSub extends Mut implements DeeplyImmutable { " + info("DeepSub", "of", "1, 5") + " }",
						"final class Val extends BeamableObject implements Value { " + info("Val", "of", "1, 6") + " }",
						"final class DVal extends BeamableValue implements DeeplyImmutable { " + info("DVal", "of", "1, 7") + " }",
						"final class Part extends BeamableObject implements Particle { " + info("Part", "of", "1, 8") + " }",
						"final class Loose extends DeeplyImmutableBeamableValue { " + info("Loose", "of", "1, 9") + " int count; }").superJava(),
				"p.NotEnum: The class 'p.NotEnum' implements '" + S + "BeamableEnum' and hence must be an enum.",
				"p.Shallow: The immutable class 'p.Shallow' must only have final fields, but field 'int a' is not final.",
				"p.Loose: The immutable class 'p.Loose' must only have final fields, but field 'int count' is not final.",
				"p.Deep: The deeply immutable beamable class 'p.Deep' has a field 'p.Mut m', which is not itself deeply immutable, "
						+ "nor a collection of deeply immutables, nor a primitive immutable, nor a BeamableEnum.",
				"p.DeepSub: The deeply immutable beamable class 'p.DeepSub' must have a super class that also is deeply immutable beamable.",
				"p/DeepSub: The class 'p.DeepSub' implements '" + V + "DeeplyImmutable" + deep,
				"p/Val: The class 'p.Val' implements '" + V + "Value" + use + ", " + S + "BeamableValue, " + S + "DeeplyImmutableBeamableValue, " + S + "FacelessBeamableValue'.",
				"p/DVal: The class 'p.DVal' implements '" + V + "DeeplyImmutable" + deep,
				"p/Part: The class 'p.Part' implements '" + V + "Particle" + use + "'.");
	}

	@Test
	void arraysFloatShortAndCharFieldsAreRejected() {
		// Array, float, short and char fields each get their own error, while int, long, double,
		// boolean and byte fields pass in the enhancement tests.
		assertErrors(compile("final class Kinds extends BeamableObject { " + info("Kinds", "of", "1, 1") + " int[] a; float f; short s; char c; }").superJava(),
				"p.Kinds: The field 'int[] a' must have a beamable type.", "p.Kinds: The field 'float f' must have a beamable type.",
				"p.Kinds: The field 'short s' must have a beamable type.", "p.Kinds: The field 'char c' must have a beamable type.");
	}

	@Test
	void beamIdMustBeInitializedOnceFromConstants() throws Exception {
		// Each class breaks the BEAM_INFO initialization or its ids a different way, so each
		// reports its own cause.
		UserClasses classes = compile(
				"final class Missing extends BeamableObject { " + info("Missing", "of", "1, 1") + " }",
				"final class Twice extends BeamableObject { static final BeamInfo<Twice> BEAM_INFO; static { if (Math.random() > 1) "
						+ "BEAM_INFO = BeamInfo.of(Twice.class, 1, 2); else BEAM_INFO = BeamInfo.of(Twice.class, 1, 3); } }",
				"final class Cond extends BeamableObject { static final BeamInfo<Cond> BEAM_INFO = Math.random() > 1 ? null : BeamInfo.of(Cond.class, 1, 4); }",
				"final class Nul extends BeamableObject { static final BeamInfo<Nul> BEAM_INFO = null; }",
				"final class Call extends BeamableObject { static final BeamInfo<Call> BEAM_INFO = make(); "
						+ "static BeamInfo<Call> make() { return BeamInfo.of(Call.class, 1, 5); } }",
				"final class IdCall extends BeamableObject { " + info("IdCall", "of", "1, Integer.parseInt(\"6\")") + " }",
				"final class IdField extends BeamableObject { static final int V = Integer.parseInt(\"1\"); " + info("IdField", "of", "V, 7") + " }",
				"final class IdOp extends BeamableObject { static int n; " + info("IdOp", "of", "1, n + 8") + " }",
				"final class IdJump extends BeamableObject { " + info("IdJump", "of", "1, Math.random() > 1 ? 9 : 10") + " }");
		// javac always assigns a static final field, so the initializer is removed as another compiler may leave it out.
		Path file = classes.dir.resolve("p/Missing.class");
		// Reads Missing.class, drops its static initializer so BEAM_INFO is never assigned, and
		// writes it back; ClassWriter(0) recomputes no frames or maxima, which removing a whole
		// method does not need.
		ClassNode node = new ClassNode();
		new ClassReader(Files.readAllBytes(file)).accept(node, 0);
		node.methods.removeIf(m -> m.name.equals("<clinit>"));
		ClassWriter writer = new ClassWriter(0);
		node.accept(writer);
		Files.write(file, writer.toByteArray());
		// Twice assigns in two branches, so both assignments count. IdField's V is static final
		// but set by a call, so it is no compile-time constant. IdOp's non-final n makes javac
		// emit IADD. IdJump's message is worded slightly differently from the others.
		assertErrors(classes.superJava(),
				"p.Missing: Cannot find BeamId: BEAM_INFO misses initialization",
				"p.Twice: Cannot find BeamId: BEAM_INFO is initialized multiple times",
				"p.Cond: Cannot find BeamId: Unsupported jump in initialization of BEAM_INFO." + ONLY_METHODS,
				"p.Nul: Cannot find BeamId: Unsupported operation ACONST_NULL in initialization of BEAM_INFO." + ONLY_METHODS,
				"p.Call: Cannot find BeamId: Unsupported method call to p.Call.make() in initialization of BEAM_INFO." + ONLY_METHODS,
				"p.IdCall: Cannot resolve classId in BEAM_INFO: Unsupported method call to java.lang.Integer.parseInt(java.lang.String).\n"
						+ "Only literals and constants can be used to specify the classId.",
				"p.IdField: Cannot resolve vendorId in BEAM_INFO: Value of p.IdField.V is not a compile-time constant.\n"
						+ "Only literals and constants can be used to specify the vendorId.",
				"p.IdOp: Cannot resolve classId in BEAM_INFO: Unsupported operation IADD.\nOnly literals and constants can be used to specify the classId.",
				"p.IdJump: Cannot resolve classId: Unsupported jump in initialization of BEAM_INFO.\nOnly literals and constants can be used as classId.");
	}
}
