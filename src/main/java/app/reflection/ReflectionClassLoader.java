package app.reflection;

import java.lang.reflect.Constructor;

/**
 * Loads classes of optional SDKs by name. A class that is not there surfaces as an unchecked
 * exception, so callers decide in one catch whether the SDK is present.
 */
public final class ReflectionClassLoader {
    private ReflectionClassLoader() {
    }

    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className, true, ReflectionClassLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class not found: " + className, e);
        }
    }

    public static Class<?> findNestedClass(Class<?> outer, String simpleName) {
        for (Class<?> nested : outer.getDeclaredClasses()) {
            if (nested.getSimpleName().equals(simpleName)) {
                return nested;
            }
        }
        throw new IllegalStateException(outer.getName() + " has no nested class " + simpleName);
    }

    public static Constructor<?> findConstructor(String className, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        return loadClass(className).getDeclaredConstructor(parameterTypes);
    }
}
