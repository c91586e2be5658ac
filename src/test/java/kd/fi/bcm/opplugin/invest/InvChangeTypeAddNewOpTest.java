/*
 * Tests the investment change type save. With a save grant in the model, rows are stored and a
 * relation type is added for each number that does not already have one. With the grant in another
 * model, the save is refused and rolls back. Rows that break the rules get validation messages.
 */
package kd.fi.bcm.opplugin.invest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import standin.Runner;

class InvChangeTypeAddNewOpTest {
    /**
     * C1 sets change, and C2 names related change type 50, the seeded C0.
     */
    static final String TWO = "{'model':10,'number':'C1','name':'a','change':'1'},{'model':10,'number':'C2','name':'b','relatedchangetype':50}";

    static Object run(String grants, String data) throws Exception {
        return Runner.run("{'user':1,'db':{'bcm_model':[{'id':10}],'bcm_invchangetype':[{'id':50,'model':10,'number':'C0','change':'1'}],"
                + "'bcm_invrelationtype':[{'id':30,'model':10,'number':'C1','name':'old'}]},'grants':[" + grants
                + "],'entity':'bcm_invchangetype','operation':'save','data':[" + data + "]}").get("messages");
    }

    static List<String> stored(String entity) {
        return QueryServiceHelper.query(entity, "number,name", null).stream()
                .map(d -> d.getString("number") + d.getString("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void save() throws Exception {
        assertEquals(Arrays.asList(), run("{'user':1,'model':10,'entity':'bcm_invchangetype','permitem':'invchangetype_save'}", TWO));
        assertEquals(Arrays.asList("C0null", "C1a", "C2b"), stored("bcm_invchangetype"));
        // The existing relation type C1 keeps its name old; only C2 is added.
        assertEquals(Arrays.asList("C1old", "C2b"), stored("bcm_invrelationtype"));
    }

    @Test
    void refusalAndRules() throws Exception {
        // a grant in another model does not count; the save rolls back
        assertEquals(Arrays.asList("您没有此操作权限。"),
                run("{'user':1,'model':11,'entity':'bcm_invchangetype','permitem':'invchangetype_save'}", TWO));
        assertEquals(Arrays.asList("C0null"), stored("bcm_invchangetype"));
        assertEquals(Arrays.asList("C1old"), stored("bcm_invrelationtype"));
        // This row yields the number-format message first, then the message that change and
        // related change type are both empty.
        List<?> m = (List<?>) run("", "{'model':10,'number':'-C','change':''}");
        assertEquals("合并范围变动、关联变更类型不能同时为空。", m.get(1));
        assertTrue(m.get(0).toString().startsWith("模板编码不可包含"));
    }
}
