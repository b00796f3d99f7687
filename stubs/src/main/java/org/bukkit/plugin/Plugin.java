// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    Logger getLogger();
    boolean isEnabled();
    File getDataFolder();
    Server getServer();
}
