/*
 * Stand-in for the OCR engine's state (dalravex.exocrengine.EngineInfo): whether the engine is
 * initialised, and why not. Only init() makes it ready; the licence stand-in never calls it.
 */
package dalravex.exocrengine;

public class EngineInfo {

    private static boolean initialized;

    /**
     * Loads the engine. The refusing licence never gets here; tests call it to start behind it.
     */
    public static void init() {
        initialized = true;
    }

    public static void release() {
        initialized = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isReady() {
        return initialized;
    }

    public static String getInitError() {
        return initialized ? "" : "识别核心未获授权，未能初始化";
    }

    /**
     * This engine is no trial build, so it has no expiry date to show.
     */
    public static String getTrialDate() {
        return "";
    }
}
