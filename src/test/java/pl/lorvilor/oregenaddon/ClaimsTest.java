/*
 * Exercises generator claims end to end through the console harness. Each test starts a fresh
 * server, sometimes with a config file seeded, then feeds scripted lines such as join, hold, use,
 * break, place, flow, tick, tp and /oregen commands. It checks the printed output with substring
 * assertions. A claim is made by clicking its two corners with the held tool. Later steps depend
 * on state built by earlier lines in the same test, so the order of run calls matters. Config
 * files rewritten mid-test only take effect after an /oregen reload line.
 */
package pl.lorvilor.oregenaddon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pl.lorvilor.oregenaddon.Server.ORES;
import static pl.lorvilor.oregenaddon.Server.PROGRESSION;
import static pl.lorvilor.oregenaddon.Server.assertLacks;
import static pl.lorvilor.oregenaddon.Server.assertShows;

/** JOBS.md 2-6, 12-14 and 21: the tool, claims, the generator, protection, outline, sharing, persistence. */
class ClaimsTest {
    /**
     * Registry id of the claim tool, used both to match the inventory listing and to put the tool
     * in a hand.
     */
    private static final String TOOL = "oregenerator_cte2_addon:ore_generator_tool";

    @Test
    void toolCommandGivesNamedToolThenCooldown() throws Exception {
        Server server = Server.start();
        // The listing shows slot 0 holding one tool, with its display name and its hint lore
        // joined by " | ".
        assertShows(server.run("join Crafter", "run Crafter /oregen tool", "inv Crafter"),
                "Ore Generator Tool received.", "0: " + TOOL + " x1 Ore Generator Tool | Right-click to set Claim Point");
        // No time passes between lines, so repeating the command at once is refused with the full
        // wait, 300 seconds under the default config.
        assertShows(server.run("run Crafter /oregen tool"), "[Crafter] You can use /oregen tool again in 300 seconds.");
    }

    @Test
    void fullInventoryRefusesToolWithoutStartingCooldown() throws Exception {
        Server server = Server.start();
        // 2304 stone is 36 stacks of 64, which leaves no free slot, so the tool is refused.
        assertShows(server.run("join Hoarder", "give Hoarder minecraft:stone 2304", "run Hoarder /oregen tool"),
                "[Hoarder] Your inventory is full.");
        // Emptying the main hand frees one slot. The tool then arrives with no wait message, which
        // shows the refused request did not start the cooldown.
        assertShows(server.run("hold Hoarder minecraft:air", "run Hoarder /oregen tool"), "[Hoarder] Ore Generator Tool received.");
    }

    @Test
    void twoCornersClaimTheBox() throws Exception {
        Server server = Server.start();
        // Corners may come in any order. Here 5 70 -3 and 1 64 2 are stored as the per-axis
        // minimum 1 64 -3 and maximum 5 70 2, as the info line below confirms.
        assertShows(server.claim("Miner", "5 70 -3", "1 64 2"),
                "[Miner] First claim point set at 5, 70, -3", "[Miner] Generator area claimed successfully.");
        assertShows(server.run("run Miner /oregen area info"), "First Corner: | 1x 64y -3z | Second Corner: | 5x 70y 2z");
    }

    @Test
    void claimRefusals() throws Exception {
        // The array's inline comment and trailing comma are accepted: the nether is usable later
        // in this test and the end is refused.
        Server server = Server.start(PROGRESSION, """
                max_claim_size = 1000
                max_claims_per_player = 2
                allowed_dimensions = [
                    "minecraft:overworld", # the end stays off
                    "minecraft:the_nether",
                ]
                """);
        // The size 1000 is clamped down to 256. A claim from 0 to 256 spans 257 blocks, one more
        // than allowed.
        assertShows(server.claim("Big", "0 0 0", "256 0 0"), "[Big] Claim is too large. Maximum side length: 256");
        // A claim from 0 to 255 spans exactly 256 blocks, so it passes.
        assertShows(server.run("use Big 0 0 0", "use Big 255 0 0"), "[Big] Generator area claimed successfully.");
        // A second claim in the same dimension is refused whatever its size.
        assertShows(server.run("use Big 0 5 0", "use Big 1 5 0"), "[Big] You already own a generator area in this dimension.");
        // Late's line from x 10 to 20 lies inside Big's row from x 0 to 255, so it collides with
        // another owner's claim.
        assertShows(server.claim("Late", "10 0 0", "20 0 0"), "[Late] This area overlaps an existing claim.");
        // The end is missing from allowed_dimensions, so even the first click there is refused.
        assertShows(server.run("tp Big minecraft:the_end 0 0 0", "use Big 0 0 0"), "[Big] Generator areas are disabled in this dimension.");
        // This nether claim succeeds and is Big's second, which fills the limit of 2.
        server.run("tp Big minecraft:the_nether 0 0 0", "use Big 0 0 0", "use Big 1 1 1");
        // Big already owns a nether claim, but the count-limit message is the one shown here.
        assertShows(server.run("use Big 5 5 5", "use Big 6 6 6"), "[Big] You have reached your generator area limit: 2");
    }

    @Test
    void progressionConfigValuesAreClampedAndBadDimensionListsKeepDefaults() throws Exception {
        // A size of 2 is raised to 8. The bare word the_end is not a quoted string, so the list is
        // rejected and the default list, which includes the end, stays in force.
        Server server = Server.start(PROGRESSION, "max_claim_size = 2\nallowed_dimensions = [the_end]\n");
        // A claim from 0 to 8 spans 9 blocks, one over the raised size of 8.
        assertShows(server.claim("Small", "0 0 0", "8 0 0"), "Maximum side length: 8");
        // A claim from 0 to 7 spans 8 blocks, and the end is still allowed under the kept
        // defaults.
        assertShows(server.run("tp Small minecraft:the_end 0 0 0", "use Small 0 0 0", "use Small 7 0 0"), "claimed successfully");
        // An array without its closing bracket is also rejected on reload, so the end stays
        // allowed and Small's click there still sets a first point.
        Server.write(PROGRESSION, "allowed_dimensions = [\n\"minecraft:the_nether\"\n");
        assertShows(server.run("/oregen reload", "use Small 20 0 0"), "First claim point set");
        // An empty but well-formed list is accepted and switches generator areas off everywhere,
        // the end included.
        Server.write(PROGRESSION, "allowed_dimensions = []\n");
        assertShows(server.run("/oregen reload", "use Small 20 0 0"), "disabled in this dimension");
    }

    @Test
    void fluidCobblestoneBecomesWeightedOreOnlyInsideClaimsOfAllowedDimensions() throws Exception {
        // Cobblestone weight 0 and iron weight 1 make iron the only possible pick inside a claim,
        // so the check does not rest on chance.
        Server server = Server.start(ORES, "minecraft:cobblestone = 0\nminecraft:iron_ore = 1\n");
        server.claim("Smith", "0 0 0", "3 3 3");
        // A second claim, in the nether, which the default dimension list allows.
        server.run("tp Smith minecraft:the_nether 0 0 0", "use Smith 0 0 0", "use Smith 3 3 3");
        assertShows(server.run("flow minecraft:overworld 1 1 1"), "[flow] minecraft:iron_ore at 1 1 1");
        // 9 9 9 lies outside the 0..3 box, so the fluid stays cobblestone.
        assertShows(server.run("flow minecraft:overworld 9 9 9"), "[flow] minecraft:cobblestone at 9 9 9");
        // Dropping the nether from the list stops conversion in the nether claim once the config
        // is reloaded.
        Server.write(PROGRESSION, "allowed_dimensions = [\"minecraft:overworld\"]\n");
        assertShows(server.run("/oregen reload", "flow minecraft:the_nether 1 1 1"), "[flow] minecraft:cobblestone at 1 1 1");
    }

    @Test
    void othersCannotBreakOrPlaceInsideAClaimUntilShared() throws Exception {
        Server server = Server.start();
        server.claim("Keeper", "0 0 0", "3 3 3");
        // Visitor is not the owner, so each action is cancelled and paired with its own action-bar
        // message.
        String guest = server.run("join Visitor", "break Visitor 1 1 1", "place Visitor 2 2 2 minecraft:stone");
        assertShows(guest, "[Visitor actionbar] This generator area belongs to another player.", "[break] cancelled at 1 1 1",
                "[Visitor actionbar] You do not have permission to build here.", "[place] cancelled at 2 2 2");
        // The owner may build inside the claim, and anyone may act outside the 0..3 box.
        assertShows(server.run("place Keeper 2 2 2 minecraft:stone", "break Visitor 9 9 9"), "[place] done at 2 2 2", "[break] done at 9 9 9");
        // Once shared, Visitor may break the stone the owner placed at 2 2 2.
        assertShows(server.run("run Keeper /oregen share Visitor", "break Visitor 2 2 2"), "[break] done at 2 2 2");
    }

    @Test
    void heldToolShowsTheOutlineOfOwnOrSharedClaimEveryFiveTicks() throws Exception {
        Server server = Server.start();
        server.claim("Painter", "0 0 0", "1 1 1");
        // claim() left Painter holding the tool, so on the fifth tick the outline is drawn for
        // Painter and reported as a particle count.
        assertShows(server.run("tick 5"), "[Painter particles] 48");
        // Ticks six to nine contain no multiple of five, so nothing is printed.
        assertEquals("", server.run("tick 4"), "only every fifth tick");
        // The tool changes hands: the shared Friend now holds it and the owner does not.
        server.run("join Friend", "run Painter /oregen share Friend", "hold Friend " + TOOL, "hold Painter minecraft:stone");
        String output = server.run("tick 5");
        assertShows(output, "[Friend particles] 48");
        // Painter no longer holds the tool, so no outline is drawn for Painter.
        assertLacks(output, "[Painter particles]");
        // In the nether Friend is outside the claim's dimension, so no outline shows at all.
        assertEquals("", server.run("tp Friend minecraft:the_nether 0 0 0", "tick 5"));
    }

    @Test
    void shareAndUnshareWithTheirRefusals() throws Exception {
        // A share limit of 1 lets Pal in and makes Extra the first player refused.
        Server server = Server.start(PROGRESSION, "max_shared_players = 1\n");
        // Host has no claim yet, so sharing is refused before the target player is checked.
        assertShows(server.run("join Host", "join Pal", "join Extra", "run Host /oregen share Pal"),
                "[Host] You do not own a generator area in this dimension.");
        server.claim("Host", "0 0 0", "3 3 3");
        assertShows(server.run("run Host /oregen share Pal"), "[Host] Access granted to Pal", "[Pal] You have been added to Host's Ore Generator area.");
        // None of the refusals below change the list, so Pal stays the only shared player until
        // the final unshare.
        assertShows(server.run("run Host /oregen share Pal"), "[Host] This player already has access.");
        assertShows(server.run("run Host /oregen share Extra"), "[Host] Share limit reached: 1");
        assertShows(server.run("run Host /oregen share Host"), "[Host] You cannot share an area with yourself.");
        // Nobody never joined, so the name does not resolve to a player.
        assertShows(server.run("run Host /oregen share Nobody"), "[Host] No player was found");
        assertShows(server.run("run Host /oregen unshare Extra"), "[Host] This player does not have access.");
        assertShows(server.run("run Host /oregen unshare Pal"), "[Host] Access removed for Pal", "[Pal] Your access to Host's Ore Generator area has been removed.");
    }

    @Test
    void sharesListsPlayersWithAccess() throws Exception {
        Server server = Server.start();
        // This command's no-claim reply says "claim" where other commands say "generator area".
        assertShows(server.run("join Lister", "run Lister /oregen shares"), "[Lister] You do not own a claim in this dimension.");
        server.claim("Lister", "0 0 0", "3 3 3");
        assertShows(server.run("run Lister /oregen shares"), "[Lister] No players have access.");
        // Names are listed in the order they were shared, separated by commas.
        assertShows(server.run("join Ann", "join Bob", "run Lister /oregen share Ann", "run Lister /oregen share Bob",
                "run Lister /oregen shares"), "[Lister] Shared with: Ann, Bob");
    }

    @Test
    void areaShowsUsageAndRemovesOwnClaimOnlyFromInside() throws Exception {
        Server server = Server.start();
        // /oregen area on its own only prints usage.
        assertShows(server.run("join Mover", "run Mover /oregen area"), "[Mover] Use /oregen area info or /oregen area remove");
        assertShows(server.run("run Mover /oregen area remove"), "[Mover] You do not own a generator area here.");
        server.claim("Mover", "10 60 10", "12 70 12");
        // Mover owns the box 10..12, 60..70, 10..12 but has not been moved into it.
        assertShows(server.run("run Mover /oregen area remove"), "[Mover] You must stand inside your generator area to remove it.");
        // 11 65 11 lies inside that box, so removal goes ahead.
        assertShows(server.run("tp Mover minecraft:overworld 11 65 11", "run Mover /oregen area remove"), "[Mover] Generator area removed.");
        // With the claim gone, another player's break at the same spot is no longer cancelled.
        assertShows(server.run("join Other", "break Other 11 65 11"), "[break] done");
    }

    @Test
    void claimsSharesAndProgressionSurviveARestart() throws Exception {
        Server server = Server.start();
        server.claim("Saver", "0 0 0", "3 3 3");
        // Buddy logs out before the restart, so the share must survive for an offline player.
        // Picking up coal unlocks Coal Ore for Saver.
        server.run("join Buddy", "run Saver /oregen share Buddy", "/oregen obtain on", "pickup Saver minecraft:coal", "leave Buddy");
        // restart stops the server and boots a new one on the same world and config folders.
        server = server.restart();
        // 1/1 because the default ore list counts only coal ore toward progression; cobblestone is
        // not counted.
        assertShows(server.run("join Saver", "run Saver /oregen shares", "run Saver /oregen obtain"),
                "[Saver] Shared with: Buddy", "[Saver] Ore progression: ON | Unlocked ores: 1/1");
        // The claim was restored too, so a stranger is still blocked.
        assertShows(server.run("join Stranger", "break Stranger 1 1 1"), "[break] cancelled");
        assertShows(server.run("tp Saver minecraft:overworld 1 1 1", "run Saver /oregen area remove"), "Generator area removed.");
    }
}
