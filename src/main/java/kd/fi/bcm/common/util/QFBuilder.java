/*
 * Gathers QFilter conditions in insertion order through chained add calls and returns them as an
 * array for query methods that take QFilter[]; an empty builder returns a zero-length array.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that are applied together.
 */
public class QFBuilder {
	private final List<QFilter> filters = new ArrayList<>();

	public QFBuilder() {
	}

	public QFBuilder(String prop, String cp, Object value) {
		add(prop, cp, value);
	}

	public QFBuilder add(String prop, String cp, Object value) {
		return add(new QFilter(prop, cp, value));
	}

	public QFBuilder add(QFilter filter) {
		filters.add(filter);
		return this;
	}

	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}
}
