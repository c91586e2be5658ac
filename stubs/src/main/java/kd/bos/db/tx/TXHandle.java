// Stand-in for the host platform: an open transaction; a rollback puts the store back as it was when it opened.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Long, DynamicObject>> snapshot;

    TXHandle(Map<String, Map<Long, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        Store.restore(snapshot);
    }

    @Override
    public void close() {
    }
}
