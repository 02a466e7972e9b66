/*
 * Tests AIPromptService over the stub prompt service, which echoes the input text with each ${key}
 * replaced. savePrompt stores a gai_prompt row with prompt_tag "skill_tag" and a tsm_param entry
 * naming its number. That gives lookups by number and by param, and the sync calls, a real prompt
 * id. UNKNOWN_PROMPT_ID matches no row, so it drives the error paths.
 */
package kd.tdc.tsm.business.infra.aiplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.tdc.tsm.business.infra.util.CommonUtils;
import kd.tdc.tsm.example.SkillMatchExample;

class AIPromptServiceTest {

    /**
     * No gai_prompt row has this id, so the stub answers with status false and an errMsg naming
     * the id.
     */
    private static final long UNKNOWN_PROMPT_ID = 987654321L;
    private static final Map<String, String> NAME = Collections.singletonMap("name", "Li");
    private static long promptId;

    /**
     * callGptParse binds fenced JSON into this type; fastjson can set its public fields directly.
     */
    public static class Talent {
        public String name;
        public int level;
    }

    @BeforeAll
    static void savePrompt() {
        promptId = SkillMatchExample.save("gai_prompt", "number", "AIPromptServiceTest_prompt", "prompt_tag", "skill_tag");
        CommonUtils.updateParamConfig("AIPromptServiceTest_param", "AIPromptServiceTest_prompt");
    }

    @Test
    void dealSyncGPTResultReturnsTextOrPassesBackTheDeleteCode() {
        assertEquals("Hello Li", AIPromptService.dealSyncGPTResult(promptId, "Hello ${name}", NAME));
        // A blank input with null parameters still succeeds, returning the fixed text "生成" rather
        // than the blank.
        assertEquals("生成", AIPromptService.dealSyncGPTResult(promptId, " ", null));
        // A failed call returns TIPS_DELETE_CODE instead of throwing.
        assertEquals(AIPromptService.TIPS_DELETE_CODE, AIPromptService.dealSyncGPTResult(UNKNOWN_PROMPT_ID, "Hello", NAME));
    }

    @Test
    void dealSyncGPTResult2ReturnsSuccessMapOrServiceError() {
        // dealSyncGPTResult2 reports through a map with success, data and errMsg keys instead of a
        // bare string.
        Map<String, Object> ok = AIPromptService.dealSyncGPTResult2(promptId, "Hello ${name}", NAME);
        assertEquals(true, ok.get("success"));
        assertEquals("Hello Li", ok.get("data"));
        assertEquals("", ok.get("errMsg"));
        Map<String, Object> failed = AIPromptService.dealSyncGPTResult2(UNKNOWN_PROMPT_ID, "Hello", NAME);
        assertEquals(false, failed.get("success"));
        assertEquals("", failed.get("data"));
        // On failure, data is "" and errMsg carries the service's message, which contains the
        // prompt id.
        assertTrue(String.valueOf(failed.get("errMsg")).contains(String.valueOf(UNKNOWN_PROMPT_ID)));
    }

    @Test
    void callGptParseBindsFencedJsonOrReturnsTextOrNull() {
        Talent talent = AIPromptService.callGptParse(promptId, "```json\n{\"name\": \"${name}\", \"level\": 3}\n```", NAME, Talent.class);
        assertEquals("Li", talent.name);
        assertEquals(3, talent.level);
        // With String as the target, the fenced body comes back as text, trimmed of the spaces
        // inside the fence.
        assertEquals("{\"name\": \"Li\"}", AIPromptService.callGptParse(promptId, "```json {\"name\": \"${name}\"} ```", NAME, String.class));
        // A reply without JSON binds to null rather than throwing.
        assertNull(AIPromptService.callGptParse(promptId, "no json here", NAME, Talent.class));
    }

    @Test
    void formatResultStripsFencesAndBackslashes() {
        // Fences and the "json" tag are removed and backslashes are dropped, while the inner
        // newlines stay. Text outside the fence is cut, as the next line shows.
        assertEquals("\n{\"a\": 1}\n", AIPromptService.formatResult("```json\n{\\\"a\\\": 1}\n```", false));
        assertEquals("{\"a\": 1}", AIPromptService.formatResult("here:```json{\"a\": 1}```done", false));
        // With true, each newline becomes "</br>".
        assertEquals("a</br>b", AIPromptService.formatResult("a\nb", true));
        assertEquals("", AIPromptService.formatResult("", true));
    }

    @Test
    void dealAiLabelGptResultRenamesArraysAndSkipsMissingOnes() {
        Map<String, String> keyMapping = new HashMap<>();
        keyMapping.put("hard", "hardSkills");
        keyMapping.put("soft", "softSkills");
        // Reply keys are renamed through keyMapping. "soft" is missing from the reply, so there is
        // no softSkills entry at all.
        Map<String, List<String>> labels = AIPromptService.dealAiLabelGptResult("```json\n{\"hard\": [\"Java\", \"SQL\"]}\n```", keyMapping);
        assertEquals(Collections.singletonMap("hardSkills", Arrays.asList("Java", "SQL")), labels);
        // An unparseable reply gives an empty map, not null.
        assertTrue(AIPromptService.dealAiLabelGptResult("not json", keyMapping).isEmpty());
    }

    @Test
    void promptLookupsByNumberAndThroughParam() {
        // A lookup by number gives 0 for an unknown number. A lookup through a param name resolves
        // the param's value to the prompt.
        assertEquals(promptId, AIPromptService.getPromptIdByModelNumber("AIPromptServiceTest_prompt"));
        assertEquals(0, AIPromptService.getPromptIdByModelNumber("AIPromptServiceTest_none"));
        assertEquals(promptId, AIPromptService.getPromptId("AIPromptServiceTest_param"));
        assertEquals("skill_tag", AIPromptService.getPrompt("AIPromptServiceTest_param"));
        assertEquals(0, AIPromptService.getPromptId("AIPromptServiceTest_none"));
        // getPrompt returns the prompt's prompt_tag, or null when the param is unknown.
        assertNull(AIPromptService.getPrompt("AIPromptServiceTest_none"));
    }
}
