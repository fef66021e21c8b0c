/*
 * Uploads a local directory tree into a component version on the server with a single multipart
 * POST. execute asks getEntries for the entry list, which comes from ClientPathEntryBuilder using
 * the include and exclude patterns, the offset as a path prefix and SHA-256 hashes. It then adds
 * one JSON metadata part per entry and one content part per distinct hash, and posts everything to
 * the URL built by getUrl, making up to three attempts. The private execute sends one request and
 * reads the body through readResponse.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientPathEntryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Adds files to a version in udclient
 */
public class AddVersionFilesCommand {
    private String baseUrl;
    private String component;
    private String version;
    private File base;
    /**
     * Normalized in the constructor, then used both as the entry path prefix and to map entry
     * paths back to files under base.
     */
    private String offset;
    private String[] includes;
    private String[] excludes;
    private boolean saveExecuteBits;
    private boolean verbose;
    private HttpClient client;
    private Charset charset;
    private String[] extensions;

    /**
     * Constructor.
     *
     * @deprecated Use the constructor with charset and extensions
     */
    @Deprecated
    public AddVersionFilesCommand(String baseUrl, HttpClient client, String component, String version, File base, String offset, String[] includes, String[] excludes, boolean saveExecuteBits, boolean verbose) {
        // Delegates with a null charset and no text extensions.
        this(baseUrl, client, component, version, base, offset, includes, excludes, saveExecuteBits, verbose, null, new String[0]);
    }

    /**
     * Constructor.
     *
     * @param baseUrl
     *      The base URL of the TorroTix Deploy server (ex. "http://localhost:8080/torrotix").
     * @param client
     *      The HttpClient to use.
     * @param component
     *      The component name.
     * @param version
     *      The version name.
     * @param base
     *      The base directory of the version.
     * @param offset
     *      The path on the component to put the files.
     * @param includes
     *      The patterns of files to include.
     * @param excludes
     *      The patterns of files to exclude.
     * @param saveExecuteBits
     *      To save file permissions.
     * @param verbose
     *      To display files being uploaded.
     * @param charset
     *      The charset to use for determining content of analyzed files.
     * @param extensions
     *      The extensions to identify text files.
     */
    public AddVersionFilesCommand(String baseUrl, HttpClient client, String component, String version, File base, String offset, String[] includes, String[] excludes, boolean saveExecuteBits, boolean verbose, Charset charset, String[] extensions) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.component = component;
        this.version = version;
        this.base = base;
        this.offset = offset;
        this.includes = includes;
        this.excludes = excludes;
        this.saveExecuteBits = saveExecuteBits;
        this.verbose = verbose;
        this.client = client;
        this.charset = charset;
        this.extensions = extensions;

        // A leading "./" or ".\" is dropped, so "./lib" becomes "lib", and "." becomes empty.
        // Null, empty and other values are kept as given.
        if (!StringUtils.isEmpty(this.offset)) {
            if (this.offset.startsWith("./") || this.offset.startsWith(".\\")) {
                this.offset = this.offset.substring(2);
            }
            else if (".".equals(this.offset)) {
                this.offset = this.offset.substring(1);
            }
        }
    }

    public void execute() throws Exception {
        ClientPathEntry[] entries = getEntries();

        // Without parameters this yields baseUrl + "/cli-internal/version/addVersionFilesFull"
        // with no query string.
        String url = getUrl("/addVersionFilesFull");
        HttpPost method = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();
        // The component part is sent only when non-empty, while version is always sent.
        if (!StringUtil.isEmpty(this.component)) {
            entity.addPart("component", new StringBody(component, IO.utf8()));
        }

        entity.addPart("version", new StringBody(version, IO.utf8()));
        // Content parts are keyed by hash, so files with identical SHA-256 content are uploaded
        // once, though each still gets its own metadata part.
        Set<String> handledHashes = new HashSet();
        // Entry paths start with the offset, as ClientPathEntryBuilder writes it; the file lies at
        // the rest of the path below base.
        String prefix = StringUtils.isEmpty(offset) ? "" : StringUtils.strip(offset.replace('\\', '/'), "/") + "/";
        for (ClientPathEntry entry : entries) {
            entity.addPart("entryMetadata", new StringBody(entry.toJSON().toString(), IO.utf8()));
            // For offset "\lib\", the prefix is "lib/", so entry path "lib/a/b.txt" maps to
            // base/a/b.txt.
            String path = StringUtils.removeStart(entry.getPath(), prefix);
            File file = new File(base, path.replaceAll("^[\\\\/]+", ""));
            // Directories, which are listed because of INCLUDE_ALL, and paths that are not regular
            // files contribute metadata only.
            if (file.isFile() && !handledHashes.contains(entry.getContentHash().getValue())) {
                entity.addPart("entryContent-" + entry.getContentHash().getValue(), new FileBody(file));
                handledHashes.add(entry.getContentHash().getValue());
            }
            // Printed for every entry, including directories and duplicates whose bytes were not
            // attached.
            if (verbose) {
                System.out.println("Uploading file " + file.getPath());
            }
        }

        method.setEntity(entity);
        // Each attempt uses a fresh HttpPost but the same entity. If all three fail, the three
        // exception texts are joined by newlines into one RuntimeException. A successful response
        // body is ignored.
        try {
            execute(method);
        } catch (Exception e) {
            method = new HttpPost(url);
            method.setEntity(entity);
            try {
                execute(method);
            } catch (Exception e1) {
                method = new HttpPost(url);
                method.setEntity(entity);
                try {
                    execute(method);
                } catch (Exception e2) {
                    throw new RuntimeException(String.format("%s\n%s\n%s", e, e1, e2));
                }
            }
        }
    }

    /**
     * Execute bits are recorded only when saveExecuteBits is set. Symlinks are left out, and every
     * entry path begins with the offset.
     */
    private ClientPathEntry[] getEntries() throws Exception {
        FileListerBuilder.Permissions permissions = FileListerBuilder.Permissions.NONE;
        if (this.saveExecuteBits) {
            permissions = FileListerBuilder.Permissions.FILE_EXECUTE_ONLY;
        }
        return new ClientPathEntryBuilder()
            .baseFile(base)
            .includes(includes)
            .excludes(excludes)
            .pathPrefix(offset)
            .directories(FileListerBuilder.Directories.INCLUDE_ALL)
            .permissions(permissions)
            .symlinks(FileListerBuilder.Symlinks.EXCLUDE)
            .hashAlgorithms("SHA-256")
            .charset(charset)
            .extensions(extensions)
            .buildEntries();
    }

    /**
     * Parameters are read as alternating name and value pairs, each URL-encoded as UTF-8, so they
     * must come in pairs. For example, getUrl("/x", "a", "b c") gives baseUrl +
     * "/cli-internal/version/x?a=b+c".
     */
    private String getUrl(String path, Object... parameters) throws Exception {
        baseUrl = baseUrl.replaceAll("/+$", "");
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("/cli-internal/version");
        sb.append(path);
        if (parameters != null && parameters.length > 0) {
            sb.append('?');
            sb.append(URLEncoder.encode(parameters[0].toString(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(parameters[1].toString(), "UTF-8"));
            for (int i = 2; i < parameters.length; i+=2) {
                sb.append('&');
                sb.append(URLEncoder.encode(parameters[i].toString(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(parameters[i+1].toString(), "UTF-8"));
            }
        }

        return sb.toString();
    }

    /**
     * A 2xx status returns the body, which may be null. Any other status throws with the code and
     * the body text. The connection is released in both cases.
     */
    private String execute(HttpRequestBase method) throws Exception {
        HttpResponse response = client.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            if (code >= 200 && code < 300) {
                return readResponse(response);
            }
            else {
                String message = readResponse(response);
                throw new Exception("Request error: " + code + ": " + message);
            }
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * Returns null when the response has no entity or no content stream. Otherwise it reads the
     * whole body as UTF-8 and closes the stream even if reading fails.
     */
    private String readResponse(HttpResponse response) throws IOException {
        String result = null;
        if (response.getEntity() != null) {
            InputStream in = response.getEntity().getContent();
            if (in != null) {
                try {
                    result = IO.readText(in, IO.utf8());
                }
                finally {
                    in.close();
                }
            }
        }
        return result;
    }
}
