/*
 * Static reflection helpers. newProxy builds an interface proxy whose calls toInvocationHandler
 * forwards to a target object, re-resolving each method in the target's class loader.
 * containsWithDebugSuffix also accepts a ":dev" form of a value on eng and userdebug builds.
 */
package reflection;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Utility class for reflection-related operations.
 */
public abstract class ReflectionUtils {
  /**
   * A null handler gives null, so a null from toInvocationHandler carries straight through. As
   * with Proxy, type must be an interface.
   */
  public static Object newProxy(Class<?> type, InvocationHandler handler) {
    if (handler == null) {
      return null;
    }
    return type.cast(
        Proxy.newProxyInstance(
            ReflectionUtils.class.getClassLoader(),
            new Class<?>[] {type},
            handler));
  }

  /**
   * For example, with "feature" missing, "feature:dev" still matches, but only on eng or userdebug
   * builds.
   */
  public static boolean containsWithDebugSuffix(
      Collection<?> collection, String value) {
    return
        collection.contains(value) ||
        isDebugBuild() && collection.contains(value + ":dev");
  }

  /**
   * Loads the declaring class by name in the given loader and looks up a method declared there
   * with the same name and parameter classes. Inherited methods are not found, and parameter
   * classes that differ in that loader cause NoSuchMethodException.
   */
  public static Method resolveMethod(Method method, ClassLoader loader)
      throws ClassNotFoundException, NoSuchMethodException {
    Class<?> cls =
        Class.forName(method.getDeclaringClass().getName(), true, loader);
    Class<?>[] paramTypes = method.getParameterTypes();
    return cls.getDeclaredMethod(method.getName(), paramTypes);
  }

  /**
   * A null target gives null, which newProxy passes through as a null proxy.
   */
  public static InvocationHandler toInvocationHandler(Object o) {
    if (o == null) {
      return null;
    }
    return new ReflectiveHandler(o);
  }

  private static boolean isDebugBuild() {
    String buildType = Build.TYPE;
    return "eng".equals(buildType) || "userdebug".equals(buildType);
  }

  private static class ReflectiveHandler implements InvocationHandler {
    private final Object target;

    public ReflectiveHandler(Object target) {
      this.target = target;
    }

    /**
     * Resolves the method on every call, with no caching. Exceptions thrown by the target are
     * unwrapped so callers see the original, while other reflection failures are wrapped in a
     * RuntimeException.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable {
      ClassLoader loader = target.getClass().getClassLoader();
      try {
        return resolveMethod(method, loader).invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("Reflection failed for method " + method, e);
      }
    }
  }
}
