/*
 * Parses an investment formula by recursive descent over one string with a moving position. sum
 * handles + and -, product handles * and /, unary handles a leading minus, and primary handles
 * parentheses, quotes, names and calls. Each level calls the next, so * and / bind tighter than +
 * and -, and runs of the same level fold to the left. peek skips blanks before every token check,
 * and error reports the position reached.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.OperatorExpr;
import kd.fi.bcm.spread.formula.expr.ValueExpr;

/**
 * Recursive-descent parser of investment formulas: calls, names, numbers, quoted text, + - * / and parentheses.
 */
public class InvestFormulaParseHelper {
	private final String text;
	private int pos;

	private InvestFormulaParseHelper(String text) {
		this.text = text;
	}

	public static Expression parseFormula(String formula) {
		InvestFormulaParseHelper parser = new InvestFormulaParseHelper(formula);
		Expression expr = parser.sum();
		// Text left over after a complete sum, such as the "b" in "a b", fails here.
		if (parser.peek() != 0) {
			throw parser.error();
		}
		return expr;
	}

	private Expression sum() {
		Expression expr = product();
		for (char c = peek(); c == '+' || c == '-'; c = peek()) {
			pos++;
			// Example: "a-b-c" gives OperatorExpr(OperatorExpr(a, b), c); "a+b*c" gives
			// OperatorExpr(a, OperatorExpr(b, c)).
			expr = new OperatorExpr(expr, product());
		}
		return expr;
	}

	private Expression product() {
		Expression expr = unary();
		for (char c = peek(); c == '*' || c == '/'; c = peek()) {
			pos++;
			expr = new OperatorExpr(expr, unary());
		}
		return expr;
	}

	private Expression unary() {
		if (peek() == '-') {
			pos++;
			// A minus here binds tighter than *, so "-a*b" is (-a)*b; repeated minus signs nest.
			return new OperatorExpr(unary());
		}
		return primary();
	}

	private Expression primary() {
		char c = peek();
		if (c == '(') {
			pos++;
			Expression expr = sum();
			expect(')');
			return expr;
		}
		if (c == '\'' || c == '"') {
			// The first matching quote closes the text; there is no escape.
			int end = text.indexOf(c, pos + 1);
			if (end < 0) {
				throw error();
			}
			pos = end + 1;
			return new ValueExpr();
		}
		int start = pos;
		// Numbers are read as names, so "1.5" and "A@B" are each one token.
		while (pos < text.length() && isNameChar(text.charAt(pos))) {
			pos++;
		}
		if (start == pos) {
			throw error();
		}
		String name = text.substring(start, pos);
		// A name followed by '(', after any blanks, is a call; "f()" yields an empty argument
		// list.
		if (peek() != '(') {
			return new ValueExpr();
		}
		pos++;
		List<Expression> args = new ArrayList<>();
		if (peek() != ')') {
			args.add(sum());
			while (peek() == ',') {
				pos++;
				args.add(sum());
			}
		}
		expect(')');
		return new FunctionExpr(name, args);
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || "_.@#!".indexOf(c) >= 0;
	}

	/** The next non-blank character, 0 at the end. */
	private char peek() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private void expect(char c) {
		if (peek() != c) {
			throw error();
		}
		pos++;
	}

	private KDBizException error() {
		// The position is pos+1, 1-based, and points at the offending character because peek has
		// already skipped blanks.
		return new KDBizException(String.format(ResManager.loadKDString("公式“%1$s”第%2$d个字符处格式有误。",
				"InvestFormulaParseHelper_0", "fi-bcm-opplugin", new Object[0]), text, pos + 1));
	}
}
