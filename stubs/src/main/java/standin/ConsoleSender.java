// Stand-in for the Paper server: the console, an operator holding every permission.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

final class ConsoleSender implements CommandSender {
    private final StandinServer server;

    ConsoleSender(StandinServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) { server.print("[console] " + server.plain(message)); }

    /**
     * True even for nodes defaulting to false, unlike Bukkit's console.
     */
    @Override
    public boolean hasPermission(String node) { return true; }

    @Override
    public boolean isOp() { return true; }

    @Override
    public String getName() { return "CONSOLE"; }
}
