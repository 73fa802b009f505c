// Stand-in for the Bukkit API's plug-in command (server stand-in, see README.md): a command of plugin.yml and its executor.
package org.bukkit.command;

public class Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
