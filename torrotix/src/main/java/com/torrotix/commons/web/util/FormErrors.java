package com.torrotix.commons.web.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The errors found in a submitted form, as messages by field name.
 */
public class FormErrors {

    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<String, List<String>>();

    /**
     * Messages for one field keep their order, including duplicates. A field's position is fixed
     * by its first error.
     */
    public void addFieldError(String field, String message) {
        List<String> messages = fieldErrors.get(field);
        if (messages == null) {
            messages = new ArrayList<String>();
            fieldErrors.put(field, messages);
        }
        messages.add(message);
    }

    /**
     * @return the messages by field name, in the order the fields were first given
     */
    public Map<String, List<String>> getFieldErrors() {
        // The map itself is returned, so changes made by the caller change these errors.
        return fieldErrors;
    }
}
