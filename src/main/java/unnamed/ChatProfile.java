package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player settings: a display name, group membership, prefix and suffix text, and permission
 * nodes.
 */
public final class ChatProfile {

	public final UUID uniqueId;

	public String name;

	public String primaryGroup;

	public List<String> parents;

	public String prefix;

	public String suffix;

	public Map<String, Boolean> permissions;

	public ChatProfile(UUID uniqueId, String name) {
		this.uniqueId = uniqueId;
		this.name = name;
		this.primaryGroup = "default";
		this.parents = new ArrayList<>();
		this.prefix = "";
		this.suffix = "";
		this.permissions = new HashMap<>();
	}

	public final void setPermission(String node, boolean value) {
		this.permissions.put(node, value);
	}

	/**
	 * Returns the primary group first, but only when it is not blank, then the parent groups in
	 * list order. Duplicates are dropped.
	 */
	public final List<String> orderedGroups() {
		List<String> ordered = new ArrayList<>();
		if (this.primaryGroup != null && !this.primaryGroup.trim().isEmpty()) {
			ordered.add(this.primaryGroup);
		}

		for (String group : this.parents) {
			if (!ordered.contains(group)) {
				ordered.add(group);
			}
		}

		return ordered;
	}
}
