/*
 * Tests the account member save. Adding an account beside a BOY rate member also inserts a cloned
 * BOY member right after its source, moves later siblings down, stores the account part, scale and
 * member log, and sends both OLAP members. A second test shows that a clone which cannot be sent
 * leaves no trace, while the account itself still saves.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Runner;

class AccountMemberSaveOpTest {

    // Adds UserdefinedRate1 under Rates, beside BOYUserdefinedRate (dseq 1), S2 and S3.
    static Map<String, Object> addRate(String boyDim) throws Exception {
        // Seeds a model, a dimension and four Rates children, then saves UserdefinedRate1 at dseq
        // 4 with the offset flag set and scale 2. The boyDim argument either gives the BOY source
        // a dimension or leaves it out.
        return Runner.run("{'db':{'bcm_model':[{'id':10,'number':'M1'}],'bcm_dimension':[{'id':11,'number':'Account'}],"
                + "'bcm_accountmembertree':[{'id':100,'number':'Rates','longnumber':'R','fullname':'R'},"
                + "{'id':101,'model':10" + boyDim + ",'parent':100,'number':'BOYUserdefinedRate','dseq':1},"
                + "{'id':102,'parent':100,'number':'S2','dseq':2},{'id':103,'parent':100,'number':'S3','dseq':3}]},"
                + "'entity':'bcm_accountmembertree','operation':'save','data':[{'model':10,'dimension':11,'parent':100,"
                + "'number':'UserdefinedRate1','dseq':4,'addtext':'baritemaddlevel','isaccountoffset':true,'accountscale':2}]}");
    }

    static DynamicObject node(String number) {
        return BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", "*", new QFilter("number", "=", number).toArray());
    }

    static int dseq(String number) {
        return node(number).getInt("dseq");
    }

    static boolean scaled() {
        return QueryServiceHelper.exists("bcm_accountscale", new QFilter("accountnumber", "=", "UserdefinedRate1").and("scale", "=", 2).toArray());
    }

    @Test
    void savesAccountWithBoyCloneScaleAndPart() throws Exception {
        Map<String, Object> r = addRate(",'dimension':11");
        assertEquals(true, r.get("success"));
        DynamicObject boy = node("BOYUserdefinedRate1");
        // The clone takes dseq 2, right after its source at 1. Its long number is the parent's R
        // joined by ! to its own number, and it has its own member record.
        assertEquals("2 R!BOYUserdefinedRate1 100 BOYUserdefinedRate1", boy.getInt("dseq") + " " + boy.getString("longnumber")
                + " " + boy.getLong("parent.id") + " " + boy.getString("member.number"));
        // Inserting at 2 moves S2 from 2 to 3, S3 from 3 to 4 and the new account from 4 to 5.
        assertEquals("345", "" + dseq("S2") + dseq("S3") + dseq("UserdefinedRate1"));
        DynamicObject acc = node("UserdefinedRate1");
        assertTrue(acc.getBoolean("accountpart.isaccountoffset"));
        assertEquals("UserdefinedRate1", acc.getString("member.number"));
        assertTrue(scaled());
        assertTrue(QueryServiceHelper.exists("bcm_memberlog", new QFilter("number", "=", "UserdefinedRate1").toArray()));
        // The clone is sent with storage type 5 and the account with type 0, both under Rates.
        assertEquals("{M1={dimensions={Account={members={BOYUserdefinedRate1={parent=Rates, storageType=5}, "
                + "UserdefinedRate1={parent=Rates, storageType=0}}}}}}", r.get("olap").toString());
        // an edit without a scale drops the scale row
        acc.set("addtext", "edit");
        acc.set("accountscale", null);
        assertTrue(OperationServiceHelper.executeOperate("save", "bcm_accountmembertree", new DynamicObject[]{acc}, OperateOption.create()).isSuccess());
        assertFalse(QueryServiceHelper.exists("bcm_accountscale", new QFilter("model", "=", 10).toArray()));
    }

    @Test
    void failedBoyCloneRollsBackItsPartAlone() throws Exception {
        // the source BOY member has no dimension, so its OLAP member cannot be sent
        Map<String, Object> r = addRate("");
        assertEquals(true, r.get("success"));
        // Neither the clone's member record nor its tree node is stored, yet the save as a whole
        // still reports success.
        assertFalse(QueryServiceHelper.exists("bcm_accountmember", new QFilter("number", "=", "BOYUserdefinedRate1").toArray()));
        assertEquals(null, node("BOYUserdefinedRate1"));
        // Without the clone, the siblings keep dseq 2, 3 and 4.
        assertEquals("234", "" + dseq("S2") + dseq("S3") + dseq("UserdefinedRate1"));
        assertTrue(scaled());
        assertTrue(node("UserdefinedRate1").getBoolean("accountpart.isaccountoffset"));
    }
}
