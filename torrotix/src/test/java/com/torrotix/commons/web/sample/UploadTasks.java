/*
 * Reads a multipart request through a RequestHandler: plain fields, a long, the uploaded file's
 * name and UTF-8 content, an empty file field, two URLs and the servlet's name. It joins them into
 * one pipe-separated line and returns a response that writes that line as UTF-8 plain text, so one
 * comparison checks every parsed value.
 */
package com.torrotix.commons.web.sample;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

import com.torrotix.commons.web.controller.ControllerServletNGTasks;
import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.commons.web.controller.RequestHandler;

/**
 * Task class of ControllerServletNGTest outside the controller package, as an application's is,
 * dispatched to at /tasks/sample/UploadTasks/&lt;method&gt;.
 */
public class UploadTasks extends ControllerServletNGTasks {

    public DynamicResponse upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
        RequestHandler handler = new RequestHandler(request);
        FileItem file = handler.getFileItem("upload");
        // The empty field's FileItem and filename are printed exactly as the handler returns them,
        // so the line also shows how a part with no content is reported.
        String text = handler.getString("name") + "|" + handler.getLong("size")
            + "|" + handler.getString("upload_filename") + "|" + file.getString("UTF-8")
            + "|" + handler.getFileItem("empty") + "|" + handler.getString("empty_filename")
            + "|" + controllerServlet.getServletName() + "|" + handler.getUrl("site", "http://")
            + "|" + handler.getUrl("host", "http://");
        // The text is built before the lambda, so all request parsing happens while upload runs
        // and the returned DynamicResponse only writes.
        return (req, resp) -> {
            resp.setContentType("text/plain; charset=UTF-8");
            resp.getWriter().print(text);
        };
    }
}
