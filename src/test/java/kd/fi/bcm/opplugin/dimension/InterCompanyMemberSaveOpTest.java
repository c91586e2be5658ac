/*
 * Tests the intercompany save's checks on disable records, which apply when CM060 is 1. With
 * storage type 3, records must start no later than the model's begin date, 2020-01-01, and follow
 * one another day by day. With type 1, later records must stay clear of the earliest one.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Runner;

class InterCompanyMemberSaveOpTest {
    static final String OVERLAP = "[相同禁用节点不能出现重叠日期或者冗余。]";
    static final String BROKEN = "[禁用记录日期不连续。]";

    // Saves the stored member IC1 of the given storage type with records "start end type" ("-" for none).
    static String save(String cm060, String storage, String... recs) throws Exception {
        // Each record is written as 'start end type', with '-' leaving that date out; for example,
        // '2022-01-01 - 1' is an open-ended type 1 record.
        StringBuilder b = new StringBuilder();
        for (String rec : recs) {
            String[] p = rec.split(" ");
            b.append(b.length() > 0 ? "," : "").append("{'forbiddentype':'").append(p[2]).append("'")
                    .append(p[0].equals("-") ? "" : ",'forbiddeneffdate':'" + p[0] + "'")
                    .append(p[1].equals("-") ? "" : ",'forbiddenexpdate':'" + p[1] + "'").append("}");
        }
        return Runner.run("{'db':{'bcm_model':[{'id':10,'number':'M1','begindate':'2020-01-01'}],"
                + "'bcm_configuration':[{'model':10,'code':'CM060','value':'" + cm060 + "'}],"
                + "'bcm_icmembertree':[{'id':300,'number':'R'},{'id':301,'model':10,'parent':300,'number':'IC1','storagetype':'" + storage + "'}]},"
                + "'entity':'bcm_icmembertree','operation':'save','data':[{'id':301,'forbiddenrecords':[" + b + "]}]}")
                .get("messages").toString();
    }

    @Test
    void savesMemberWithContinuousRecords() throws Exception {
        // Three records of alternating type pass: each starts the day after the previous one ends,
        // and the last is open-ended.
        assertEquals("[]", save("1", "3", "2019-01-01 2020-06-30 1", "2020-07-01 2021-12-31 2", "2022-01-01 - 1"));
        assertEquals(3, QueryServiceHelper.queryOne("bcm_icmembertree", "*", new QFilter("id", "=", 301).toArray())
                .getDynamicObjectCollection("forbiddenrecords").size());
        // The base save also created member record IC1.
        assertTrue(QueryServiceHelper.exists("bcm_icmember", new QFilter("number", "=", "IC1").toArray()));
    }

    @Test
    void versionedRecordsMustRunWithoutGapFromBeginDate() throws Exception {
        assertEquals("[禁用记录日期之间不能出现断层。]", save("1", "3", "2019-01-01 2020-06-30 1", "2020-07-02 - 2"));
        // With CM060 set to 0, the same gap is accepted.
        assertEquals("[]", save("0", "3", "2019-01-01 2020-06-30 1", "2020-07-02 - 2"));
        assertEquals("[请至少配置一条禁用记录。]", save("1", "3"));
        assertEquals("[禁用记录最早开始日期不能晚于体系的起始日期。]", save("1", "3", "2020-01-02 - 1"));
        assertEquals("[禁用记录的开始日期不能为空。]", save("1", "3", "- 2020-06-30 1"));
        // Two back-to-back records of the same type are refused as redundant.
        assertEquals(OVERLAP, save("1", "3", "2019-01-01 2020-06-30 1", "2020-07-01 - 1"));
        // An open-ended first record overlaps the records that follow it.
        assertEquals(OVERLAP, save("1", "3", "2019-01-01 - 1", "2019-07-01 2020-01-01 2", "2020-01-02 - 1"));
        // Dates that join but end on a fixed date, with no open-ended last record, are reported as
        // broken.
        assertEquals(BROKEN, save("1", "3", "2019-01-01 2020-06-30 1", "2020-07-01 2021-01-01 2"));
    }

    @Test
    void unversionedRecordsMustStayApartFromTheEarliest() throws Exception {
        assertEquals("[]", save("1", "1"));
        // Records may come out of order. Starts of 2019-05-01 and 2019-06-01, after an earliest
        // record ending 2019-03-31, pass.
        assertEquals("[]", save("1", "1", "2019-01-01 2019-03-31 1", "2019-06-01 - 2", "2019-05-01 - 1"));
        // An open-ended earliest record clashes with a later start.
        assertEquals(OVERLAP, save("1", "1", "2019-01-01 - 1", "2020-01-01 - 2"));
        assertEquals(OVERLAP, save("1", "1", "2019-01-01 2019-12-31 1", "2019-06-01 - 2"));
        // A start of 2019-04-15 is refused, although it comes after the earliest record's end.
        assertEquals(OVERLAP, save("1", "1", "2019-01-01 2019-03-31 1", "2019-04-15 - 2"));
    }
}
