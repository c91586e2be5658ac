/*
 * Runs the save of bcm_reporting_task against a store with templates 70 and 71 and an enabled task
 * 500 whose path is C:. errors joins the messages with '|', so an empty string means no message.
 */
package kd.fi.bcm.opplugin.regularreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Runner;

class ReportingTaskSaveOpTest {
    /**
     * A valid number and one template row; callers append the export path and other fields.
     */
    private static final String OK = "'number':'T_1','reportentry':[{'template':70}],";

    @SuppressWarnings("unchecked")
    private static String errors(String row) throws IOException {
        Map<String, Object> r = Runner.run("{'db':{'bcm_templateentity':[{'id':70},{'id':71}],'bcm_reporting_task':"
                + "[{'id':500,'number':'T0','enable':'1','exportpath':'C:','reportentry':[{'template':70}]}]},"
                + "'entity':'bcm_reporting_task','operation':'save','data':[{" + row + "}]}");
        return String.join("|", (List<String>) r.get("messages"));
    }

    @Test
    void validTaskIsSaved() throws IOException {
        assertEquals("", errors("'number':'T_1','exportpath':'C:\\\\exp\\\\out','reportentry':[{'template':70},{'template':71}]"));
        DynamicObject t = BusinessDataServiceHelper.loadSingle("bcm_reporting_task", "id,reportentry",
                new QFilter("number", "=", "T_1").toArray());
        assertEquals(2, t.getDynamicObjectCollection("reportentry").size());
        assertEquals(71L, t.getDynamicObjectCollection("reportentry").get(1).getLong("template"));
    }

    @Test
    void rulesJoinIntoOneError() throws IOException {
        // Only the enabled-task message appears for bill 500, even though its row gives just a
        // name.
        assertEquals("任务已启用，不允许修改。", errors("'id':500,'name':'x'"));
        // The three failures (number characters, export path and empty template list) come as one
        // message with the texts run together.
        assertEquals("编码只能包含数字、字母和下划线，请修改后重试。本地文件路径为空，或格式非法。报表模板不能为空。",
                errors("'number':'a-b','exportpath':'C:\\\\exp\\\\','reportentry':[]"));
        // Of two bills, the new one with path C: passes and only task 500 is refused.
        assertEquals("任务已启用，不允许修改。", errors(OK + "'exportpath':'C:'},{'id':500,'name':'x'"));
        // Path /tmp is accepted with jqtype 2 but refused with jqtype 1.
        assertEquals("", errors(OK + "'exportpath':'/tmp','jqtype':'2'"));
        assertEquals("本地文件路径为空，或格式非法。", errors(OK + "'exportpath':'/tmp','jqtype':'1'"));
    }
}
