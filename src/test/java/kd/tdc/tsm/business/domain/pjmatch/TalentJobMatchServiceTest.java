/*
 * Tests TalentJobMatchService against the in-memory stubs. setUpHost registers MatchServiceImpl as
 * the callback service, saves the assistant and flow rows with the tsm_param entries naming them,
 * and saves one occupation and two skills labelled Kotlin and Scala. The tests then check lookups
 * by source URI and concept id, the profiles and tag the workflow saves, the label-count
 * threshold, and talent skill links. Nothing here removes rows, so rows saved by one test stay
 * visible to the next.
 */
package kd.tdc.tsm.business.domain.pjmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tdc.tsm.business.infra.util.CommonUtils;
import kd.tdc.tsm.business.infra.util.HRBaseServiceHelper;
import kd.tdc.tsm.example.SkillMatchExample;
import kd.tdc.tsm.mservice.MatchServiceImpl;

class TalentJobMatchServiceTest {

    private final TalentJobMatchService service = new TalentJobMatchService();

    @BeforeAll
    static void setUpHost() {
        // Workflow results return through the dispatcher, so every test depends on this
        // registration being in place first.
        DispatchServiceHelper.register("tdc", "tsm", "IMatchService", new MatchServiceImpl());
        SkillMatchExample.save("gai_assistant", "number", "TalentJobMatchServiceTest_assistant");
        SkillMatchExample.save("gai_flow", "number", "TalentJobMatchServiceTest_flow");
        CommonUtils.updateParamConfig("TalentJobMatchSkillAssistantNum", "TalentJobMatchServiceTest_assistant");
        CommonUtils.updateParamConfig("TalentJobMatchSkillFlowNum", "TalentJobMatchServiceTest_flow");
        SkillMatchExample.save("tsm_occupation", "conceptid", "occ-dev", "source_uri", "occ/dev");
        SkillMatchExample.save("tsm_skill", "conceptid", "skill-kotlin", "source_uri", "skill/kotlin", "preferred_label_zh", "Kotlin");
        SkillMatchExample.save("tsm_skill", "conceptid", "skill-scala", "source_uri", "skill/scala", "preferred_label_zh", "Scala");
    }

    @Test
    void occupationAndSkillLookups() {
        // The source URI "occ/dev" and the concept id "occ-dev" reach the same occupation row.
        // Unknown keys give 0L for ids and "" for the source URI.
        long occupationId = service.getOccupationId("occ/dev");
        assertEquals(occupationId, service.getOccupationIdByConceptId("occ-dev"));
        assertEquals(0L, service.getOccupationId("occ/none"));
        assertEquals(0L, service.getOccupationIdByConceptId("occ-none"));
        assertEquals("occ/dev", service.getOccupationSourceUri("occ-dev"));
        assertEquals("", service.getOccupationSourceUri("occ-none"));
        // A relation links an occupation and a skill by their source URIs, not by row ids.
        SkillMatchExample.save("tsm_occ_skill_relation", "occupation_source_uri", "occ/dev", "skill_source_uri", "skill/kotlin", "relation_type", "essential");
        assertEquals("skill/kotlin", service.getOccSkillRelationDys("occ/dev")[0].getString("skill_source_uri"));
        assertEquals("Scala", service.getSkillDys(Collections.singletonList("skill/scala"))[0].getString("preferred_label_zh"));
        // Three concept ids are asked for and one has no row, so two rows come back; unknown ids
        // are skipped rather than returned as null.
        assertEquals(2, service.getSkillDysByConceptId(Arrays.asList("skill-kotlin", "skill-scala", "skill-none")).length);
    }

    @Test
    void skillExtractionWorkflowSavesProfilesAndTag() {
        long requirementId = extractForOccupation("occ-dev");
        DynamicObject[] profiles = profiles(requirementId);
        // Both labels occur in "We need Kotlin and Scala", so two profiles are saved. Each carries
        // the occupation's id and relation_type "essential".
        assertEquals(2, profiles.length);
        assertEquals(service.getOccupationIdByConceptId("occ-dev"), profiles[0].getLong("occupation"));
        assertEquals("essential", profiles[0].getString("relation_type"));
        // The tag joins the saved skill labels with "/".
        assertEquals("Kotlin/Scala", new HRBaseServiceHelper("tsm_custom_occ_req").loadSingle(requirementId).getString("tag"));
        long otherRequirementId = SkillMatchExample.save("tsm_custom_occ_req", "name", "developer");
        // handleCallback is called directly, with empty main and child task ids. skill-none has no
        // tsm_skill row, so only Kotlin is saved and the tag is "Kotlin".
        service.handleCallback(JSON.parseArray("[{\"skill_concept_id\":\"skill-kotlin\",\"skill_name\":\"Kotlin\"},"
                + "{\"skill_concept_id\":\"skill-none\",\"skill_name\":\"None\"}]"), "occ-dev", String.valueOf(otherRequirementId), "", "");
        assertEquals(1, profiles(otherRequirementId).length);
        assertEquals("Kotlin", new HRBaseServiceHelper("tsm_custom_occ_req").loadSingle(otherRequirementId).getString("tag"));
    }

    @Test
    void skillExtractionWorkflowSavesNothingAtThresholdOrForUnknownOccupation() {
        // With a threshold of 2, the two matched skills give no profiles, so a count equal to the
        // threshold already saves nothing.
        CommonUtils.updateParamConfig("matchLabelNumThreshold", "2");
        try {
            assertEquals(0, profiles(extractForOccupation("occ-dev")).length);
        } finally {
            // Resetting to "" in finally stops the threshold from reaching later tests, even when
            // the assertion fails.
            CommonUtils.updateParamConfig("matchLabelNumThreshold", "");
        }
        // An unknown occupation saves no profile and leaves the tag null. The child task still
        // ends as "C", which extractForOccupation checks.
        long requirementId = extractForOccupation("occ-none");
        assertEquals(0, profiles(requirementId).length);
        assertNull(new HRBaseServiceHelper("tsm_custom_occ_req").loadSingle(requirementId).getString("tag"));
    }

    @Test
    void extractSkillSavesTalentSkillLinksOnce() throws InterruptedException {
        service.extractSkill(Arrays.asList(talent("801", "Kotlin developer"), talent("802", "Scala and Kotlin")));
        long deadline = System.currentTimeMillis() + 10000;
        // The links can appear after extractSkill returns, so the test polls every 50 ms for at
        // most 10 seconds before asserting.
        while ((links("801") < 1 || links("802") < 2) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The title for 801 names only Kotlin, and the title for 802 names both skills.
        assertEquals(1, links("801"));
        assertEquals(2, links("802"));
        // Extracting again for 802 leaves two links, so links that already exist are not saved a
        // second time.
        service.extractSkillsByTalentInfo("Scala and Kotlin", talent("802", "Scala and Kotlin"));
        assertEquals(2, links("802"));
        // For a blank talent id, talent() sets origin_id to "0". No link with originid 0 exists
        // afterwards, so a blank talent gets nothing saved.
        service.extractSkillsByTalentInfo("Kotlin", talent(" ", "Kotlin"));
        assertEquals(0, new HRBaseServiceHelper("tsm_match_skill_origin").query("id",
                new QFilter[]{new QFilter("originid", QCP.equals, 0L)}).length);
    }

    /**
     * Runs the workflow for a new requirement and child task; the child task must end as "C" whatever is saved.
     */
    private long extractForOccupation(String occupationConceptId) {
        long requirementId = SkillMatchExample.save("tsm_custom_occ_req", "name", "developer");
        long childTaskId = SkillMatchExample.save("tsm_match_child_task", "child_task_status", "A");
        Map<String, Object> inputParams = new HashMap<>();
        inputParams.put("occupation_concept_id", occupationConceptId);
        inputParams.put("occ_requirement_id", String.valueOf(requirementId));
        inputParams.put("child_task_id", String.valueOf(childTaskId));
        service.invokeSkillExtractionWorkflow("We need Kotlin and Scala", inputParams);
        assertEquals("C", new HRBaseServiceHelper("tsm_match_child_task").loadSingle(childTaskId).getString("child_task_status"));
        return requirementId;
    }

    private static DynamicObject[] profiles(long requirementId) {
        return new HRBaseServiceHelper("tsm_custom_occ_profile").query("id",
                new QFilter[]{new QFilter("occ_requirement", QCP.equals, requirementId)});
    }

    private static Map<String, String> talent(String talentId, String jobTitle) {
        Map<String, String> param = new HashMap<>();
        param.put("talent_id", talentId);
        param.put("origin_table", "tsm_resume");
        // A blank id becomes origin_id "0", which is the value the blank-talent check queries for.
        param.put("origin_id", talentId.trim().isEmpty() ? "0" : talentId);
        param.put("original_job_title", jobTitle);
        return param;
    }

    /**
     * Counts the tsm_match_skill_origin rows whose talent is this id.
     */
    private static int links(String talentId) {
        return new HRBaseServiceHelper("tsm_match_skill_origin").query("id",
                new QFilter[]{new QFilter("talent", QCP.equals, talentId)}).length;
    }
}
