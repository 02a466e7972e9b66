/*
 * A random UUID as 32 hex characters, with its hyphens removed.
 */
package kd.tdc.tsm.business.infra.util;

import java.util.UUID;

public class UniqueIdUtil {

    public static String generateGlobalUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
