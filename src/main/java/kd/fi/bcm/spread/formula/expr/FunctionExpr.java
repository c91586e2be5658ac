package kd.fi.bcm.spread.formula.expr;

import java.util.List;

/**
 * A function call; its arguments are its children.
 */
public class FunctionExpr extends Expression {
	private final String funcionName;

	public FunctionExpr(String funcionName, List<Expression> arguments) {
		this.funcionName = funcionName;
		children.addAll(arguments);
	}

	public String getFuncionName() {
		return funcionName;
	}
}
