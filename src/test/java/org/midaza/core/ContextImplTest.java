/*
 * Checks, through a root context built over an in-memory console, that component creation reports
 * each failure as a LogErrorException whose message is also printed once to the console. It also
 * checks that a context's own properties reach a new component before the component's own list.
 * Recorder keeps every setProperty call in a static list, so a test must clear it before use, and
 * Broken fails in its constructor.
 */
package org.midaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LogErrorException;

//  Factory and context error paths, and the order of context and component properties
public class ContextImplTest {

    /**
     * Records each property as name=value; a property named fail returns a non-empty message,
     * which the context reports as an error, while an empty string means the value was accepted.
     */
    public static class Recorder implements Component {
        /**
         * Static, so entries survive between tests; contextPropertiesComeFirst clears it before
         * creating its component.
         */
        static List<String> calls = new ArrayList<String>();

        public String setProperty(String name, String value) {
            calls.add(name + "=" + value);
            return "fail".equals(name) ? "no " + value : "";
        }
    }

    public static class Broken implements Component {
        public Broken() {
            // Always throws, so creation takes the error path; the expected message then ends with
            // this exception's toString.
            throw new IllegalStateException("broken");
        }

        public String setProperty(String name, String value) {
            return "";
        }
    }

    private LogImpl log = new LogImpl();
    private ByteArrayOutputStream console = new ByteArrayOutputStream();

    /**
     * Each call builds a fresh root context with empty properties and a log writing to the console
     * buffer, then a child context holding the given name=value properties.
     */
    private Context context(String... properties) {
        log.setConsoleOutput(new PrintStream(console, true));
        RootContextImpl root = new RootContextImpl(new Properties(), getClass().getClassLoader());
        root.init(log, null);
        return root.createContext(Arrays.asList(properties));
    }

    private void assertError(String message, Context context, String... properties) {
        try {
            context.createComponent(Arrays.asList(properties), Component.class);
            fail("no error for " + Arrays.asList(properties));
        } catch (LogErrorException e) {
            assertEquals(message, e.getMessage());
            // The same message must have reached the console exactly once; the reset gives the
            // next case an empty buffer.
            assertEquals(message + System.lineSeparator(), console.toString());
            console.reset();
        }
    }

    @Test
    public void contextPropertiesComeFirst() {
        Recorder.calls.clear();
        Component c = context("a=1", "b=2").createComponent(
                Arrays.asList("b=3", "type=" + Recorder.class.getName()), Component.class);
        assertEquals(Recorder.class, c.getClass());
        // The context's a=1 and b=2 are set first, then the component's b=3, so the later b wins;
        // type= itself is never passed to setProperty.
        assertEquals(Arrays.asList("a=1", "b=2", "b=3"), Recorder.calls);
    }

    @Test
    public void reportsErrors() {
        Context ctx = context();
        assertError("Class not found: no.Such", ctx, "type=no.Such");
        assertError("Type java.lang.String is not a org.midaza.Component", ctx, "type=java.lang.String");
        assertError("Error creating " + Broken.class.getName() + ": java.lang.IllegalStateException: broken",
                ctx, "type=" + Broken.class.getName());
        assertError("No type specified for component [a=1]", ctx, "a=1");
        // The syntax error wins over the unknown class x, so each entry is checked before the type
        // is loaded.
        assertError("Incorrect syntax for property novalue", ctx, "type=x", "novalue");
        assertError("Error setting property fail of " + Recorder.class.getName() + ": no 1",
                ctx, "type=" + Recorder.class.getName(), "fail=1");
    }
}
