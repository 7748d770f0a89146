package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player chat settings: a display name, channel membership, prefix and suffix text, and named
 * boolean flags.
 */
public final class ChatProfile {

	public final UUID uniqueId;

	public String name;

	public String defaultChannel;

	public List<String> channels;

	public String prefix;

	public String suffix;

	public Map<String, Boolean> flags;

	public ChatProfile(UUID uniqueId, String name) {
		this.uniqueId = uniqueId;
		this.name = name;
		this.defaultChannel = "default";
		this.channels = new ArrayList<>();
		this.prefix = "";
		this.suffix = "";
		this.flags = new HashMap<>();
	}

	public final void setFlag(String flag, boolean value) {
		this.flags.put(flag, value);
	}

	/**
	 * Returns the default channel first, but only when it is not blank, then the other channels in
	 * list order. Duplicates are dropped, so the result is never empty-stringed twice.
	 */
	public final List<String> orderedChannels() {
		List<String> ordered = new ArrayList<>();
		if (this.defaultChannel != null && !this.defaultChannel.trim().isEmpty()) {
			ordered.add(this.defaultChannel);
		}

		for (String channel : this.channels) {
			if (!ordered.contains(channel)) {
				ordered.add(channel);
			}
		}

		return ordered;
	}
}
