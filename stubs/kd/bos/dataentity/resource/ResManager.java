// Stand-in for the host platform's ResManager: the stand-in has one language, so a text is returned as it is given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return text;
    }
}
