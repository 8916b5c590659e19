// Stand-in for the Paper server: a logger that prints through the server, "[LEVEL] [Plugin] message".
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class ServerLogger extends Logger {
    private final StandinServer server;
    private final String prefix;

    /** A plugin's logger, or the server's own when pluginName is null. */
    public ServerLogger(StandinServer server, String pluginName) {
        super(pluginName == null ? "Minecraft" : pluginName, null);
        this.server = server;
        this.prefix = pluginName == null ? "" : "[" + pluginName + "] ";
        setUseParentHandlers(false);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        server.print("[" + record.getLevel().getName() + "] " + prefix + record.getMessage());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            server.print(trace.toString().stripTrailing());
        }
    }
}
