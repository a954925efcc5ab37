/*
 * Drives the chest menus the way a player would. A command opens a menu, and each click line names
 * a slot index whose item acts, opens another menu or redraws the current one. The harness prints
 * a menu as its title followed by one "slot: name | lore" line per item, so assertions pin both
 * slot positions and lore text. Tests use the default two-ore config unless they write their own,
 * which changes the unlock totals shown.
 */
package pl.lorvilor.oregenaddon;

import org.junit.jupiter.api.Test;

import static pl.lorvilor.oregenaddon.Server.ORES;
import static pl.lorvilor.oregenaddon.Server.assertLacks;
import static pl.lorvilor.oregenaddon.Server.assertShows;

/** JOBS.md 15-20: the chest menus and their clicks. */
class MenusTest {
    @Test
    void chanceMenuShowsWeightsAndProgressionAndPagesFortyFiveOres() throws Exception {
        // One cobblestone line plus three kinds times sixteen colours gives 49 ores.
        StringBuilder ores = new StringBuilder("minecraft:cobblestone = 5\n");
        for (String kind : new String[] {"wool", "concrete", "terracotta"}) {
            for (String colour : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                    "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
                ores.append("minecraft:").append(colour).append('_').append(kind).append(" = 1\n");
            }
        }
        Server server = Server.start(ORES, ores.toString());
        // Placing and breaking white wool unlocks it, so the rows below show every progression
        // state.
        server.run("join Reader", "/oregen obtain on", "place Reader 1 1 1 minecraft:white_wool", "break Reader 1 1 1");
        String first = server.run("run Reader /oregen chance");
        // The shown chances equal the configured weights here, 5 for cobblestone and 1 for the
        // rest. Slot 44 holds ore index 44, which comes after cobblestone, 16 wool and 16
        // concrete: the 12th terracotta colour, blue. Slots 45 to 50 form the navigation row.
        assertShows(first, "[Reader menu] Ore Generator Chances", "0: Cobblestone | Chance to spawn ore: 5% | Progression: Not required",
                "1: White Wool | Chance to spawn ore: 1% | Progression: Spawn unlock", "2: Orange Wool | Chance to spawn ore: 1% | Progression: Need to obtain",
                "44: Blue Terracotta", "45: Back", "48: No previous page", "49: Page 1 / 2", "50: Next page");
        String second = server.run("click Reader 50");
        // Page 2 gets the remaining 49 - 45 = 4 ores in slots 0 to 3, brown through black
        // terracotta.
        assertShows(second, "0: Brown Terracotta", "3: Black Terracotta", "48: Previous page", "49: Page 2 / 2", "50: No next page");
        // There is no fifth entry on the last page.
        assertLacks(second, "4: ");
        // Next then previous lands back on page 1.
        assertShows(server.run("click Reader 50", "click Reader 48"), "49: Page 1 / 2");
        // With progression off, every ore's progression line reads Disable.
        assertShows(server.run("/oregen obtain off", "run Reader /oregen chance"), "1: White Wool | Chance to spawn ore: 1% | Progression: Disable");
        // Back sits at slot 45 in this menu and returns to the main menu.
        assertShows(server.run("click Reader 45"), "[Reader menu] Ore Generator Menu");
    }

    @Test
    void mainMenuShowsProfileAndLevelTwoButtonsOnlyToOperators() throws Exception {
        Server server = Server.start();
        server.run("join Boss", "/oregen obtain on", "pickup Boss minecraft:coal");
        String menu = server.run("run Boss /oregen");
        // Boss has unlocked coal, so the profile head in slot 4 shows 1/1 and lists Coal Ore. The
        // buttons sit on the even slots 10 to 26, with Close at 49.
        assertShows(menu, "[Boss menu] Ore Generator Menu", "4: Boss | Player: Boss | Progression: 1/1 | Progression Time: | ",
                "| UNLOCKED ORES: | - Coal Ore", "10: Ore Chances", "12: Area Info", "14: Add Player", "16: Remove Player",
                "18: Progression Top 15", "20: Shared Players", "22: Remove Area", "24: Generator Tool",
                "26: Progression Status | Status: ON", "49: Close");
        // Slots 51 to 53 are left empty for a non-operator.
        assertLacks(menu, "51:", "52:", "53:");
        // Clicking the empty slot 51 does nothing, and progression is still on.
        assertLacks(server.run("click Boss 51", "/oregen obtain"), "disabled", "OFF");
        // After op, reopening the menu adds the three admin buttons.
        assertShows(server.run("op Boss", "run Boss /oregen"), "51: Disable Progression | OP2 only", "52: Reload Config", "53: Reset Player Progression");
        // The disable button also closes the menu.
        assertShows(server.run("click Boss 51"), "[Boss] Ore progression disabled.", "[Boss menu] closed");
        assertShows(server.run("run Boss /oregen", "click Boss 52"), "[Boss] OreGen config reloaded.");
        assertShows(server.run("run Boss /oregen", "deop Boss", "click Boss 51", "/oregen obtain"), "Ore progression: OFF");
        // Slot 26 prints the same line as the obtain status command.
        assertShows(server.run("run Boss /oregen", "click Boss 26"), "[Boss] Ore progression: OFF | Unlocked ores: 1/1");
        assertShows(server.run("click Boss 24"), "[Boss] Ore Generator Tool received.");
        // Slot 22 runs area removal, refused here because Boss owns no claim.
        assertShows(server.run("run Boss /oregen", "click Boss 22"), "[Boss] You do not own a generator area here.");
        assertShows(server.run("run Boss /oregen", "click Boss 10"), "[Boss menu] Ore Generator Chances");
        assertShows(server.run("run Boss /oregen", "click Boss 49"), "[Boss menu] closed");
        // From the console the bare command is refused, since the menu needs a player.
        assertShows(server.run("/oregen"), "[console] A player is required to run this command here");
    }

    @Test
    void areaInfoListsClaimsOfOnlineOwnersInThisDimension() throws Exception {
        Server server = Server.start();
        // With no claims, slot 22 holds a placeholder item.
        assertShows(server.run("join Viewer", "run Viewer /oregen area info"), "[Viewer menu] Generator Area Info", "22: No Online Areas");
        server.claim("Lord", "0 0 0", "3 3 3");
        server.run("join Pal", "run Lord /oregen share Pal");
        // Each online owner's claim in the viewer's dimension becomes one item. It lists the
        // corners, the owner's unlocks, the shared players and the share slots used out of 5.
        assertShows(server.run("run Viewer /oregen", "click Viewer 12"), "0: Lord | Owner: Lord | Area Coordinates: | First Corner: | 0x 0y 0z"
                + " | Second Corner: | 3x 3y 3z | Owner Progression: | Unlock: 0/1 | UNLOCKED ORES: | - None | Shared player | - Pal | Slots used: 1/5");
        // In this menu Back is at slot 49, not 45.
        assertShows(server.run("click Viewer 49"), "[Viewer menu] Ore Generator Menu");
        // Lord's claim is in the overworld, so none are listed from the nether.
        assertShows(server.run("tp Viewer minecraft:the_nether 0 0 0", "run Viewer /oregen area info"), "22: No Online Areas");
        // Once its owner logs out, the claim is no longer listed even in its own dimension.
        assertShows(server.run("tp Viewer minecraft:overworld 0 0 0", "leave Lord", "run Viewer /oregen area info"), "22: No Online Areas");
    }

    @Test
    void shareMenusGrantAndRevokeAccessByClickingAHead() throws Exception {
        Server server = Server.start();
        // Slot 14 needs a claim in the caller's dimension.
        assertShows(server.run("join Giver", "run Giver /oregen", "click Giver 14"), "[Giver] You do not own an area in this dimension.");
        server.claim("Giver", "0 0 0", "3 3 3");
        server.run("join Taker");
        // Online players without access appear as heads, with Taker at slot 0.
        assertShows(server.run("run Giver /oregen", "click Giver 14"), "[Giver menu] Share Generator Area", "0: Taker | Click to grant area access");
        String granted = server.run("click Giver 0");
        assertShows(granted, "[Giver] Access granted to Taker", "[Taker] You have been added to Giver's Ore Generator area.");
        // After the grant, the menu is redrawn without Taker.
        assertLacks(granted, "0: Taker");
        assertShows(server.run("click Giver 49", "click Giver 16"), "[Giver menu] Remove Area Access", "0: Taker | Click to revoke area access");
        // The menu's revoke message ends with a period, unlike the unshare command's reply, and
        // Taker then loses building rights.
        assertShows(server.run("click Giver 0", "break Taker 1 1 1"), "[Giver] Access removed for Taker.",
                "[Taker] Your access to Giver's Ore Generator area has been removed.", "[break] cancelled");
    }

    @Test
    void sharedPlayersMenuAndTopFifteenRanking() throws Exception {
        // There is no cobblestone here, so both ores count and totals are out of 2.
        Server server = Server.start(ORES, "minecraft:iron_ore = 1\nminecraft:diamond_ore = 1\n");
        server.claim("Chief", "0 0 0", "3 3 3");
        // Raw iron maps to Iron Ore and diamond to Diamond Ore, so Pal reaches 2, Chief 1 and
        // Rookie 0.
        server.run("join Pal", "join Rookie", "run Chief /oregen share Pal", "/oregen obtain on",
                "pickup Pal minecraft:raw_iron", "pickup Pal minecraft:diamond", "pickup Chief minecraft:diamond");
        assertShows(server.run("run Chief /oregen", "click Chief 20"), "[Chief menu] Shared Generator Players", "10: Pal | Has access to your generator area");
        // Ranks follow unlock counts, highest first: #1 in slot 4, then #2 and #3 in slots 12 and
        // 14.
        assertShows(server.run("click Chief 49", "click Chief 18"), "[Chief menu] Ore Progression Top 15",
                "4: #1 Pal | Rank #1 | Player: Pal | Progression: 2/2 | Progression Time: | ", "| UNLOCKED ORES: | - Iron Ore | - Diamond Ore",
                "12: #2 Chief | Rank #2 | Player: Chief | Progression: 1/2", "14: #3 Rookie | Rank #3 | Player: Rookie | Progression: 0/2");
    }

    @Test
    void resetMenuResetsTheClickedPlayer() throws Exception {
        Server server = Server.start();
        server.run("join Judge", "join Target", "/oregen obtain on", "pickup Target minecraft:coal");
        // Slot 53 is empty for a non-operator, so the reset menu does not open.
        assertLacks(server.run("run Judge /oregen", "click Judge 53"), "Reset Player Progression");
        // Every online player is listed with their unlock count, Judge in slot 0 and Target in
        // slot 1.
        assertShows(server.run("op Judge", "run Judge /oregen", "click Judge 53"), "[Judge menu] Reset Player Progression",
                "0: Judge | Progression: 0/1", "1: Target | Progression: 1/1 | Click to reset this player's progression");
        // The click resets Target, notifies them and redraws the menu showing 0/1.
        assertShows(server.run("click Judge 1"), "[Judge] Progression reset for Target.",
                "[Target] Your Ore Generator progression has been reset by an administrator.", "1: Target | Progression: 0/1");
    }
}
