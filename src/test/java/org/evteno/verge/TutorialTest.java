/*
 * Walks the in-game tutorial for a player without admin rights. It covers starting, moving through
 * steps, choosing a step and ending. While the tutorial runs, the player's chat is kept to the
 * player and followed by a hint that depends on the step; after it ends, chat goes back to the
 * normal format.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TutorialTest extends ServerTestBase {

    @Test
    void playerWithoutAdminWalksTheTutorialAndChatsInIt() {
        run("join Alice");
        assertTrue(run("as Alice verge tutorial").contains("[to Alice] [Tutorial] Welcome to the Verge Tutorial!"));
        assertTrue(run("as Alice verge tutorial next").contains("Step 1: Groups Overview"));
        // During the tutorial, Alice's message comes back only to her, tagged "[Tutorial Chat]"
        // and followed by a hint.
        assertEquals("[to Alice] [Tutorial Chat] Alice: hello\n"
                + "[to Alice] [Tutorial] Hint: Try /verge group list or /verge tutorial next\n", run("chat Alice hello"));
        assertTrue(run("as Alice verge tutorial end").contains("Tutorial ended."));
        assertEquals("[Member] Alice: hello\n", run("chat Alice hello"));
        // The console is refused because the tutorial needs a player.
        assertTrue(run("verge tutorial").contains("Only players can use the tutorial."));
    }

    @Test
    void stepsCanBeChosenAndAdvancePastTheLast() {
        run("join Alice");
        // "next" with no tutorial running prints nothing at all.
        assertEquals("", run("as Alice verge tutorial next"));
        run("as Alice verge tutorial start");
        // Step 9 is the completion screen, so the "next" after it moves to a step 10 that does not
        // exist.
        assertTrue(run("as Alice verge tutorial step 9").contains("Tutorial Complete!"));
        assertTrue(run("as Alice verge tutorial next").contains("Step 10 not found."));
        // Past the last step, the chat hint changes to telling the player how to leave.
        assertTrue(run("chat Alice hi").contains("Hint: Type /verge tutorial end to exit."));
        // A bare "verge tutorial" during the tutorial shows the current step again, here still the
        // missing step 10.
        assertTrue(run("as Alice verge tutorial").contains("Step 10 not found."));
        assertTrue(run("as Alice verge tutorial step x").contains("Invalid step number."));
        assertTrue(run("as Alice verge tutorial jump").contains("Usage: /verge tutorial [start|next|step <n>|end]"));
    }
}
