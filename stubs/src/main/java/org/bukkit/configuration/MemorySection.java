// Stand-in for the Bukkit API's MemorySection: values kept in memory under paths whose parts the root's path
// separator divides, a nested section for each part but the last.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;

    protected MemorySection() {
        this.root = this;
    }

    private MemorySection(MemorySection root) {
        this.root = root;
    }

    /** The root's separator; a root that does not say otherwise uses '.'. */
    protected char pathSeparator() {
        return root == this ? '.' : root.pathSeparator();
    }

    /** The value that a getter without its own default falls back to; only a root can have one. */
    protected Object getDefault(String path) {
        return null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection) {
                for (String child : ((MemorySection) value).getKeys(true)) {
                    keys.add(key + pathSeparator() + child);
                }
            }
        });
        return keys;
    }

    public Object get(String path, Object def) {
        MemorySection section = sectionOf(path, false);
        Object value = section == null ? null : section.map.get(lastPart(path));
        return value != null ? value : def;
    }

    /** Sets the value at the path, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        MemorySection section = sectionOf(path, true);
        if (value == null) {
            section.map.remove(lastPart(path));
        } else {
            section.map.put(lastPart(path), value);
        }
    }

    /** The section that holds the path's last part; missing sections are made when create is set, else null. */
    private MemorySection sectionOf(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int end; (end = path.indexOf(pathSeparator(), start)) != -1; start = end + 1) {
            String key = path.substring(start, end);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection(root);
                section.map.put(key, child);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    private String lastPart(String path) {
        return path.substring(path.lastIndexOf(pathSeparator()) + 1);
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public String getString(String path) {
        return getString(path, (String) getDefault(path));
    }

    public String getString(String path, String def) {
        Object value = get(path, null);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path, null);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, Boolean.TRUE.equals(getDefault(path)));
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, null);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** A new list of the strings at the path, empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object value = get(path, null);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    /** Replaces every value with those of the map; nested maps become sections. */
    protected void setValues(Map<?, ?> values) {
        map.clear();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                MemorySection child = new MemorySection(root);
                child.setValues((Map<?, ?>) value);
                value = child;
            }
            map.put(String.valueOf(entry.getKey()), value);
        }
    }

    /** The values as nested maps, sections turned back into maps. */
    protected Map<String, Object> getValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> values.put(key, value instanceof MemorySection ? ((MemorySection) value).getValues() : value));
        return values;
    }
}
