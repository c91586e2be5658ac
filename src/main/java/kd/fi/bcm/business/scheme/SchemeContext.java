package kd.fi.bcm.business.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dimension look-ups of one model, rows are read on each call.
 */
public class SchemeContext {
	private final long modelId;

	private SchemeContext(long modelId) {
		this.modelId = modelId;
	}

	public static SchemeContext getInstanceThreadCahce(long modelId) {
		return new SchemeContext(modelId);
	}

	/** The model's dimension whose fieldmapped is the given field, null when none. */
	public Dimension getDimensionByField(String field) {
		QFilter qf = new QFilter("model", "=", modelId).and("fieldmapped", "=", field);
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "name", qf.toArray());
		return dim == null ? null : new Dimension(dim.getString("name"));
	}
}
