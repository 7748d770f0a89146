/*
 * Checks how chat lines are built: the prefix and suffix are translated through the colour
 * formatter and set around the player name, the line's template and placeholders come from the
 * config file, and turning the formatter off gives the server's plain chat line. Each `run` call
 * reads back only the console text that call printed.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import unnamed.ColorFormatter;

class ChatFormatTest extends ServerTestBase {

    @Test
    void chatLineCarriesColouredPrefixAndSuffix() {
        // The percent sign in "100%" survives translation, and "<#ff0000>" turns into the
        // six-digit "§x" hex sequence straight before the name.
        run("verge group default meta setprefix &a100% <#ff0000>", "verge group default meta setsuffix <bold>!</bold>", "join Alice");
        // `runRaw` keeps the "§" codes, which `run` would strip. That lets the assertion see "&a"
        // become "§a" and "<bold>" become "§l".
        assertEquals("\u00A7a100% \u00A7x\u00A7f\u00A7f\u00A70\u00A70\u00A70\u00A70Alice\u00A7l!\u00A77: \u00A7fhi there\n",
                runRaw("chat Alice hi there"));
    }

    @Test
    void chatFormatPlaceholdersAndTheFormatterSwitchComeFromConfig() throws Exception {
        // Swaps the default template for one with placeholders. The change only takes effect after
        // the "verge reload" on the next line.
        editConfig("{prefix}{player}{suffix}&7: &f{message}", "[%verge_primary_group%] %verge_prefix% {player}: {message}");
        run("verge reload", "verge group default meta setprefix 100%", "join Alice");
        // Neither "100%" in the prefix nor "5% off" in the message is read as a placeholder; only
        // %verge_primary_group% and %verge_prefix% are replaced.
        assertEquals("[default] 100% Alice: 5% off\n", run("chat Alice 5% off"));

        editConfig("formatter-enabled: true", "formatter-enabled: false");
        run("verge reload");
        assertEquals("<Alice> hi\n", run("chat Alice hi"));
    }

    @Test
    void colorFormatterTranslatesCodesHexGradientsRainbowAndTags() {
        // Upper-case "&L" is accepted as "§l", while "&z" is left as it is because z is not a
        // code.
        assertEquals("\u00A7aA\u00A7lB&z", ColorFormatter.translate("&aA&LB&z"));
        assertEquals("\u00A7x\u00A71\u00A72\u00A7a\u00A7b\u00A7c\u00A7dX\u00A7x\u00A7f\u00A7f\u00A70\u00A70\u00A70\u00A70Y",
                ColorFormatter.translate("&#12ABcdX<#ff0000>Y"));
        // Worked gradient: red (ff5555) to blue (5555ff) over three letters puts the middle letter
        // halfway, at aa55aa.
        assertEquals("\u00A7x\u00A7f\u00A7f\u00A75\u00A75\u00A75\u00A75a\u00A7x\u00A7a\u00A7a\u00A75\u00A75\u00A7a\u00A7ab"
                + "\u00A7x\u00A75\u00A75\u00A75\u00A75\u00A7f\u00A7fc", ColorFormatter.translate("<gradient:red:blue>abc</gradient>"));
        // An unknown colour name drops the gradient and leaves only its text.
        assertEquals("abc", ColorFormatter.translate("<gradient:nope:blue>abc</gradient>"));
        // A gradient over a single letter gives that letter the start colour.
        assertEquals("\u00A7x\u00A70\u00A70\u00A70\u00A70\u00A70\u00A70x", ColorFormatter.translate("<gradient:#000000:#ffffff>x</gradient>"));
        // A rainbow over two letters colours them ff0000 and 00ffff.
        assertEquals("\u00A7x\u00A7f\u00A7f\u00A70\u00A70\u00A70\u00A70a\u00A7x\u00A70\u00A70\u00A7f\u00A7f\u00A7f\u00A7fb",
                ColorFormatter.translate("<rainbow>ab</rainbow>"));
        // Named tags only match in lower case, so "<Red>" stays as literal text.
        assertEquals("\u00A7cx\u00A7ly<Red>z", ColorFormatter.translate("<red>x</red><bold>y</bold><Red>z"));
    }
}
