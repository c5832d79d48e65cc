/*
 * Creates a ConfigGrabber by class name through reflection and calls its grabConfig to obtain
 * configuration as a JSONArray; the instance is built once in the constructor and reused for every
 * call.
 */
package app.onlineconfig.bridge;

import app.reflection.ReflectionClassLoader;
import app.reflection.ReflectionInvoker;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONArray;

/**
 * 通过反射包装 ConfigGrabber
 */
public class ConfigGrabberWrapper {
    private Object grabber;
    
    public ConfigGrabberWrapper(Context context, String componentId) {
        try {
            Constructor<?> constructor = ReflectionClassLoader.findConstructor("com.taltato.onlineconfig.ConfigGrabber", Context.class, String.class);
            constructor.setAccessible(true);
            grabber = constructor.newInstance(context, componentId);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an unchecked RuntimeException carrying only the
            // original message.
            throw new RuntimeException(e.getMessage());
        }
    }
    
    public JSONArray grabConfig() {
        Class<?> clazz = ReflectionClassLoader.loadClass("com.taltato.onlineconfig.ConfigGrabber");
        // The class and method are looked up again on each call, and grabConfig is invoked with no
        // arguments.
        Method method = ReflectionInvoker.findMethod(clazz, "grabConfig");
        return (JSONArray) ReflectionInvoker.invoke(method, grabber);
    }
}
