// Stand-in for the Paper server API: a configuration kept in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** Values this configuration lacks are read from the defaults. */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public abstract void save(File file) throws IOException;
}
