package com.torrotix.commons.web.controller;

/**
 * Base class of the task classes that {@link ControllerServletNG} dispatches to. A new task
 * object is made for each request, so subclasses need a public no-argument constructor.
 */
public abstract class ControllerServletNGTasks {

    /** The servlet handling the current request. */
    protected ControllerServletNG controllerServlet;

    /**
     * The servlet calls this on every new task object before invoking the task method.
     */
    public void setControllerServlet(ControllerServletNG controllerServlet) {
        this.controllerServlet = controllerServlet;
    }
}
