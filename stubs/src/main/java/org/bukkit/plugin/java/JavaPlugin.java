// Stand-in for Bukkit's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
    private final Map<String, Object> description = new Yaml().load(JavaPlugin.class.getResourceAsStream("/plugin.yml"));
    private final File configFile = new File("plugins/" + description.get("name"), "config.yml");
    private final Map<String, Command> commands = new HashMap<>();
    /**
     * Prints the level and message to System.out, without the plugin-name prefix that Bukkit's
     * plugin logger adds.
     */
    private final Logger logger = new Logger(null, null) {
        public void log(LogRecord record) {
            System.out.println("[" + record.getLevel() + "] " + record.getMessage());
        }
    };
    private FileConfiguration config;

    public void onEnable() {
    }

    public void saveDefaultConfig() {
        try (InputStream in = JavaPlugin.class.getResourceAsStream("/config.yml")) {
            configFile.getParentFile().mkdirs();
            if (!configFile.exists()) {
                Files.copy(in, configFile.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        config = new FileConfiguration();
        config.load(JavaPlugin.class.getResourceAsStream("/config.yml"));
        try (InputStream in = new FileInputStream(configFile)) {
            config.load(in);
        } catch (IOException e) {
            // none saved yet: the defaults alone
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Command getCommand(String name) {
        return ((Map<?, ?>) description.get("commands")).containsKey(name) ? commands.computeIfAbsent(name, key -> new Command()) : null;
    }
}
