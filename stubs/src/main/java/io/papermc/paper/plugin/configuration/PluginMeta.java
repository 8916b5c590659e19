// Stand-in for the Paper server: a plugin's name, version and API version from plugin.yml.
package io.papermc.paper.plugin.configuration;

public final class PluginMeta {
    private final String name;
    private final String version;
    private final String apiVersion;

    public PluginMeta(String name, String version, String apiVersion) {
        this.name = name;
        this.version = version;
        this.apiVersion = apiVersion;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getAPIVersion() { return apiVersion; }
}
