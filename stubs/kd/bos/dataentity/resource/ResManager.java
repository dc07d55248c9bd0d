package kd.bos.dataentity.resource;

/**
 * Stand-in of the host platform's text resources: the text given in the code, in the one language
 * in use, with {0}, {1}, ... filled from the arguments.
 */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        String filled = text;
        for (int i = 0; args != null && i < args.length; i++) {
            filled = filled.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return filled;
    }
}
