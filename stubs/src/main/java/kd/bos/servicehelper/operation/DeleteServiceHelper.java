// Stand-in for the host platform: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, Store.find(entity, filters).stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
    }

    public static int delete(String entity, Object[] pks) {
        return Store.delete(entity, Arrays.asList(pks));
    }
}
