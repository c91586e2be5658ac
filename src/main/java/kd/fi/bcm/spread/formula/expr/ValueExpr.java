package kd.fi.bcm.spread.formula.expr;

// A leaf of a formula: a name, a number or a quoted text (without its quotes).
public class ValueExpr extends Expression {
	public enum Kind { NAME, NUMBER, TEXT }

	private final Kind kind;
	private final String value;

	public ValueExpr(Kind kind, String value) {
		this.kind = kind;
		this.value = value;
	}
}
