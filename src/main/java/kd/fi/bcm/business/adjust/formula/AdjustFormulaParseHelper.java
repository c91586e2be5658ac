package kd.fi.bcm.business.adjust.formula;

import java.util.List;
import java.util.function.Function;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Walks parsed formulas.
 */
public class AdjustFormulaParseHelper {
	/** Applies fn to every nested expression, children first; each child is replaced by fn's result. */
	public static Expression walkDeepExpress(Expression expr, Function<Expression, Expression> fn) {
		List<Expression> children = expr.getChildren();
		for (int i = 0; i < children.size(); i++) {
			children.set(i, walkDeepExpress(children.get(i), fn));
		}
		return fn.apply(expr);
	}
}
