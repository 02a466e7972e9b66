/*
 * Receives the skill-extraction workflow's callbacks. Each method logs the raw JSON text, parses
 * it, and takes the ids the workflow was started with from its inputParams object. It then hands
 * those ids, with the skills array, to one TalentJobMatchService held by the instance. Occupation
 * callbacks carry occupation, requirement, main and child task ids; talent callbacks carry the
 * talent, origin table and origin id.
 */
package kd.tdc.tsm.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tdc.tsm.business.domain.pjmatch.TalentJobMatchService;
import kd.tdc.tsm.mservice.api.IMatchService;

public class MatchServiceImpl implements IMatchService {
    private static final Log LOG = LogFactory.getLog(MatchServiceImpl.class);

    private final TalentJobMatchService talentJobMatchService = new TalentJobMatchService();

    @Override
    public void skillFetcherResultCallBack(String callbackResult) {
        LOG.info("skillFetcherResultCallBack: {}", callbackResult);
        JSONObject result = JSON.parseObject(callbackResult);
        // If the text has no inputParams object, inputParams is null and the following call throws
        // NullPointerException. A missing key is passed on as null.
        JSONObject inputParams = result.getJSONObject("inputParams");
        talentJobMatchService.handleCallback(result.getJSONArray("skills"), inputParams.getString("occupation_concept_id"),
                inputParams.getString("occ_requirement_id"), inputParams.getString("main_task_id"), inputParams.getString("child_task_id"));
    }

    @Override
    public void extractSkillsByTalentInfo(String callbackResult) {
        LOG.info("extractSkillsByTalentInfo: {}", callbackResult);
        JSONObject result = JSON.parseObject(callbackResult);
        JSONObject inputParams = result.getJSONObject("inputParams");
        talentJobMatchService.handleExtractSkillsByTalentInfoCallback(result.getJSONArray("skills"), inputParams.getString("talent_id"),
                inputParams.getString("origin_table"), inputParams.getString("origin_id"));
    }
}
