/*
 * Checks the %verge_...% placeholders for players who are offline or unknown and for permission
 * lookups. Values for offline players come from stored profiles or the default group without
 * loading or creating any profile. Placeholder names ignore case, but node names keep theirs.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;

class PlaceholderTest extends ServerTestBase {

    @Test
    void offlineLookupsUseStoredProfilesAndLoadNone() throws Exception {
        run("verge user Bob meta setprefix &c[Bob]");
        // Bob has no suffix, so the output is the prefix followed by the separating space.
        assertEquals("[Bob] \n", run("papi Bob %verge_prefix% %verge_suffix%"));
        // With no profile, "Nobody" gets the default group's "[Member] " prefix and "default" as
        // both primary group and group list.
        assertEquals("[Member]  default default\n", run("papi Nobody %verge_prefix% %verge_primary_group% %verge_groups%"));

        File nobodyFile = userFile("Nobody");
        stopServer();
        // Even stopping the server, which saves profiles, writes no file for "Nobody".
        assertFalse(nobodyFile.exists());
    }

    @Test
    void permissionPlaceholdersKeepTheNodesCaseAndUnknownNamesStayAsTyped() {
        run("join Alice", "verge user Alice permission set Fly.Use");
        // "HAS_PERMISSION" matches in any case, but the node after it keeps its case, so
        // lower-case fly.use is false. An unknown verge name and another plugin's placeholder are
        // left as typed.
        assertEquals("true false %verge_nope% %other_x%\n",
                run("papi Alice %verge_HAS_PERMISSION_Fly.Use% %verge_has_permission_fly.use% %verge_nope% %other_x%"));
    }
}
