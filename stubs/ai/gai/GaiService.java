/*
 * Stand-in for the AI platform's assistant service (cloud ai, app gai, GaiService). Its flow is a
 * keyword match: each tsm_skill whose preferred_label_zh occurs in the query is extracted, and the
 * result goes back through the dispatcher to the service that the session's callbackInfo names.
 */
package ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GaiService {

    private final Map<String, JSONObject> callbackInfos = new ConcurrentHashMap<>();

    public String newSession(String request) {
        String sessionId = UUID.randomUUID().toString();
        callbackInfos.put(sessionId, JSON.parseObject(request).getJSONObject("callbackInfo"));
        return "{\"status\":true,\"data\":{\"sessionId\":\"" + sessionId + "\"}}";
    }

    public String chat(String request) {
        JSONObject requestJson = JSON.parseObject(request);
        JSONObject callbackInfo = callbackInfos.get(requestJson.getString("sessionId"));
        if (callbackInfo == null) {
            return "{\"status\":false,\"errMsg\":\"unknown session\"}";
        }
        JSONObject message = requestJson.getJSONObject("message");
        String query = String.valueOf(message.getString("query")).toLowerCase(Locale.ROOT);
        JSONArray skills = new JSONArray();
        for (DynamicObject skill : BusinessDataServiceHelper.load("tsm_skill", "conceptid,preferred_label_zh", new QFilter[0])) {
            String label = skill.getString("preferred_label_zh");
            if (label == null || label.isEmpty() || !query.contains(label.toLowerCase(Locale.ROOT))) {
                continue;
            }
            JSONObject extracted = new JSONObject();
            extracted.put("skill_concept_id", skill.getString("conceptid"));
            extracted.put("skill_name", label);
            extracted.put("relation_type", "essential");
            extracted.put("mark_origin", "AI");
            extracted.put("mark_reason", "the query names " + label);
            skills.add(extracted);
        }
        JSONObject result = new JSONObject();
        result.put("inputParams", message.get("inputParams"));
        result.put("skills", skills);
        DispatchServiceHelper.invokeBizService(callbackInfo.getString("cloudId"), callbackInfo.getString("appId"),
                callbackInfo.getString("serviceName"), callbackInfo.getString("methodName"), result.toJSONString());
        return "{\"status\":true,\"data\":{\"skillCount\":" + skills.size() + "}}";
    }
}
