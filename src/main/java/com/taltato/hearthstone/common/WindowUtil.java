/*
 * Reflectively looks up a platform window manager, asks it for the name of its pop-up window, and
 * packs a status code, a message and the current time into a WindowMessage.
 */
package com.taltato.hearthstone.common;

public final class WindowUtil {

    public static final WindowUtil INSTANCE = new WindowUtil();

    private WindowUtil() {
    }

    public final WindowMessage getWindowInfo() {
        ReflectUtils.MethodHandle getInstanceMethod = ReflectUtils.forName("android.view.NtWindowManager").getMethod("getInstance");
        Object windowManager = getInstanceMethod.invoke(null);
        boolean isFailed = true;
        Object windowName = null;
        if (windowManager != null) {
            ReflectUtils.MethodHandle getPopUpViewWindowNameMethod = ReflectUtils.forName("android.view.NtWindowManager").getMethod("getPopUpViewWindowName");
            // Failure is judged by whether the name getter could be resolved, not by what it
            // returns, so a resolved getter that yields a non-String still counts as success with
            // an empty message.
            isFailed = getPopUpViewWindowNameMethod.method() == null;
            windowName = getPopUpViewWindowNameMethod.invoke(windowManager);
        }
        // 272 marks success and 288 marks failure; a null window manager leaves the failure flag
        // set, so it also yields 288 and the message NoMethod.
        int windowCode = 272;
        if (isFailed) {
            windowCode = 288;
        }
        String message;
        if (windowCode == 288) {
            AppLogger.INSTANCE.debugTagged("WindowUtil", "obtainWindowMessage, error:NoMethod");
            message = "NoMethod";
        } else {
            message = (windowName instanceof String) ? (String) windowName : "";
        }
        return new WindowMessage(windowCode, message, System.currentTimeMillis());
    }
}
