/*
 * Static helpers that read HTTP request parameters and turn them into trimmed strings, numbers,
 * UUIDs, dates, booleans, arrays or classes. Blank input and values that fail to parse both come
 * back as null (or false, or an empty array) instead of an exception, so callers test for null
 * rather than catching errors. The email, password and secure-value readers also record problems
 * in the caller's FormErrors and leave it to the caller to check them. The class holds no state
 * and cannot be instantiated.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.web.util.FormErrors;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

@Deprecated
public final class Form {
    /**
     * Trimming to null makes a missing, empty or whitespace-only parameter all read as null; the
     * typed readers below build on this.
     */
    public static String get(HttpServletRequest request, String param) {
        String value = request.getParameter(param);
        return StringUtils.trimToNull(value);
    }

    /**
     * Values come back untrimmed, and the result is null when the parameter is absent.
     */
    public static String[] getValues(HttpServletRequest request, String param) {
        return request.getParameterValues(param);
    }
    
    /**
     * Any non-blank value counts, since browsers send a button or checkbox parameter only when it
     * is clicked or checked.
     */
    public static boolean isClicked(HttpServletRequest request, String param) {
        return get(request, param) != null;
    }
    
    public static boolean isSelected(HttpServletRequest request, String param) {
        return get(request, param) != null;
    }
    
    public static Long getId(HttpServletRequest request, String param) {
        return getLong(request, param);
    }
    
    /**
     * Each value is parsed on its own and bad ones are dropped: ["3", "x", " 4"] gives [3],
     * because Long parsing does not trim spaces. An absent parameter gives an empty array, not
     * null.
     */
    public static Long[] getIds(HttpServletRequest request, String param) {
        String[] idstrings = request.getParameterValues(param);
        ArrayList<Long> ids = new ArrayList<>();
        if (idstrings != null) {
            for (String i : idstrings) {
                if (null != i) {
                    try {
                        ids.add(new Long(i));
                    }
                    catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }

        Long[] idsArray = new Long[ids.size()];
        ids.toArray(idsArray);

        return idsArray;
    }

    public static Integer getIndex(HttpServletRequest request, String param) {
        return getInteger(request, param);
    }

    /**
     * Out-of-range text such as "3000000000" throws NumberFormatException like non-numeric text,
     * so it also yields null.
     */
    public static Integer getInteger(HttpServletRequest request, String param) {
        Integer result = null;
        String value = get(request, param);
        if (value != null) {
            try {
                result = new Integer(value);
            }
            catch (NumberFormatException e) {
                // ignore
            }
        }
        return result;
    }

    public static Long getLong(HttpServletRequest request, String param) {
        Long result = null;
        String value = get(request, param);
        if (value != null) {
            try {
                result = new Long(value);
            }
            catch (NumberFormatException e) {
                // ignore
            }
        }
        return result;
    }
    
    /**
     * Malformed UUID text makes fromString throw IllegalArgumentException, which turns into a null
     * result.
     */
    public static UUID getUUID(HttpServletRequest request, String param) {
        UUID result = null;
        String value = get(request, param);
        if (value != null) {
            try {
                result = UUID.fromString(value);
            }
            catch (IllegalArgumentException swallow) {
                // ignore
            }
        }
        return result;
    }
    
    /**
     * Double parsing also accepts forms such as "1e3" (giving 1000.0) and "NaN".
     */
    public static Double getDouble(HttpServletRequest request, String param) {
        Double result = null;
        String value = get(request, param);
        if (value != null) {
            try {
                result = new Double(value);
            }
            catch (NumberFormatException e) {
                // ignore
            }
        }
        return result;
    }

    public static String getString(HttpServletRequest request, String param) {
        String value = request.getParameter(param);
        return StringUtils.trimToNull(value);
    }
    
    /**
     * A blank value passes validation and returns null with no error. An invalid address is still
     * returned, so callers must check errors before using it.
     */
    public static String getEmail(HttpServletRequest request, String param, FormErrors errors) {
        String value = request.getParameter(param);
        value = StringUtils.trimToNull(value);
        if (!validateEmail(value)) {
            errors.addFieldError(param, "Invalid email address");
        }
        
        return value;
    }
    
    private static boolean validateEmail(String email) {
        if (email == null || email.length() == 0) {
            return true;
        }
        else {
            Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
            Matcher m = p.matcher(email);
            return m.matches();
        }
    }
    
    /**
     * Each element is trimmed in place. Blank entries become null elements rather than being
     * removed, unlike getStringArray.
     */
    public static String[] getStringValues(HttpServletRequest request, String param) {
        String[] values = request.getParameterValues(param);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                values[i] = StringUtils.trimToNull(values[i]);
            }
        }
        return values;
    }
    
    /**
     * Names are kept in the order the request lists them, and only the first value of each
     * matching name is read. Blank values are added as nulls, and an empty prefix matches every
     * parameter.
     */
    public static String[] getStringValuesStartingWith(HttpServletRequest request, String prefix) {
        List<String> valueList = new ArrayList<String>();
        
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            if (paramName.startsWith(prefix)) {
                String paramValue = Form.getString(request, paramName);
                
                valueList.add(paramValue);
            }
        }
        
        return valueList.toArray(new String[0]);
    }

    /**
     * Splits a form parameter into its trimmed, non-blank lines.
     * 
     * @return null if a form parameter is not specified, empty String array if the
     * parameter string contains no tokens
     */
    public static String[] getStringArray(HttpServletRequest request, String param) {
        // "\r\n" is listed first in the split so a Windows line break counts as one break. For
        // example, "a\r\n\r\n  b " gives ["a", "b"].
        String[] array = null;
        String value = getString(request, param);
        if (value != null) {
            // Use a split() to create an array
            array = value.split("\r\n|\n|\r");   // Windows, Unix, Mac style
            
            // Create a new list containing the lines (if any)
            List<String> finalList = new ArrayList<String>(Arrays.asList(array));
            
            // Remove those that are only whitespace in length or contain only whitespace
            ListIterator<String> itr = finalList.listIterator();
            while (itr.hasNext()) {
                // Going through the iterator lets lines be removed or replaced while looping
                // without a ConcurrentModificationException.
                String next = itr.next().trim();
                if (next.length() == 0) {
                    // remove this one
                    itr.remove();
                }
                else {
                    itr.set(next);
                }
            }
            
            // Convert the final list back into an array for return
            array = new String[finalList.size()];
            finalList.toArray(array);
        }
        return array;
    }
    
    /**
     * True for "1", for "yes" or "true" in any case, and false for anything else, including an
     * absent parameter.
     */
    public static boolean getBoolean(HttpServletRequest request, String paramName) {
        boolean result = false;
        String value = get(request, paramName);
        if ("1".equals(value) || "yes".equalsIgnoreCase(value) || Boolean.valueOf(value)) {
            result = true;
        }

        return result;
    }

    public static Date getDate(HttpServletRequest request, String param, String datePattern) {
        Date result = null;

        // A new SimpleDateFormat is built on each call because that class is not thread-safe. A
        // null pattern uses the default locale's short date-and-time format.
        DateFormat dateFormat = null;
        if (datePattern != null) {
            dateFormat = new SimpleDateFormat(datePattern);
        } 
        else {
            dateFormat = new SimpleDateFormat();
        }

        String value = get(request, param);
        if (value != null) {
            try {
                // parse(String) is lenient by default and may stop before trailing text, so
                // out-of-range fields roll over and trailing text may be ignored instead of
                // failing.
                result = dateFormat.parse(value);
             } 
            catch (ParseException e) {
                // ignore
             }
        }

        return result;
    }
    
    /**
     * "****" stands for keep the current value. Any other input is returned as typed, so a blank
     * field gives null.
     */
    public static String getPassword(HttpServletRequest request, String param, String currentValue) {
        String value = StringUtils.trimToNull(request.getParameter(param));
        if ("****".equals(value)) {
            value = currentValue;
        }

        return value;
    }
    
    /**
     * The checks run in order: both fields blank means no change (null, no error); "****" with no
     * confirmation keeps currentValue; otherwise a missing confirmation or a mismatch records an
     * error and returns null. For example, value "abc" with a blank confirmation returns null with
     * "Please confirm the new password".
     */
    public static String getPasswordAndConfirm(HttpServletRequest request, FormErrors errors, String param, String paramConfirm, String currentValue) {
        String value = StringUtils.trimToNull(request.getParameter(param));
        String valueConfirm = StringUtils.trimToNull(request.getParameter(paramConfirm));
        
        if (value == null && valueConfirm == null) {
            return null;
        }
        
        if ("****".equals(value) && valueConfirm == null) {
            return currentValue;
        }
        
        if (valueConfirm == null) {
            errors.addFieldError(param, "Please confirm the new password");
            return null;
        }
        
        if (!valueConfirm.equals(value)) {
            errors.addFieldError(param, "Password and Confirmation did not match");
            return null;
        }
        
        return value;
    }
    
    /**
    *
    * Allows user to input a value, but another value exists.
    * The value must be entered twice.
    * If the user enters "****", that means to keep the existing value.
    * Unlike getPasswordAndConfirm, a value is required.
    */
   public static String getSecureValueAndConfirm(HttpServletRequest request, FormErrors errors, String param, String paramConfirm, String currentValue) {
       String value = StringUtils.trimToNull(request.getParameter(param));
       String valueConfirm = StringUtils.trimToNull(request.getParameter(paramConfirm));
       
       // Unlike the password version, both fields blank is an error here rather than a silent
       // null.
       if (value == null && valueConfirm == null) {
           errors.addFieldError(param, "Value is required");
           return null;
       }
       
       if ("****".equals(value) && valueConfirm == null) {
           return currentValue;
       }
       
       if (valueConfirm == null) {
           errors.addFieldError(param, "Please confirm the new value");
           return null;
       }
       
       if (!valueConfirm.equals(value)) {
           errors.addFieldError(param, "Value and Confirmation did not match");
           return null;
       }
       
       return value;
   }

    /**
     * Returns a Class type or null if classname not supplied. The class is loaded but not
     * initialized, so a submitted name runs no static initializer.
     * 
     * @throws ClassNotFoundException 
     */
    public static Class<?> getClass(HttpServletRequest request, String param) 
    throws ClassNotFoundException {
        // Passing false means the class is loaded but not initialized. An unknown name throws
        // ClassNotFoundException, and a blank parameter returns null.
        String value = StringUtils.trimToNull(request.getParameter(param));
        return (value == null) ? null : Class.forName(value, false, Form.class.getClassLoader());
    }
    
    /**
     * The private constructor keeps callers on the static methods.
     */
    private Form() {
    }
}
