// Stand-in for the Paper server: a command and its usage line.
package org.bukkit.command;

public class Command {
    private final String usage;

    protected Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() { return usage; }
}
