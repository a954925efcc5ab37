/*
 * Tests per-player ore unlocking. An item picked up, crafted or carried unlocks the configured ore
 * that alone yields it, and breaking a configured ore block unlocks that block directly. Unlocks
 * only happen while progression is on, and switching it on or logging in rescans inventories. The
 * generator then draws only from the claim owner's unlocks. First-unlock and completion times are
 * written to the saved data.
 */
package pl.lorvilor.oregenaddon;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pl.lorvilor.oregenaddon.Server.ORES;
import static pl.lorvilor.oregenaddon.Server.assertLacks;
import static pl.lorvilor.oregenaddon.Server.assertShows;

/** JOBS.md 7 and 11: per-player ore unlocks and their reset. */
class ProgressionTest {
    /**
     * Cobblestone plus four ores. Cobblestone is not counted, so totals read out of 4. Both coal
     * ores drop coal, so coal does not single out one ore.
     */
    private static final String FIVE_ORES = """
            minecraft:cobblestone = 1
            minecraft:coal_ore = 1
            minecraft:deepslate_coal_ore = 1
            minecraft:iron_ore = 1
            minecraft:diamond_ore = 1
            """;

    @Test
    void pickupAndCraftUnlockOnlyTheOreThatAloneDropsTheItem() throws Exception {
        Server server = Server.start(ORES, FIVE_ORES);
        server.run("join Gatherer", "/oregen obtain on");
        assertShows(server.run("pickup Gatherer minecraft:raw_iron"), "[Gatherer] Ore unlocked: Iron Ore");
        assertShows(server.run("craft Gatherer minecraft:diamond"), "[Gatherer] Ore unlocked: Diamond Ore");
        // Coal could come from either coal ore, so picking it up, crafting it and carrying it
        // unlock nothing.
        assertLacks(server.run("pickup Gatherer minecraft:coal", "craft Gatherer minecraft:coal", "tick 1"), "Ore unlocked");
        assertShows(server.run("run Gatherer /oregen obtain"), "Unlocked ores: 2/4");
    }

    @Test
    void breakingAConfiguredOreBlockUnlocksIt() throws Exception {
        Server server = Server.start(ORES, FIVE_ORES);
        server.run("join Breaker", "/oregen obtain on", "place Breaker 1 1 1 minecraft:deepslate_coal_ore");
        assertShows(server.run("break Breaker 1 1 1"), "[Breaker] Ore unlocked: Deepslate Coal Ore");
        // Stone is not in the ore list, so breaking it unlocks nothing.
        assertLacks(server.run("place Breaker 1 1 1 minecraft:stone", "break Breaker 1 1 1"), "Ore unlocked");
    }

    @Test
    void carriedItemsUnlockOnTicksAndAtLogin() throws Exception {
        Server server = Server.start(ORES, FIVE_ORES);
        server.run("join Carrier", "/oregen obtain on");
        assertShows(server.run("give Carrier minecraft:diamond", "tick 1"), "[Carrier] Ore unlocked: Diamond Ore");
        // Returner leaves before any tick, so the raw iron is not yet counted. The scan at the
        // next join unlocks it.
        server.run("join Returner", "give Returner minecraft:raw_iron", "leave Returner");
        assertShows(server.run("join Returner"), "[Returner] Ore unlocked: Iron Ore");
        // While progression is off, carried items are not checked. Switching it back on scans
        // online inventories at once.
        server.run("/oregen obtain off", "give Carrier minecraft:raw_iron", "tick 1");
        assertShows(server.run("/oregen obtain on"), "[Carrier] Ore unlocked: Iron Ore");
    }

    @Test
    void generatorPicksOnlyFromTheClaimOwnersUnlockedOres() throws Exception {
        Server server = Server.start(ORES, "minecraft:cobblestone = 0\nminecraft:iron_ore = 5\nminecraft:diamond_ore = 5\n");
        server.claim("Owner", "0 0 0", "3 3 3");
        server.run("/oregen obtain on");
        // With no unlocks yet, the generator falls back to cobblestone despite its weight of 0.
        assertShows(server.run("flow minecraft:overworld 1 1 1"), "[flow] minecraft:cobblestone");
        // Only Owner's iron counts; Helper's diamond unlock has no effect on Owner's claim.
        server.run("join Helper", "pickup Helper minecraft:diamond", "pickup Owner minecraft:raw_iron");
        // If diamond were in the pool, its equal weight would show up within five draws with
        // probability 1 - 1/32, so all five draws must be iron.
        for (int i = 0; i < 5; i++) assertShows(server.run("flow minecraft:overworld 1 1 1"), "[flow] minecraft:iron_ore");
    }

    @Test
    void completionIsKeptOnceEveryOreIsUnlocked() throws Exception {
        Server server = Server.start(ORES, "minecraft:iron_ore = 1\nminecraft:diamond_ore = 1\n");
        // save writes the progression data to disk so savedProgression can read it.
        server.run("join Finisher", "/oregen obtain on", "pickup Finisher minecraft:raw_iron", "save");
        // With one of two ores unlocked, a first-unlock time is recorded but no completion time
        // yet.
        assertEquals(0, savedProgression().m_128437_("ProgressionCompletedTimes", 10).size());
        assertEquals(1, savedProgression().m_128437_("FirstOreUnlockedTimes", 10).size());
        server.run("pickup Finisher minecraft:diamond", "save");
        // The second unlock completes the list and records one completion time.
        assertEquals(1, savedProgression().m_128437_("ProgressionCompletedTimes", 10).size());
    }

    /**
     * Rereads the saved file on each call and deserializes a single CompoundTag from it with Java
     * object streams, so it reflects the latest save.
     */
    private static CompoundTag savedProgression() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("world/overworld/data/oregenerator_progression.dat"))) {
            return (CompoundTag) in.readObject();
        }
    }

    @Test
    void resetClearsProgressTellsThePlayerAndIgnoresCarriedItems() throws Exception {
        Server server = Server.start(ORES, FIVE_ORES);
        // Victim's diamond is unlocked on the tick before the reset.
        server.run("join Admin", "join Victim", "/oregen obtain on", "give Victim minecraft:diamond", "tick 1");
        // Reset is a level-two command, so a non-operator gets an unknown-command reply.
        assertShows(server.run("run Admin /oregen progression reset Victim"), "[Admin] Unknown or incomplete command");
        assertShows(server.run("op Admin", "run Admin /oregen progression reset Victim"),
                "[Admin] Progression reset for Victim.", "[Victim] Your Ore Generator progression has been reset by an administrator.");
        // The diamond is still carried, yet the tick after the reset does not unlock it again, so
        // the count reads 0/4.
        assertShows(server.run("tick 1", "run Victim /oregen obtain"), "[Victim] Ore progression: ON | Unlocked ores: 0/4");
        // New pickups still unlock ores after a reset.
        assertShows(server.run("pickup Victim minecraft:raw_iron"), "[Victim] Ore unlocked: Iron Ore");
        // An unknown name is refused from the console as well.
        assertShows(server.run("/oregen progression reset Nobody"), "[console] No player was found");
    }
}
