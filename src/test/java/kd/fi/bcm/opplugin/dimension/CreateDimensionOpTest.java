/*
 * Tests the dimension save against a seeded model. The seed holds custom dimension Cust with
 * members, an extension dimension, an extension structure, and many rows whose entries refer to
 * custom dimension 3. Creating Prd mapped to dim3 must add a root and a none member, a default
 * view scheme and its root link, point every dim3 reference at the none member, and register the
 * dimension in OLAP. The other tests walk through the save's rejection messages.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.OlapServer;
import standin.Runner;

class CreateDimensionOpTest {
    /**
     * Dimension 20 owns entry Abc and members Cust and K1; the name and entry rules below collide
     * with these.
     */
    static final String DB = "{'db':{'bcm_model':[{'id':10,'number':'M1'}],'bcm_dimension':["
            + "{'id':20,'model':10,'number':'Cust','shortnumber':'C1','name':'Cu','membermodel':'bcm_userdefinedmembertree','entryentity':[{'id':50,'entrynumber':'Abc'}]},"
            + "{'id':21,'model':10,'number':'Org','shortnumber':'O','name':'Or'}],"
            + "'bcm_userdefinedmembertree':[{'id':30,'model':10,'dimension':20,'level':1,'number':'Cust','name':'Cu'},{'id':31,'model':10,'dimension':20,'level':2,'number':'K1','name':'Ka'}],"
            + "'bcm_dimension_ext':[{'id':40,'model':10,'number':'Ext','shortnumber':'EX'}],'bcm_structofextend':[{'id':41,'model':10,'number':'S1'}],"
            + "'bcm_templateentity':[{'id':100,'model':10}],'bcm_checktmpl':[{'id':110,'model':10,'entryentity':[{}]}],"
            + "'bcm_checkrecord':[{'id':120,'model':10,'entryentity':[{}]}],'bcm_adjsetting':[{'id':130,'model':10,'entryentity':[{}]}],"
            + "'bcm_invelimtemplate':[{'id':140,'model':10,'invelimtplentry':[{}]}],'bcm_invsheetttplentrys':[{'id':150,'model':10,'invelimtplentry':[{}]}],"
            + "'bcm_linkagemapping':[{'id':160,'model':10,'entryentity':[{'dimshow':'X'}]}],'bcm_checkformula':[{'id':170,'model':10}],"
            + "'bcm_invelimformula':[{'id':180,'model':10}],'bcm_adjustrule':[{'id':190,'model':10,'entryentity':[{}]}]},"
            + "'olap':{'M1':{'dimensions':{'Cust':{'members':{'Cust':{}}}}}},'entity':'bcm_dimension','operation':'save','data':[";

    /**
     * Appends the row under test, then closes the data list and the JSON.
     */
    static Map<String, Object> run(String row) throws Exception {
        return Runner.run(DB + row + "]}");
    }

    /**
     * Builds a row for new dimension 500, mapped to dim3 with dynamic compute on. The extra fields
     * come after the others, so a repeated key, as in the blank-name case, replaces the earlier
     * value.
     */
    static String nw(String number, String shortNumber, String more) {
        return "{'id':500,'model':10,'fieldmapped':'dim3','membermodel':'bcm_userdefinedmembertree','isexcdycompute':true,'name':'Pr','number':'"
                + number + "','shortnumber':'" + shortNumber + "'" + more + "}";
    }

    /**
     * Passes when the joined messages contain the fragment, and prints all messages when they do
     * not.
     */
    static void bad(String part, String row) throws Exception {
        Object messages = run(row).get("messages");
        assertTrue(messages.toString().contains(part), () -> part + " not in " + messages);
    }

    /** A field of the first row of each entry on the path. */
    static String val(String entity, long id, String path) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        String[] names = path.split("\\.");
        // Every path segment but the last names an entry collection, and row 0 is taken each time.
        // For example, entryentity.elimdetailscope.elimmemberid reads the first elimdetailscope
        // row of the first entryentity row.
        for (int i = 0; i < names.length - 1; i++) {
            row = row.getDynamicObjectCollection(names[i]).get(0);
        }
        return row.getString(names[names.length - 1]);
    }

    static DynamicObject one(String entity, String field, Object value) {
        return QueryServiceHelper.queryOne(entity, "*", new QFilter("dimension", "=", 500).and(field, "=", value).toArray());
    }

    @Test
    void create() throws Exception {
        assertEquals(true, run(nw("Prd", "PR", ",'opendimview':true")).get("success"));
        DynamicObject none = one("bcm_userdefinedmembertree", "level", 2);
        long n = none.getLong("id");
        long scheme = one("bcm_cslscheme", "number", "DefaultPrdScheme").getLong("id");
        // The none member's number is the short number PR plus None, and its long number prefixes
        // the dimension number and !. Its name ends with the dimension name, and it sits under the
        // level 1 root in scheme DefaultPrdScheme.
        assertEquals("Prd!PRNone 不区分Pr " + one("bcm_userdefinedmembertree", "level", 1).getLong("id") + " " + scheme,
                none.getString("longnumber") + " " + none.getString("name") + " " + none.getLong("parent") + " " + none.getLong("cslscheme"));
        assertEquals(n, one("bcm_cslrootmember", "cslscheme", scheme).getLong("member"));
        // Nine entry fields across eight entities, each tied to custom dimension 3, must all hold
        // the none member's id.
        String[] got = {val("bcm_templateentity", 100, "viewpointentry.member"), val("bcm_checktmpl", 110, "entryentity.detailscope.memberid"),
            val("bcm_checktmpl", 110, "entryentity.elimdetailscope.elimmemberid"), val("bcm_checkrecord", 120, "entryentity.entrydim3"),
            val("bcm_adjsetting", 130, "entryentity.userdefined3dyn"), val("bcm_invelimtemplate", 140, "invelimtplentry.userdefine3"),
            val("bcm_invsheetttplentrys", 150, "invelimtplentry.userdefine3"), val("bcm_linkagemapping", 160, "entryentity.userdefined3"),
            val("bcm_adjustrule", 190, "entryentity.dim3dyn")};
        for (String g : got) {
            assertEquals(String.valueOf(n), g);
        }
        // The linkage row keeps its X text with the dimension and none-member names appended. Both
        // formula entities, seeded without entries, end up with an entry that names PRNone.
        assertEquals("X【Pr！不区分Pr】  PRNone PRNone", val("bcm_linkagemapping", 160, "entryentity.dimshow")
                + " " + val("bcm_checkformula", 170, "entryentity.member") + " " + val("bcm_invelimformula", 180, "entryentity.member"));
        // Because isexcdycompute is true, OLAP gets a dynamic dimension with short number PR, and
        // its root is stored with type 1.
        assertTrue(OlapServer.state().toString().contains("Prd={shortNumber=PR, members={Prd={parent=null, storageType=1}}, dynamic=true}"));
        assertTrue(BusinessDataServiceHelper.loadSingle(500, "bcm_dimension").getDate("changetime") != null);
    }

    @Test
    void edit() throws Exception {
        run(nw("Prd", "PR", ""));
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(500, "bcm_dimension");
        dim.set("name", "Pr2");
        dim.set("storagetype", "2");
        dim.set("opendimview", true);
        dim.set("isexcdycompute", false);
        for (int i = 0; i < 2; i++) {
            // stage is switched on by the second save, once the default view scheme exists
            dim.set("isstage", i == 1);
            assertTrue(OperationServiceHelper.executeOperate("save", "bcm_dimension", new DynamicObject[] {dim}, OperateOption.create()).isSuccess());
        }
        DynamicObject root = one("bcm_userdefinedmembertree", "level", 1);
        assertEquals("Pr2 2", root.getString("name") + " " + root.getString("storagetype"));
        long scheme = one("bcm_cslscheme", "number", "DefaultPrdScheme").getLong("id");
        DynamicObject none = one("bcm_userdefinedmembertree", "level", 2);
        assertEquals(scheme, none.getLong("cslscheme"));
        assertEquals(none.getLong("id"), one("bcm_cslrootmember", "cslscheme", scheme).getLong("member"));
        // Two saves still leave exactly one root link in the whole store.
        assertEquals(1, QueryServiceHelper.query("bcm_cslrootmember", "id", null).size());
        // The edit reaches OLAP: storage type 2, dynamic off after isexcdycompute was cleared, and
        // Prd listed in lockDimensions.
        assertTrue(OlapServer.state().toString().contains("Prd={parent=null, storageType=2}}, dynamic=false}}, lockDimensions=[Prd]"));
    }

    @Test
    void numberRules() throws Exception {
        bad("编码不能为空", nw("", "PR", ""));
        bad("名称不能为空", nw("Prd", "PR", ",'name':' '"));
        bad("简码不能为空", nw("Prd", "", ""));
        // XDM is refused as a number and xdm as a short number, each quoted in its message.
        bad("“XDM”", nw("XDM", "PR", ""));
        bad("“xdm”", nw("Prd", "xdm", ""));
        // A number equal to extension structure S1 is refused.
        bad("拓展维", nw("S1", "PR", ""));
        // A leading digit, a hyphen in the short number and an underscore in the number all get
        // this same message.
        for (String[] c : new String[][] {{"1A", "PR"}, {"Prd", "P-1"}, {"P_d", "PR"}}) {
            bad("不可以数字开头", nw(c[0], c[1], ""));
        }
    }

    @Test
    void entryRules() throws Exception {
        // Only the malformed entry numbers are listed, in order, and x.y passes. A leading dot, a
        // double dot, a leading underscore and a leading hyphen each fail.
        bad("属性.a,a..b,_b,-c的", nw("Prd", "PR", ",'entryentity':[{'entrynumber':'.a'},{'entrynumber':'a..b'},{'entrynumber':'x.y'},{'entrynumber':'_b'},{'entrynumber':'-c'}]"));
        // Three equal entries list a twice, once for each repeat after the first.
        bad("编码a,a重复", nw("Prd", "PR", ",'entryentity':[{'entrynumber':'a'},{'entrynumber':'a'},{'entrynumber':'a'}]"));
        // On dimension 20, a new entry abc at seq 2 clashes with the stored Abc, so the comparison
        // ignores case.
        bad("序号为2自定义扩展属性编码abc已存在", "{'id':20,'entryentity':[{'id':50,'entrynumber':'Abc'},{'entrynumber':'abc','seq':2}]}");
    }

    @Test
    void uniqueness() throws Exception {
        // c1 matches Cust's short number C1, and ex matches the extension dimension's EX, again
        // ignoring case.
        bad("已存在相同简码或编码", nw("c1", "PR", ""));
        bad("已存在相同简码或编码", nw("Prd", "ex", ""));
        bad("名称”在当前体系已存在", nw("Prd", "PR", ",'name':'Cu'"));
        // Account is refused as a preset dimension, while Version is accepted.
        bad("不能新增预置维度", nw("Account", "AC", ""));
        assertEquals(true, run(nw("Version", "VS", "")).get("success"));
        // An edit of dimension 20 is refused when it takes another dimension's name or a name held
        // by one of its own members. Keeping its own name passes.
        bad("名称”在当前体系已存在", "{'id':20,'name':'Or'}");
        bad("维度的成员中已存在", "{'id':20,'name':'Ka'}");
        assertEquals(true, run("{'id':20,'name':'Cu','storagetype':'1'}").get("success"));
    }
}
