/*
 * Tests the scheme save. A new entity-dimension scheme with node type 1 is linked to each level 2
 * scene member of its model, other saves link nothing, and a duplicate number is refused.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Runner;

class CslSchemeSaveOpTest {
    /**
     * Seeds dimensions 20 (Entity) and 21, scheme CS0, and scene members of model 10 at levels 2,
     * 2 and 3, plus one of model 11. The row's fields may override nodetype, dimension or model.
     */
    private static Map<String, Object> run(String option, String row) throws IOException {
        return Runner.run("{'db':{'bcm_dimension':[{'id':20,'number':'Entity'},{'id':21,'number':'Account'}],"
                + "'bcm_cslscheme':[{'id':90,'model':10,'dimension':20,'number':'CS0'}],'bcm_scenemembertree':["
                + "{'id':31,'model':10,'level':2},{'id':32,'model':10,'level':2},{'id':33,'model':10,'level':3},"
                + "{'id':34,'model':11,'level':3}]},'entity':'bcm_cslscheme','operation':'save','option':{"
                + option + "},'data':[{'nodetype':'1','dimension':20,'model':10," + row + "}]}");
    }

    /**
     * Lists each scene member id paired with each scheme it links, separated by spaces.
     */
    private static String links() {
        StringBuilder s = new StringBuilder();
        for (DynamicObject d : BusinessDataServiceHelper.load("bcm_scenemembertree", "id,scenecslscheme", new QFilter[0], "id")) {
            for (DynamicObject e : d.getDynamicObjectCollection("scenecslscheme")) {
                s.append(d.getPkValue()).append(':').append(e.getLong("fbasedataid")).append(' ');
            }
        }
        return s.toString();
    }

    @Test
    void newEntitySchemeJoinsLevel2ScenesOfItsModel() throws IOException {
        assertEquals(true, run("", "'number':'CS1'").get("success"));
        long id = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "CS1").toArray()).getLong("id");
        assertEquals("31:" + id + " 32:" + id + " ", links());
    }

    @Test
    void otherSavesChangeNoScene() throws IOException {
        // An EDIT option, node type 0, dimension 21 or model 11 each save but link no scene. CS0
        // passes under dimension 21 because uniqueness is per dimension.
        String[][] cases = {{"'ope_type':'EDIT'", "'number':'CS1'"}, {"", "'number':'CS1','nodetype':'0'"},
                {"", "'number':'CS0','dimension':21"}, {"", "'number':'CS1','model':11"}};
        for (String[] c : cases) {
            assertEquals(true, run(c[0], c[1]).get("success"), c[1]);
            assertEquals("", links(), c[1]);
        }
        assertEquals("[编码“CS0”在当前维度的视图方案中已存在。]", run("", "'number':'CS0'").get("messages").toString());
        // The refused row is not stored, leaving only the seeded CS0.
        assertEquals(1, QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[0]).size());
    }
}
