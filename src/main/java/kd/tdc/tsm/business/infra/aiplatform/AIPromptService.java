/*
 * Calls a remote large-model prompt service and turns its replies into usable values. syncCall
 * makes the remote call and returns an empty map when that call throws. dealSyncGPTResult and
 * dealSyncGPTResult2 read the status, data and llmValue entries of the reply: the first returns a
 * bare string, the second a success/errMsg/data map. callGptParse makes up to three attempts,
 * strips a markdown JSON fence and binds the text to a class. formatResult and
 * dealAiLabelGptResult clean and split reply text, and the lookup methods resolve prompt ids and
 * tags from the gai_prompt entity, either by number directly or through a tsm_param entry.
 */
package kd.tdc.tsm.business.infra.aiplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tdc.tsm.business.infra.util.CommonUtils;
import kd.tdc.tsm.business.infra.util.HRBaseServiceHelper;
import kd.tdc.tsm.business.infra.util.HRMServiceHelper;
import kd.tdc.tsm.business.infra.util.HRStringUtils;

public class AIPromptService {

	private static final Log LOG = LogFactory.getLog(AIPromptService.class);

	/**
	 * Keys read from the service reply map: data holds a nested object whose llmValue entry is the
	 * model text, and errCode carries a service error code.
	 */
	private static final String GPT_DATA_KEY = "data", GPT_RESULT_KEY = "llmValue", ERROR_CODE = "errCode";
	/**
	 * Error code that dealSyncGPTResult passes back unchanged as its return value, so callers can
	 * tell this case apart from an empty result.
	 */
	public static final String TIPS_DELETE_CODE = "ai.gai.10009";
	/**
	 * Shared helper bound to the gai_prompt entity, used by all three prompt lookups below.
	 */
	private static final HRBaseServiceHelper PROMPT_HELPER = new HRBaseServiceHelper("gai_prompt");
	public static final int INIT_CAPACITY = 16;

	/**
	 * 大模型调用针对gpt类
	 *
	 * @param gptId (大模型ID)
	 * @param inputText (大模型输入信息，不填为默认提示语)
	 * @param inParam (输入信息，多为模板传入参数)
	 * @return 技能结果
	 */
	public static String dealSyncGPTResult(long gptId, String inputText, Map<String, String> inParam) {
		LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt  %d  ", gptId));
		Map<String, Object> gptResultMap = syncCall(gptId, inputText, inParam);
		// A null or empty map means syncCall caught an exception or the service returned nothing.
		if (null == gptResultMap || gptResultMap.isEmpty()) {
			LOG.warn(String.format("AiRecruitPromptService# GPT result is empty by gpt ID %s ", gptId));
			return "";
		}

		LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt %d ", gptId));
		// 大模型接口调用完成
		Object errorCodeObj = gptResultMap.get(ERROR_CODE);
		// The error code is checked before status, so this code wins even when status is also set.
		if (TIPS_DELETE_CODE.equals(errorCodeObj)) {
			return TIPS_DELETE_CODE;
		}
		Object statusObject = gptResultMap.get("status");
		if (null != statusObject && (Boolean) statusObject) {
			Object dataObject = gptResultMap.get(GPT_DATA_KEY);
			if (null == dataObject) {
				LOG.warn(String.format("AiRecruitPromptService# GPT result data is error by gpt ID %s ", gptId));
				return "";
			}
			// Serializing and reparsing the data object lets llmValue be read as a JSONObject
			// whatever map type the service used. The result is null when llmValue is absent.
			JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(dataObject));
			return dataJson.getString(GPT_RESULT_KEY);
		} else {
			LOG.warn(String.format("AiRecruitPromptService# GPT result status is  empty by gpt ID %s ", gptId));
			return "";
		}
    }

	/**
	 * 大模型调用针对gpt类
	 *
	 * @param gptId (大模型ID)
	 * @param inputText (大模型输入信息，不填为默认提示语)
	 * @param inParam (输入信息，多为模板传入参数)
	 * @return Map(success errMsg data  result)
	 *
	 * 成功：success true data 大模型返回结果
	 * 
	 * 失败：
	 * success false  errMsg 错误信息
	 */
	public static Map<String, Object> dealSyncGPTResult2(long gptId, String inputText, Map<String, String> inParam) {
		LOG.info(String.format(
				"kd.tdc.tsm.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService#getSyncGPTResult gpt  %d  ",
				gptId));
		Map<String, Object> gptResultMap = syncCall(gptId, inputText, inParam);
		// All three keys are preset, so every return path yields a map with success, errMsg and
		// data, and data is always a string.
		Map<String, Object> returnMap = new HashMap<>(INIT_CAPACITY);
		returnMap.put("success", true);
		returnMap.put("errMsg", "");
		returnMap.put("data", "");
		// Unlike dealSyncGPTResult, this method does not check errCode. A failing status instead
		// passes the service's own errMsg through to the caller.
		if (null == gptResultMap || gptResultMap.isEmpty()) {
			returnMap.put("success", false);
			returnMap.put("data", "");
			returnMap.put("errMsg",
					ResManager.loadKDString("大模型调用失败，请联系管理员查看。", "AiRecruitPromptService_1", "tdc-tsm-business"));
			LOG.warn(String.format(
					"kd.tdc.tsm.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is empty by gpt ID %s ",
					gptId));

			return returnMap;
		}

		LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt %d ", gptId));
		// 大模型接口调用完成
		Boolean statusObject = (Boolean) gptResultMap.get("status");
		if (null != statusObject && statusObject) {
			Object dataObject = gptResultMap.get(GPT_DATA_KEY);
			if (null == dataObject) {
				LOG.warn(String.format("AiRecruitPromptService# GPT result data is error by gpt ID %s ", gptId));
				returnMap.put("success", false);
				returnMap.put("errMsg", ResManager.loadKDString("大模型调用失败，请联系管理员查看。", "AiRecruitPromptService_1",
						"tdc-tsm-business"));
				returnMap.put("data", "");
				LOG.warn(String.format(
						"kd.tdc.tsm.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is empty by gpt ID %s ",
						gptId));
				return returnMap;
			}
			JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(dataObject));
			returnMap.put("success", true);
			returnMap.put("errMsg", "");
			returnMap.put("data", dataJson.getString(GPT_RESULT_KEY));
			LOG.warn(String.format(
					"kd.tdc.tsm.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is empty by gpt ID %s ",
					gptId));
			return returnMap;
		} else {
			returnMap.put("success", false);
			returnMap.put("errMsg", gptResultMap.get("errMsg"));
			returnMap.put("data", "");
			LOG.warn(String.format("AiRecruitPromptService# GPT result status is  empty by gpt ID %s  ", gptId));
			return returnMap;
		}
	}

	/**
	 * 同步调用大模型接口
	 *
	 * @param promptId (大模型ID)
	 * @param inputText (大模型输入信息，不填为默认提示语)
	 * @param inParam (输入信息，多为模板传入参数)
	 * @return 大模型服务返回的结果，调用异常时为空 map
	 */
	public static Map<String, Object> syncCall(long promptId, String inputText, Map<String, String> inParam) {

		// A blank input is replaced by a localized default instruction, so the service always
		// receives text.
		if (HRStringUtils.isBlank(inputText)) {
			inputText = ResManager.loadKDString("生成", "AiRecruitPromptService_0", "tdc-tsm-business");
		}

        long start = System.currentTimeMillis();

		Map<String, Object> map = new HashMap<>();

		try {
			// Remote business-service call to GaiPromptService.syncCall in the ai/gai app. The
			// unchecked cast assumes that service returns a String-keyed map.
			map = (Map<String, Object>) HRMServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
					"syncCall", promptId, inputText, inParam);
		} catch (Exception e) {
			// Exceptions are logged and swallowed, and the empty map created above is returned,
			// which callers treat as a failed call.
			LOG.warn("AiRecruitPromptService.syncCall error", e);
		}

		LOG.info("AiRecruitPromptService# invoke GPT cost  " + (System.currentTimeMillis() - start));
		return map;
	}

	/**
	 * aiLabel GPT 返回结果按照key Value 解析
	 *
	 * 返回结果: Map<String, List<String>>
	 */
	public static Map<String, List<String>> dealAiLabelGptResult(String gptResult, Map<String, String> keyMapping) {
		// Fences and backslashes are stripped first, because the model often wraps JSON in a
		// markdown code block.
		String result = formatResult(gptResult, false);
		if (HRStringUtils.isBlank(result)) {
			return new HashMap<>();
		}
		Map<String, List<String>> labelListMap = new HashMap<>();
		try {
			JSONObject labelJson = JSONObject.parseObject(result);
			if (null == labelJson) {
				return new HashMap<>();
			}
			// keyMapping maps a JSON array name in the reply to the key used in the result. Arrays
			// missing from the reply are simply left out of the result.
			keyMapping.forEach((jsonArrayKey, listMapKey) -> {
				JSONArray lightArray = labelJson.getJSONArray(jsonArrayKey);
				if (null != lightArray) {
					List<String> list = lightArray.stream().map(Object::toString).collect(Collectors.toList());
					labelListMap.put(listMapKey, list);
				}
			});
		} catch (Exception e) {
			LOG.warn("dealAiLabelGptResult to json error ", e);
		}
		return labelListMap;
	}

	/**
	 * 去掉多余的符号信息
	 *
	 * @param needBr 是否需要把换行符转 </br>
	 */
	public static String formatResult(String result, boolean needBr) {
		if (HRStringUtils.isBlank(result)) {
			return result;
		}
		// All backslashes are removed, so escaped quotes and newlines in the model text lose their
		// escape characters.
		result = result.replace("\\","");
		// String.split drops trailing empty pieces. For example, "```json\n{...}\n```" splits into
		// ["", "json\n{...}\n"]: length 2 with a blank first piece, so the second piece is kept
		// and the leading json word is removed at the end.
		String[] split = result.split("```");
		if (split.length == 1) {
			if (needBr) {
				return result.replaceAll("\n", "</br>");
			}
			return result;
		}
		if (split.length == 2) {
			result = HRStringUtils.isBlank(split[0]) ? split[1] :split[0] ;
		}
		// A fence with text on both sides gives three pieces, and the middle one is the fenced
		// body. Four or more pieces keep the whole cleaned text.
		if (split.length == 3) {
			result = split[1];
		}
		if (needBr) {
			return result.replaceAll("\n", "</br>");
		}
		// Only the first occurrence of json is removed, and surrounding newlines are kept.
		return result.replaceFirst("json", "");
	}

	/**
	 * Returns 0 when no gai_prompt row has this number. If several rows match, the first one
	 * returned is used.
	 */
	public static long getPromptIdByModelNumber(String modelNumber) {
		DynamicObject[] prompts = PROMPT_HELPER
				.query("id", new QFilter[] { new QFilter("number", "=", modelNumber) });
		if (null == prompts || prompts.length == 0) {
			return 0;
		}
		return prompts[0].getLong("id");
	}

	/**
	 * Two-step lookup: the tsm_param entry dicNumber gives a prompt number, which is then resolved
	 * to an id. The result is 0 if either step finds nothing.
	 */
	public static long getPromptId(String dicNumber) {
		String promptNumber = CommonUtils.getValueByConfigNum(dicNumber);
		if(HRStringUtils.isBlank(promptNumber)) {
			return 0;
		}
		DynamicObject[] prompts = PROMPT_HELPER
				.query("id", new QFilter[] { new QFilter("number", "=", promptNumber) });
		if (null == prompts || prompts.length == 0) {
			return 0;
		}
		return prompts[0].getLong("id");
	}

	/**
	 * Same two-step lookup as getPromptId, but reads the prompt_tag field, and returns null
	 * instead of 0 when nothing is found.
	 */
	public static String getPrompt(String dicNumber) {
		String promptNumber = CommonUtils.getValueByConfigNum(dicNumber);
		if(HRStringUtils.isBlank(promptNumber)) {
			return null;
		}
		DynamicObject[] prompts = PROMPT_HELPER
				.query("prompt_tag", new QFilter[] { new QFilter("number", "=", promptNumber) });
		if (null == prompts || prompts.length == 0) {
			return null;
		}
		return prompts[0].getString("prompt_tag");
	}

	public static <T> T callGptParse(Long promptId, String inputText, Map<String, String> inParam, Class<T> clazz) {
		LOG.info("callGptParse start,promptId:{}", promptId);
		long startMis = System.currentTimeMillis();
		T result = null;
		try {
			long baseStartMis = System.currentTimeMillis();
			// Up to three calls in total, retrying only while the result is blank. The delete code
			// string is not blank, so it ends the retries and then goes on to parsing.
			String gptResultStr = CommonUtils.callWithRetry(
					() -> dealSyncGPTResult(promptId, inputText, inParam),
					r -> !HRStringUtils.isBlank(r),
					3
			);
			long baseEndMis = System.currentTimeMillis();
			LOG.info("callGptParse base use time:{}", baseEndMis - baseStartMis);
			gptResultStr = CommonUtils.extractJsonFromMarkdown(gptResultStr);
			// For String targets the extracted text is returned as is. Any other class is bound
			// from the text with fastjson.
			if (clazz == String.class) {
				result = clazz.cast(gptResultStr);
			} else {
				result = JSON.parseObject(
						gptResultStr,
						clazz
				);
			}

		}catch (Exception exception){
			LOG.warn("callGptParse dealSyncGPTResult has Error:", exception);
		}
		long endMis = System.currentTimeMillis();
		LOG.info("callGptParse total use time:{}", endMis - startMis);
		return result;
	}

}
