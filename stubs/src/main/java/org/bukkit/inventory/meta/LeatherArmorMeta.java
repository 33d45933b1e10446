// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

import java.util.Objects;

/**
 * The meta of leather armour: it also has a colour.
 */
public class LeatherArmorMeta extends ItemMeta {
    private Color color;

    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }

    @Override
    public LeatherArmorMeta clone() {
        return (LeatherArmorMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(color, ((LeatherArmorMeta) o).color);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
