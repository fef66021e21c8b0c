/*
 * Downloads a version's artifacts, or one file of them, from the server to a local file, printing
 * a text progress bar along the way. The constructor stores the request values; execute builds the
 * query URL with getUrl, chooses the output path, streams the response body to disk and checks the
 * HTTP status afterwards.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadVersionFilesCommand {
     
     private String baseUrl;
     private String component;
     private String version;
     private String location;
     private String singleFilePath;
     
     private HttpClient client;


    public DownloadVersionFilesCommand(String baseUrl, HttpClient client,
             String component, String version, String location, String singleFilePath) {
         this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.component = component;
         this.version = version;
         this.client = client;
         this.location = location;
         this.singleFilePath = singleFilePath;
     }

     public void execute() throws Exception {
         
         // The carriage return moves the cursor back, so each later bar overwrites this one on the
         // same console line.
         System.out.print("[#         ]\r");

        String fileName = "";
         // Parameters whose value is null are left out of the query string by getUrl.
         String url = getUrl("/downloadArtifacts",
                 "version", version,
                 "component", component,
                 "location", location,
                 "singleFilePath", singleFilePath);

         // Without a single file, the name is component_version_artifacts.zip, or
         // version_artifacts.zip when there is no component. With a single file, the name is its
         // last '/' segment, e.g. "conf/app/a.txt" gives "a.txt".
         if (StringUtils.isEmpty(singleFilePath)) {
             if (!StringUtils.isEmpty(component)) {
                 fileName += component + "_";
             }
             fileName += (version + "_artifacts.zip");

        }
         else {
             fileName = singleFilePath;
             int i = singleFilePath.lastIndexOf('/');
             if (i >= 0) {
                 fileName = singleFilePath.substring(i + 1);
             }
        }
 
        HttpGet method = new HttpGet(url);
 
         System.out.println("Downloading...");
         
         // A missing separator is added so the name is joined as a child path. A null location
         // keeps a bare name, which resolves against the working directory.
         if (!StringUtils.isEmpty(location) && !location.endsWith(File.separator)){
             location = location + File.separator;
         }
         
         String filePath = fileName;
         if (location != null) {
            filePath = location + fileName;
         }
 
         File download = new File(filePath);
        // Missing parent directories are created. A bare file name has no parent, so nothing is
        // created for it.
        File parent = download.getParentFile();
         if (parent != null) {
         parent.mkdirs();
        }
         // The output file is created before the request, and the body is copied before the status
         // is checked. On an error status the message is read back from the file, which is then
         // removed.
         FileOutputStream fos = new FileOutputStream(download);
         
         System.out.print("[##        ]\r");
 
         try {
             HttpResponse response = client.execute(method);
             
             HttpEntity entity = response.getEntity();
             InputStream inputStream = entity.getContent();
             
             System.out.print("[###       ]\r");
             IO.copy(inputStream, fos);
             fos.close();
             System.out.print("[######### ]\r");
             
             int code = response.getStatusLine().getStatusCode();
             // On a non-2xx status, the saved body is read back as the error text, the file is
             // deleted, and the request fails with the code and that text.
             if (code < 200 || code >= 300) {
                 String message = IO.readTextFile(download);
                 download.delete();
                 throw new Exception("Request error: " + code + ": " + message);
             }
             
             System.out.print("[##########]\n"); 

             System.out.println("Completed.\n\nDownloaded to " +
                     download.getAbsolutePath());
         }
         finally {
             // The file and the connection are released even on an error.
             fos.close();
             method.releaseConnection();
         }
    }
     
     /**
      * Helper to build resource urls.
      * 
     * @param path - resource path 
     * @param parameters - object pairs value name1, value1, name2, value2, ...
      * @return url
      * @throws Exception 
      */
     private String getUrl(String path, Object ...parameters) throws Exception {
         // Strips trailing slashes again before the fixed /cli/version prefix and the path are
         // appended.
         baseUrl = baseUrl.replaceAll("/+$", "");
         StringBuilder sb = new StringBuilder();
         
         sb.append(baseUrl);
         sb.append("/cli/version");
         sb.append(path);
         
         if (parameters != null && parameters.length > 0) {
             sb.append('?');
             // Reads the arguments as name/value pairs, skips pairs with a null value, and
             // URL-encodes the rest. The last character is then dropped: the trailing '&', or the
             // '?' when every value was null. For example, version=1.0, location=out gives
             // ...?version=1.0&location=out.
             for (int i = 0; i < parameters.length; i+=2) {
                 if (parameters[i + 1] != null) {
                     sb.append(URLEncoder.encode(parameters[i].toString(), "UTF-8"));
                    sb.append('=');
                     sb.append(URLEncoder.encode(parameters[i + 1].toString(), "UTF-8"));
                     sb.append('&');
                 }
             }
             sb.deleteCharAt(sb.length() - 1);
         }
         
         return sb.toString();
     }

}
