// Stand-in for the server's player: messages to the player are printed as "[to NAME] text".
package org.bukkit.craftbukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public class CraftPlayer extends CraftHumanEntity implements Player {

    private final CraftServer server;
    private final String name;
    private final UUID uuid;

    CraftPlayer(CraftServer server, String name) {
        this.server = server;
        this.name = name;
        // This is always the offline-mode UUID, as getOnlineMode is false; an online-mode server
        // uses account UUIDs.
        this.uuid = CraftServer.offlineUniqueId(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        server.out.println("[to " + name + "] " + message);
    }
}
