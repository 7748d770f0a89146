/*
 * Runs the web editor round trip against a local EditorService on a free port, with the config's
 * editor URL pointed at it. One test opens a live session as a player, posts edited JSON the way
 * the editor page saves, waits for the plugin to apply it, and expects the session deleted once
 * the player quits. The other stores data through /api/save, applies it by key with /verge
 * applyeditor, and checks both the result and the reply for an unknown key. Changes are applied
 * asynchronously, so the tests wait on console output rather than on the command's return.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import editor.EditorService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditorTest extends ServerTestBase {

    /**
     * JSON the editor would send back. It renames vip to "VIP" with weight 10 and fly.use, and
     * gives Alice's UUID, filled in through %s, the VIP primary group and a "&c[Boss] " prefix.
     */
    private static final String EDITED = "{\"groups\": {\"default\": {\"name\": \"default\", \"weight\": 1},"
            + " \"vip\": {\"name\": \"VIP\", \"weight\": 10, \"permissions\": {\"fly.use\": true}}},"
            + " \"users\": {\"%s\": {\"name\": \"Alice\", \"primary-group\": \"VIP\", \"prefix\": \"&c[Boss] \"}}}";

    private final HttpClient http = HttpClient.newHttpClient();
    private EditorService editor;
    private String url;

    @BeforeEach
    void pointAtEditor() throws Exception {
        // Port 0 lets the system pick a free port, which `getPort` then reports.
        editor = new EditorService(0);
        url = "http://127.0.0.1:" + editor.getPort();
        editConfig("https://editor.example", url);
        // Alice needs verge.admin to open the editor, and she must be online for the live session
        // test.
        run("verge reload", "join Alice", "verge user Alice permission set verge.admin");
    }

    @AfterEach
    void stopEditor() {
        editor.stop();
    }

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url + path)).method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Sessions are deleted by an asynchronous task: waits up to five seconds for it. */
    private void assertDeletedSoon(String key) throws Exception {
        // Stops early once a load returns 404. That is 100 tries 50 ms apart, and the check after
        // the loop fails the test if the session is still there.
        for (int i = 0; i < 100 && send("GET", "/api/load/" + key, "").statusCode() != 404; i++) {
            Thread.sleep(50);
        }
        assertEquals(404, send("GET", "/api/load/" + key, "").statusCode());
    }

    @Test
    void liveEditorAppliesSavedEditsUntilThePlayerQuits() throws Exception {
        run("as Alice verge editor");
        // The first group captures the base URL the plugin sent and the second the session key.
        // The URL is then compared with the local service's address.
        Matcher link = Pattern.compile("edit permissions: (\\S+)/\\?id=(\\w+)").matcher(awaitOutput("edit permissions: "));
        assertTrue(link.find());
        assertEquals(url, link.group(1));
        String key = link.group(2);
        // The page view returns the uploaded state, which already holds Alice's verge.admin node
        // set in setup.
        assertTrue(send("GET", "/?id=" + key, "").body().contains("\"verge.admin\":true"));

        String uuid = server.getPlayerExact("Alice").getUniqueId().toString();
        // Posting to "/?id=" replaces the session state and raises its version, so the plugin can
        // see the edit as new.
        send("POST", "/?id=" + key, String.format(EDITED, uuid));
        awaitOutput("Web Editor changes applied live!");
        assertTrue(Files.readString(new File(dataFolder, "groups.yml").toPath()).contains("fly.use: true"));
        assertTrue(Files.readString(userFile("Alice").toPath()).contains("prefix: '&c[Boss] '"));

        // Quitting ends the live session, which is then removed from the service.
        run("quit Alice");
        assertDeletedSoon(key);
    }

    @Test
    void applyEditorByKeyAppliesAndDeletesTheSession() throws Exception {
        String uuid = server.getPlayerExact("Alice").getUniqueId().toString();
        // "/api/save" answers {"key": "K"}, and the replaceAll keeps only K.
        String key = send("POST", "/api/save", String.format(EDITED, uuid)).body().replaceAll(".*\"key\": \"(\\w+)\".*", "$1");

        run("verge applyeditor " + key);
        awaitOutput("Web Editor changes successfully applied!");
        // The primary group is written as "VIP", exactly as the edited JSON spells it.
        assertTrue(Files.readString(userFile("Alice").toPath()).contains("primary-group: VIP"));
        assertEquals("true\n", run("papi Alice %verge_has_permission_fly.use%"));
        assertDeletedSoon(key);

        // An unknown key gets 404 from the service, and the plugin reports that status code in its
        // failure message.
        run("verge applyeditor nosuchkey");
        awaitOutput("Failed to fetch editor data: HTTP error code: 404");
    }
}
