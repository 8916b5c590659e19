// Stand-in for the Paper server: the start; loads plugins/*.jar from the working folder and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException {
        StandinServer server = new StandinServer(Path.of(""), System.out);
        server.loadPlugins();
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.stop();
    }
}
