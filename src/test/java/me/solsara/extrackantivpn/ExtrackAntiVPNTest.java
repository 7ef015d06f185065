package me.solsara.extrackantivpn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ApiServer;

class ExtrackAntiVPNTest {
    private static final Path CONFIG = Path.of("plugins/ExtrackAntiVPN/config.yml");
    private static final String API_DOWN = "api-key: k\napi-url: http://127.0.0.1:1/detector\n";
    private static final String RATE = " was refused: The server is currently down";
    private static final String KICK = " was refused.\nbob was refused: §cYou may not join.\n";
    private static String apiUp;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeAll
    static void startApi() throws Exception {
        // Port 0 takes a free port and the key is k. Hosts starting 10. answer NL and proxy, hosts
        // starting 20. answer RU, and any other host answers Unknown.
        HttpServer api = ApiServer.start("0 k 10.=NL,proxy 20.=RU".split(" "));
        String url = "http://127.0.0.1:" + api.getAddress().getPort();
        apiUp = "api-key: k\napi-url: " + url + "/detector\nwebhook-url: " + url + "/webhook\n";
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(console);
    }

    // A new server on this config.yml unless null, fed these lines; returns all output.
    private String run(String config, String... lines) throws Exception {
        // With null, server must already exist from an earlier call in the same test.
        if (config != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config);
            // Redirected before the Server is built, so warnings printed while the plugin enables
            // are captured.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            server = new Server();
        }
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString("UTF-8");
    }

    @Test
    void placeholderKeyWarnsAndChecksNoLogin() throws Exception {
        String output = run("", "join bob 10.0.0.1");
        assertTrue(output.contains("API key is missing") && output.contains("will not function correctly") && output.endsWith("bob joined the game\n"));
    }

    @Test
    void keySetRegistersCheckAndReloadButAsksNothingWhileClosed() throws Exception {
        String output = run(apiUp, "join bob 10.0.0.1", "whitelist on", "ereload config", "join admin 10.0.0.2 op");
        assertTrue(output.contains("bob was refused") && output.endsWith("API requests will not be sent.\n[to CONSOLE] §aConfig reloaded.\nadmin joined the game\n"));
    }

    @Test
    void ereloadTakesChangedValuesFromOperatorsOnly() throws Exception {
        run(API_DOWN, "join bob 10.0.0.1", "as bob ereload config", "ereload");
        Files.writeString(CONFIG, API_DOWN + "max-logins-per-second: 0");
        // The console reload picks up max-logins-per-second 0, so carl is refused.
        String output = run(null, "ereload config", "join carl 10.0.0.2");
        assertTrue(output.contains("[to bob] §cYou don't have permission to do this!\n[to CONSOLE] §cUsage: /ereload config"));
        assertTrue(output.contains("carl" + RATE));
    }

    @Test
    void proxyIsRefusedAndReported() throws Exception {
        String output = run(apiUp, "join admin 1.1.1.1 op", "join bob 10.0.0.5");
        assertTrue(output.endsWith("{\"content\":\"bob (10.0.0.5) was refused.\"}\n[to admin] §ebob (10.0.0.5)" + KICK));
    }

    @Test
    void blockedCountryIsRefusedAndReported() throws Exception {
        String output = run(apiUp + "blocked-countries: [RU]\n", "join admin 1.1.1.1 op", "join bob 20.0.0.5");
        assertTrue(output.endsWith("game\n[to admin] §ebob (20.0.0.5)" + KICK));
    }

    @Test
    void playersJoinWhenTheApiCannotBeAsked() throws Exception {
        run(apiUp.replace("api-key: k", "api-key: wrong"), "join bob 10.0.0.5");
        assertTrue(run(API_DOWN, "join carl 10.0.0.6").endsWith("bob joined the game\ncarl joined the game\n"));
    }

    @Test
    void whitelistGoesOnAtTheThresholdWhenEnabled() throws Exception {
        String[] joins = {"join a 10.0.0.1", "join b 10.0.0.2", "join c 10.0.0.3"};
        String output = run(API_DOWN + "whitelist-threshold: 2\n", joins);
        // With threshold 2, b's join turns the whitelist on and b is told, so c, not an operator,
        // meets the stub's whitelist check.
        assertTrue(output.endsWith("[to b] §cThe server is currently under attack\nc was refused: You are not whitelisted on this server!\n"));
        assertTrue(run(API_DOWN + "whitelist-threshold: 2\nwhitelist-enabled: false\n", joins).endsWith("c joined the game\n"));
    }

    @Test
    void loginsPastTheRateAreRefused() throws Exception {
        run(API_DOWN + "max-logins-per-second: 20\n");
        for (int i = 1; i <= 21; i++) {
            run(null, "join p" + i + " 10.0.0." + i);
        }
        // Twenty joins fit the limit of 20 and the twenty-first is refused. run(null) with no
        // lines only returns the buffer.
        assertTrue(run(null).contains("p20 joined the game\np21" + RATE));
    }
}
