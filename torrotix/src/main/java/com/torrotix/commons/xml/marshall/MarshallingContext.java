package com.torrotix.commons.xml.marshall;

import java.util.LinkedList;

/**
 * A LIFO stack of objects shared by the marshallers during one unmarshall, plus the engine that
 * drives them.
 */
public class MarshallingContext {
    // == Attributes ============
    private LinkedList<Object> stack;

    private MarshallingEngine engine;

    // == Construction ===========================================================

    public MarshallingContext() {
        super();
        this.stack = new LinkedList<Object>();
    }

    // == Methods ======================================================

    /**
     * Push an object on the stack for this context.
     * @param obj the object to push.
     */
    public void push(Object obj) {
        // The end of the list is the top of the stack, so push, pop and get all work on the last
        // element.
        this.stack.addLast(obj);
    }
    
    /**
     * Pop an object off the stack for this context.
     * @return the object. null if no object.
     */
    public Object pop() {
        // An empty stack yields null rather than an exception, so a stored null cannot be told
        // apart from an empty stack.
        Object result = null;
        if (!this.stack.isEmpty()) {
            result = this.stack.removeLast();
        }

        return result;
    }
    
    
    /**
     * Get the top object off the stack for this context it remains on the stack
     * @return the object. null if no object.
     */
    public Object get() {
        Object result = null;
        if (!this.stack.isEmpty()) {
            result = this.stack.getLast();
        }

        return result;
    }

    /**
     * Get the number of objects on the stack for this context.
     * 
     * @return number of objects in the stack.
     */
    public int getSize() {
        return this.stack.size();
    }

    
        /**
     * @return the engine
     */
    public MarshallingEngine getEngine() {
        return engine;
    }

    
    /**
     * @param engine the engine to set
     */
    public void setEngine(MarshallingEngine engine) {
        this.engine = engine;
    }
}
