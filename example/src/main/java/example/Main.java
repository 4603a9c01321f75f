/*
 * Compares two Points built from equal arguments and a third that differs, and prints whether
 * equals and hashCode agree, though Point declares neither method. It then writes an Order to
 * bytes with Beam.write, reads it back as an Order, and prints both with the byte count and
 * whether the copy is equal with the same hash.
 */
package example;

import com.calnolio.base.scotty.Beam;

/** Prints what SuperJava generated: equals/hashCode of a Value and a beam round trip. */
public final class Main {
	private Main() {
	}

	public static void main(String[] args) throws Exception {
		Point a = new Point(1, 2.5, "a", "b");
		Point b = new Point(1, 2.5, "a", "b");
		Point c = new Point(2, 2.5, "a", "b");
		System.out.println("equal points: " + a.equals(b) + ", same hashCode: " + (a.hashCode() == b.hashCode()));
		System.out.println("different points equal: " + a.equals(c));

		// note is null; it is the only field Order marks @Nullable.
		Order order = new Order(7, true, "Ada", Color.BLUE, new Tag("urgent"), null, new Amount(1999));
		byte[] bytes = Beam.write(order);
		Order read = Beam.read(bytes, Order.class);
		System.out.println("written: " + order);
		System.out.println("read:    " + read + " (" + bytes.length + " bytes)");
		System.out.println("round trip equal: " + order.equals(read) + ", same hashCode: " + (order.hashCode() == read.hashCode()));
	}
}
