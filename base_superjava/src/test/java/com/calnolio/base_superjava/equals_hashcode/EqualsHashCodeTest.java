/*
 * Checks the equals and hashCode that SuperJava adds to Value classes. Each test compiles source
 * strings with UserClasses, runs superJava, loads the classes and builds instances with make
 * through reflection. Expected hash codes are rebuilt with Objects.hash and Arrays.hashCode, so
 * they pin down the field order and how superclass and array hashes are combined. One test runs
 * SuperJava twice and compares the output folder byte for byte. The last test expects an error
 * outcome with one message per hand-written method.
 */
package com.calnolio.base_superjava.equals_hashcode;

import com.calnolio.base_superjava.UserClasses;
import com.calnolio.compile_superjava.SuperJava;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job 9: Value classes get equals and hashCode over their fields. */
class EqualsHashCodeTest {

	/**
	 * The outcome that a run with no errors must equal: 0 and an empty message list.
	 */
	private static final SuperJava.Outcome CLEAN = new SuperJava.Outcome(0, List.of());

	/** An instance made by the public no-argument constructor, with the public fields set (name, value, ...). */
	private static Object make(Class<?> type, Object... fieldsAndValues) throws ReflectiveOperationException {
		// Needs a public no-argument constructor; the compiled sources declare none, so the
		// default one is used.
		Object instance = type.getConstructor().newInstance();
		// Arguments come in name/value pairs; an odd count fails with
		// ArrayIndexOutOfBoundsException at i + 1. Pairs are applied in order, so a later pair for
		// the same name wins.
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			// getField also finds public fields declared in superclasses, which is how make sets
			// A's fields on a B or C; boxed values are unwrapped for primitive fields.
			type.getField((String) fieldsAndValues[i]).set(instance, fieldsAndValues[i + 1]);
		}
		return instance;
	}

	/** Fresh values of A's fields, then the changes, which override them. */
	private static Object[] aFields(Object... changes) {
		// new String and fresh arrays on every call, so two instances share no objects and only
		// content-based equality can make them equal.
		List<Object> fields = new ArrayList<>(List.of("ia", new int[]{1, 2}, "d", 0.0, "f", Float.NaN, "l", 1L,
				"o", new String("x"), "sa", new String[]{"s"}, "skip", 1));
		// Appended after the defaults, so make sets them last: aFields("skip", 2) sets skip to 1,
		// then to 2.
		fields.addAll(List.of(changes));
		return fields.toArray();
	}

	private static Map<Path, String> snapshot(Path dir) throws IOException {
		// TreeMap keeps the paths sorted, and Base64 turns each file's bytes into a String, so map
		// equality compares every file's exact content.
		Map<Path, String> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(dir)) {
			// The stream is iterated through an Iterable cast so the for loop can let readAllBytes
			// throw IOException, which a forEach lambda could not.
			for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				files.put(file, Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
			}
		}
		return files;
	}

	@Test
	void valueClassGetsEqualsAndHashCode() throws Exception {
		UserClasses classes = UserClasses.compile("public final class P implements com.calnolio.base.superjava.Value { "
				+ "public int x; public String s; }");
		assertEquals(CLEAN, classes.superJava());
		Class<?> p = classes.load("P");
		Object a = make(p, "x", 1, "s", "a");
		// A distinct String object, so equality must come from String.equals and not from
		// identity.
		assertEquals(a, make(p, "x", 1, "s", new String("a")));
		assertNotEquals(a, make(p, "x", 2, "s", "a"));
		// Fields hash in declaration order: Objects.hash(1, "a") is 31 * (31 * 1 + 1) + 97 = 1089.
		assertEquals(Objects.hash(1, "a"), a.hashCode());
	}

	@Test
	void fieldsAndValueSuperclassesTakePartAndASecondRunChangesNothing() throws Exception {
		// A is @Open and holds arrays, floating-point fields, an Object, a static field and an
		// excluded field; B and C extend it, D has only an array, K keeps its own equals and N is
		// no Value.
		UserClasses classes = UserClasses.compile(
				"import com.calnolio.base.superjava.*; @Open public class A implements Value { public int[] ia; public double d; "
						+ "public float f; public long l; public Object o; public String[] sa; public static int st = 7; "
						+ "@NoSuperJava public int skip; }",
				"public final class B extends A { public int[] more; }",
				"public final class C extends A {}",
				"public final class D implements com.calnolio.base.superjava.Value { public long[] a; }",
				"import com.calnolio.base.superjava.*; public final class K implements Value { public int x; "
						+ "@NoSuperJava public boolean equals(Object o) { return o instanceof K; } }",
				"public final class N { public int x; }");
		assertEquals(CLEAN, classes.superJava());
		Map<Path, String> written = snapshot(classes.dir);
		// A second run over classes that were already processed must also be clean and, as the
		// next line checks, leave every file unchanged.
		assertEquals(CLEAN, classes.superJava());
		assertEquals(written, snapshot(classes.dir));

		// All classes are loaded through A's loader so that B and C extend this very A.
		ClassLoader loader = classes.load("A").getClassLoader();
		Class<?> a = loader.loadClass("A"), b = loader.loadClass("B"), c = loader.loadClass("C");
		// NaN equals NaN, arrays by content, objects by equals, static and @NoSuperJava fields left out
		Object x = make(a, aFields());
		assertEquals(x, make(a, aFields("skip", 2)));
		// Expected layout: d, f, l and o go through Objects.hash in declaration order, then each
		// array field, ia then sa, is folded in as 31 * h + Arrays.hashCode(array).
		int hashA = 31 * (31 * Objects.hash(0.0, Float.NaN, 1L, "x") + Arrays.hashCode(new int[]{1, 2}))
				+ Arrays.hashCode(new String[]{"s"});
		assertEquals(hashA, x.hashCode());
		// skip is left out of the hash too, not only out of equals.
		assertEquals(hashA, make(a, aFields("skip", 2)).hashCode());
		// Each pair changes one field; -0.0 against 0.0 must differ, so doubles are compared as
		// Double.equals does and not with ==. The field name serves as the failure message.
		for (Object[] change : new Object[][]{{"ia", new int[]{1, 3}}, {"d", -0.0}, {"f", 1f}, {"l", 2L}, {"o", "y"},
				{"sa", new String[]{"t"}}}) {
			assertNotEquals(x, make(a, aFields(change)), change[0].toString());
		}
		// A Value superclass is folded in; a subclass is never equal to its parent
		Object y = make(b, aFields("more", new int[]{3}));
		assertEquals(y, make(b, aFields("more", new int[]{3})));
		assertNotEquals(y, make(b, aFields("more", new int[]{4})));
		// Only an inherited field differs, so superclass fields count in B's equals.
		assertNotEquals(y, make(b, aFields("more", new int[]{3}, "o", "y")));
		assertNotEquals(x, make(b, aFields()));
		// B's own array hash times 31, plus A's hash: Arrays.hashCode(new int[]{3}) is 31 + 3 =
		// 34, so the expected value is 1054 + hashA.
		assertEquals(31 * Arrays.hashCode(new int[]{3}) + hashA, y.hashCode());
		assertEquals(make(c, aFields()), make(c, aFields()));
		assertNotEquals(make(c, aFields()), make(c, aFields("l", 2L)));
		// C adds no fields, so its hash is exactly A's, with no extra term.
		assertEquals(hashA, make(c, aFields()).hashCode());
		// A single array field
		Class<?> d = loader.loadClass("D");
		assertEquals(make(d, "a", new long[]{5}), make(d, "a", new long[]{5}));
		assertNotEquals(make(d, "a", new long[]{5}), make(d, "a", new long[]{6}));
		// A lone array field is not wrapped: the hash is Arrays.hashCode(new long[]{5}) = 31 + 5 =
		// 36.
		assertEquals(Arrays.hashCode(new long[]{5}), make(d, "a", new long[]{5}).hashCode());
		// An excluded equals is kept, hashCode is still generated; a class that is no Value is left alone
		Class<?> k = loader.loadClass("K");
		// K's own equals accepts any K, so instances with different x still compare equal.
		assertEquals(make(k, "x", 1), make(k, "x", 2));
		// Objects.hash(1) is 31 + 1 = 32.
		assertEquals(Objects.hash(1), make(k, "x", 1).hashCode());
		// N declares no equals, so getDeclaredMethod throws.
		assertThrows(NoSuchMethodException.class, () -> loader.loadClass("N").getDeclaredMethod("equals", Object.class));
	}

	@Test
	void handWrittenEqualsAndHashCodeAreErrors() {
		UserClasses classes = UserClasses.compile("public final class H implements com.calnolio.base.superjava.Value { "
				+ "public boolean equals(Object o) { return false; } public int hashCode() { return 1; } }");
		String message = "error: H: Existing method '%s' must be annotated with 'com.calnolio.base.superjava.NoSuperJava', "
				+ "because class inherits from 'com.calnolio.base.superjava.Value'.";
		// Exit value 1 and one message per method, equals before hashCode, each naming the
		// method's signature.
		assertEquals(new SuperJava.Outcome(1, List.of(String.format(message, "equals(java.lang.Object)"),
				String.format(message, "hashCode()"))), classes.superJava());
	}
}
