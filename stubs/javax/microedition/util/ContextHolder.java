/*
 * Stand-in for J2ME-Loader's ContextHolder, which no registry serves. Only the member the game
 * calls is here: a classpath resource by absolute name, or null when it is missing.
 */
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {
    private ContextHolder() {
    }

    /** The class handed in is not used: String.class finds no classpath resource on Java 9+. */
    public static InputStream getResourceAsStream(Class cls, String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(path);
        return in != null ? in : ContextHolder.class.getResourceAsStream("/" + path);
    }
}
