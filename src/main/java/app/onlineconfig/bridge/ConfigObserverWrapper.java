/*
 * Builds a ConfigObserver through reflection and hands it a dynamic proxy of its nested
 * ConfigUpdater interface, so updates reach a plain Java listener. The constructor must finish
 * before register is called, since register invokes the stored observer instance.
 */
package app.onlineconfig.bridge;

import app.reflection.ReflectionClassLoader;
import app.reflection.ReflectionInvoker;

import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONArray;

/**
 * 通过反射包装 ConfigObserver，用动态代理接收配置更新
 */
public class ConfigObserverWrapper {
    private Object observer;
    private Class<?> observerClass;
    
    public interface ConfigUpdateListener {
        void onConfigUpdated(JSONArray config);
    }
    
    public ConfigObserverWrapper(Context context, Handler handler, ConfigUpdateListener listener, String componentId) {
        try {
            observerClass = ReflectionClassLoader.loadClass("com.taltato.onlineconfig.ConfigObserver");
            // The updater type is nested in the observer class, so it can only be resolved after
            // that class has loaded.
            Class<?> updaterInterface = ReflectionClassLoader.findNestedClass(observerClass, "ConfigUpdater");
            Constructor<?> constructor = observerClass.getConstructor(Context.class, Handler.class, updaterInterface, String.class);
            constructor.setAccessible(true);
            
            // Only updateConfig calls are forwarded, with their first argument cast to JSONArray;
            // every call, forwarded or not, returns null.
            InvocationHandler invocationHandler = (proxy, method, args) -> {
                if ("updateConfig".equals(method.getName())) {
                    listener.onConfigUpdated((JSONArray) args[0]);
                }
                return null;
            };
            
            // The proxy uses the updater interface's own class loader, so the observer constructor
            // accepts it as that type.
            Object updaterProxy = Proxy.newProxyInstance(
                updaterInterface.getClassLoader(),
                new Class<?>[]{updaterInterface},
                invocationHandler
            );
            
            observer = constructor.newInstance(context, handler, updaterProxy, componentId);
        } catch (RuntimeException e) {
            // Each catch clause rethrows an unchecked RuntimeException holding just the original
            // exception's toString text.
            throw new RuntimeException(e.toString());
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e.toString());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
    
    public void register() {
        Method method = ReflectionInvoker.findMethod(observerClass, "register");
        ReflectionInvoker.invoke(method, observer);
    }
}
