package com.calvodex.sdpod.v3api.rule;

/**
 * A "like" condition: the value holds the given text, with "*" standing for any text.
 */
public class Like extends ConditionalOperator {

	public Like(Variable leftOperand, Object rightOperand) {
		super(leftOperand, 2, rightOperand);
	}
}
