/*
 * Serves a dynamic proxy by reloading the declaring class of each called method through
 * ProxyTarget's class loader. It then finds the method with the same name and parameter types
 * there and invokes it on the held ProxyTarget.
 */
package app.bridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ProxyHandler implements InvocationHandler {

    public final ProxyTarget target;

    public ProxyHandler(ProxyTarget target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ProxyTarget proxyTarget = this.target;
        ClassLoader classLoader = ProxyTarget.class.getClassLoader();
        try {
            String className = method.getDeclaringClass().getName();
            Class<?> actualSubjectClass = Class.forName(className, true, classLoader);
            Class[] parameterTypes = method.getParameterTypes();
            // getDeclaredMethod sees only methods declared on that class itself, not inherited
            // ones; if target is not an instance of it, invoke throws IllegalArgumentException,
            // which passes through unwrapped.
            Method actualMethod = actualSubjectClass.getDeclaredMethod(method.getName(), parameterTypes);
            return actualMethod.invoke(proxyTarget, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target method's own exception so callers see it as if it had been
            // thrown directly.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
