/*
 * Tests ReflectionUtils helpers: a proxy built from toInvocationHandler forwards calls to its
 * target and rethrows the target's own checked exception, and a null target gives a null proxy.
 * containsWithDebugSuffix matches "x:dev" for "x" on a userdebug build but not on a user build.
 * resolveMethod finds a declared method again through a class loader.
 */
package reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReflectionUtilsTest {

    public interface Greeter {
        String greet(String name) throws IOException;
    }

    static class Target implements Greeter {
        /**
         * One shared instance, so assertSame can prove the proxy throws this very exception rather
         * than a wrapper around it.
         */
        static final IOException NO_NAME = new IOException("no name");

        @Override
        public String greet(String name) throws IOException {
            if (name == null) {
                throw NO_NAME;
            }
            return "hello " + name;
        }
    }

    @Test
    public void proxyForwardsToTargetAndRethrowsItsException() throws Exception {
        Greeter proxy = (Greeter) ReflectionUtils.newProxy(Greeter.class, ReflectionUtils.toInvocationHandler(new Target()));
        assertEquals("hello ada", proxy.greet("ada"));
        assertSame(Target.NO_NAME, assertThrows(IOException.class, () -> proxy.greet(null)));
        // With a null target, newProxy returns null rather than a proxy.
        assertNull(ReflectionUtils.newProxy(Greeter.class, ReflectionUtils.toInvocationHandler(null)));
    }

    @Test
    public void debugSuffixMatchesOnlyOnDebugBuilds() {
        List<String> names = Collections.singletonList("x:dev");
        // ShadowBuild.setType sets Build.TYPE, the build type that the suffix check depends on.
        ShadowBuild.setType("userdebug");
        assertTrue(ReflectionUtils.containsWithDebugSuffix(names, "x"));
        ShadowBuild.setType("user");
        assertFalse(ReflectionUtils.containsWithDebugSuffix(names, "x"));
    }

    @Test
    public void resolveMethodFindsDeclaredMethodThroughLoader() throws Exception {
        Method greet = Target.class.getDeclaredMethod("greet", String.class);
        // Method.equals compares the declaring class, name, parameter types and return type, so an
        // equal result is the same method, found through the loader.
        assertEquals(greet, ReflectionUtils.resolveMethod(greet, Target.class.getClassLoader()));
    }
}
