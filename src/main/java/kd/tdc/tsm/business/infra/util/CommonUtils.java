/*
 * Static helpers for the module: one normalizes model-written lists into numbered lines, and a
 * generic retry loop repeats a call until a predicate accepts its result. It also extracts JSON
 * from markdown, reads and upserts key/value entries in the tsm_param entity, and computes ages
 * from birth dates. getMatchLevel maps a percentage score to the four level codes declared at the
 * top, and the remaining helpers resolve relative image paths into full URLs.
 */
package kd.tdc.tsm.business.infra.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class CommonUtils {

    private static final Log LOG = LogFactory.getLog(CommonUtils.class);

    /**
     * Match level codes returned by getMatchLevel, stored as strings from best ("3") to worst
     * ("0").
     */
    public static final String FULLY_MATCHED = "3";
    public static final String MATCHED = "2";
    public static final String NOT_MATCHED = "1";
    public static final String COMPLETELY_UNMATCHED = "0";

    public static String splitNumberedItems(String text) {
        if (text == null || text.trim().isEmpty()) return "";

        StringBuilder tmp = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Full-width digits are turned into ASCII first, so '３' becomes '3' and the digit
            // patterns below also match full-width input.
            if (c >= '０' && c <= '９') {
                tmp.append((char) (c - '０' + '0'));
            } else {
                tmp.append(c);
            }
        }
        text = tmp.toString().trim();

        List<String> items = new ArrayList<>();

        // 1. 如果是 ["xx", "xx"] 格式
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1).trim();
            // Splits on a quote, a comma and then a quote, and strips the outer quotes. For
            // example, ["a", "b"] yields a and b.
            String[] parts = text.split("\"\\s*,\\s*\"");
            for (String part : parts) {
                items.add(part.replaceAll("^\"|\"$", "").trim());
            }
        } else {
            // 2. 如果是 1. 2. 或 (1) 括号+数字开头，小数（如 3.5）不算编号
            Pattern pattern = Pattern.compile("(?:\\(|（)?([0-9]{1,3})(?:[\\.|．|、\\)|）])(?![0-9])\\s*(.*?)(?=(?:\\(|（)?[0-9]{1,3}(?:[\\.|．|、\\)|）])(?![0-9])|$)", Pattern.DOTALL);
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                items.add(m.group(2).trim());
            }

            // 3. 如果也没有识别到数字，就用分号/中文分号分开
            if (items.isEmpty()) {
                String[] parts = text.split("[；;]");
                for (String part : parts) {
                    String s = part.trim();
                    if (!s.isEmpty()) {
                        items.add(s);
                    }
                }
            }
        }

        // 4. 组装输出
        StringBuilder sb = new StringBuilder();
        // Items are renumbered from 1 whatever their original numbers were. For example, "x；y"
        // becomes "1. x;\n2. y;", and the final trim removes the last newline.
        for (int i = 0; i < items.size(); i++) {
            sb.append(i + 1).append(". ").append(items.get(i));
            // 自动加分号，如果已经结尾没加过的话
            if (!items.get(i).endsWith("；") && !items.get(i).endsWith(";")) {
                sb.append(";");
            }
            sb.append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * 通用重试工具方法
     *
     * @param supplier  需要重试的逻辑（返回 R）
     * @param validator 可选，判断返回值是否有效；为 null 则不校验
     * @param maxRetry  最大重试次数
     * @param <R>       返回值类型
     * @return 首个符合条件的结果，或最后一次结果
     */
    public static <R> R callWithRetry(Supplier<R> supplier, Predicate<R> validator, int maxRetry) {
        R result = null;
        // maxRetry is the total number of attempts. With zero or fewer attempts the supplier is
        // never called and null is returned.
        for (int i = 0; i < maxRetry; i++) {
            try {
                result = supplier.get();
                if (validator == null || validator.test(result)) {
                    return result; // 校验通过或未提供校验器，直接返回
                }
                LOG.warn("Call returned invalid result, retrying... attempt {}/{}", i + 1, maxRetry);
            } catch (Exception e) {
                LOG.warn("Call threw exception, retrying... attempt {}/{}", i + 1, maxRetry, e);
            }
        }
        // If the last attempt threw, the value from the most recent attempt that returned normally
        // is returned, or null if none did.
        return result; // 最后返回最后一次结果（可能为 null 或无效）
    }

    /**
     * 从 Markdown 中提取 JSON 内容
     *
     * @param markdown 包含 ```json ... ``` 块的 Markdown 文本
     * @return 提取的 JSON 字符串（不带反引号），未找到则返回原文（去除首尾空格）
     */
    public static String extractJsonFromMarkdown(String markdown) {
        if (markdown == null || markdown.trim().isEmpty()) {
            return null;
        }

        // 匹配 ```json ... ``` 块（支持多行、不区分大小写）
        Pattern pattern = Pattern.compile("```json\\s*(.*?)```", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(markdown);

        if (matcher.find()) {
            return matcher.group(1).trim();
        }

        // 没有找到 json 块时返回原文（去除首尾空格）
        return markdown.trim();
    }

    public static String getValueByConfigNum(String configNum) {
        HRBaseServiceHelper paramHelper = new HRBaseServiceHelper("tsm_param");
        DynamicObject[] paramDys = paramHelper.query("value", new QFilter[]{new QFilter("number", "=", configNum)});
        // Returns "" rather than null when no entry exists, and uses the first row if several
        // share the number.
        return paramDys != null && paramDys.length > 0 ? paramDys[0].getString("value") : "";
    }

    public static  void updateParamConfig(String property,String propertyValue){
        HRBaseServiceHelper paramHelper = new HRBaseServiceHelper("tsm_param");
        // Upsert: an existing row is updated in place, otherwise a new one is created. In both
        // cases name is set to the same text as number.
        DynamicObject config = paramHelper.queryOne("name,number,value", new QFilter("number", "=", property));
        if(null == config) {
            config = paramHelper.generateEmptyDynamicObject();
        }
        config.set("number",property);
        config.set("name",property);
        config.set("value",propertyValue);
        paramHelper.save(new DynamicObject[]{config});
    }

    /**
     * 根据出生日期计算年龄（使用 Java 8 日期 API）
     *
     * @param birthDate 出生日期（必须在当前日期之前或等于当前日期）
     * @return 年龄（整数）
     * @throws IllegalArgumentException 如果 birthDate 为 null 或晚于当前日期
     */
    public static int calculateAge(Date birthDate) {
        if (birthDate == null) {
            throw new IllegalArgumentException("出生日期不能为空！");
        }

        // 将 Date 转换为 LocalDate
        LocalDate birthLocalDate = birthDate.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        LocalDate currentDate = LocalDate.now();

        if (birthLocalDate.isAfter(currentDate)) {
            throw new IllegalArgumentException("出生日期不能在当前日期之后！");
        }

        // 使用 Period 计算年龄差
        return Period.between(birthLocalDate, currentDate).getYears();
    }

    /**
     * 根据匹配度生成匹配标签
     *
     * @param matchRate 匹配度（0~100）
     * @return 匹配标签
     */
    public static String getMatchLevel(BigDecimal matchRate) {
        //日志追踪
        LOG.info("getMatchLevel:matchRate={}",matchRate);
        if (matchRate == null) {
            LOG.warn("getMatchLabel:匹配度不能为空！");
            return "";
        }

        // 校验合法范围
        if (matchRate.compareTo(BigDecimal.ZERO) < 0 || matchRate.compareTo(BigDecimal.valueOf(100)) > 0) {
            LOG.warn("getMatchLabel: 匹配度必须在 0~100 之间！");
            return "";
        }

        // Bands are inclusive at their lower bound: 80 to 100 gives "3", 60 to below 80 gives "2",
        // 40 to below 60 gives "1", and the rest gives "0". For example, 79.99 gives "2".
        if (matchRate.compareTo(BigDecimal.valueOf(80)) >= 0) {
            return FULLY_MATCHED;  //"完全匹配"
        } else if (matchRate.compareTo(BigDecimal.valueOf(60)) >= 0) {
            return MATCHED;  // "匹配"
        } else if (matchRate.compareTo(BigDecimal.valueOf(40)) >= 0) {
            return NOT_MATCHED;    //"不匹配"
        } else {
            return COMPLETELY_UNMATCHED;   //"完全不匹配"
        }
    }

    public static String getImageFullUrl(String url){
        // Empty values and values already starting with http (in any case, so https too) are
        // returned unchanged. Anything else is trimmed and resolved through UrlService.
        return !HRStringUtils.isEmpty(url) && !isFullUrl(url)?UrlService.getImageFullUrl(url.trim()):url;
    }
    private static boolean isFullUrl(String url) {
        return startsWithIgnoreCase(url,"http");
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        // Locale.ROOT keeps case mapping independent of the server locale, such as Turkish dotted
        // and dotless i.
        return str.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }


}
