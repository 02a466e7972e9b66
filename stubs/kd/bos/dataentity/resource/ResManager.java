/*
 * Stand-in for the host platform's ResManager: no language packs here, so the text given is the text loaded.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
