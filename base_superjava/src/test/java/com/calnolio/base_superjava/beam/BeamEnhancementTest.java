// Tests of jobs 12-14 and of job 2's beam arguments: enhanced beamables, particles and Scotty's agents, run as a user runs them.
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.UserClasses;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 12-14 and the beam arguments of job 2: beamables get their reader, writer and agent, and read back equal. */
class BeamEnhancementTest {

	/**
	 * Prepended to every test source so user classes can name the runtime's scotty,
	 * scotty.underthehood and superjava types unqualified.
	 */
	private static final String IMPORTS = "import com.calnolio.base.scotty.*;\nimport com.calnolio.base.scotty.underthehood.*;\n"
			+ "import com.calnolio.base.superjava.*;\n";
	/** The declaration annotation the plug-in matches by name (the user's compile path holds only the runtime). */
	private static final String NULLABLE = "package org.jetbrains.annotations;\npublic @interface Nullable {}";

	/**
	 * Builds a whole source: the package line, the shared imports, then the declaration as given.
	 */
	private static String type(String pkg, String declaration) {
		return "package " + pkg + ";\n" + IMPORTS + declaration;
	}

	/**
	 * ids is spliced verbatim as the remaining arguments of BeamInfo.of, so "1, 3" gives vendor id
	 * 1 and class id 3; base may carry an implements clause, as in "BeamableValue implements
	 * Shape".
	 */
	private static String beamable(String pkg, String name, String base, String ids, String body) {
		return type(pkg, "public final class " + name + " extends " + base + " {\n\tpublic static final BeamInfo<" + name
				+ "> BEAM_INFO = BeamInfo.of(" + name + ".class, " + ids + ");\n" + body + "\n}");
	}

	/** Writes o through the runtime entry and reads it back, both on o's class loader. */
	private static Object roundTrip(Object o) throws Exception {
		// Each load gets a fresh loader with its own copy of the runtime, so Beam must come from
		// o's loader for the reflective calls to accept o.
		Class<?> beam = Class.forName("com.calnolio.base.scotty.Beam", true, o.getClass().getClassLoader());
		// write is found by its Beamable parameter type, loaded from that same loader.
		byte[] bytes = (byte[]) beam.getMethod("write", beam.getClassLoader().loadClass("com.calnolio.base.scotty.Beamable")).invoke(null, o);
		// read takes the bytes and the class to rebuild.
		Object read = beam.getMethod("read", byte[].class, Class.class).invoke(null, bytes, o.getClass());
		// A distinct instance shows the value was rebuilt from the bytes rather than handed back.
		assertNotSame(o, read);
		return read;
	}

	/**
	 * Needs a public no-argument constructor on the loaded class.
	 */
	private static Object newInstance(UserClasses classes, String name) throws Exception {
		return classes.load(name).getConstructor().newInstance();
	}

	/**
	 * Walks from the runtime class up through its superclasses; the first class that declares the
	 * name wins, so a shadowing subclass field is the one read, and private fields are opened with
	 * setAccessible.
	 */
	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// in a superclass
			}
		}
	}

	/**
	 * Parses a written class file into a tree with no reader flags, so method instructions can be
	 * inspected.
	 */
	private static ClassNode read(Path file) throws Exception {
		ClassNode node = new ClassNode();
		new ClassReader(Files.readAllBytes(file)).accept(node, 0);
		return node;
	}

	/**
	 * The service file's lines are compared as a set, so provider order does not matter.
	 */
	private static Set<String> services(UserClasses classes) throws Exception {
		return Set.copyOf(Files.readAllLines(classes.dir.resolve("META-INF/services/com.calnolio.base.scotty.underthehood.ScottysAgent")));
	}

	/**
	 * Contents are wrapped in ByteBuffer because its equals compares bytes, while byte arrays
	 * compare by identity; two snapshots are then equal only if the same files hold the same
	 * bytes.
	 */
	private static Map<Path, ByteBuffer> snapshot(Path dir) throws Exception {
		Map<Path, ByteBuffer> files = new HashMap<>();
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				files.put(file, ByteBuffer.wrap(Files.readAllBytes(file)));
			}
		}
		return files;
	}

	@Test
	void beamableObjectWithAllFieldKindsReadsBackEqual() throws Exception {
		UserClasses classes = UserClasses.compile(
				beamable("p", "Order", "BeamableValue", "1, 3", "\tint i = 7; long l = 1L << 40; double d = 2.5; boolean b = true; byte y = 3;\n"
						+ "\tInteger boxed = 9; String s = \"s\"; Color c = Color.BLUE; Tag t = new Tag(\"t\");\n"
						+ "\t@org.jetbrains.annotations.Nullable String note; @org.jetbrains.annotations.Nullable Tag some = new Tag(\"u\");"),
				beamable("p", "Tag", "BeamableValue", "1, 2", "\tString name;\n\tpublic Tag(String name) { this.name = name; }"),
				type("p", "public enum Color implements BeamableEnum { RED, BLUE;\n"
						+ "\tpublic static final BeamInfo<Color> BEAM_INFO = BeamInfo.ofEnum(Color.class, 1, 1); }"),
				NULLABLE);
		// Enhancement must report nothing before loading, since load reads the classes as
		// superJava rewrote them.
		assertEquals(List.of(), classes.superJava().diagnostics());
		Object order = newInstance(classes, "p.Order");
		// The runtime's beamId() value prints in record form, with 1 and 3 taken from the ids
		// spliced into BeamInfo.of.
		assertEquals("BeamId[vendorId=1, classId=3]", order.getClass().getMethod("beamId").invoke(order).toString());
		Object read = roundTrip(order);
		// One equality check covers primitives, a boxed Integer, a String, an enum, a nested
		// beamable, a null @Nullable field and a non-null @Nullable beamable field.
		assertEquals(order, read);
		assertEquals(9, field(read, "boxed"));
		// Compared by name because the enum constant belongs to the user's loader, not the test's.
		assertEquals("BLUE", field(read, "c").toString());
	}

	@Test
	void interfaceFieldsGenericBeamablesAndNullableTypeParameterFieldsReadBack() throws Exception {
		UserClasses classes = UserClasses.compile(type("g", "public interface Shape extends Beamable {}"),
				beamable("g", "Circle", "BeamableValue implements Shape", "2, 1", "\tint radius = 3;"),
				beamable("g", "Square", "BeamableValue implements Shape", "2, 2", "\tlong side = 4L;"),
				type("g", "public final class Box<T extends Beamable> extends BeamableValue {\n"
						+ "\tpublic static final BeamInfo<Box> BEAM_INFO = BeamInfo.of(Box.class, 2, 3);\n\tT item;\n\tBox(T item) { this.item = item; }\n}"),
				beamable("g", "Drawing", "BeamableValue", "2, 4", "\tShape shape = new Circle(); Shape other = new Square(); Box<Circle> box = new Box<>(new Circle());"),
				type("g", "public abstract class Pair<A extends Beamable, B extends Beamable> extends BeamableObject {\n"
						+ "\tpublic static final BeamInfo<Pair> BEAM_INFO = BeamInfo.ofAbstract(Pair.class, 2, 5);\n"
						+ "\tA first; @org.jetbrains.annotations.Nullable B second;\n}"),
				beamable("g", "ShapePair", "Pair<Circle, Square>", "2, 6", "\tpublic ShapePair() { first = new Circle(); }"),
				type("g", "public final class Made<T extends Beamable> extends BeamableObject {\n"
						+ "\tpublic static final BeamInfo<Made> BEAM_INFO = BeamInfo.of(Made.class, 2, 7);\n\tfinal T item;\n\tMade(T item) { this.item = item; }\n"
						+ "\t@Factory private static <T extends Beamable> Made<T> make(BeamableObjectReader r, T item) { return new Made<>(item); }\n}"),
				NULLABLE);
		assertEquals(List.of(), classes.superJava().diagnostics());
		Object drawing = newInstance(classes, "g.Drawing");
		Object read = roundTrip(drawing);
		assertEquals(drawing, read);
		// Fields typed by the Shape interface keep their concrete classes, Circle and Square,
		// after reading.
		assertEquals(List.of("g.Circle", "g.Square"), Stream.of(field(read, "shape"), field(read, "other")).map(o -> o.getClass().getName()).toList());
		// at top level no caller passes the type argument's reader
		Object box = field(drawing, "box");
		assertEquals(box, roundTrip(box));

		// ShapePair is built on the abstract generic Pair, whose fields first and second are typed
		// by type variables.
		Object pair = newInstance(classes, "g.ShapePair");
		read = roundTrip(pair);
		assertEquals(field(pair, "first"), field(read, "first"));
		// second was never set and is @Nullable, so it reads back null.
		assertEquals(null, field(read, "second"));
		// second is declared on Pair, the superclass, so it is looked up there before being set.
		Field second = pair.getClass().getSuperclass().getDeclaredField("second");
		second.setAccessible(true);
		// The Square must come from the pair's own loader for the reflective set to accept it.
		second.set(pair, pair.getClass().getClassLoader().loadClass("g.Square").getConstructor().newInstance());
		assertEquals(field(pair, "second"), field(roundTrip(pair), "second"));
		// a generic class read through its @Factory
		ClassLoader loader = classes.load("g.Made").getClassLoader();
		// The constructor's parameter T erases to its bound, so it is looked up by the Beamable
		// class from the same loader; it is package-private, hence setAccessible.
		var constructor = loader.loadClass("g.Made").getDeclaredConstructor(loader.loadClass("com.calnolio.base.scotty.Beamable"));
		constructor.setAccessible(true);
		Object made = constructor.newInstance(loader.loadClass("g.Circle").getConstructor().newInstance());
		assertEquals(field(made, "item"), field(roundTrip(made), "item"));
	}

	@Test
	void particleReadsBackEqual() throws Exception {
		UserClasses classes = UserClasses.compile(type("p", "public final class Money extends BeamableParticle {\n"
				+ "\tpublic static final BeamInfo<Money> BEAM_INFO = BeamInfo.ofParticle(Money.class, 1, 4);\n"
				+ "\tprivate final long cents;\n\tpublic Money() { cents = 1999; }\n}"));
		assertEquals(List.of(), classes.superJava().diagnostics());
		Object money = newInstance(classes, "p.Money");
		Object read = roundTrip(money);
		assertEquals(money, read);
		// cents is a long, so the expected value must be the Long 1999L; an int 1999 would box to
		// an unequal Integer.
		assertEquals(1999L, field(read, "cents"));
	}

	@Test
	void particleFactoryBoxedValueAndParticleSubclass() throws Exception {
		UserClasses classes = UserClasses.compile(
				type("p", "public final class Word extends BeamableParticle {\n"
						+ "\tpublic static final BeamInfo<Word> BEAM_INFO = BeamInfo.ofParticle(Word.class, 1, 5);\n"
						+ "\tprivate final Integer n;\n\tpublic Word() { n = 4; }\n\tprivate Word(Integer n) { this.n = n; }\n"
						+ "\t@Factory private static Word make(Integer n) { return new Word(n + 10); }\n}"),
				type("p", "public abstract class Base extends BeamableParticle {\n"
						+ "\tpublic static final BeamInfo<Base> BEAM_INFO = BeamInfo.ofAbstract(Base.class, 1, 6);\n"
						+ "\tfinal String v;\n\tprotected Base(String v) { this.v = v; }\n}"),
				type("p", "public final class Sub extends Base {\n"
						+ "\tpublic static final BeamInfo<Sub> BEAM_INFO = BeamInfo.ofParticle(Sub.class, 1, 7);\n\tpublic Sub() { super(\"v\"); }\n}"));
		assertEquals(List.of(), classes.superJava().diagnostics());
		// Word() sets n to 4; reading passes 4 to the @Factory make, which builds Word(4 + 10), so
		// the read value is 14.
		assertEquals(14, field(roundTrip(newInstance(classes, "p.Word")), "n"));
		Object sub = newInstance(classes, "p.Sub");
		Object read = roundTrip(sub);
		// Sub only calls super("v"), so v is written and read as a field of the abstract particle
		// Base.
		assertEquals(sub, read);
		assertEquals("v", field(read, "v"));
	}

	/**
	 * A module descriptor source; passing it to UserClasses.compile puts the runtime on the module
	 * path.
	 */
	private static final String MODULE = "module shop { requires com.calnolio.base; }";

	@Test
	void agentPerPackageIsListedAndProvidedAndASecondRunChangesNothing() throws Exception {
		UserClasses classes = UserClasses.compile(MODULE, beamable("p", "A", "BeamableObject", "1, 1", ""),
				beamable("q", "B", "BeamableObject", "1, 2", "\tint n;\n\tpublic B() { n = 1; }"));
		assertEquals(List.of(), classes.superJava().diagnostics());
		// One agent class per package holding beamables, here p and q, under the default simple
		// name _ScottysAgent.
		assertTrue(Files.exists(classes.dir.resolve("p/_ScottysAgent.class")));
		assertTrue(Files.exists(classes.dir.resolve("q/_ScottysAgent.class")));
		assertEquals(Set.of("p._ScottysAgent", "q._ScottysAgent"), services(classes));
		// module-info.class also gains one provides entry listing both agents as providers of
		// ScottysAgent, in internal names with slashes.
		var provides = read(classes.dir.resolve("module-info.class")).module.provides;
		assertEquals(1, provides.size());
		assertEquals("com/calnolio/base/scotty/underthehood/ScottysAgent", provides.get(0).service);
		assertEquals(Set.of("p/_ScottysAgent", "q/_ScottysAgent"), Set.copyOf(provides.get(0).providers));

		// A second run over already enhanced output must leave every file byte-identical.
		Map<Path, ByteBuffer> first = snapshot(classes.dir);
		assertEquals(List.of(), classes.superJava().diagnostics());
		assertEquals(first, snapshot(classes.dir));
	}

	@Test
	void renamedAgentHandWrittenAgentAndUntouchedModuleDescriptor() throws Exception {
		UserClasses classes = UserClasses.compile(MODULE, beamable("p", "A", "BeamableObject", "1, 1", ""),
				beamable("h", "H", "BeamableObject", "1, 2", ""),
				type("h", "@NoSuperJava public final class Mine implements ScottysAgent {\n"
						+ "\tpublic long[] getManagedBeamIds() { return new long[0]; }\n\tpublic BeamableDef<?> load(long id) { return null; }\n}"));
		// The descriptor bytes are saved before the run so they can be compared afterwards.
		byte[] descriptor = Files.readAllBytes(classes.dir.resolve("module-info.class"));
		// scottysAgentClassSimpleName renames the generated agent to Agent, and
		// disableModuleDescriptorModification keeps module-info.class as javac wrote it.
		assertEquals(List.of(), classes.superJava("beam.scottysAgentClassSimpleName=Agent",
				"beam.disableModuleDescriptorModification=true").diagnostics());
		assertTrue(Files.exists(classes.dir.resolve("p/Agent.class")));
		assertFalse(Files.exists(classes.dir.resolve("p/_ScottysAgent.class")));
		// Package h already has the hand-written @NoSuperJava agent Mine, so no Agent is generated
		// there and Mine is listed in its place.
		assertFalse(Files.exists(classes.dir.resolve("h/Agent.class")));
		assertEquals(Set.of("p.Agent", "h.Mine"), services(classes));
		assertArrayEquals(descriptor, Files.readAllBytes(classes.dir.resolve("module-info.class")));
	}

	@Test
	void constructorsValidateUnlessSafe() throws Exception {
		UserClasses classes = UserClasses.compile(beamable("v", "Name", "BeamableObject implements ShallowlyImmutable", "2, 1",
				"\tfinal String value;\n\tpublic Name(String value) { this.value = value; }\n"
						+ "\t@SafeConstructor public Name() { this.value = null; }"));
		assertEquals(List.of(), classes.superJava().diagnostics());
		Class<?> name = classes.load("v.Name");
		// The @SafeConstructor no-arg constructor is not validated, so its null value passes.
		name.getConstructor().newInstance();
		name.getConstructor(String.class).newInstance("ok");
		// The (String) constructor was given validation by the compiler; null in a field not
		// marked @Nullable throws, and reflection wraps that in InvocationTargetException.
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> name.getConstructor(String.class).newInstance((Object) null));
		assertEquals("The field Name.value is null but not @Nullable.", e.getCause().getMessage());
	}

	@Test
	void explicitValidateMissingReturnAndDuplicateBeamIdAreErrors() throws Exception {
		UserClasses classes = UserClasses.compile(
				beamable("e", "A", "BeamableObject", "2, 9", "\tpublic A() { BEAM_INFO.validate(this); }\n"
						+ "\tpublic A(int x) { throw new IllegalStateException(); }"),
				beamable("e", "B", "BeamableObject", "2, 9", ""));
		// The list is compared as is, so order matters: the agent's duplicate-id error for A and
		// B, both (2, 9), comes first. Then come A's two errors: its first constructor calls
		// validate itself without an allowed annotation, and A(int) only throws, so no return
		// statement is found in it.
		assertEquals(List.of(
				"error: e._ScottysAgent: Duplicate BeamId (vendorId=2, classId=9) in beamables e.A and e.B.",
				"error: e.A: Call to com.calnolio.base.scotty.BeamInfo#validate(com.calnolio.base.scotty.Beamable) is not allowed in a "
						+ "constructor, which is not annotated with one of the following annotations: 'com.calnolio.base.superjava.NoSuperJava', "
						+ "'com.calnolio.base.superjava.EnhancedBySuperJava' or 'com.calnolio.base.scotty.SafeConstructor'.",
				"error: e.A: Can't find return statement in existing constructor with descriptor ((I)V). If the execution of this constructor "
						+ "is terminated with an exception, the constructor must be annotated with 'com.calnolio.base.scotty.SafeConstructor' "
						+ "or 'com.calnolio.base.superjava.NoSuperJava'."),
				classes.superJava().diagnostics());
	}

	@Test
	void sinceOrderTransientsAfterMaterializingFactoryAndSuperclassFields() throws Exception {
		UserClasses classes = UserClasses.compile(
				beamable("s", "Doc", "BeamableObject", "3, 1", "\t@Since(2) int late = 5; String first = \"f\"; @Since(1) long mid = 6L;\n"
						+ "\ttransient int cache = 42; transient boolean after;\n"
						+ "\t@AfterMaterializing private void done() { after = cache == 42; }"),
				beamable("s", "Point", "BeamableObject", "3, 2", "\tfinal int x; final String label;\n"
						+ "\tpublic Point() { this(1, \"a\"); }\n\tprivate Point(int x, String label) { this.x = x; this.label = label; }\n"
						+ "\t@Factory private static Point create(BeamableObjectReader r, int x, String label) { return new Point(x + 10, label); }"),
				type("s", "public abstract class Shape extends BeamableObject {\n"
						+ "\tpublic static final BeamInfo<Shape> BEAM_INFO = BeamInfo.ofAbstract(Shape.class, 3, 3);\n\tString name = \"n\";\n}"),
				beamable("s", "Circle", "Shape", "3, 4", "\tdouble r = 2.5;"));
		assertEquals(List.of(), classes.superJava().diagnostics());
		ClassNode doc = read(classes.dir.resolve("s/Doc.class"));
		// Collects every method call in $write in order: the unannotated first comes first, then
		// @Since(1) mid, then @Since(2) late, while the transient cache and after are never
		// written.
		assertEquals(List.of("writeString", "writeLong", "writeInt"), doc.methods.stream().filter(m -> m.name.equals("$write"))
				.flatMap(m -> Stream.of(m.instructions.toArray())).filter(i -> i instanceof MethodInsnNode)
				.map(i -> ((MethodInsnNode) i).name).toList());
		Object read = roundTrip(newInstance(classes, "s.Doc"));
		// cache reads back 42 and after reads back true though neither was written, so both come
		// from the reading side, with done() having run on the read object while cache held 42.
		assertEquals(List.of(5, "f", 6L, 42, true), List.of(field(read, "late"), field(read, "first"), field(read, "mid"),
				field(read, "cache"), field(read, "after")));

		read = roundTrip(newInstance(classes, "s.Point"));
		// Point() gives x 1; the read goes through the @Factory create, which adds 10, so x
		// becomes 11 while label stays "a".
		assertEquals(List.of(11, "a"), List.of(field(read, "x"), field(read, "label")));

		read = roundTrip(newInstance(classes, "s.Circle"));
		// Circle's read includes the superclass field name from Shape alongside its own r.
		assertEquals(List.of("n", 2.5), List.of(field(read, "name"), field(read, "r")));
	}
}
