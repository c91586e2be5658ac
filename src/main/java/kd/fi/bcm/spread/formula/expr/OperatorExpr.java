package kd.fi.bcm.spread.formula.expr;

import java.util.Arrays;

/**
 * An arithmetic operator (+ - * /) on two operands, or unary minus on one.
 */
public class OperatorExpr extends Expression {
	public OperatorExpr(Expression... operands) {
		children.addAll(Arrays.asList(operands));
	}
}
