/*
 * Predicate that gives the same fixed value for every input, so one flag switches an Rx filter
 * fully on or off.
 */
package com.rensavia.rensavia.utils;

import io.reactivex.functions.Predicate;

public final class ConstantPredicate implements Predicate {

	public final boolean value;

	public ConstantPredicate(boolean value) {
		this.value = value;
	}

	@Override
	public final boolean test(Object t) {
		return this.value;
	}

}
