package com.torrotix.commons.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The response a task method returns; {@link ControllerServletNG} sends it.
 */
public interface DynamicResponse {

    /**
     * A thrown exception reaches the servlet's outer handler as a ServletException.
     */
    void respond(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
