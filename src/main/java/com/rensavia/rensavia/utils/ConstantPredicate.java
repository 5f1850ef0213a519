package com.rensavia.rensavia.utils;

import f.a.b0.h_2;

/**
 * Answers value for every input and never reads the argument.
 */
public final class ConstantPredicate implements h_2 {

	public final boolean value;

	public ConstantPredicate(boolean value) {
		this.value = value;
	}

	@Override
	public final boolean a(Object t) {
		return this.value;
	}

}
