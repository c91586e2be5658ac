/*
 * Runs the save operation of bcm_invsheetttplentrys through Runner.run and checks the returned
 * messages. A complete bill is stored with both of its rows, while missing entry fields, a bad
 * number and an empty entry each produce a message in a fixed order.
 */
package kd.fi.bcm.opplugin.invtemplate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Runner;

class InvSheetTplEntrySaveOpTest {
    /**
     * Four dimensions of model 10; together with the two model flags set in the tests, they make
     * six entry fields required.
     */
    static final String DIMS = "{'id':20,'model':10,'number':'ChangeType'},{'id':21,'model':10,'number':'AuditTrail'},"
            + "{'id':22,'model':10,'number':'MyCompany'},{'id':23,'model':10,'number':'UD3','fieldmapped':'dim3'}";

    /**
     * The model text is appended after the model's id, so it must be empty or start with a comma;
     * only the messages list is returned.
     */
    static List<?> run(String model, String dims, String data) throws Exception {
        return (List<?>) Runner.run("{'db':{'bcm_model':[{'id':10" + model + "}],'bcm_dimension':[" + dims
                + "]},'entity':'bcm_invsheetttplentrys','operation':'save','data':[" + data + "]}").get("messages");
    }

    @Test
    void save() throws Exception {
        String row = "{'changetype':1,'audittrail':2,'datasource':3,'multigaap':4,'mycompany':5,'userdefine3':6}";
        assertEquals(Arrays.asList(), run(",'isspptdatasort':true,'isspptmultrule':true", DIMS,
                "{'model':10,'number':'S1','invelimtplentry':[" + row + "," + row + "]}"));
        // Two identical entry rows are both stored, neither merged nor refused.
        assertEquals(2, BusinessDataServiceHelper.loadSingle("bcm_invsheetttplentrys", "id",
                new QFilter("number", "=", "S1").toArray()).getDynamicObjectCollection("invelimtplentry").size());
    }

    @Test
    void requiredFields() throws Exception {
        List<?> m = run(",'isspptdatasort':true,'isspptmultrule':true", DIMS,
                "{'model':10,'number':'_S','invelimtplentry':[{'userdefine1':1},{'changetype':1,'audittrail':2,"
                        + "'datasource':3,'multigaap':4,'mycompany':5,'userdefine3':6}]},{'model':10,'invelimtplentry':[]}");
        assertTrue(m.get(0).toString().startsWith("编码不可包含"));
        // Row 1 holds only userdefine1, so each required field is named once, in this order; row 2
        // is complete and adds nothing.
        assertEquals(Arrays.asList("变动类型", "审计线索", "数据分类", "准则", "我方组织", "UD3"), m.subList(1, 7).stream()
                .map(s -> s.toString().replaceAll("请填写“投资抵销分录”第1行“(.*)”字段", "$1")).collect(java.util.stream.Collectors.toList()));
        assertEquals(Arrays.asList("请至少填写一行“投资抵销分录”。"), m.subList(7, m.size()));
        // without those dimensions and flags a blank row passes; a model-less entity is not checked
        assertEquals(Arrays.asList(), run("", "", "{'model':10,'number':'S2','invelimtplentry':[{}]},{'number':'a..b'}"));
    }
}
