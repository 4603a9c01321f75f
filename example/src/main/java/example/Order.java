/*
 * A beamable value with ids 1 and 4 holding seven package-private fields: an int, a boolean, a
 * String, a Color, a nested Tag, a note marked @Nullable so it may be null, and an Amount. The
 * constructor assigns them as given, and toString lists them in declaration order.
 */
package example;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableValue;

import org.jetbrains.annotations.Nullable;

/** A beamable value (equals and hashCode are generated) with primitive, String, enum, nested beamable, nullable and particle fields. */
public final class Order extends BeamableValue {
	public static final BeamInfo<Order> BEAM_INFO = BeamInfo.of(Order.class, 1, 4);

	int id;
	boolean paid;
	String customer;
	Color color;
	Tag tag;
	@Nullable String note;
	Amount total;

	public Order(int id, boolean paid, String customer, Color color, Tag tag, @Nullable String note, Amount total) {
		this.id = id;
		this.paid = paid;
		this.customer = customer;
		this.color = color;
		this.tag = tag;
		this.note = note;
		this.total = total;
	}

	@Override
	public String toString() {
		return "Order(" + id + ", " + paid + ", " + customer + ", " + color + ", " + tag + ", " + note + ", " + total + ")";
	}
}
