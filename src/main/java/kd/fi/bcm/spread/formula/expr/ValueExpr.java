package kd.fi.bcm.spread.formula.expr;

/**
 * A leaf of a formula: a name, a number or a quoted text (without its quotes).
 */
public class ValueExpr extends Expression {
}
