// Stand-in for the Paper server: a command a plugin declares in plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    /**
     * Null until set; Bukkit instead defaults the executor to the owning plugin.
     */
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage, Plugin owner) {
        super(usage);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public CommandExecutor getExecutor() { return executor; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public TabCompleter getTabCompleter() { return completer; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
