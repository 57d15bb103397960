/*
 * Stand-in for the platform's ResManager: the platform looks the text up by resource id and
 * project in its language packs; this stand-in has none and gives back the text it is given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
