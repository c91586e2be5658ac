package kd.fi.bcm.spread.formula.expr;

import java.util.Arrays;

// An arithmetic operator (+ - * /) on two operands, or unary minus on one.
public class OperatorExpr extends Expression {
	private final String operator;

	public OperatorExpr(String operator, Expression... operands) {
		this.operator = operator;
		children.addAll(Arrays.asList(operands));
	}
}
