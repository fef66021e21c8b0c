package com.torrotix.commons.web.util;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Servlet requests for the util tests: each method answers the value given for its name, and
 * the session keeps its attributes in the given map.
 */
class Requests {

    /**
     * Answers alternate a method name and its value, so an odd count throws at answers[i + 1].
     * Request methods are matched by name alone, their arguments ignored, and any name not given
     * answers null.
     */
    static HttpServletRequest request(Map<String, Object> attributes, Object... answers) {
        Map<Object, Object> values = new HashMap<Object, Object>();
        for (int i = 0; i < answers.length; i += 2) {
            values.put(answers[i], answers[i + 1]);
        }
        // Every getSession call returns this one session. Its setAttribute writes into the
        // caller's map, and every other session method reads the map with its first argument, as
        // getAttribute does.
        values.put("getSession", Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class<?>[] {HttpSession.class}, (proxy, method, args) -> method.getName().equals("setAttribute")
                ? attributes.put((String) args[0], args[1]) : attributes.get(args[0])));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> values.get(method.getName()));
    }
}
