// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a configuration tree, addressed by dotted paths such as "a.b.c".
 * Values missing here are looked up in the root's defaults, if it has any.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;

    /** Creates a root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    /** The root configuration whose values stand in for absent paths; null here, overridden by file configurations. */
    protected ConfigurationSection getDefaultsRoot() {
        return null;
    }

    private ConfigurationSection defaultsSection() {
        ConfigurationSection defaults = root.getDefaultsRoot();
        if (defaults == null) return null;
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    /** Value stored in this tree only, or null. */
    private Object lookup(String path) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            Object child = section.values.get(path.substring(0, dot));
            if (!(child instanceof ConfigurationSection)) return null;
            section = (ConfigurationSection) child;
            path = path.substring(dot + 1);
        }
        return section.values.get(path);
    }

    /**
     * @return the value at the path, else the defaults' value, else null
     */
    public Object get(String path) {
        Object value = lookup(path);
        if (value != null) return value;
        ConfigurationSection defaults = defaultsSection();
        return defaults == null ? null : defaults.get(path);
    }

    /**
     * Stores a value; nested maps become sections, null removes the path.
     */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Object child = section.values.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection(root, section.childPath(key));
                section.values.put(key, child);
            }
            section = (ConfigurationSection) child;
            path = path.substring(dot + 1);
        }
        if (value == null) {
            section.values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection(root, section.childPath(path));
            child.putAll(map);
            section.values.put(path, child);
        } else {
            section.values.put(path, value);
        }
    }

    private String childPath(String key) {
        return fullPath.isEmpty() ? key : fullPath + "." + key;
    }

    /**
     * Copies a parsed map into this section, keys taken as they are (not split at dots).
     */
    protected void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                ConfigurationSection child = new ConfigurationSection(root, childPath(key));
                child.putAll(nested);
                values.put(key, child);
            } else if (entry.getValue() != null) {
                values.put(key, entry.getValue());
            }
        }
    }

    /**
     * @return this section's own values as nested maps, for writing out
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            map.put(entry.getKey(), value instanceof ConfigurationSection s ? s.toMap() : value);
        }
        return map;
    }

    /** @return whether the path (or its default) has a value */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** @return the value as text, or null when absent or a section */
    public String getString(String path) {
        return getString(path, null);
    }

    /** @return the value as text, or def when absent or a section */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    /** @return the number at the path as int, or 0 */
    public int getInt(String path) {
        return getInt(path, 0);
    }

    /** @return the number at the path as int, or def when absent or not a number */
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    /** @return the number at the path as long, or 0 */
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    /** @return the number at the path as long, or def when absent or not a number */
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    /** @return the number at the path as double, or 0 */
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    /** @return the number at the path as double, or def when absent or not a number */
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    /** @return the boolean at the path, or false */
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    /** @return the boolean at the path, or def when absent or not a boolean */
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** @return the list at the path as texts (null elements dropped), or an empty list */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object element : raw) {
                if (element != null) list.add(String.valueOf(element));
            }
        }
        return list;
    }

    /**
     * @param deep whether to include the paths of all nested values
     * @return the keys of this section (and of its defaults), in file order
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        ConfigurationSection defaults = defaultsSection();
        if (defaults != null) keys.addAll(defaults.getKeys(deep));
        return keys;
    }

    /** @return the section at the path, or null when there is none */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = lookup(path);
        if (value instanceof ConfigurationSection section) return section;
        if (value != null) return null;
        ConfigurationSection defaults = defaultsSection();
        return defaults == null ? null : defaults.getConfigurationSection(path);
    }
}
