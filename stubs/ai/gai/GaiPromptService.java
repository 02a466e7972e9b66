/*
 * Stand-in for the AI platform's prompt service (cloud ai, app gai, GaiPromptService): an echo
 * model that answers a saved prompt with the input text, each ${key} replaced by inParam's value.
 */
package ai.gai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GaiPromptService {

    public Map<String, Object> syncCall(long promptId, String inputText, Map<String, String> inParam) {
        Map<String, Object> result = new HashMap<>();
        if (BusinessDataServiceHelper.loadSingle(promptId, "gai_prompt") == null) {
            result.put("status", false);
            result.put("errCode", "ai.gai.10009");
            result.put("errMsg", "prompt " + promptId + " does not exist");
            return result;
        }
        String text = inputText;
        if (inParam != null) {
            for (Map.Entry<String, String> entry : inParam.entrySet()) {
                text = text.replace("${" + entry.getKey() + "}", entry.getValue());
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", text);
        result.put("status", true);
        result.put("data", data);
        return result;
    }
}
