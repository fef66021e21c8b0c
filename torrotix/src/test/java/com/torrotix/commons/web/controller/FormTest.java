/*
 * Tests the static request-reading helpers of Form against a fake HttpServletRequest built by a
 * dynamic proxy from name/value pairs. A shared FormErrors collects the field errors that the
 * email and password checks record, and the expected map shows the messages per field. The last
 * test checks that Form.getClass loads a named class without running its static initializer.
 */
package com.torrotix.commons.web.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.web.util.FormErrors;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class FormTest {

    /** A request holding the given name/value pairs; a name given twice has two values. */
    private static HttpServletRequest request(String... pairs) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (int i = 0; i < pairs.length; i += 2) {
            // A repeated name appends to its existing array, so "ids" given three times yields
            // three values in order.
            String[] old = params.getOrDefault(pairs[i], new String[0]);
            String[] values = Arrays.copyOf(old, old.length + 1);
            values[old.length] = pairs[i + 1];
            params.put(pairs[i], values);
        }
        // Every call on the proxy looks up its first argument as a parameter name.
        // getParameterValues returns the whole array, and every other method returns the first
        // value or null. So Form may only use one-argument parameter lookups on it.
        return (HttpServletRequest) Proxy.newProxyInstance(FormTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                String[] values = params.get(args[0]);
                if (method.getName().equals("getParameterValues")) {
                    return values;
                }
                return values == null ? null : values[0];
            });
    }

    @Test
    public void typedGettersTrimAndIgnoreBadValues() {
        HttpServletRequest r = request("n", " 12 ", "bad", "x1", "blank", "  ", "d", "2.5",
            "ids", "3", "ids", "no", "ids", "5", "yes", "YES", "one", "1", "t", "True", "lines", "a\r\n \n b\rc");
        // " 12 " is trimmed before parsing, for Integer and Long alike.
        assertEquals(Integer.valueOf(12), Form.getInteger(r, "n"));
        assertEquals(Long.valueOf(12), Form.getLong(r, "n"));
        // "x1" cannot be parsed, so the result is null rather than an exception.
        assertNull(Form.getInteger(r, "bad"));
        // A value of only spaces counts as absent, both as a string and as a click.
        assertNull(Form.getString(r, "blank"));
        assertFalse(Form.isClicked(r, "blank"));
        assertEquals(Double.valueOf(2.5), Form.getDouble(r, "d"));
        // "no" is skipped, and the parseable ids keep their order.
        assertArrayEquals(new Long[] {3L, 5L}, Form.getIds(r, "ids"));
        // "YES", "1" and "True" all count as true, so matching ignores case. An unparsable value
        // ("x1") and a missing parameter count as false.
        assertTrue(Form.getBoolean(r, "yes") && Form.getBoolean(r, "one") && Form.getBoolean(r, "t"));
        assertFalse(Form.getBoolean(r, "bad") || Form.getBoolean(r, "missing"));
        // Lines split at \r\n, \n or a lone \r. Each line is trimmed and a blank line is dropped,
        // so "a", " ", " b", "c" become a, b, c.
        assertArrayEquals(new String[] {"a", "b", "c"}, Form.getStringArray(r, "lines"));
        assertNull(Form.getStringArray(r, "missing"));
    }

    @Test
    public void emailAndPasswordChecksRecordFieldErrors() {
        // One FormErrors instance collects the errors of all the calls that follow.
        FormErrors errors = new FormErrors();
        assertEquals("a@b.com", Form.getEmail(request("e", " a@b.com "), "e", errors));
        // The email value is trimmed, and a missing parameter yields null.
        assertNull(Form.getEmail(request(), "e", errors));
        assertEquals("a@b", Form.getEmail(request("e", "a@b"), "e", errors));

        // "****" stands for the unchanged stored value, so the old value comes back. A new value
        // is returned only when the confirmation field equals it.
        assertNull(Form.getPasswordAndConfirm(request(), errors, "p", "c", "old"));
        assertEquals("old", Form.getPasswordAndConfirm(request("p", "****"), errors, "p", "c", "old"));
        assertEquals("new", Form.getPasswordAndConfirm(request("p", "new", "c", "new"), errors, "p", "c", "old"));
        assertNull(Form.getPasswordAndConfirm(request("p", "new"), errors, "p", "c", "old"));
        assertNull(Form.getPasswordAndConfirm(request("p", "new", "c", "other"), errors, "p", "c", "old"));
        // The expected p errors cover a missing confirmation and then a mismatching one, in the
        // order of the calls at 259 and 260.
        assertEquals("{e=[Invalid email address], p=[Please confirm the new password, "
            + "Password and Confirmation did not match]}", errors.getFieldErrors().toString());

        errors = new FormErrors();
        // A fresh FormErrors keeps the secure-value errors apart from the password ones above.
        assertNull(Form.getSecureValueAndConfirm(request(), errors, "s", "c", "old"));
        assertEquals("old", Form.getSecureValueAndConfirm(request("s", "****"), errors, "s", "c", "old"));
        assertEquals("{s=[Value is required]}", errors.getFieldErrors().toString());
    }

    static boolean initialized;

    static class Initializing {
        static {
            initialized = true;
        }
    }

    @Test
    public void getClassLoadsTheNamedClassWithoutInitializingIt() throws Exception {
        // The class literal Initializing.class does not initialize the class either, so
        // initialized still being false shows that Form.getClass loaded the class without
        // initializing it.
        assertEquals(Initializing.class, Form.getClass(request("c", Initializing.class.getName()), "c"));
        assertFalse(initialized);
        // With no parameter, the result is null rather than a failed lookup.
        assertNull(Form.getClass(request(), "c"));
    }
}
