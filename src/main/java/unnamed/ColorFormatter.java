/*
 * Converts tagged chat text into legacy section-sign color codes. translate runs its passes in a
 * fixed order: gradient tags, rainbow tags, <#rrggbb> tags, named tags, removal of closing tags,
 * &#rrggbb codes, and last Bukkit's ampersand codes. The gradient, rainbow and hex passes emit
 * per-character hex sequences through toHexCode. parseColor resolves gradient stops from hex or
 * from namedColorRgb. Both maps are filled once in the static initializer and only read after
 * that.
 */
package unnamed;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

public final class ColorFormatter {

	private static final Pattern hexAmpPattern = Pattern.compile("&#([0-9a-fA-F]{6})");

	private static final Pattern hexTagPattern = Pattern.compile("<#([0-9a-fA-F]{6})>");

	/**
	 * Group 1 holds the colon-separated stops and group 2 the text, which cannot contain '<'. Text
	 * that has other tags inside it therefore does not match here.
	 */
	private static final Pattern gradientPattern = Pattern.compile("<gradient:([^>]+)>([^<]*)</gradient>",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern rainbowPattern = Pattern.compile("<rainbow>([^<]*)</rainbow>",
			Pattern.CASE_INSENSITIVE);

	private static final Map<String, String> namedColorCodes = new HashMap<>();

	private static final Map<String, int[]> namedColorRgb = new HashMap<>();

	public static String translate(String input) {
		// Null or empty input is returned as it is.
		if (input != null && !input.isEmpty()) {
			Matcher gradientMatcher = gradientPattern.matcher(input);

			StringBuffer gradientBuffer = new StringBuffer();
			while (gradientMatcher.find()) {
				String colors = gradientMatcher.group(1);
				String content = gradientMatcher.group(2);
				String[] stops = colors.split(":");
				// Only the first two stops are used and any more are ignored. With fewer stops or
				// empty text, the whole tag becomes the bare text.
				if (stops.length >= 2 && !content.isEmpty()) {
					int[] start = parseColor(stops[0].trim());
					int[] end = parseColor(stops[1].trim());
					// An unknown color name or bad hex in either stop drops the gradient and keeps
					// the plain text.
					if (start == null || end == null) {
						gradientMatcher.appendReplacement(gradientBuffer, Matcher.quoteReplacement(content));
						continue;
					}

					StringBuilder builder = new StringBuilder();
					int length = content.length();

					for (int i = 0; i < length; ++i) {
						// Ratio runs from 0 at the first character to 1 at the last. For #000000
						// to #ffffff over "abc", the ratios 0, 0.5 and 1 give 00, 80 and ff per
						// channel, because Math.round(127.5) is 128.
						float ratio = length == 1 ? 0.0F : (float) i / (length - 1);
						int r = Math.round(start[0] + ratio * (end[0] - start[0]));
						int g = Math.round(start[1] + ratio * (end[1] - start[1]));
						int b = Math.round(start[2] + ratio * (end[2] - start[2]));
						builder.append(toHexCode(String.format("%02x%02x%02x", r, g, b)));
						builder.append(content.charAt(i));
					}

					gradientMatcher.appendReplacement(gradientBuffer, Matcher.quoteReplacement(builder.toString()));
				} else {
					gradientMatcher.appendReplacement(gradientBuffer, Matcher.quoteReplacement(content));
				}
			}

			gradientMatcher.appendTail(gradientBuffer);
			String processed = gradientBuffer.toString();
			Matcher rainbowMatcher = rainbowPattern.matcher(processed);
			StringBuffer rainbowBuffer = new StringBuffer();

			while (rainbowMatcher.find()) {
				String content = rainbowMatcher.group(1);
				if (content.isEmpty()) {
					rainbowMatcher.appendReplacement(rainbowBuffer, "");
				} else {
					StringBuilder builder = new StringBuilder();
					int length = content.length();

					for (int i = 0; i < length; ++i) {
						// Dividing by length rather than length - 1 keeps the last hue below 1.0,
						// so the sweep never wraps back to red. For four characters the hues are
						// 0, 0.25, 0.5 and 0.75.
						float hue = (float) i / length;
						int rgb = Color.HSBtoRGB(hue, 1.0F, 1.0F);
						// HSBtoRGB packs ARGB into an int, and these shifts and masks take out the
						// 8-bit red, green and blue.
						int r = rgb >> 16 & 255;
						int g = rgb >> 8 & 255;
						int b = rgb & 255;
						builder.append(toHexCode(String.format("%02x%02x%02x", r, g, b)));
						builder.append(content.charAt(i));
					}

					rainbowMatcher.appendReplacement(rainbowBuffer, Matcher.quoteReplacement(builder.toString()));
				}
			}

			rainbowMatcher.appendTail(rainbowBuffer);
			processed = rainbowBuffer.toString();
			Matcher tagMatcher = hexTagPattern.matcher(processed);

			StringBuffer hexTagBuffer = new StringBuffer();
			while (tagMatcher.find()) {
				tagMatcher.appendReplacement(hexTagBuffer, toHexCode(tagMatcher.group(1)));
			}

			tagMatcher.appendTail(hexTagBuffer);
			processed = hexTagBuffer.toString();

			// Each key is matched with its angle brackets, so "<b>" never touches "<bold>". The
			// unspecified HashMap order therefore does not change the result.
			for (Map.Entry<String, String> entry : namedColorCodes.entrySet()) {
				processed = processed.replace("<" + entry.getKey() + ">", entry.getValue());
			}

			// This runs after the gradient and rainbow passes because those patterns need their
			// closing tags in place. Stripping them earlier would stop those tags from matching.
			processed = processed.replaceAll("</[a-zA-Z_]+>", "");

			Matcher ampersandMatcher = hexAmpPattern.matcher(processed);
			StringBuffer ampersandBuffer = new StringBuffer();

			while (ampersandMatcher.find()) {
				ampersandMatcher.appendReplacement(ampersandBuffer, toHexCode(ampersandMatcher.group(1)));
			}

			ampersandMatcher.appendTail(ampersandBuffer);
			processed = ampersandBuffer.toString();

			// Ampersand codes go last, once the section-sign sequences are built. The hex output
			// uses '§', not '&', so this step does not translate it a second time.
			return ChatColor.translateAlternateColorCodes('&', processed);
		} else {
			return input;
		}
	}

	// Builds the section-sign sequence (§x§r§r§g§g§b§b) for a six-digit hex color.
	private static String toHexCode(String hex) {
		StringBuilder builder = new StringBuilder("\u00A7x");
		for (char c : hex.toCharArray()) {
			// Hex digits taken from the tag patterns may be uppercase, so each one is lowercased.
			builder.append('\u00A7').append(Character.toLowerCase(c));
		}

		return builder.toString();
	}

	/**
	 * A token of the form "#rrggbb" is parsed as hex, and anything else is looked up by name
	 * regardless of case. The result is null for an unknown name, for a '#' token that is not 7
	 * characters long, or for non-hex digits such as "#zzzzzz".
	 */
	private static int[] parseColor(String token) {
		if (token.startsWith("#") && token.length() == 7) {
			try {
				int red = Integer.parseInt(token.substring(1, 3), 16);
				int green = Integer.parseInt(token.substring(3, 5), 16);
				int blue = Integer.parseInt(token.substring(5, 7), 16);
				return new int[] { red, green, blue };
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			return namedColorRgb.get(token.toLowerCase());
		}
	}

	static {
		namedColorCodes.put("black", "§0");
		namedColorCodes.put("dark_blue", "§1");
		namedColorCodes.put("dark_green", "§2");
		namedColorCodes.put("dark_aqua", "§3");
		namedColorCodes.put("dark_red", "§4");
		namedColorCodes.put("dark_purple", "§5");
		namedColorCodes.put("gold", "§6");
		namedColorCodes.put("gray", "§7");
		namedColorCodes.put("grey", "§7");
		namedColorCodes.put("dark_gray", "§8");
		namedColorCodes.put("dark_grey", "§8");
		namedColorCodes.put("blue", "§9");
		namedColorCodes.put("green", "§a");
		namedColorCodes.put("aqua", "§b");
		namedColorCodes.put("red", "§c");
		namedColorCodes.put("light_purple", "§d");
		namedColorCodes.put("yellow", "§e");
		namedColorCodes.put("white", "§f");
		namedColorCodes.put("bold", "§l");
		namedColorCodes.put("b", "§l");
		namedColorCodes.put("italic", "§o");
		namedColorCodes.put("em", "§o");
		namedColorCodes.put("i", "§o");
		namedColorCodes.put("underlined", "§n");
		namedColorCodes.put("u", "§n");
		namedColorCodes.put("strikethrough", "§m");
		namedColorCodes.put("st", "§m");
		namedColorCodes.put("obfuscated", "§k");
		namedColorCodes.put("obf", "§k");
		namedColorCodes.put("reset", "§r");
		namedColorCodes.put("r", "§r");
		namedColorRgb.put("black", new int[] { 0, 0, 0 });
		namedColorRgb.put("dark_blue", new int[] { 0, 0, 170 });
		namedColorRgb.put("dark_green", new int[] { 0, 170, 0 });
		namedColorRgb.put("dark_aqua", new int[] { 0, 170, 170 });
		namedColorRgb.put("dark_red", new int[] { 170, 0, 0 });
		namedColorRgb.put("dark_purple", new int[] { 170, 0, 170 });
		namedColorRgb.put("gold", new int[] { 255, 170, 0 });
		namedColorRgb.put("gray", new int[] { 170, 170, 170 });
		namedColorRgb.put("grey", new int[] { 170, 170, 170 });
		namedColorRgb.put("dark_gray", new int[] { 85, 85, 85 });
		namedColorRgb.put("dark_grey", new int[] { 85, 85, 85 });
		namedColorRgb.put("blue", new int[] { 85, 85, 255 });
		namedColorRgb.put("green", new int[] { 85, 255, 85 });
		namedColorRgb.put("aqua", new int[] { 85, 255, 255 });
		namedColorRgb.put("red", new int[] { 255, 85, 85 });
		namedColorRgb.put("light_purple", new int[] { 255, 85, 255 });
		namedColorRgb.put("yellow", new int[] { 255, 255, 85 });
		namedColorRgb.put("white", new int[] { 255, 255, 255 });
	}
}
