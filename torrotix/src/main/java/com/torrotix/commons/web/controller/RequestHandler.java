/*
 * Reads every parameter of an HTTP request once, at construction, into a table from parameter name
 * to a list of values, and then serves typed reads from that table. Multipart requests are parsed
 * with Commons FileUpload: text fields become strings, and non-empty uploads become FileItem
 * objects whose base file names are stored under a companion key. Other requests copy the servlet
 * parameter values as strings. The getters read only that table, and all of them except getBoolean
 * turn a missing value into null.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.web.WebException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RequestHandler {
    private final static Logger logger
        = Logger.getLogger(RequestHandler.class);

    private final HttpServletRequest request;
    /**
     * Maps each parameter name to its values in arrival order. In multipart requests a value is
     * either a String or a FileItem, and every field name also owns a name + "_filename" entry.
     */
    private final Hashtable<String, Vector<Object>> params;

    /**
     * Construct a new Handler 
     * @throws WebException 
     */
    public RequestHandler(HttpServletRequest request) throws WebException {
        this.request = request;

        // Parsing happens eagerly here, so a malformed multipart body makes construction fail with
        // a WebException rather than making a later getter fail.
        this.params = parseRequest(request);
    }

    private Hashtable<String, Vector<Object>> parseRequest(
            HttpServletRequest request) throws WebException {

        Hashtable<String, Vector<Object>> params = new Hashtable<String, Vector<Object>>();

        if (ServletFileUpload.isMultipartContent(request)) {
            // DiskFileItemFactory with default settings decides whether each part is held in
            // memory or written to a temporary file.
            FileItemFactory factory = new DiskFileItemFactory();
            try {
                List<FileItem> fileItemsList = new ServletFileUpload(factory)
                    .parseRequest(request);
                
                Iterator<FileItem> iterator = fileItemsList.iterator();
                while (iterator.hasNext()) {
                    FileItem fileItem = iterator.next();

                    String name = fileItem.getFieldName();
                    
                    // Both the value list and the file-name list are created the first time a name
                    // is seen. A repeated field name, such as several files under one input,
                    // therefore appends to the same two lists.
                    if (!params.containsKey(name)) {
                        params.put(name, new Vector<Object>());
                        params.put(name + "_filename", new Vector<Object>());
                    }

                    if (fileItem.isFormField()) {
                        try {
                            // Form fields are decoded as UTF-8 whatever encoding the request
                            // declares. The catch cannot normally run, because every Java platform
                            // supports UTF-8.
                            params.get(name).addElement(fileItem.getString("UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                            logger.error("This should never happen", e);
                        }
                    }
                    else {
                        // A file part of size zero, such as a file input left unselected, is
                        // skipped. The value list then holds no empty uploads, and getFileItem
                        // returns null when nothing was chosen.
                        if (fileItem.getSize() > 0) {
                            // setting filename
                            params.get(name + "_filename").addElement(
                                new File(fileItem.getName()).getName());
                            
                            // setting fileItem itself
                            params.get(name).addElement(fileItem);
                        }
                    }
                }
            }
            catch (FileUploadException e) {
                throw new WebException(e);
            }
        }
        else {
            // For non-multipart requests the values come from the servlet container and are always
            // strings, with no _filename companions.
            Enumeration<String> paramNames = request.getParameterNames();
            while (paramNames.hasMoreElements()) {
                String name = paramNames.nextElement();

                if (!params.containsKey(name)) {
                    params.put(name, new Vector<Object>());
                }
                for (String value : request.getParameterValues(name)) {
                    params.get(name).addElement(value);
                }
            }
        }

        return params;
    }

    /**
     * Get a parameter string value
     */
    public String getString(String name) {
        String result = null;

        if (params.containsKey(name) && !params.get(name).isEmpty()) {
            // Only the first value counts when a name was sent several times; for a FileItem, the
            // text comes from its toString.
            result = params.get(name).firstElement().toString();
            
            if (result != null) {
                // Surrounding whitespace is trimmed and a blank result becomes null, so "   " and
                // a missing parameter look the same to callers.
                result = result.trim();
                if (result.length() == 0) {
                    result = null;
                }
            }
        }

        return result;
    }
    
    /**
     * Get uploaded file item 
     */
    public FileItem getFileItem(String name) {
        FileItem result = null;
        
        if (params.containsKey(name) && !params.get(name).isEmpty()) {
            // The cast assumes the name holds an uploaded file; when several uploads share the
            // name, the first is returned.
            result = (FileItem) params.get(name).firstElement();
        }

        return result;
    }
    
    public FileItem[] getFileItemArray(String name) {
        FileItem[] result = null;
        List<FileItem> fileItems = new ArrayList<FileItem>();

        if (params.containsKey(name)) {
            // Every value under the name is cast, so this suits names that carry only FileItem
            // values. An absent name, or one with no non-empty uploads, gives null rather than an
            // empty array.
            for (Object object : params.get(name)) {
                fileItems.add((FileItem) object);
            }
        }

        if (!fileItems.isEmpty()) {
            result = fileItems.toArray(new FileItem[0]);
        }

        return result;
    }
    
    public FileItem[] getFileItemArrayByPrefix(String namePrefix) {
        FileItem[] result = null;
        List<FileItem> fileItems = new ArrayList<FileItem>();

        // Walks every key, so the prefix "photo" gathers "photo1", "photo2" and their "_filename"
        // companions. The instanceof test drops the string file names and any text fields, and
        // because Hashtable keys have no fixed order, neither does the resulting array.
        for (String paramName : params.keySet()) {
            if (paramName.startsWith(namePrefix)) {
                for (Object object : params.get(paramName)) {
                    if (object instanceof FileItem) {
                        fileItems.add((FileItem) object);
                    }
                }
            }
        }
        
        if (!fileItems.isEmpty()) {
            result = fileItems.toArray(new FileItem[0]);
        }

        return result;
    }
    
    /**
     * Get a parameter long value
     */
    public Long getLong(String name) {
        Long result = null;

        if (params.containsKey(name)) {
            try {
                // Parses the first value only, with no trimming, so "12a", "3.5" and " 12" all
                // raise NumberFormatException, which is swallowed, and give null.
                result = Long.parseLong(params.get(name).firstElement().
                        toString());
            }
            catch (NumberFormatException exc) {}
        }

        return result;
    }

    /**
     * Get a parameter long array value
     */
    public Long[] getLongArray(String name) {
        Long[] result = null;
        List<Long> longs = new ArrayList<Long>();

        if (params.containsKey(name)) {
            // Values that do not parse are dropped, so "1", "x", "3" gives [1, 3]; if none parse,
            // null is returned.
            for (Object object : params.get(name)) {
                try {
                    longs.add(Long.parseLong(object.toString()));
                }
                catch (NumberFormatException exc) {}
            }
        }

        if (!longs.isEmpty()) {
            result = longs.toArray(new Long[0]);
        }
        
        return result;
    }

    /**
     * Get a parameter double value
     */
    public Double getDouble(String name) {
        Double result = null;
        
        if (params.containsKey(name)) {
            try {
                // Double.parseDouble, unlike the integer parsers, tolerates leading and trailing
                // whitespace and accepts forms such as "1e3".
                result = Double.parseDouble(params.get(name).firstElement().
                        toString());
            }
            catch (NumberFormatException exc) {}
        }
        
        return result;
    }

    /**
     * Get a parameter integer value
     */
    public Integer getInteger(String name) {
        Integer result = null;
        
        if (params.containsKey(name)) {
            try {
                // Values outside the int range, such as "3000000000", fail parsing and give null.
                result = Integer.parseInt(params.get(name).firstElement().
                        toString());
            }
            catch (NumberFormatException exc) {}
        }
        
        return result;
    }

    /**
     * Get a parameter boolean value
     */
    public Boolean getBoolean(String name) {
        // A missing name gives false, not null. A present value is true only for "true" in any
        // letter case, so "yes" or "1" give false.
        Boolean result = false;

        if (params.containsKey(name)) {
            result = Boolean.parseBoolean(params.get(name).firstElement().
                    toString());
        }

        return result;
    }

    /**
     * Get a parameter string array value
     */
    public String[] getStringArray(String name) {
        String[] result = null;
        if (params.containsKey(name)) {
            // Returns all values in arrival order, or null for a missing name.
            result = params.get(name).toArray(new String[0]);
        }
    
        return result;
    }

    /**
     * Get a parameter date value
     */
    public Date getDate(String name) {
        Date result = null;
        
        if (params.containsKey(name)) {
            try {
                String format = "yyyy-MM-dd";
                
                String dateString = params.get(name).firstElement().toString();
                
                // A value equal to the pattern text itself is treated as unset and gives null.
                if (!(dateString.equals(format))) {
                    DateFormat dateFormat = new SimpleDateFormat(format);
                    // SimpleDateFormat is lenient by default and uses the JVM default time zone;
                    // text that does not fit the pattern gives null.
                    result = dateFormat.parse(dateString);
                }
            }
            catch (ParseException exc) {}
        }
        
        return result;
    }
    
    public URL getUrl(String name, String protocolPrefixIfEmpty) {
        URL result = null;
        
        String urlString = getString(name);

        if (!StringUtils.isEmpty(urlString)) {
            // The prefix is added only to a URL that has no scheme of its own.
            if (!urlString.toLowerCase().startsWith(protocolPrefixIfEmpty.toLowerCase())
                    && !urlString.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                urlString = protocolPrefixIfEmpty + urlString;
            }
        }
        
        try {
            // Any value that java.net.URL rejects, such as one with an unknown scheme, makes the
            // result null instead of throwing.
            result = new URL(urlString);
        }
        catch (MalformedURLException e) {
            // Skip
        }

        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return params.toString();
    }

    /**
     * @return the request
     */
    public HttpServletRequest getRequest() {
        return request;
    }
    
    /**
     * @return the parameters
     */
    public Map<String, Vector<Object>> getParameterMap() {
        // Returns the live internal table, so changes made through this map are seen by every
        // later getter.
        return params;
    }
}
