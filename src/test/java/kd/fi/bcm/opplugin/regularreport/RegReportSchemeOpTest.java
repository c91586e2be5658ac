/*
 * Exercises the save, enable, disable and delete operations of bcm_regrscheme, either through
 * Runner.run with a seeded store or through OperationServiceHelper on loaded schemes. After a save
 * the tests read back the rows written into related entities: base entity lists, dimension and
 * single maps, the RPA scheme and its rules, ini rule data, formula schemes, and sheet and cell
 * mappings. Most checks compare col, one field of the matching rows joined by commas. Several
 * tests run the example file first, then edit and re-save the loaded scheme.
 */
package kd.fi.bcm.opplugin.regularreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Runner;

class RegReportSchemeOpTest {
    /**
     * SUBMITTED says the scheme is submitted and cannot be changed; DUP says a duplicate number
     * exists.
     */
    static final String E = "bcm_regrscheme", SUBMITTED = "方案已提交，不能修改。", DUP = "存在重复编码，请重试。";

    /** Three schemes A, B, c-1 of model 10 (EC currency only), all of the given status. */
    static Map<String, Object> run(char status, String op, String data) throws Exception {
        // Every '?' becomes the status, so all three stored schemes share it; data is a JSON array
        // of rows, or of bare ids as in '[2]'.
        return Runner.run(("{'user':1,'db':{'bcm_model':[{'id':10}],'bcm_currencymembertree':[{'id':20,'model':10,'number':'EC'}],"
                + "'bcm_regrscheme':[{'id':1,'model':10,'number':'A','status':'?'},{'id':2,'model':10,'number':'B','status':'?'},"
                + "{'id':3,'model':10,'number':'c-1','status':'?'}]},").replace('?', status)
                + "'entity':'bcm_regrscheme','operation':'" + op + "','data':" + data + "}");
    }

    /** Runs the README example; gives the saved scheme's id. */
    static long example() throws Exception {
        Runner.run(new String(Files.readAllBytes(Paths.get("examples/regrscheme-save.json")), "UTF-8"));
        // The example file saves a scheme numbered RS_01, whose id is looked up afterwards.
        return QueryServiceHelper.queryOne(E, "id", new QFilter("number", "=", "RS_01").toArray()).getLong("id");
    }

    /**
     * Runs an operation on the given objects with one option variable set; tests pass the name 'x'
     * when no variable matters.
     */
    static OperationResult exec(String op, String var, String val, DynamicObject... ds) {
        OperateOption o = OperateOption.create();
        o.setVariableValue(var, val);
        return OperationServiceHelper.executeOperate(op, E, ds, o);
    }

    static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, E);
    }

    /**
     * Related entities point to the scheme through 'scheme'; bcm_issinglemap uses 'schemeid'
     * instead.
     */
    static QFilter sc(Object id) {
        return new QFilter("scheme", "=", id);
    }

    /**
     * No matching rows give an empty string, which tests use as the emptiness check; with no
     * filter the whole entity is read.
     */
    static String col(String e, String f, QFilter... q) {
        return QueryServiceHelper.query(e, f, q).stream().map(r -> r.getString(f)).collect(Collectors.joining(","));
    }

    static long id(String e, QFilter q) {
        return QueryServiceHelper.queryOne(e, "id", q.toArray()).getLong("id");
    }

    /** Keeps only the first row of an entry and gives it. */
    static DynamicObject keep1(DynamicObject d, String entry) {
        DynamicObjectCollection rows = d.getDynamicObjectCollection(entry);
        rows.subList(1, rows.size()).clear();
        return rows.get(0);
    }

    /**
     * One bcm_iscellmappingdata row per comma-separated sheet mapping id, each linked to the
     * scheme; every id must parse with Long.valueOf.
     */
    static void cells(long scheme, String sheets) {
        for (String s : sheets.split(",")) {
            DynamicObject c = BusinessDataServiceHelper.newDynamicObject("bcm_iscellmappingdata");
            c.set("scheme", scheme);
            c.set("sheetmappingid", Long.valueOf(s));
            SaveServiceHelper.save(new DynamicObject[] { c });
        }
    }

    @Test
    void saveRefusesBadAndDuplicateNumber() throws Exception {
        // C-1 fails both the character rule, because of the hyphen, and the duplicate rule,
        // because stored c-1 matches when case is ignored; the character message comes first.
        Map<String, Object> r = run('0', "save", "[{'model':10,'number':'C-1'}]");
        assertEquals(false, r.get("success"));
        assertEquals(Arrays.asList("编码不可包含数字，字母和下划线以外的字符，请修改后重试。", DUP), r.get("messages"));
    }

    @Test
    void saveWritesRelatedSettings() throws Exception {
        long a = example();
        assertEquals("Entity,Entity,Account", col("bcm_isbaseentlist", "number", sc(a)));
        assertEquals("Entity,Account", col("bcm_isdimmap", "number", sc(a)));
        assertEquals("30,31", col("bcm_issinglemap", "targmembid", new QFilter("schemeid", "=", a)));
        // The RPA scheme gets currency 20 and two entry rows, and its rules carry the name codes
        // checked next.
        DynamicObject rpa = QueryServiceHelper.queryOne("bcm_isrpascheme", "id", sc(a).toArray());
        assertEquals(20L, rpa.getLong("currency"));
        assertEquals(2, rpa.getDynamicObjectCollection("entryentity").size());
        assertEquals("ENTERPRISECODE,TXT", col("bcm_isrpaschemerule", "namecode", new QFilter("rpascheme", "=", rpa.getPkValue())));
        assertEquals("[Report],Unit=1", col("bcm_iniruledata", "value", sc(a)));
        QFilter fs = sc(id("bcm_isformulascheme", sc(a).and("number", "=", "default")));
        assertEquals("50,51", col("bcm_isformulamappingent", "template", fs));
        assertEquals(2, QueryServiceHelper.queryOne("bcm_isformulamappingent", "id", fs.toArray()).getDynamicObjectCollection("entryentity").size());
        assertEquals("70,71", col("bcm_issheetmapping", "template", sc(a)));
    }

    @Test
    void secondSaveUpdatesKeptRowsAndDropsTheRest() throws Exception {
        long a = example();
        QFilter maps = new QFilter("schemeid", "=", a);
        // Ids before the re-save; dims spans every scheme and must come out unchanged.
        String sm = col("bcm_issinglemap", "id", maps), sh = col("bcm_issheetmapping", "id", sc(a)), dims = col("bcm_isdimmap", "id");
        cells(a, sh);
        DynamicObject d = load(a);
        DynamicObject org = keep1(d, "orgmappingentity");
        // Pointing the kept org row at the first single map id with member 31 makes the save
        // update that map in place, as the check after the save shows.
        org.set("orgmappingentityid", sm.split(",")[0]);
        org.set("entitymember", 31L);
        keep1(d, "checkentity");
        keep1(d, "sheetentry").set("sheetmappingid", sh.split(",")[0]);
        assertTrue(exec("save", "x", "", d).isSuccess());
        // Only the first single map survives, with the same id, now targeting 31; the others are
        // deleted.
        assertEquals(sm.split(",")[0] + "/31", col("bcm_issinglemap", "id", maps) + "/" + col("bcm_issinglemap", "targmembid", maps));
        assertEquals(1, QueryServiceHelper.queryOne("bcm_isrpascheme", "id", sc(a).toArray()).getDynamicObjectCollection("entryentity").size());
        QFilter fs = sc(id("bcm_isformulascheme", sc(a)));
        assertEquals("50", col("bcm_isformulamappingent", "template", fs));
        assertEquals(1, QueryServiceHelper.queryOne("bcm_isformulamappingent", "id", fs.toArray()).getDynamicObjectCollection("entryentity").size());
        assertEquals(sh.split(",")[0], col("bcm_issheetmapping", "id", sc(a)));
        // Cell mapping rows of the deleted sheet mappings go with them.
        assertEquals(sh.split(",")[0], col("bcm_iscellmappingdata", "sheetmappingid", sc(a)));
        assertEquals(dims, col("bcm_isdimmap", "id"));
    }

    @Test
    void changedSheetOrClearDataClearsCellMappings() throws Exception {
        long a = example();
        String[] sh = col("bcm_issheetmapping", "id", sc(a)).split(",");
        cells(a, sh[0] + "," + sh[1]);
        DynamicObject d = load(a);
        List<DynamicObject> rows = d.getDynamicObjectCollection("sheetentry");
        rows.get(0).set("sheetmappingid", sh[0]);
        // Renaming row 0 while keeping its mapping id clears that mapping's cell rows on save; row
        // 1, unchanged, keeps its own.
        rows.get(0).set("sheetname", "X");
        rows.get(1).set("sheetmappingid", sh[1]);
        exec("save", "x", "", d);
        assertEquals(sh[1], col("bcm_iscellmappingdata", "sheetmappingid", sc(a)));
        // Changing row 1's template to 70 clears its cell rows too, and both sheet mappings end up
        // with template 70.
        rows.get(1).set("template", 70L);
        exec("save", "x", "", d);
        assertEquals("", col("bcm_iscellmappingdata", "id", sc(a)));
        assertEquals("70,70", col("bcm_issheetmapping", "template", sc(a)));
        cells(a, sh[0]);
        // clearData set to true removes every sheet mapping and cell mapping row of the scheme,
        // even though the sheet entry rows are still on the object.
        assertTrue(exec("save", "clearData", "true", d).isSuccess());
        assertEquals("", col("bcm_issheetmapping", "id", sc(a)) + col("bcm_iscellmappingdata", "id", sc(a)));
    }

    @Test
    void webJqTypeFixedRulesBlankIniAndCellTabWritesNothing() throws Exception {
        long a = example();
        DynamicObject d = load(a);
        // jqtype 2 gives a fixed set of six rules, typed 2,2,1,1,1,1 against the name codes below;
        // a blank cacheini leaves the ini rule data as the example wrote it.
        d.set("jqtype", "2");
        d.set("cacheini", "");
        exec("save", "x", "", d);
        QFilter rules = new QFilter("rpascheme", "=", id("bcm_isrpascheme", sc(a)));
        assertEquals("2,2,1,1,1,1", col("bcm_isrpaschemerule", "type", rules));
        assertEquals("JQ_REPORT_NUMBER,JQ_REPORT_NAME,ENTERPRISECODE,REPORTTYPECODE,TXT,COMPANY_NAME",
                col("bcm_isrpaschemerule", "namecode", rules));
        assertEquals("[Report],Unit=1", col("bcm_iniruledata", "value", sc(a)));
        String[] ts = { "bcm_issinglemap", "bcm_isrpaschemerule", "bcm_iniruledata", "bcm_isformulamappingent", "bcm_issheetmapping" };
        // Ids of five related entities across all schemes, one joined list per entity, separated
        // by '/'.
        String before = Arrays.stream(ts).map(t -> col(t, "id")).collect(Collectors.joining("/"));
        d.set("jqtype", "1");
        d.set("cacheini", "[]");
        for (String entry : new String[] { "orgmappingentity", "checkentity", "sheetentry" }) {
            d.getDynamicObjectCollection(entry).clear();
        }
        // Saved with currenttabkey cellmapping, the emptied entries, jqtype 1 and cacheini []
        // change none of those rows.
        assertTrue(exec("save", "currenttabkey", "cellmapping", d).isSuccess());
        assertEquals(before, Arrays.stream(ts).map(t -> col(t, "id")).collect(Collectors.joining("/")));
    }

    @Test
    void saveChecksDuplicateIgnoringCaseAndStoredStatus() throws Exception {
        // Renaming scheme 2 to b is no duplicate of its own B, and the save creates its RPA scheme
        // with currency 20, the EC member of model 10.
        assertEquals(true, run('0', "save", "[{'id':2,'number':'b'}]").get("success"));
        assertEquals("20", col("bcm_isrpascheme", "currency", sc(2L)));
        // The data holds only id 2, so the refusal comes from the status '1' already stored.
        assertEquals(Collections.singletonList(SUBMITTED), run('1', "save", "[2]").get("messages"));
    }

    @Test
    void enableSetsStatusAndLaterSaveIsRefused() throws Exception {
        assertEquals(true, run('0', "enable", "[1,2]").get("success"));
        // Schemes 1 and 2 become 1 and scheme 3 keeps 0, after which a save of scheme 1 is
        // refused.
        assertEquals("1,1,0", col(E, "status"));
        assertEquals(Collections.singletonList(SUBMITTED), exec("save", "x", "", load(1)).getMessages());
    }

    @Test
    void disableSetsStatusAndLaterSavePasses() throws Exception {
        assertEquals(true, run('1', "disable", "[1,2]").get("success"));
        // The reverse: schemes 1 and 2 become 0, scheme 3 keeps 1, and a later save passes.
        assertEquals("0,0,1", col(E, "status"));
        assertTrue(exec("save", "x", "", load(1)).isSuccess());
    }

    @Test
    void deleteRemovesSelectedSchemesAndTheirRows() throws Exception {
        long a = example();
        // The example scheme plus two schemes saved below; the save fills in each new object's id.
        long[] s = { a, 0, 0 };
        for (int i = 1; i < 3; i++) {
            DynamicObject n = BusinessDataServiceHelper.newDynamicObject(E);
            n.set("model", 10L);
            n.set("number", "N" + i);
            n.set("jqtype", "2");
            n.set("cacheini", "[\"x\"]");
            exec("save", "x", "", n);
            s[i] = n.getLong("id");
        }
        // Each of the three schemes gets one di_dimmappingf7 row and one cell mapping row, so
        // deletion can be checked per scheme.
        for (String t : new String[] { "di_dimmappingf7", "bcm_iscellmappingdata" }) {
            for (long id : s) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject(t);
                r.set("scheme", id);
                SaveServiceHelper.save(new DynamicObject[] { r });
            }
        }
        // The nine entities keyed by scheme id, in the order the delete is expected to record in
        // ignorerefentityids.
        String nine = "di_dimmappingf7,bcm_iniruledata,bcm_isdimmap,bcm_isbaseentlist,bcm_isrpascheme,bcm_isformulascheme,"
                + "bcm_issheetmapping,bcm_iscellmappingdata,bcm_issinglemap";
        List<Long> del = Arrays.asList(a, s[1]);
        // Child ids are gathered before the delete, because formula mapping rows and RPA rules
        // point to those children, not to the scheme.
        Object[] sub = { QueryServiceHelper.query("bcm_isformulascheme", "id", new QFilter[] { new QFilter("scheme", "in", del) })
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()),
                QueryServiceHelper.query("bcm_isrpascheme", "id", new QFilter[] { new QFilter("scheme", "in", del) })
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()) };
        OperateOption o = OperateOption.create();
        // Pass 0 checks that related rows exist for the two schemes to delete; pass 1 deletes them
        // and checks that every such row is gone.
        for (int k = 0; k < 2; k++) {
            if (k == 1) {
                assertTrue(OperationServiceHelper.executeOperate("delete", E, new DynamicObject[] { load(a), load(s[1]) }, o).isSuccess());
            }
            for (String t : nine.split(",")) {
                assertEquals(k == 1, col(t, "id", new QFilter("bcm_issinglemap".equals(t) ? "schemeid" : "scheme", "in", del)).isEmpty(), t);
            }
            assertEquals(k == 1, col("bcm_isformulamappingent", "id", new QFilter("scheme", "in", sub[0])).isEmpty());
            assertEquals(k == 1, col("bcm_isrpaschemerule", "id", new QFilter("rpascheme", "in", sub[1])).isEmpty());
        }
        // The delete writes the nine entity names into the option it was given.
        assertEquals(nine, o.getVariableValue("ignorerefentityids", null));
        assertEquals(String.valueOf(s[2]), col(E, "id"));
        // Only the third scheme remains, with its ini value x from cacheini, its own dim mapping
        // and cell mapping rows, and its six fixed rules.
        assertEquals("x/" + s[2] + "/" + s[2] + "/2,2,1,1,1,1", col("bcm_iniruledata", "value") + "/" + col("di_dimmappingf7", "scheme")
                + "/" + col("bcm_iscellmappingdata", "scheme") + "/" + col("bcm_isrpaschemerule", "type"));
    }
}
