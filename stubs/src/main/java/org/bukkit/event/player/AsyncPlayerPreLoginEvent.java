// Stand-in for Bukkit's AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import java.net.InetAddress;

public class AsyncPlayerPreLoginEvent {
    public enum Result { KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    /**
     * The result is ignored, and a non-null kick message alone marks the refusal.
     */
    public void disallow(Result result, String message) {
        kickMessage = message;
    }
}
