/*
 * Runs the command-line client in a separate Java process against a DeployServerStub loaded from a
 * commands JSON file, then checks exit codes and what the client prints or writes. Each test gets
 * a fresh server, started before it and stopped after it, and a temporary folder that is the
 * working directory and, through its home subfolder, user.home, where the login token is stored.
 * run builds the command line and captures the combined output; runAsAdmin puts the server URL and
 * the credentials in front of the given arguments.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.stub.DeployServerStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs udclient in its own JVM (DeployCLI.main ends with System.exit) against the deploy server
 * stand-in on 127.0.0.1.
 */
public class DeployCLITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeployServerStub server;
    private String url;
    /**
     * Combined standard output and error of the latest run, set by run and read by the assertions.
     */
    private String output;

    @Before
    public void start() throws Exception {
        server = new DeployServerStub(new File("stubs/deploy-server/com/torrotix/ds/stub/commands.json"), "admin", "secret");
        // start(0) leaves the choice of port to the stub, and the URL uses the port it returns.
        url = "http://127.0.0.1:" + server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs udclient in tmp with tmp/home as user.home; keeps its output and returns its exit code. */
    private int run(String... args) throws Exception {
        // The child uses the test JVM's own java executable and class path, so it runs the classes
        // under test; user.home points into tmp, so the token file lands there and not in the real
        // home.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + new File(tmp.getRoot(), "home"),
                "-cp", System.getProperty("java.class.path"), DeployCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true);
        // Variables starting with DS_ or proxy are removed so the child's settings come only from
        // its arguments; help names DS_WEB_URL as one such variable.
        builder.environment().keySet().removeIf(k -> k.startsWith("DS_") || k.startsWith("proxy"));
        Process process = builder.start();
        // Closing standard input makes any read from it end at once instead of waiting.
        process.getOutputStream().close();
        // Output is read to its end before waitFor, so the child cannot block on a full pipe.
        output = IO.readText(process.getInputStream(), IO.utf8());
        return process.waitFor();
    }

    private int runAsAdmin(String... args) throws Exception {
        // The global options come first, ahead of the command name and the command's own options.
        List<String> all = new ArrayList<String>(Arrays.asList("--weburl", url, "--username", "admin", "--password", "secret"));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    @Test
    public void quickHelpWithoutArguments() throws Exception {
        // With no arguments at all the client prints a short usage and exits 0.
        assertEquals(0, run());
        assertTrue(output, output.startsWith("Usage: udclient"));
    }

    @Test
    public void helpListsTheServersCommandsOrOneCommandsOptions() throws Exception {
        assertEquals(0, runAsAdmin("--help"));
        // Help marks required options and the environment variable each can come from, and lists
        // commands such as downloadVersionArtifacts.
        assertTrue(output, output.contains("--weburl (required) [env DS_WEB_URL]") && output.contains("downloadVersionArtifacts"));

        // -h followed by a command name shows that command's options instead.
        assertEquals(0, runAsAdmin("-h", "getComponentProperty"));
        assertTrue(output, output.contains("--name (required)"));
    }

    @Test
    public void templateGoesToStdoutOrTheFile() throws Exception {
        assertEquals(0, runAsAdmin("--template", "setComponentProperty"));
        // The template is JSON whose values are empty strings.
        assertTrue(output, output.contains("\"value\": \"\""));

        // With a file name after the command the template is written to that file, relative to the
        // working directory.
        assertEquals(0, runAsAdmin("-t", "login", "t.json"));
        assertTrue(IO.readTextFile(new File(tmp.getRoot(), "t.json")).contains("\"sysUser\""));
    }

    @Test
    public void loginTokenIsUsedUntilLogout() throws Exception {
        File tokenFile = new File(tmp.getRoot(), "home/.ucd/authToken");
        assertEquals(0, runAsAdmin("login"));
        String token = IO.readTextFile(tokenFile);
        // The token file must be readable and writable by its owner only; this check needs a file
        // system with POSIX permissions.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(tokenFile.toPath())));

        // the stored token, then the token from a file ending in a line break
        assertEquals(0, run("--weburl", url, "setComponentProperty", "--component", "web", "--name", "a", "--value", "1"));
        File tokenCopy = tmp.newFile("token.txt");
        // The copy ends in a line break, which must not become part of the token read from the
        // file.
        Files.write(tokenCopy.toPath(), (token + "\n").getBytes(IO.utf8()));
        // --authtoken given a file path reads the token from that file.
        assertEquals(0, run("--weburl", url, "--authtoken", tokenCopy.getPath(), "getComponentProperty", "--component", "web", "--name", "a"));

        assertEquals(0, run("--weburl", url, "logout"));
        // Logout deletes the stored token file.
        assertFalse(tokenFile.exists());
        // The old token passed as a value is refused after logout, so logout also ended it on the
        // server.
        assertEquals(1, run("--weburl", url, "--authtoken", token, "getComponentProperty", "--component", "web", "--name", "a"));
    }

    @Test
    public void addedFilesComeBackAtTheOffset() throws Exception {
        // newFolder creates base/sub; the paths passed later are relative to tmp, the working
        // directory.
        File base = tmp.newFolder("base", "sub");
        Files.write(new File(base, "b.txt").toPath(), "same".getBytes(IO.utf8()));
        Files.write(new File(base, "c.txt").toPath(), "same".getBytes(IO.utf8()));
        Files.write(new File(base, "skip.txt").toPath(), "x".getBytes(IO.utf8()));
        Files.write(new File(base, "d.log").toPath(), "x".getBytes(IO.utf8()));

        // Of the four files, include keeps the three .txt ones, exclude drops sub/skip.txt by its
        // path relative to base, and the offset ./conf/ is prefixed with its ./ removed, giving
        // conf/sub/b.txt and conf/sub/c.txt.
        assertEquals(output, 0, runAsAdmin("addVersionFiles", "--component", "web", "--version", "1.0", "--base", "base",
                "--include", "**/*.txt", "--exclude", "sub/skip.txt", "--offset", "./conf/"));
        assertEquals(output, 0, runAsAdmin("downloadVersionArtifacts", "--component", "web", "--version", "1.0", "--location", "out"));
        Map<String, String> files = new TreeMap<String, String>();
        // The download is saved as component_version_artifacts.zip in the location folder.
        try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "out/web_1.0_artifacts.zip"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                files.put(entry.getName(), IO.readText(zip.getInputStream(entry), IO.utf8()));
            }
        }
        // The TreeMap sorts the entries by name, so the comparison does not depend on the order
        // inside the zip.
        assertEquals("{conf/sub/b.txt=same, conf/sub/c.txt=same}", files.toString());

        // --singleFilePath fetches one file by its path in the version and saves it in the working
        // directory under its last path part.
        assertEquals(output, 0, runAsAdmin("downloadVersionArtifacts", "--component", "web", "--version", "1.0",
                "--singleFilePath", "conf/sub/c.txt"));
        assertEquals("same", IO.readTextFile(new File(tmp.getRoot(), "c.txt")));
    }

    @Test
    public void setPropertyThenGetIt() throws Exception {
        assertEquals(0, runAsAdmin("setComponentProperty", "--component", "my web", "--name", "color", "--value", "blue"));
        assertEquals(0, runAsAdmin("getComponentProperty", "--component", "my web", "--name", "color"));
        // The value is printed with no trailing line break, and a component name with a space
        // works.
        assertEquals("blue", output);
    }

    @Test
    public void failuresExitWithOne() throws Exception {
        assertEquals(1, runAsAdmin("getComponentProperty", "--component", "web"));
        // A missing required option exits 1 and names the option on the first line.
        assertTrue(output, output.startsWith("Missing required option --name\n"));

        assertEquals(1, run("--weburl", url, "--username", "admin", "--password", "wrong", "getComponentProperty"));
        // A wrong password exits 1 with an authentication failure.
        assertTrue(output, output.startsWith("Authentication failed"));

        assertEquals(1, runAsAdmin("noSuchCommand"));
        assertTrue(output, output.startsWith("Unknown command: noSuchCommand"));

        // A version the server lacks exits 1 with the 404 in the message, and no zip file is left
        // behind.
        assertEquals(1, runAsAdmin("downloadVersionArtifacts", "--component", "web", "--version", "9.9", "--location", "out"));
        assertTrue(output, output.contains("Request error: 404: Not found"));
        assertFalse(new File(tmp.getRoot(), "out/web_9.9_artifacts.zip").exists());
    }
}
