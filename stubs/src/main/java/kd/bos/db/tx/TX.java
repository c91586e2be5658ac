// Stand-in for the host platform: transactions on the in-memory store.
package kd.bos.db.tx;

import standin.Store;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(Store.snapshot());
    }
}
