// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Guardian extends LivingEntity {
    public Guardian(Location location) { super(location); }
}
