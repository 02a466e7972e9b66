package kd.tdc.tsm.mservice.api;

/**
 * 技能提取工作流的回调服务（tdc/tsm/IMatchService），参数为回调的 JSON 文本：{"inputParams": {...}, "skills": [...]}
 */
public interface IMatchService {

    /**
     * 职业技能提取回调
     */
    void skillFetcherResultCallBack(String callbackResult);

    /**
     * 人才技能提取回调
     */
    void extractSkillsByTalentInfo(String callbackResult);
}
