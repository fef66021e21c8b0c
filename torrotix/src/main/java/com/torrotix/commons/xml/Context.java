package com.torrotix.commons.xml;

import java.util.LinkedList;

/**
 * Stack of parse state shared by marshallers during unmarshalling. The end of the list is the top;
 * it is not synchronized.
 */
public class Context {

    private LinkedList stack = new LinkedList();

    public Context() {
        super();
    }

    /**
     * Push an Object onto the end of the stack.
     *
     * @param o The object to push.
     */
    public void push(Object o) {
        stack.addLast(o);
    }

    /**
     * Pop an object from the end of the stack.
     *
     * @return The popped object.
     */
    public Object pop() {
        Object result = null;

        // Popping an empty stack returns null instead of throwing, so a null result cannot tell
        // "empty" apart from a pushed null.
        if (!stack.isEmpty()) {
            result = stack.removeLast();
        }

        return result;
    }

    /**
     * Get the object at the end of the stack.
     *
     * @return The object at the end of the stack.
     */
    public Object get() {
        Object result = null;

        // Like pop, a peek on an empty stack yields null rather than an exception.
        if (!stack.isEmpty()) {
            result = stack.getLast();
        }

        return result;
    }

    /**
     * Get the size of the stack.
     *
     * @return The size of the stack.
     */
    public int getSize() {
        return stack.size();
    }
}
