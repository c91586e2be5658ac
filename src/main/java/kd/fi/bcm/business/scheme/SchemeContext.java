package kd.fi.bcm.business.scheme;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Dimension look-ups of one model, one context per thread and model; rows are read on each call.
public class SchemeContext {
	private static final ThreadLocal<Map<Long, SchemeContext>> CONTEXTS = ThreadLocal.withInitial(HashMap::new);
	private final long modelId;

	private SchemeContext(long modelId) {
		this.modelId = modelId;
	}

	public static SchemeContext getInstanceThreadCahce(long modelId) {
		return CONTEXTS.get().computeIfAbsent(modelId, SchemeContext::new);
	}

	/** The model's dimension whose fieldmapped is the given field, null when none. */
	public Dimension getDimensionByField(String field) {
		QFilter qf = new QFilter("model", "=", modelId).and("fieldmapped", "=", field);
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number,name", qf.toArray());
		return dim == null ? null : new Dimension(dim.getString("name"));
	}
}
