/*
 * Empties the list that ObservableList.read passes in and returns GeneralUtils.nullVoid as its
 * result.
 */
package com.ralvera;

import java.util.List;
import com.google.common.base.Function;

final class ClearFunction implements Function {
	@Override
	public final Object apply(Object input) {
		List list = (List) input;
		list.clear();
		return GeneralUtils.nullVoid;
	}
}
