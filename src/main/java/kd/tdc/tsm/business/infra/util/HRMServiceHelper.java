/*
 * Passes a call to another cloud's or app's service straight to DispatchServiceHelper and returns
 * its result unchanged.
 */
package kd.tdc.tsm.business.infra.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    /**
     * 调用其他云/应用的微服务
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }
}
