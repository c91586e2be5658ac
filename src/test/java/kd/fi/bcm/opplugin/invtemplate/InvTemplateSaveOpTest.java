/*
 * Runs the save operation of bcm_invelimtemplate against a store with model 10, relation type 30,
 * dimensions CT and U1 mapped to changetype and dim1, and a stored bill 40 numbered T1. The tests
 * cover a saved bill read back, per-row rules, and the number and relation type checks, each
 * compared as the ordered messages list.
 */
package kd.fi.bcm.opplugin.invtemplate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Runner;

class InvTemplateSaveOpTest {
    static Object run(String data) throws Exception {
        return Runner.run("{'db':{'bcm_model':[{'id':10}],'bcm_invrelationtype':[{'id':30,'model':10}],'bcm_dimension':["
                + "{'id':20,'model':10,'name':'CT','fieldmapped':'changetype'},{'id':21,'model':10,'name':'U1','fieldmapped':'dim1'}],"
                + "'bcm_invelimtemplate':[{'id':40,'model':10,'billno':'T1','invrelatypebase':30}]},"
                + "'entity':'bcm_invelimtemplate','operation':'save','data':[" + data + "]}").get("messages");
    }

    @Test
    void save() throws Exception {
        assertEquals(Arrays.asList(), run("{'model':10,'billno':'T2','invrelatypebase':30,'invelimtplentry':["
                + "{'changetype':5,'userdefine1':6,'ruleexprsource':'a+b','dimscope':[{}]},{'changetype':5,'userdefine1':7}]}"));
        DynamicObject t = BusinessDataServiceHelper.loadSingle("bcm_invelimtemplate", "id", new QFilter("billno", "=", "T2").toArray());
        assertEquals(2, t.getDynamicObjectCollection("invelimtplentry").size());
        // The saved bill keeps relation type 30.
        assertEquals(30L, t.getLong("invrelatypebase.id"));
    }

    @Test
    void rowRules() throws Exception {
        // only the model's dimensions are required; bn anywhere in any case with dimscope; adjustment entitycomb 2
        assertEquals(Arrays.asList("请填写“投资抵销分录”第1行“CT”字段", "第1行已经开启浮动，不能设置为平衡数。",
                "请填写“投资抵销分录”第2行“U1”字段", "调整类模板，第2行“组织”字段只能选择投资单位。"),
                run("{'model':10,'billno':'T3','adjustment':true,'invrelatypebase':30,'invelimtplentry':["
                        + "{'userdefine1':6,'ruleexprsource':'1+sum(x*-(BN(y)),2)','dimscope':[{}]},"
                        + "{'changetype':5,'userdefine1':'','entitycomb':'2','ruleexprsource':'bn(1)'},"
                        + "{'changetype':5,'userdefine1':6,'entitycomb':'1','ruleexprsource':'bnx(1)','dimscope':[{}]}]}"));
    }

    @Test
    void numberChecks() throws Exception {
        // a duplicate is fatal: no entry or relation type check follows
        assertEquals(Arrays.asList("“单据编号”已存在，请修改。"), run("{'model':10,'billno':'T1'}"));
        // the stored bill itself is no duplicate, and its number is not re-checked
        assertEquals(Arrays.asList(), run("{'id':40,'billno':'T 1','invelimtplentry':[{'changetype':5,'userdefine1':6}]}"));
        // A blank number with the unknown relation type 99 gives exactly two messages, the number
        // check first and then the relation type one (type empty or deleted); the complete row
        // adds none.
        List<?> m = (List<?>) run("{'model':10,'billno':'','invrelatypebase':99,'invelimtplentry':[{'changetype':5,'userdefine1':6}]}");
        assertTrue(m.get(0).toString().startsWith("编码不可包含"));
        assertEquals("持股比例类型为空或已被删除，请重新选择。", m.get(1));
        assertEquals(2, m.size());
    }
}
