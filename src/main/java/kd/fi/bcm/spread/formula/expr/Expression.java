package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed formula; nested expressions are its children, in order.
 */
public abstract class Expression {
	protected final List<Expression> children = new ArrayList<>();

	public List<Expression> getChildren() {
		return children;
	}
}
