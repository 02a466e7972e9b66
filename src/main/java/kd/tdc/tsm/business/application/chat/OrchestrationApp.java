/*
 * Resolves the AI platform's assistant and flow ids from their numbers (gai_assistant, gai_flow).
 */
package kd.tdc.tsm.business.application.chat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tdc.tsm.business.infra.util.HRBaseServiceHelper;

public class OrchestrationApp {

    private static final HRBaseServiceHelper ASSISTANT_HELPER = new HRBaseServiceHelper("gai_assistant");
    private static final HRBaseServiceHelper FLOW_HELPER = new HRBaseServiceHelper("gai_flow");

    /**
     * Returns 0 when no gai_assistant row has this number.
     */
    public static Long getAssistantByNumber(String assistantNumber) {
        DynamicObject assistant = ASSISTANT_HELPER.queryOne("id", new QFilter("number", QCP.equals, assistantNumber));
        if (assistant == null) {
            return 0L;
        }
        return assistant.getLong("id");
    }

    /**
     * Returns "" when no gai_flow row has this number.
     */
    public static String getFlowIdByNumber(String flowNumber) {
        DynamicObject flow = FLOW_HELPER.queryOne("id", new QFilter("number", QCP.equals, flowNumber));
        if (flow == null) {
            return "";
        }
        return flow.getString("id");
    }
}
