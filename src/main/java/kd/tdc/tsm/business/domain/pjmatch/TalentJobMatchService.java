/*
 * Links talent and occupation data to skills pulled out by an AI workflow, in two halves that
 * never call each other directly. The outgoing half looks up the configured assistant and flow,
 * opens a session on the remote GaiService, and sends a chat request carrying the caller's
 * parameters plus a callbackInfo that names the service and method to call back. The incoming half
 * receives the extracted skill array and persists it. For occupations it writes profile rows and a
 * combined tag onto the requirement record; for talents it writes talent-skill link rows, skipping
 * pairs already stored. Lookup helpers translate occupation and skill concept ids or source URIs
 * into stored records for both halves.
 */
package kd.tdc.tsm.business.domain.pjmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.tdc.tsm.business.application.chat.OrchestrationApp;
import kd.tdc.tsm.business.infra.util.CommonUtils;
import kd.tdc.tsm.business.infra.util.HRBaseServiceHelper;
import kd.tdc.tsm.business.infra.util.HRMServiceHelper;
import kd.tdc.tsm.business.infra.util.HRStringUtils;
import kd.tdc.tsm.business.infra.util.UniqueIdUtil;

public class TalentJobMatchService {
    private static final Log LOG = LogFactory.getLog(TalentJobMatchService.class);
    /**
     * Shared static pool used by extractSkill, so every instance submits its asynchronous
     * extraction calls to the same threads.
     */
    private final static ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("TalentJobMatchExecutorService", 8, 20);

    /**
     * 通过职业 source_uri 获取职业 id
     * @param occupationSourceUri
     * @return
     */
    public long getOccupationId(String occupationSourceUri) {
        // A single-row query by source_uri; if several rows share the URI, which one queryOne
        // returns is up to the helper.
        HRBaseServiceHelper occupationHelper = new HRBaseServiceHelper("tsm_occupation");
        DynamicObject occupationDy = occupationHelper.queryOne("id,source_uri", new QFilter[]{new QFilter("source_uri", QCP.equals, occupationSourceUri)});
        // A missing occupation yields 0 rather than null, so callers test for zero instead of
        // null.
        if (occupationDy == null) {
            LOG.info("occupationDy is null");
            return 0L;
        }
        long occupationId = occupationDy.getLong("id");
        LOG.info("occupationId: {}", occupationId);
        return occupationId;
    }

    /**
     * 通过职业 source_uri 获取职业下技能关联关系
     * @param occupationSourceUri
     */
    public DynamicObject[] getOccSkillRelationDys(String occupationSourceUri) {
        HRBaseServiceHelper occSkillRelationHelper = new HRBaseServiceHelper("tsm_occ_skill_relation");
        // Returns every skill relation row recorded for the occupation URI, with the skill
        // reference and relation_type already loaded.
        DynamicObject[] occSkillRelationDys = occSkillRelationHelper.query("skill,relation_type,occupation_source_uri,skill_source_uri", new QFilter[]{new QFilter("occupation_source_uri", QCP.equals, occupationSourceUri)});
        return occSkillRelationDys;
    }


    /**
     * 通过技能 conceptid 获取技能
     * @param skillConceptIdList
     * @return
     */
    public DynamicObject[] getSkillDysByConceptId(List<String> skillConceptIdList) {
        HRBaseServiceHelper skillHelper = new HRBaseServiceHelper("tsm_skill");
        // The IN filter fetches all requested concept ids in one round trip; ids with no stored
        // skill are simply absent from the result, so the array can be shorter than the list.
        DynamicObject[] skillDys = skillHelper.query("id,preferred_label_zh,type,source_uri,description_zh_tag,conceptid", new QFilter[]{new QFilter("conceptid", QCP.in, skillConceptIdList)});
        return skillDys;
    }

    /**
     * 通过技能 source_uri 获取技能
     * @param skillSourceUriList
     * @return
     */
    public DynamicObject[] getSkillDys(List<String> skillSourceUriList) {
        HRBaseServiceHelper skillHelper = new HRBaseServiceHelper("tsm_skill");
        // Same field set as the concept-id lookup, but matched on source_uri.
        DynamicObject[] skillDys = skillHelper.query("id,preferred_label_zh,type,source_uri,description_zh_tag,conceptid", new QFilter[]{new QFilter("source_uri", QCP.in, skillSourceUriList)});
        return skillDys;
    }


    /**
     * 调用AI助手接口，执行技能提取任务
     * @param input 用户输入
     * @param inputParams 调用方法时传入的入参
     */
    public void invokeSkillExtractionWorkflow(String input, Map<String,Object> inputParams){
        LOG.info("input: {}, inputParams: {}", input, JSON.toJSONString(inputParams));

        //助手Id
        String talentJobMatchSkillAssistantNum = CommonUtils.getValueByConfigNum("TalentJobMatchSkillAssistantNum");
        Long assistantId = OrchestrationApp.getAssistantByNumber(talentJobMatchSkillAssistantNum);
        LOG.info("assistantId: {}", assistantId);

        //工作流Id
        String talentJobMatchSkillFlowNum = CommonUtils.getValueByConfigNum("TalentJobMatchSkillFlowNum");
        String skillId = OrchestrationApp.getFlowIdByNumber(talentJobMatchSkillFlowNum);
        LOG.info("skillId: {}", skillId);

        //callbackInfo
        Map<String, Object> callbackInfo = new HashMap<>();
        // These four values are sent with the session request so the remote side knows which
        // service method to invoke with the result; here it is skillFetcherResultCallBack.
        callbackInfo.put("cloudId", "tdc");
        callbackInfo.put("appId", "tsm");
        callbackInfo.put("serviceName", "IMatchService");
        callbackInfo.put("methodName", "skillFetcherResultCallBack");

        //入参
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("assistantId",assistantId);
        requestMap.put("callbackInfo",callbackInfo);
        LOG.info("requestMap: {}", JSON.toJSONString(requestMap));

        //将 child_task_id 缓存
        String childTaskId = String.valueOf(inputParams.get("child_task_id"));
        IAppCache matchCache = AppCache.get("talent_position_match");
        matchCache.put(childTaskId, "B");


        // The call order matters: newSession must run first because the chat request needs the
        // sessionId it returns.
        Object newSessionResultStr = HRMServiceHelper.invokeBizService("ai", "gai", "GaiService", "newSession", JSON.toJSONString(requestMap));
        LOG.info("newSessionResultStr: {}", JSON.toJSONString(newSessionResultStr));

        // Expects the newSession response to be JSON text with a data object holding sessionId; a
        // different shape makes the casts or the get on data fail.
        JSONObject jsonObject = (JSONObject) JSON.parse(String.valueOf(newSessionResultStr));
        JSONObject dataObject = (JSONObject) jsonObject.get("data");
        String sessionId = (String) dataObject.get("sessionId");

        Map<String, Object> message = new HashMap<>();
        message.put("skillId",skillId);
        // The message runs the configured flow as a "process" skill, passing the caller's
        // parameters through unchanged and the free text as the query.
        message.put("skillType","process");
        message.put("inputParams",inputParams);
        message.put("query",input);

        Map<String, Object> chatRequestMap = new HashMap<>();
        chatRequestMap.put("sessionId",sessionId);
        chatRequestMap.put("message",message);

        // Only the chat response is logged; extracted skills arrive later through the callback
        // rather than from this return value.
        Object chatResultStr = HRMServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", JSON.toJSONString(chatRequestMap));
        LOG.info("chatResultStr: {}", JSON.toJSONString(chatResultStr));
    }


    /**
     * Fans the extraction out, one pool task per parameter map, with original_job_title used as
     * the query text. The method returns once all tasks are submitted and does not join the
     * futures, so it finishes before any remote call completes. Each task catches and logs its own
     * exception, so one failed map does not stop the others. A null or empty list submits nothing.
     */
    public void extractSkill(List<Map<String,String>> inputParams) {
        if(inputParams == null || inputParams.isEmpty()){
            return;
        }

        // 创建异步任务列表
        List<CompletableFuture<Void>> tasks = inputParams.stream()
                .map(param -> CompletableFuture.runAsync(() -> {
                    String originalJobTitle = param.get("original_job_title");
                    try {
                        extractSkillsByTalentInfo(originalJobTitle, param);
                    } catch (Exception e) {
                        LOG.warn("extractSkill error: ",e);
                    }
                }, EXECUTOR_SERVICE))
                .collect(Collectors.toList());
    }


    /**
     * 根据人才信息提取技能
     * @param input
     * @param inputParams
     */
    public void extractSkillsByTalentInfo(String input, Map<String,String> inputParams){
        LOG.info("input: {}, inputParams: {}", input, JSON.toJSONString(inputParams));

        //助手Id
        String talentJobMatchSkillAssistantNum = CommonUtils.getValueByConfigNum("TalentJobMatchSkillAssistantNum");
        Long assistantId = OrchestrationApp.getAssistantByNumber(talentJobMatchSkillAssistantNum);
        LOG.info("assistantId: {}", assistantId);

        //工作流Id
        String talentJobMatchSkillFlowNum = CommonUtils.getValueByConfigNum("TalentJobMatchSkillFlowNum");
        String skillId = OrchestrationApp.getFlowIdByNumber(talentJobMatchSkillFlowNum);
        LOG.info("skillId: {}", skillId);

        Map<String, Object> callbackInfo = new HashMap<>();
        callbackInfo.put("cloudId", "tdc");
        callbackInfo.put("appId", "tsm");
        callbackInfo.put("serviceName", "IMatchService");
        // Unlike invokeSkillExtractionWorkflow, the callback method named here is
        // extractSkillsByTalentInfo, and no child task id is cached.
        callbackInfo.put("methodName", "extractSkillsByTalentInfo");

        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("assistantId",assistantId);
        requestMap.put("callbackInfo",callbackInfo);
        LOG.info("requestMap: {}", JSON.toJSONString(requestMap));
        Object newSessionResultStr = HRMServiceHelper.invokeBizService("ai", "gai", "GaiService", "newSession", JSON.toJSONString(requestMap));
        LOG.info("newSessionResultStr: {}", JSON.toJSONString(newSessionResultStr));

        // The session response is parsed the same way as in invokeSkillExtractionWorkflow: JSON
        // text with data.sessionId, taken before the chat call.
        JSONObject jsonObject = (JSONObject) JSON.parse(String.valueOf(newSessionResultStr));
        JSONObject dataObject = (JSONObject) jsonObject.get("data");
        String sessionId = (String) dataObject.get("sessionId");

        Map<String, Object> message = new HashMap<>();
        message.put("skillId",skillId);
        message.put("skillType","process");
        // The whole parameter map goes to the flow as inputParams, so keys such as
        // original_job_title reach it as well as the query.
        message.put("inputParams",inputParams);
        message.put("query",input);

        Map<String, Object> chatRequestMap = new HashMap<>();
        chatRequestMap.put("sessionId",sessionId);
        chatRequestMap.put("message",message);

        Object chatResultStr = HRMServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", JSON.toJSONString(chatRequestMap));
        LOG.info("extractSkillsByTalentInfo chatResultStr: {}", JSON.toJSONString(chatResultStr));
    }



    /**
     * Handles an occupation-skill callback in a fixed order. The child task is marked "C" first,
     * before any early return, so the status changes even when the skills are later discarded.
     * Short or unresolvable skill lists end the call without writing profiles. Otherwise one
     * profile row is saved per array entry with a stored skill, and then the requirement's tag is rewritten.
     */
    public void handleCallback(JSONArray skillArray, String occupationConceptId, String occRequirementId,String mainTaskId,String childTaskId) {
        // 1.修改子任务执行状态
        HRBaseServiceHelper matchChildTaskHelper = new HRBaseServiceHelper("tsm_match_child_task");
        if(HRStringUtils.isNotBlank(childTaskId)){
            // childTaskId must be a numeric string; the row is loaded by primary key and only
            // child_task_status is fetched and saved back.
            DynamicObject childTask = matchChildTaskHelper.queryOne("child_task_status", Long.parseLong(childTaskId));
            if(childTask != null){
                LOG.info("childTask is not null");
                childTask.set("child_task_status","C");
                matchChildTaskHelper.saveOne(childTask);
            }
        }

        // 2.技能数量不超过配置的阈值就不处理此次回调
        if(skillArray == null || skillArray.isEmpty()){
            LOG.info("skillArray is null");
            return;
        }
        // The threshold is optional: when blank, every non-empty array goes on. When set, the
        // skill count must be strictly greater. With a threshold of 5, an array of 5 skills
        // returns here, while 6 skills go on.
        String matchLabelNumThresholdStr = CommonUtils.getValueByConfigNum("matchLabelNumThreshold");
        if(HRStringUtils.isNotBlank(matchLabelNumThresholdStr)){
            LOG.info("matchLabelNumThresholdStr is not null");
            long matchLabelNumThreshold = Long.parseLong(matchLabelNumThresholdStr);
            if(skillArray.size() <= matchLabelNumThreshold){
                LOG.info("skillArray size is less than matchLabelNumThreshold");
                return;
            }
        }


        // The occupation is resolved by concept id, and the 0 returned for an unknown id stops the
        // handler before anything is saved.
        long occupationId = getOccupationIdByConceptId(occupationConceptId);
        if(occupationId == 0){
            LOG.info("occupationId is null");
            return;
        }

        // Duplicate concept ids are removed so the IN query lists each once; the loop below still
        // makes one profile per array entry with a stored skill, duplicates included.
        List<String> skillConceptIdList = skillArray.stream().map(p -> ((JSONObject)p).getString("skill_concept_id")).distinct().collect(Collectors.toList());
        DynamicObject[] skillDys = getSkillDysByConceptId(skillConceptIdList);
        if(skillDys == null || skillDys.length == 0){
            LOG.info("skillDys is null");
            return;
        }

        // 3.保存回调过滤过后的数据
        Map<String, Long> conceptId2IdMap = Arrays.stream(skillDys).collect(Collectors.toMap(p -> p.getString("conceptid"), p -> p.getLong("id"), (v1,v2) -> v1));

        HRBaseServiceHelper occProfileHelper = new HRBaseServiceHelper("tsm_custom_occ_profile");
        // 先准备好后续进行批量保存的项目集合
        List<DynamicObject> occProfileList = new ArrayList<>(skillArray.size());
        StringBuilder tagBuilder = new StringBuilder();
        for (int i = 0; i < skillArray.size(); i++) {
            JSONObject skill = skillArray.getJSONObject(i);
            String skillConceptId = skill.getString("skill_concept_id");
            // An unmatched concept id maps to 0 and is skipped, leaving it out of the profiles and the tag.
            long skillId = conceptId2IdMap.getOrDefault(skillConceptId,0L);
            if(skillId == 0){
                LOG.info("skillId is null");
                continue;
            }
            String relationType = skill.getString("relation_type");
            String markOrigin = skill.getString("mark_origin");
            String markReason = skill.getString("mark_reason");
            // 获取技能名称组装匹配标签
            String skillName = skill.getString("skill_name");
            // Each name is followed by a slash; for skills Java and SQL the builder holds
            // "Java/SQL/", trimmed below.
            tagBuilder.append(skillName).append("/");
            DynamicObject occProfile = occProfileHelper.generateEmptyDynamicObject();
            // A fresh global id serves as both number and name, so each row gets a distinct bill
            // number even for repeated skills.
            String billNo = UniqueIdUtil.generateGlobalUniqueId();
            occProfile.set("number", billNo);
            occProfile.set("name", billNo);
            // 赋值岗位需求
            occProfile.set("occ_requirement", Long.parseLong(occRequirementId));
            occProfile.set("occupation", occupationId);
            occProfile.set("skill", skillId);
            occProfile.set("relation_type", relationType);
            occProfile.set("mark_origin", markOrigin);
            occProfile.set("mark_reason", markReason);
            occProfile.set("status", "C");
            occProfile.set("enable", "1");
            // Task links are optional; blank ids leave main_task and child_task unset, and
            // non-blank ones must parse as long.
            if(HRStringUtils.isNotBlank(mainTaskId)){
                occProfile.set("main_task", Long.parseLong(mainTaskId));
            }
            if(HRStringUtils.isNotBlank(childTaskId)){
                occProfile.set("child_task", Long.parseLong(childTaskId));
            }

            occProfileList.add(occProfile);
        }
        if(!occProfileList.isEmpty()){
            LOG.info("occProfileList is not empty");
            // 批量保存回调过滤后的数据
            occProfileHelper.save(occProfileList.toArray(new DynamicObject[0]));
            LOG.info("save occProfileList success");
        }


        HRBaseServiceHelper occReqHelper = new HRBaseServiceHelper("tsm_custom_occ_req");
        // The requirement is loaded by its id string. Because skillDys was checked non-empty, at
        // least one entry has a stored skill, so the builder ends in at least one slash, and length
        // minus one drops only that trailing slash.
        DynamicObject occReq = occReqHelper.loadSingle(occRequirementId);
        occReq.set("tag",tagBuilder.substring(0,tagBuilder.length()-1));
        occReqHelper.saveOne(occReq);
    }


    /**
     * 根据人才信息提取技能回调时保存人才提取技能关联
     * @param skillArray 提取出来的技能信息
     * @param talentId 人才 id
     * @param originTable  来源表
     * @param originId 来源 id 值
     */
    public void handleExtractSkillsByTalentInfoCallback(JSONArray skillArray ,String talentId,String originTable,String originId) {

        // Nothing is written unless there are skills and all three identifiers are present;
        // talentId and originId must also parse as long further down.
        if(skillArray == null || skillArray.isEmpty()){
            LOG.info("skillArray is null");
            return;
        }

        if(HRStringUtils.isBlank(talentId) || HRStringUtils.isBlank(originTable) || HRStringUtils.isBlank(originId)){
            LOG.info("talentId or originTable or originId is null");
            return;
        }


        List<String> skillConceptIdList = skillArray.stream().map(p -> ((JSONObject)p).getString("skill_concept_id")).distinct().collect(Collectors.toList());
        DynamicObject[] skillDys = getSkillDysByConceptId(skillConceptIdList);
        if(skillDys == null || skillDys.length == 0){
            LOG.info("skillDys is null");
            return;
        }

        // Same first-wins merge as in handleCallback, so duplicate conceptid rows in the skill
        // table do not throw.
        Map<String, Long> conceptId2IdMap = Arrays.stream(skillDys).collect(Collectors.toMap(p -> p.getString("conceptid"), p -> p.getLong("id"), (v1,v2) -> v1));
        // One timestamp is taken before the loop, so every link created by this callback shares
        // the same create_time.
        Date currentDate = new Date();

        HRBaseServiceHelper matchSkillOriginHelper = new HRBaseServiceHelper("tsm_match_skill_origin");
        List<DynamicObject> matchSkillOriginList = new ArrayList<>();
        Set<Long> addedSkillIds = new HashSet<>();
        for (int j = 0; j < skillArray.size(); j++) {
            JSONObject skill = skillArray.getJSONObject(j);
            String skillConceptId = skill.getString("skill_concept_id");
            // As in handleCallback, an unmatched concept id maps to 0 and is skipped, so unknown
            // skills are dropped instead of stopping the batch.
            long skillId = conceptId2IdMap.getOrDefault(skillConceptId,0L);
            if(skillId == 0){
                LOG.info("skillId is null");
                continue;
            }

            // 判断人才-技能关联是否存在
            QFilter skillFilter = new QFilter("skill.id",QCP.equals,skillId)
                    .and("talent.id",QCP.equals,Long.parseLong(talentId));
            // 本次回调中重复的技能也只保存一次
            if(matchSkillOriginHelper.isExists(skillFilter) || !addedSkillIds.add(skillId)){
                continue;
            }

            String markOrigin = skill.getString("mark_origin");
            String markReason = skill.getString("mark_reason");
            // 1.创建人才-技能关联
            DynamicObject matchSkillOrigin = matchSkillOriginHelper.generateEmptyDynamicObject();
            String billNo = UniqueIdUtil.generateGlobalUniqueId();
            matchSkillOrigin.set("number", billNo);
            matchSkillOrigin.set("name", billNo);
            // 人才
            matchSkillOrigin.set("talent", Long.parseLong(talentId));
            // The source table name and source id are stored as given, recording where the talent
            // data that produced the skill came from.
            matchSkillOrigin.set("orgin_table", originTable);
            matchSkillOrigin.set("originid", Long.parseLong(originId));
            // 技能
            matchSkillOrigin.set("skill", skillId);
            matchSkillOrigin.set("mark_origin", markOrigin);
            matchSkillOrigin.set("mark_reason", markReason);
            matchSkillOrigin.set("create_time", currentDate);
            matchSkillOrigin.set("enable", "1");
            // New links are created enabled, with status "A", in contrast to the "C" set on
            // occupation profiles.
            matchSkillOrigin.set("status", "A");

            matchSkillOriginList.add(matchSkillOrigin);
        }

        if(!matchSkillOriginList.isEmpty()){
            LOG.info("matchSkillOriginList is not empty");
            // 批量保存回调过滤后的数据
            matchSkillOriginHelper.save(matchSkillOriginList.toArray(new DynamicObject[0]));
            LOG.info("save matchSkillOriginList success");
        }
    }



    /**
     * 通过职业 conceptid 获取职业 source_uri
     * @param occupationConceptId
     * @return
     */
    public String getOccupationSourceUri(String occupationConceptId){
        HRBaseServiceHelper occupationHelper = new HRBaseServiceHelper("tsm_occupation");
        // Matches on conceptid and returns the first row the helper yields.
        DynamicObject occupationDy = occupationHelper.queryOne("id,source_uri,conceptid", new QFilter[]{new QFilter("conceptid", QCP.equals, occupationConceptId)});
        // Returns an empty string, not null, when no occupation has that concept id.
        if (occupationDy == null) {
            LOG.info("occupationDy is null");
            return "";
        }
        String occupationSourceUri = occupationDy.getString("source_uri");
        LOG.info("occupationSourceUri: {}", occupationSourceUri);
        return occupationSourceUri;
    }

    /**
     * 通过职业 conceptid 获取职业 id
     * @param occupationConceptId
     * @return
     */
    public long getOccupationIdByConceptId(String occupationConceptId){
        HRBaseServiceHelper occupationHelper = new HRBaseServiceHelper("tsm_occupation");
        // Same query as getOccupationSourceUri but returns the primary key; 0 marks not found,
        // which handleCallback relies on.
        DynamicObject occupationDy = occupationHelper.queryOne("id,source_uri,conceptid", new QFilter[]{new QFilter("conceptid", QCP.equals, occupationConceptId)});
        if (occupationDy == null) {
            LOG.info("occupationDy is null");
            return 0L;
        }
        long occupationId = occupationDy.getLong("id");
        LOG.info("occupationId: {}", occupationId);
        return occupationId;
    }

}
