/* Stand-in for the platform's resource manager (kd.bos.dataentity.resource): no translations, the default text. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String defaultText, String resourceId, String projectName, Object... args) {
        return defaultText;
    }
}
