/*
 * Exercises DockerRegistryClient against an in-process HTTP server on a free loopback port. Each
 * test fills a map from request path to body, and the registry helper serves that map: unknown
 * paths get 404, and when a user is given, any request lacking the matching Basic header gets 401.
 * The assertions check the tag-to-id maps and how failures are reported. The handler reads the map
 * on every request, so changing it after the server starts changes later answers. Covered cases:
 * v1 tag bodies, v2 tags resolved through manifests, Basic credentials, and both pings failing.
 */
package com.ibm.rational.plugin.source.docker.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DockerRegistryClientTest {

	private HttpServer server;

	/** Starts a registry on 127.0.0.1 answering the given paths with 200 and the body, others 404. */
	private URI registry(final Map<String, String> bodies, final String user, final String password) throws IOException {
		// Port 0 lets the system pick a free port, which is read back when the URI is built. The
		// server is kept in the field so that stop() can shut it down after each test.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// With user null there is no credential check at all. The expected header is then
			// built from "null:null" but never compared.
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			String body = bodies.get(exchange.getRequestURI().getPath());
			int status = body == null ? 404 : 200;
			// The 401 carries a WWW-Authenticate Basic challenge. That challenge is what prompts a
			// client built with isAuth true to retry with its credentials; a client without them
			// stays at 401.
			if (user != null && !expected.equals(auth)) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"registry\"");
				status = 401;
				body = null;
			}
			// Error answers still carry a small JSON body, so the client always receives a
			// non-empty body whatever the status.
			byte[] bytes = (body == null ? "{\"errors\":[]}" : body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		// The server is null when a test failed before calling registry().
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void v1RegistryTagsInBothBodyForms() throws Exception {
		Map<String, String> bodies = new HashMap<String, String>();
		bodies.put("/v1/_ping", "true");
		// The two v1 tag bodies use different shapes: an array of name/layer objects and an object
		// from tag to layer. Both are expected to give the same tag-to-id map.
		bodies.put("/v1/repositories/lib/app/tags", "[{\"name\":\"latest\",\"layer\":\"aa11\"},{\"name\":\"1.0\",\"layer\":\"bb22\"}]");
		bodies.put("/v1/repositories/tools/tags", "{\"latest\":\"cc33\",\"2.1\":\"dd44\"}");
		// /v2/ answers as well, but no v2 tag list is served here, so the expected ids can only
		// come from the v1 tag paths.
		bodies.put("/v2/", "{}");
		DockerRegistryClient client = new DockerRegistryClient(registry(bodies, null, null), null, null, false);

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("latest", "aa11");
		expected.put("1.0", "bb22");
		assertEquals(expected, client.getRegistryImageTags("lib/app"));
		expected.clear();
		expected.put("latest", "cc33");
		expected.put("2.1", "dd44");
		assertEquals(expected, client.getRegistryImageTags("tools"));

		// a repository the registry does not know: failed status, and getRegistryImageTags throws
		ImageTagsStatus status = client.getRegistryImageTagsStatus("missing");
		assertFalse(status.success);
		// The message is expected to name the repository's v1 tags path; the thrown exception at
		// 144 is expected to carry the 404 status instead.
		assertTrue(status.errorMessage, status.errorMessage.contains("/v1/repositories/missing/tags access failed"));
		try {
			client.getRegistryImageTags("missing");
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage().contains("404"));
		}
	}

	@Test
	public void v2RegistryWhenV1PingFails() throws Exception {
		Map<String, String> bodies = new HashMap<String, String>();
		bodies.put("/v2/", "{}");
		bodies.put("/v2/lib/app/tags/list", "{\"name\":\"lib/app\",\"tags\":[\"latest\",\"1.0\"]}");
		// Each tag's id comes from its own manifest, so "latest" maps to f00d, not to the "parent"
		// entry that sits later in the history.
		bodies.put("/v2/lib/app/manifests/latest", manifest("f00d"));
		bodies.put("/v2/lib/app/manifests/1.0", manifest("beef"));
		DockerRegistryClient client = new DockerRegistryClient(registry(bodies, null, null), null, null, false);

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("latest", "f00d");
		expected.put("1.0", "beef");
		assertEquals(expected, client.getRegistryImageTags("lib/app"));

		// a tag whose manifest the registry does not have
		bodies.remove("/v2/lib/app/manifests/1.0");
		try {
			client.getRegistryImageTags("lib/app");
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage().contains("404"));
		}
	}

	/** A schema-1 manifest whose first history entry holds the image id. */
	private static String manifest(String id) {
		// v1Compatibility is a JSON string that itself holds JSON, so its quotes are escaped
		// twice. The second entry, "parent", is there to show that only the first history entry
		// counts.
		return "{\"schemaVersion\":1,\"history\":[{\"v1Compatibility\":\"{\\\"id\\\":\\\"" + id + "\\\"}\"},"
				+ "{\"v1Compatibility\":\"{\\\"id\\\":\\\"parent\\\"}\"}]}";
	}

	@Test
	public void registryRequiringBasicCredentials() throws Exception {
		Map<String, String> bodies = new HashMap<String, String>();
		bodies.put("/v2/", "{}");
		bodies.put("/v2/app/tags/list", "{\"name\":\"app\",\"tags\":[\"3.0\"]}");
		bodies.put("/v2/app/manifests/3.0", manifest("c0de"));
		URI uri = registry(bodies, "deployer", "s3cret");

		// With the right credentials the one tag comes through; the key set prints as "[3.0]".
		assertEquals("[3.0]", new DockerRegistryClient(uri, "deployer", "s3cret", true).getRegistryImageTags("app").keySet().toString());
		// A wrong password keeps getting 401, which is expected as a failed status rather than an
		// exception.
		assertFalse(new DockerRegistryClient(uri, "deployer", "wrong", true).getRegistryImageTagsStatus("app").success);
		// With isAuth false no credentials are sent, so the server's challenge goes unanswered and
		// the lookup fails.
		assertFalse(new DockerRegistryClient(uri, "deployer", "s3cret", false).getRegistryImageTagsStatus("app").success);
	}

	@Test
	public void bothPingsFailing() throws Exception {
		// An empty map makes every path 404, so both the v1 and the v2 ping fail.
		DockerRegistryClient client = new DockerRegistryClient(registry(new HashMap<String, String>(), null, null), null, null, false);

		ImageTagsStatus status = client.getRegistryImageTagsStatus("app");
		assertFalse(status.success);
		// The status message is expected to report both attempts, each with its 404, under a
		// ping-failure text. The thrown exception at 205 needs to mention only the v2 attempt.
		assertTrue(status.errorMessage, status.errorMessage.contains("trying v1:") && status.errorMessage.contains("trying v2:")
				&& status.errorMessage.contains("404") && status.errorMessage.contains("Ping of registry failed"));
		try {
			client.getRegistryImageTags("app");
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage().contains("trying v2:"));
		}
	}
}
