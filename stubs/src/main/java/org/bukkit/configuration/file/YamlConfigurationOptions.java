// Stand-in for the Bukkit API's YamlConfigurationOptions.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    char pathSeparator = '.';
    boolean copyDefaults;
    String header;

    public YamlConfigurationOptions pathSeparator(char value) {
        this.pathSeparator = value;
        return this;
    }

    /** When set, save writes the defaults that have no value of their own. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    /** Lines written as comments at the top of the saved file. */
    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
