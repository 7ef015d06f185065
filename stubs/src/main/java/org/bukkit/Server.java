// Stand-in for the Minecraft server.
package org.bukkit;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final CommandSender console = new Player("CONSOLE", true);
    private boolean whitelist;
    private final JavaPlugin plugin;

    public Server() throws ReflectiveOperationException {
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            server.handle(in.nextLine());
        }
    }

    public void handle(String line) throws Exception {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> join(words[1], InetAddress.getByName(words[2]), line.endsWith(" op"));
            case "as" -> dispatch(players.get(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "whitelist" -> whitelist = words[1].equals("on");
            default -> dispatch(console, words);
        }
    }

    private void join(String name, InetAddress address, boolean op) throws ReflectiveOperationException {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address);
        for (Listener listener : listeners) {
            // Every @EventHandler method of every listener receives this pre-login event, whatever
            // its parameter type or priority. Bukkit calls only handlers for the matching event
            // type, ordered by priority.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class)) {
                    method.invoke(listener, event);
                }
            }
        }
        if (event.getKickMessage() != null) {
            System.out.println(name + " was refused: " + event.getKickMessage());
        } else if (whitelist && !op) {
            System.out.println(name + " was refused: You are not whitelisted on this server!");
        } else {
            players.put(name, new Player(name, op));
            System.out.println(name + " joined the game");
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        Command command = plugin.getCommand(words[0]);
        // False from an executor prints Unknown command here, where Bukkit sends the command's
        // plugin.yml usage message if one is set.
        if (command == null || !command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            System.out.println("Unknown command.");
        }
    }

    public Server getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public boolean hasWhitelist() {
        return whitelist;
    }

    public void setWhitelist(boolean value) {
        whitelist = value;
    }

    public void broadcastMessage(String message) {
        System.out.println(message);
        players.values().forEach(player -> player.sendMessage(message));
    }
}
