// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The meta of a potion: its effects and colour.
 */
public class PotionMeta extends ItemMeta {
    private List<PotionEffect> effects = new ArrayList<>();
    private Color color;

    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }

    /** Adds an effect; with overwrite, one of the same type is replaced. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        if (overwrite) {
            effects.removeIf(e -> e.getType() == effect.getType());
        }
        effects.add(effect);
        return true;
    }

    @Override
    public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(color, ((PotionMeta) o).color)
                && effects.size() == ((PotionMeta) o).effects.size();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
