/*
 * Example run: does the host's part (registers the callback service, sets the tsm_param entries,
 * saves the rows the jobs read), then calls a prompt and extracts an occupation's skills from the
 * text given as arguments, and prints what came back and what was saved.
 */
package kd.tdc.tsm.example;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tdc.tsm.business.domain.pjmatch.TalentJobMatchService;
import kd.tdc.tsm.business.infra.aiplatform.AIPromptService;
import kd.tdc.tsm.business.infra.util.CommonUtils;
import kd.tdc.tsm.business.infra.util.HRBaseServiceHelper;
import kd.tdc.tsm.mservice.MatchServiceImpl;

public class SkillMatchExample {

    public static void main(String[] args) {
        // The arguments are joined with spaces to form the requirement text. With no arguments a
        // fixed sample is used instead; it names Java, MySQL and Python, all of which get
        // tsm_skill rows below.
        String text = args.length > 0 ? String.join(" ", args) : "Backend developer: Java services over MySQL, some Python scripts";

        // Extracted skills come back through the dispatcher to tdc/tsm/IMatchService, so the
        // callback service is registered before any workflow call.
        DispatchServiceHelper.register("tdc", "tsm", "IMatchService", new MatchServiceImpl());
        // Each tsm_param value set below equals the number of a row saved here. That lets a lookup
        // through the param name resolve to a saved gai_assistant, gai_flow or gai_prompt row.
        save("gai_assistant", "number", "tsm_skill_assistant");
        save("gai_flow", "number", "tsm_skill_flow");
        save("gai_prompt", "number", "tsm_requirement_prompt");
        CommonUtils.updateParamConfig("TalentJobMatchSkillAssistantNum", "tsm_skill_assistant");
        CommonUtils.updateParamConfig("TalentJobMatchSkillFlowNum", "tsm_skill_flow");
        CommonUtils.updateParamConfig("TalentJobMatchRequirementPrompt", "tsm_requirement_prompt");
        // preferred_label_zh is the label the skills are known by. Excel does not occur in the
        // default text.
        for (String skill : new String[]{"Java", "Python", "MySQL", "Excel"}) {
            save("tsm_skill", "conceptid", "skill-" + skill, "preferred_label_zh", skill);
        }
        // "occ-backend" is the concept id later passed as occupation_concept_id.
        save("tsm_occupation", "conceptid", "occ-backend", "source_uri", "occupation/backend");
        // save returns the new row's id. The requirement and child task ids travel as strings
        // inside inputParams, and the child task starts in status "A".
        long requirementId = save("tsm_custom_occ_req", "name", text);
        long childTaskId = save("tsm_match_child_task", "child_task_status", "A");

        // The template is a fenced JSON block whose ${requirement} is filled from the map.
        // callGptParse then binds the reply's JSON to a JSONObject.
        JSONObject reply = AIPromptService.callGptParse(AIPromptService.getPromptId("TalentJobMatchRequirementPrompt"),
                "```json\n{\"requirement\": \"${requirement}\"}\n```", Collections.singletonMap("requirement", text), JSONObject.class);
        System.out.println("prompt reply: " + reply);

        Map<String, Object> inputParams = new HashMap<>();
        inputParams.put("occupation_concept_id", "occ-backend");
        inputParams.put("occ_requirement_id", String.valueOf(requirementId));
        inputParams.put("child_task_id", String.valueOf(childTaskId));
        // The requirement's tag and its profiles are read straight after this call returns.
        new TalentJobMatchService().invokeSkillExtractionWorkflow(text, inputParams);

        // The tag holds the saved skill labels joined by "/", for example "Kotlin/Scala" in the
        // tests.
        System.out.println("requirement tag: " + new HRBaseServiceHelper("tsm_custom_occ_req").loadSingle(requirementId).getString("tag"));
        DynamicObject[] profiles = new HRBaseServiceHelper("tsm_custom_occ_profile")
                .query("skill,relation_type,mark_reason", new QFilter[]{new QFilter("occ_requirement", QCP.equals, requirementId)});
        for (DynamicObject profile : profiles) {
            System.out.println("profile: skill " + profile.getLong("skill") + ", " + profile.getString("relation_type") + ", " + profile.getString("mark_reason"));
        }
    }

    /**
     * propertyValues are name/value pairs. For example, ("tsm_skill", "conceptid", "skill-Java",
     * "preferred_label_zh", "Java") sets two properties. An odd count throws
     * ArrayIndexOutOfBoundsException when i + 1 is read.
     */
    public static long save(String entityName, String... propertyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < propertyValues.length; i += 2) {
            dy.set(propertyValues[i], propertyValues[i + 1]);
        }
        helper.saveOne(dy);
        // The id is read from the row after saveOne, and the tests use it as the new row's key.
        return dy.getLong("id");
    }
}
