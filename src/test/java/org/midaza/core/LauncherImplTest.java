/*
 * Calls two private static helpers of LauncherImpl by reflection, to check how module file names
 * become keys and how version strings compare.
 */
package org.midaza.core;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

//  the module version and key rules that module.requires and module.conflict rest on
public class LauncherImplTest {

    /**
     * Finds a static method with one String parameter per argument and opens it with
     * setAccessible; invoke gets null as its target because the method is static.
     */
    private Object call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = LauncherImpl.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, (Object[])args);
    }

    @Test
    public void comparesVersionsByNumberAndLength() throws Exception {
        // Parts compare as numbers, so 1.10 > 1.9 and 2 < 10; with equal leading parts the longer
        // version is greater, so 1.2.0 > 1.2, and only the sign of the result is checked.
        String[][] cases = { { "1.10", "1.9", "1" }, { "2", "10", "-1" }, { "1.2.0", "1.2", "1" },
                             { "1.2", "1.2", "0" } };
        for (String[] c : cases)
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]),
                    Integer.signum((Integer)call("compareVersion", c[0], c[1])));
    }

    @Test
    public void keysModulesByName() throws Exception {
        // Lib(x)-1.0.jar gives the lower-cased lib()-* and old#-2.0.zip gives old$-*; a name
        // without a dash or with a non-numeric version such as 1.x gives null.
        String[][] cases = { { "Lib(x)-1.0.jar", "lib()-*" }, { "old#-2.0.zip", "old$-*" },
                             { "midaza-1.0.jar", "midaza-*" }, { "plain.jar", null }, { "a-1.x.jar", null } };
        for (String[] c : cases)
            assertEquals(c[0], c[1], call("getModuleKey", c[0]));
    }
}
