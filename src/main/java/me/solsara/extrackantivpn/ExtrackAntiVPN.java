/*
 * Screens each incoming login during the asynchronous pre-login event. It may first switch the
 * server whitelist on or off by player count, then rejects logins over the per-second limit, and,
 * if the lookup service answers a health request, asks it about the joining address and rejects
 * proxies or addresses from a blocked country. Settings are copied from config into fields by
 * loadConfig at enable and again through the reload command, which also recomputes serverOpen;
 * while serverOpen is false every login passes unchecked. Rejections are announced to operators
 * and notify-permission holders, and proxy rejections also go to a webhook when a URL is set.
 */
package me.solsara.extrackantivpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ExtrackAntiVPN extends JavaPlugin implements Listener {

    private String kickMessage;
    private String notifyMessage;
    private String webhookMessage;
    private String discordWebhookUrl;
    /**
     * Built once when the instance is constructed and not rebuilt by loadConfig, so a reload does
     * not change it; lookups append the address, while the bare prefix serves as the health-check
     * URL.
     */
    private final String API_URL = getConfig().getString("api-url") + "?key=" + getConfig().getString("api-key") + "&host=";
    /**
     * Milliseconds; used as both timeouts on the health check but only as the read timeout on
     * lookups.
     */
    private final int API_TIMEOUT = 5000;
    /**
     * Set only by checkServerStatus, so a whitelist turned on later by checkAndEnableWhitelist
     * does not change it until the next reload.
     */
    private boolean serverOpen = true;
    private boolean whitelistEnabled;
    private String whitelistMessage;
    private int whitelistThreshold;
    private int maxLoginsPerSecond;
    /**
     * Millisecond timestamps of recent attempts; pre-login events run off the main thread, so the
     * list is touched only inside the synchronized rate check.
     */
    private List<Long> loginAttempts = new ArrayList<>();

    public void onEnable() {
        saveDefaultConfig();
        loadConfig();

        // Returning here skips registering the listener and the reload command, so the plugin
        // stays inactive until the key is set and the server restarts.
        if (getConfig().getString("api-key", "").equals("YOUR_API_KEY_HERE")) {
            getLogger().warning("API key is missing or not set in the config.yml file. Please provide a valid API key.");
            getLogger().warning("The plugin will not function correctly without a valid API key.");
            return;
        }

        getServer().getPluginManager().registerEvents(this, this);
        getCommand("ereload").setExecutor(new ReloadCommand(this));
        checkServerStatus();
    }

    private void loadConfig() {
        // saveDefaultConfig writes the bundled file only when none exists; reloadConfig then
        // rereads disk so edits are picked up.
        saveDefaultConfig();
        reloadConfig();

        kickMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("kick-message"));
        notifyMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("notify-message"));
        webhookMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("webhook-message"));
        discordWebhookUrl = getConfig().getString("webhook-url", "");
        whitelistEnabled = getConfig().getBoolean("whitelist-enabled", true);
        whitelistMessage = getConfig().getString("whitelist-message", "The server is currently under attack");
        whitelistThreshold = getConfig().getInt("whitelist-threshold", 50);
        maxLoginsPerSecond = getConfig().getInt("max-logins-per-second", 7);
        // Translated after defaults are applied, so the built-in default text is handled the same
        // way as configured text.
        whitelistMessage = ChatColor.translateAlternateColorCodes('&', whitelistMessage);
    }

    private void checkServerStatus() {
        serverOpen = !getServer().hasWhitelist();
        if (!serverOpen) {
            getLogger().info("The server is currently closed. API requests will not be sent.");
        }
    }

    @EventHandler
    public void onPlayerLogin(AsyncPlayerPreLoginEvent event) {
        if (!serverOpen) {
            return;
        }

        // Runs before the rate check, so even rejected attempts toggle the whitelist; with the
        // default threshold of 50, an attempt at 50 online turns it on and broadcasts, and one at
        // 49 turns it off.
        checkAndEnableWhitelist();

        if (isLoginRateExceeded()) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "The server is currently down due to many login attempts. Please try again later.");
            return;
        }

        String ipAddress = event.getAddress().getHostAddress();

        // The health check and the lookup are two separate requests per login; if the health check
        // fails or times out, the login is allowed without a lookup.
        if (isApiOnline()) {
            String[] result = checkProxyAndGetCountry(ipAddress);
            // A failed lookup yields country "Unknown" and "false", which passes unless "Unknown"
            // itself is in the blocked list.
            boolean isProxy = Boolean.parseBoolean(result[1]);
            String country = result[0];

            if (isProxy) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);
                if (!discordWebhookUrl.isEmpty()) {
                    notifyDiscord(webhookMessage.replace("{player}", event.getName()).replace("{ip}", ipAddress));
                }
                notifyPlayers(notifyMessage.replace("{player}", event.getName()).replace("{ip}", ipAddress));
                return;
            }

            // Country rejections reuse the kick and notify texts but, unlike proxy rejections,
            // post nothing to the webhook.
            if (isBlockedCountry(country)) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);
                notifyPlayers(notifyMessage.replace("{player}", event.getName()).replace("{ip}", ipAddress));
                return;
            }
        }
    }

    // Counts logins within the last second, dropping older entries, and records the current one
    private synchronized boolean isLoginRateExceeded() {
        long currentTime = System.currentTimeMillis();
        int loginsInLastSecond = 0;

        Iterator<Long> iterator = loginAttempts.iterator();
        while (iterator.hasNext()) {
            long loginTime = iterator.next();
            // An entry exactly 1000 ms old is dropped, so the window is strictly under one second.
            if (currentTime - loginTime < 1000) {
                loginsInLastSecond++;
            } else {
                iterator.remove();
            }
        }

        loginAttempts.add(currentTime);
        // The current attempt is recorded but not counted, so with the default of 7 the eighth
        // attempt within a second is refused, and refused attempts still fill the window.
        return loginsInLastSecond >= maxLoginsPerSecond;
    }

    private boolean isBlockedCountry(String country) {
        // Read from the live config on each call, so reloads apply at once; matching is exact and
        // case-sensitive against the country string the service returns.
        List<String> blockedCountries = getConfig().getStringList("blocked-countries");
        return blockedCountries.contains(country);
    }

    private boolean isApiOnline() {
        if (!serverOpen) {
            return false;
        }

        try {
            URL url = new URL(API_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(API_TIMEOUT);
            connection.setRequestMethod("GET");
            connection.setReadTimeout(API_TIMEOUT);

            // Sends the request; any status other than 200, or any IOException including a
            // timeout, counts as offline.
            int responseCode = connection.getResponseCode();
            connection.disconnect();

            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    private void notifyDiscord(String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("content", message);
            URL url = new URL(discordWebhookUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setConnectTimeout(2500);
            connection.setRequestMethod("POST");

            // The body is a JSON object whose only field is content, encoded with the platform
            // default charset.
            OutputStream stream = connection.getOutputStream();
            stream.write(json.toString().getBytes());
            stream.flush();
            stream.close();

            // Opening the response completes the exchange; errors, including error statuses that
            // make this throw, are ignored so the login flow continues.
            connection.getInputStream().close();
            connection.disconnect();
        } catch (IOException e) {
        }
    }

    private void notifyPlayers(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Operators receive notices even without the permission.
            if (player.isOp() || player.hasPermission("extrack.notify")) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Sends to every given player with no permission check.
     */
    private void notifyPlayers(String message, Collection<? extends Player> players) {
        for (Player player : players) {
            player.sendMessage(message);
        }
    }

    private String[] checkProxyAndGetCountry(String ipAddress) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(API_URL + ipAddress);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(API_TIMEOUT);

            int responseCode = connection.getResponseCode();
            // Any non-200 status falls through to the fallback result below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                }

                JSONObject jsonObject = (JSONObject) new JSONParser().parse(response.toString());
                String country = (String) jsonObject.get("country");
                boolean isProxy = (Boolean) jsonObject.get("is_proxy");
                return new String[]{country, String.valueOf(isProxy)};
            }
        } catch (IOException | ParseException e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Returned for error statuses, network or parse failures.
        return new String[]{"Unknown", "false"};
    }

    /**
     * Handles the reload command and calls back into the outer plugin's loader.
     */
    private class ReloadCommand implements CommandExecutor {
        private final ExtrackAntiVPN plugin;

        public ReloadCommand(ExtrackAntiVPN plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            if (!sender.hasPermission("extrack.reload")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
                return true;
            }

            // Only the single argument "config", in any letter case, reloads; any other argument
            // list gets the usage message.
            if (args.length == 1 && args[0].equalsIgnoreCase("config")) {
                plugin.reloadConfig();
                plugin.loadConfig();
                // Recomputes serverOpen from the current whitelist, which may have been switched
                // on by the player-count threshold, in which case screening stops.
                checkServerStatus();

                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("config-reload-message")));
                return true;
            } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("usage-message")));
                return true;
            }
        }
    }

    private void checkAndEnableWhitelist() {
        // When disabled, the whitelist is never touched here, whatever the player count.
        if (whitelistEnabled) {
            int onlinePlayers = getServer().getOnlinePlayers().size();
            if (onlinePlayers >= whitelistThreshold) {
                getServer().setWhitelist(true);
                getServer().broadcastMessage(whitelistMessage);
            } else {
                getServer().setWhitelist(false);
            }
        }
    }
}
