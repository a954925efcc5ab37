/*
 * Replaces the block a fluid interaction produces (Blocks.f_50652_) with a weighted random pick
 * from configured ores, but only inside player-claimed boxes in allowed dimensions. Static
 * settings (ORES, limits, ALLOWED_DIMENSIONS) come from two text files. Two SavedData objects hold
 * claims and per-player progression. Claims are made by clicking two corners with the registered
 * tool, are protected from outsiders, and show a particle outline while the tool is held. With
 * progression on, the pool shrinks to ores the claim owner unlocked through items mapped to
 * exactly one ore or by breaking the ore. /oregen commands and chest menus expose all of this.
 */
package pl.lorvilor.oregenaddon;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

@Mod("oregenerator_cte2_addon")
public class OreGenCTE2Addon {
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();
    /**
     * A relative File resolves against the server process's working directory, so both config
     * paths land in the config folder beside the world save location the server was started from.
     */
    private static final File CONFIG_FILE = new File("config/oregenerator_cte2_addon.toml");
    private static final File PROGRESSION_CONFIG_FILE = new File("config/oregenerator_progression.toml");
    private static final String PROGRESSION_DATA_NAME = "oregenerator_progression";
    private static final String CLAIM_DATA_NAME = "oregenerator_claims";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "oregenerator_cte2_addon");
    /**
     * The supplier runs only when the deferred register fires on the mod bus, so OREGEN_TOOL.get()
     * is usable only after registration; this file calls it from commands, menus and tick
     * handlers, all of which run later.
     */
    public static final RegistryObject<Item> OREGEN_TOOL = ITEMS.register("ore_generator_tool",
            () -> new OreGenToolItem(new Item.Properties().m_41487_(1)));
    /**
     * These four limits keep their defaults until loadProgressionConfig parses the file, which
     * clamps them: claim side 8..256, claims per player 1..10, shared players 0..50, cooldown
     * 0..3600 seconds.
     */
    private static int maxClaimSize = 64;
    private static int maxClaimsPerPlayer = 1;
    private static int maxSharedPlayers = 5;
    private static int toolCooldownSeconds = 300;
    /**
     * Holds dimension registry ids as strings such as "minecraft:overworld"; loadProgressionConfig
     * refills it with the three vanilla ids first and replaces them only if the file contains an
     * allowed_dimensions array.
     */
    private static final Set<String> ALLOWED_DIMENSIONS = new LinkedHashSet<>();
    private static boolean isGeneratorDimensionAllowed(ServerLevel level) {
        // The level's dimension key is turned into its "namespace:path" string so it can be
        // compared against the config strings directly; an empty set disables generation and
        // claiming everywhere.
        return ALLOWED_DIMENSIONS.contains(level.m_46472_().m_135782_().toString());
    }
    /**
     * Per-player time of the last successful /oregen tool grant, in wall-clock milliseconds; it
     * lives only in memory, so a server restart clears every cooldown.
     */
    private static final Map<UUID, Long> LAST_TOOL_COMMAND_USE = new HashMap<>();
    /**
     * Block to weight in config file order. That order decides the chance menu layout, the pick
     * order in pickByTruePercent and the order of unlocked ores in every lore list.
     */
    private static final LinkedHashMap<Block, Integer> ORES = new LinkedHashMap<>();
    /**
     * ORE_UNLOCK_ITEMS maps an ore id to the progress keys that unlock it; ITEM_TO_ORES is the
     * reverse index used to reject items shared by several ores. Both are rebuilt together by
     * buildUnlockMappings.
     */
    private static final Map<String, Set<String>> ORE_UNLOCK_ITEMS = new LinkedHashMap<>();
    private static final Map<String, Set<String>> ITEM_TO_ORES = new HashMap<>();
    /**
     * Guards the lazy build: buildUnlockMappings returns early while this is true, and
     * clearUnlockMappings resets it so the next caller rebuilds against the current ORES.
     */
    private static boolean unlockMappingsBuilt = false;
    public OreGenCTE2Addon() {
        MinecraftForge.EVENT_BUS.register(this);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(modBus);
        modBus.addListener(this::onLoadComplete);
        loadProgressionConfig();
    }

    private void onLoadComplete(net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent event) {
        // Runs after all mods finished loading, so ForgeRegistries.BLOCKS can resolve ids from any
        // installed mod rather than only those registered before this mod.
        loadConfig();
        LOGGER.info("[OreGen] Ore config loaded after mod registries completed. Registered ores: {}", ORES.size());
    }
    private static void loadConfig() {
        // ORES is cleared up front. A line that fails to parse is skipped; the rest are still read.
        ORES.clear();
        try {
            // The default file is written only when none exists; an existing file, even an empty
            // one, is read as is, which for an empty file leaves ORES empty and turns off ore
            // replacement in onCobbleGenerator.
            if (!CONFIG_FILE.exists()) {
                CONFIG_FILE.getParentFile().mkdirs();
                Files.writeString(
                        CONFIG_FILE.toPath(),
                        """
                        [ore_generator]
                        # Format:
                        # modid:block = weight (0-100)
                        # All configured entries share one weighted random pool.
                        minecraft:cobblestone = 20
                        minecraft:coal_ore = 25
                        """
                );
            }
            // Each line is trimmed first, so indented entries are accepted, and section headers
            // such as "[ore_generator]" are skipped rather than parsed.
            for (String line : Files.readAllLines(CONFIG_FILE.toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) continue;
                // Lines with no '=' or with more than one are skipped. A comment after the weight
                // is not stripped here and makes the line invalid.
                String[] split = line.split("=");
                if (split.length != 2) continue;
                ResourceLocation id;
                int chance;
                // An id that ResourceLocation rejects, or a non-numeric weight, skips the line.
                // The weight is kept as written, without clamping.
                try {
                    id = new ResourceLocation(split[0].trim());
                    chance = Integer.parseInt(split[1].trim()); // % 0-100
                } catch (RuntimeException e) {
                    LOGGER.warn("[OreGen] Skipping invalid ore config line: {}", line);
                    continue;
                }
                // An id that parses but names no registered block yields null or f_50016_, and
                // such a line is dropped without the warning the parse failure gets.
                Block block = ForgeRegistries.BLOCKS.getValue(id);
                if (block != null && block != Blocks.f_50016_) {
                    // A repeated block keeps its first position in the LinkedHashMap but takes the
                    // later weight; for example "minecraft:coal_ore = 25" followed by
                    // "minecraft:coal_ore = 40" leaves coal at its original place with weight 40.
                    ORES.put(block, chance);
                }
            }
        } catch (Exception e) {
            // A read failure leaves ORES with whatever lines were parsed before the exception; the
            // unlock mappings are still cleared below so they never describe an older ore list.
            e.printStackTrace();
        }
        // Clearing here is what makes a reload take effect: mappings built against the previous
        // ORES would otherwise keep unlock keys for ores no longer configured.
        clearUnlockMappings();
    }

    private static void loadProgressionConfig() {
        try {
            if (!PROGRESSION_CONFIG_FILE.exists()) {
                PROGRESSION_CONFIG_FILE.getParentFile().mkdirs();
                Files.writeString(
                        PROGRESSION_CONFIG_FILE.toPath(),
                        """
                        [ore_progression]
        
                        # ===============================
                        # Generate Area Size
                        # ===============================
                        max_claim_size = 64
                        
                        # ===============================
                        # Count claim
                        # ===============================
                        max_claims_per_player = 1
                        
                        # ===============================
                        # Shared Players
                        # ===============================
                        max_shared_players = 5
        
                        # ===============================
                        # Tool Cooldown
                        # ===============================
                        tool_cooldown_seconds = 300
        
                        # ===============================
                        # Allowed Generator Dimensions
                        # Add dimension registry IDs from installed mods.
                        # ===============================
                        allowed_dimensions = [
                            "minecraft:overworld",
                            "minecraft:the_nether",
                            "minecraft:the_end"
                        ]
                        """
                );
            }

            // The dimension set is reset to the three vanilla ids before reading, but the four
            // numeric limits are not reset, so a key deleted from the file keeps whatever value
            // the previous load gave it.
            ALLOWED_DIMENSIONS.clear();
            ALLOWED_DIMENSIONS.add("minecraft:overworld");
            ALLOWED_DIMENSIONS.add("minecraft:the_nether");
            ALLOWED_DIMENSIONS.add("minecraft:the_end");
            List<String> lines = Files.readAllLines(PROGRESSION_CONFIG_FILE.toPath());
            boolean readingDimensions = false;
            boolean dimensionListSeen = false;
            Set<String> configuredDimensions = new LinkedHashSet<>();
            for (String rawLine : lines) {
                // Everything from the first '#' onward is dropped before parsing, which lets
                // trailing comments follow values; blank results, including lines that held only a
                // comment, are skipped.
                String line = rawLine.split("#", 2)[0].trim();
                if (line.isEmpty()) continue;

                // While outside the dimension array, any line not starting with allowed_dimensions
                // is treated as a scalar "key = value"; unknown keys and lines without '=' are
                // ignored.
                if (!readingDimensions && !line.startsWith("allowed_dimensions")) {
                    if (line.startsWith("[")) continue;
                    String[] split = line.split("=", 2);
                    if (split.length != 2) continue;
                    String key = split[0].trim();
                    if (!key.equals("max_claim_size")
                            && !key.equals("max_claims_per_player")
                            && !key.equals("max_shared_players")
                            && !key.equals("tool_cooldown_seconds")) continue;
                    // A non-numeric value throws out of the loop into the outer catch, so every
                    // key and the dimension list after that line are not applied and
                    // ALLOWED_DIMENSIONS stays at the three defaults.
                    int value = Integer.parseInt(split[1].trim());
                    switch (key) {
                        // Out-of-range values are clamped, not rejected: max_claim_size = 4
                        // becomes 8 and max_claim_size = 1000 becomes 256.
                        case "max_claim_size" -> maxClaimSize = Math.max(8, Math.min(256, value));
                        case "max_claims_per_player" -> maxClaimsPerPlayer = Math.max(1, Math.min(10, value));
                        case "max_shared_players" -> maxSharedPlayers = Math.max(0, Math.min(50, value));
                        case "tool_cooldown_seconds" -> toolCooldownSeconds = Math.max(0, Math.min(3600, value));
                    }
                    continue;
                }
                // The first allowed_dimensions line must have '=' followed by '[';
                // "allowed_dimensions = [" leaves line as "[", and "allowed_dimensions = "x""
                // throws, aborting the rest of the file.
                if (!readingDimensions) {
                    int equalsIndex = line.indexOf('=');
                    if (equalsIndex < 0
                            || !line.substring(equalsIndex + 1).trim().startsWith("[")) {
                        throw new IllegalArgumentException("allowed_dimensions must be a TOML array");
                    }
                    line = line.substring(equalsIndex + 1).trim();
                    readingDimensions = true;
                    dimensionListSeen = true;
                }

                // Brackets are stripped and the remainder split on commas, so both a one-line
                // array and the multi-line form of the default file parse the same way, and
                // trailing commas give empty parts that are skipped.
                String contents = line.replace("[", "").replace("]", "");
                for (String part : contents.split(",")) {
                    String id = part.trim();
                    if (id.isEmpty()) continue;
                    // Each entry must be wrapped in double quotes; an unquoted id or a lone quote
                    // character throws, which aborts parsing and keeps the default dimensions.
                    if (id.length() < 2 || !id.startsWith("\"") || !id.endsWith("\"")) {
                        throw new IllegalArgumentException("Invalid dimension entry: " + id);
                    }
                    id = id.substring(1, id.length() - 1);
                    // After the quotes are removed, the id must pass ResourceLocation.m_135820_
                    // and contain ':', so "overworld" without a namespace is rejected even though
                    // ResourceLocation would accept it.
                    if (ResourceLocation.m_135820_(id) == null || !id.contains(":")) {
                        throw new IllegalArgumentException("Invalid dimension ID: " + id);
                    }
                    configuredDimensions.add(id);
                }
                // A ']' on the current line ends the array; lines after it return to the scalar
                // branch above.
                if (line.contains("]")) {
                    readingDimensions = false;
                }
            }
            // Reaching the end of the file while still inside the array throws, so a missing ']'
            // leaves ALLOWED_DIMENSIONS at the three defaults.
            if (readingDimensions) {
                throw new IllegalArgumentException("Unclosed allowed_dimensions array");
            }
            // The configured list replaces the defaults only when the array appeared;
            // "allowed_dimensions = []" yields an empty set, which disables claiming and ore
            // generation in every dimension.
            if (dimensionListSeen) {
                ALLOWED_DIMENSIONS.clear();
                ALLOWED_DIMENSIONS.addAll(configuredDimensions);
            }
        } catch (Exception e) {
            // Any failure leaves the numeric limits parsed so far and the three default
            // dimensions, because ALLOWED_DIMENSIONS is only replaced after a complete parse.
            e.printStackTrace();
        }
    }
    private static void clearUnlockMappings() {
        // Clears both maps and the flag together so ORE_UNLOCK_ITEMS and ITEM_TO_ORES never
        // disagree about which ores exist.
        ORE_UNLOCK_ITEMS.clear();
        ITEM_TO_ORES.clear();
        unlockMappingsBuilt = false;
    }

    private static ProgressionData getProgressionData(net.minecraft.server.MinecraftServer server) {
        // The data is loaded or created through the storage of the level from server.m_129783_(),
        // using ProgressionData::load for existing data and the constructor otherwise, so every
        // dimension shares one ProgressionData under PROGRESSION_DATA_NAME.
        return server.m_129783_()
                .m_8895_()
                .m_164861_(ProgressionData::load, ProgressionData::new, PROGRESSION_DATA_NAME);
    }

    /**
     * Server-wide progression state keyed by player UUID. Every mutator calls m_77762_ only when
     * something actually changed, and load plus m_7176_ must use the same tag names for each map.
     */
    private static class ProgressionData extends SavedData {
        /**
         * Starts false, so progression stays off in a new world until /oregen obtain on; while
         * false, onCobbleGenerator uses the full ORES pool.
         */
        private boolean enabled = false;
        /**
         * Players seen at login or in any tick; updateUnlockedOres walks only this set, so offline
         * players are included as long as they were seen once.
         */
        private final Set<UUID> registeredPlayers = new LinkedHashSet<>();
        /**
         * Per player, the progress keys obtained: item registry ids and "oreblock:<block id>" keys
         * from breaking ores. Insertion order is kept for saving.
         */
        private final Map<UUID, Set<String>> acquiredItems = new HashMap<>();
        private final Map<UUID, Set<String>> unlockedOresByPlayer = new HashMap<>();
        /**
         * Wall-clock start of a player's progression, from System.currentTimeMillis; all elapsed
         * times in this class subtract this value.
         */
        private final Map<UUID, Long> progressionStartMillis = new HashMap<>();
        /**
         * Time from start to the most recent ore unlock; it is overwritten on each unlock and used
         * as the ranking tie-breaker.
         */
        private final Map<UUID, Long> progressionMilestoneElapsedMillis = new HashMap<>();
        // Time of the first ore unlock; set once and never rewritten.
        private final Map<UUID, Long> firstOreUnlockedAtMillis = new HashMap<>();
        // Server timestamp when the final ore is unlocked.
        private final Map<UUID, Long> progressionCompletedAtMillis = new HashMap<>();
        /**
         * Players whose inventory must not be scanned. resetPlayerProgress adds to it and nothing
         * in this file removes an entry, so after a reset only pickups, crafting and ore breaks
         * count for that player.
         */
        private final Set<UUID> inventoryScanSuppressed = new HashSet<>();

        /**
         * Rebuilds the data from the saved tag. List type 8 reads string lists and type 10 reads
         * compound lists, so a list saved with another element type reads as empty.
         */
        static ProgressionData load(CompoundTag tag) {
            ProgressionData data = new ProgressionData();
            data.enabled = tag.m_128471_("Enabled");

            ListTag players = tag.m_128437_("RegisteredPlayers", 8);
            for (int i = 0; i < players.size(); i++) {
                try {
                    // A malformed UUID string is skipped rather than failing the whole load.
                    data.registeredPlayers.add(UUID.fromString(players.m_128778_(i)));
                } catch (IllegalArgumentException ignored) {
                }
            }

            ListTag acquired = tag.m_128437_("AcquiredItems", 10);
            for (int i = 0; i < acquired.size(); i++) {
                CompoundTag entry = acquired.m_128728_(i);
                if (!entry.m_128403_("Player")) continue;
                UUID playerId = entry.m_128342_("Player");
                Set<String> items = new LinkedHashSet<>();
                ListTag itemList = entry.m_128437_("Items", 8);
                for (int j = 0; j < itemList.size(); j++) {
                    items.add(itemList.m_128778_(j));
                }
                data.acquiredItems.put(playerId, items);
            }
            ListTag suppressed = tag.m_128437_("InventoryScanSuppressed", 8);
            for (int i = 0; i < suppressed.size(); i++) {
                try {
                    data.inventoryScanSuppressed.add(UUID.fromString(suppressed.m_128778_(i)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            ListTag progressionTimes = tag.m_128437_("ProgressionStartTimes", 10);
            for (int i = 0; i < progressionTimes.size(); i++) {
                CompoundTag entry = progressionTimes.m_128728_(i);
                if (!entry.m_128403_("Player")) continue;
                data.progressionStartMillis.put(entry.m_128342_("Player"), entry.m_128454_("StartedAt"));
            }

            ListTag milestoneTimes = tag.m_128437_("ProgressionMilestoneElapsedTimes", 10);
            for (int i = 0; i < milestoneTimes.size(); i++) {
                CompoundTag entry = milestoneTimes.m_128728_(i);
                if (!entry.m_128403_("Player")) continue;
                data.progressionMilestoneElapsedMillis.put(entry.m_128342_("Player"), entry.m_128454_("Elapsed"));
            }
            ListTag firstOreTimes = tag.m_128437_("FirstOreUnlockedTimes", 10);
            for (int i = 0; i < firstOreTimes.size(); i++) {
                CompoundTag entry = firstOreTimes.m_128728_(i);
                if (!entry.m_128403_("Player")) continue;
                data.firstOreUnlockedAtMillis.put(entry.m_128342_("Player"), entry.m_128454_("At"));
            }
            ListTag completedTimes = tag.m_128437_("ProgressionCompletedTimes", 10);
            for (int i = 0; i < completedTimes.size(); i++) {
                CompoundTag entry = completedTimes.m_128728_(i);
                if (!entry.m_128403_("Player")) continue;
                data.progressionCompletedAtMillis.put(entry.m_128342_("Player"), entry.m_128454_("At"));
            }

            ListTag perPlayer = tag.m_128437_("UnlockedOresByPlayer", 10);
            for (int i = 0; i < perPlayer.size(); i++) {
                CompoundTag entry = perPlayer.m_128728_(i);
                if (!entry.m_128403_("Player")) continue;
                UUID playerId = entry.m_128342_("Player");
                Set<String> ores = new LinkedHashSet<>();
                ListTag oreList = entry.m_128437_("Ores", 8);
                for (int j = 0; j < oreList.size(); j++) {
                    ores.add(oreList.m_128778_(j));
                }
                data.unlockedOresByPlayer.put(playerId, ores);
            }

            // Players who have items or unlocked ores but no saved start time get the load moment
            // as their start, so their timers count from this load rather than from zero.
            long migrationTime = System.currentTimeMillis();
            for (Map.Entry<UUID, Set<String>> entry : data.acquiredItems.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    data.progressionStartMillis.putIfAbsent(entry.getKey(), migrationTime);
                }
            }
            for (Map.Entry<UUID, Set<String>> entry : data.unlockedOresByPlayer.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    data.progressionStartMillis.putIfAbsent(entry.getKey(), migrationTime);
                }
            }

            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Enabled", enabled);

            ListTag players = new ListTag();
            for (UUID playerId : registeredPlayers) {
                players.add(StringTag.m_129297_(playerId.toString()));
            }
            tag.m_128365_("RegisteredPlayers", players);

            ListTag acquired = new ListTag();
            for (Map.Entry<UUID, Set<String>> entry : acquiredItems.entrySet()) {
                CompoundTag playerTag = new CompoundTag();
                playerTag.m_128362_("Player", entry.getKey());

                ListTag itemList = new ListTag();
                for (String itemId : entry.getValue()) {
                    itemList.add(StringTag.m_129297_(itemId));
                }
                playerTag.m_128365_("Items", itemList);
                acquired.add(playerTag);
            }
            tag.m_128365_("AcquiredItems", acquired);

            ListTag perPlayer = new ListTag();
            for (Map.Entry<UUID, Set<String>> entry : unlockedOresByPlayer.entrySet()) {
                CompoundTag playerTag = new CompoundTag();
                playerTag.m_128362_("Player", entry.getKey());

                ListTag oreList = new ListTag();
                for (String oreId : entry.getValue()) {
                    oreList.add(StringTag.m_129297_(oreId));
                }
                playerTag.m_128365_("Ores", oreList);
                perPlayer.add(playerTag);
            }
            tag.m_128365_("UnlockedOresByPlayer", perPlayer);

            ListTag progressionTimes = new ListTag();
            for (Map.Entry<UUID, Long> entry : progressionStartMillis.entrySet()) {
                CompoundTag timeTag = new CompoundTag();
                timeTag.m_128362_("Player", entry.getKey());
                timeTag.m_128356_("StartedAt", entry.getValue());
                progressionTimes.add(timeTag);
            }
            tag.m_128365_("ProgressionStartTimes", progressionTimes);

            ListTag milestoneTimes = new ListTag();
            for (Map.Entry<UUID, Long> entry : progressionMilestoneElapsedMillis.entrySet()) {
                CompoundTag timeTag = new CompoundTag();
                timeTag.m_128362_("Player", entry.getKey());
                timeTag.m_128356_("Elapsed", entry.getValue());
                milestoneTimes.add(timeTag);
            }
            tag.m_128365_("ProgressionMilestoneElapsedTimes", milestoneTimes);
            ListTag firstOreTimes = new ListTag();
            for (Map.Entry<UUID, Long> entry : firstOreUnlockedAtMillis.entrySet()) {
                CompoundTag timeTag = new CompoundTag();
                timeTag.m_128362_("Player", entry.getKey());
                timeTag.m_128356_("At", entry.getValue());
                firstOreTimes.add(timeTag);
            }
            tag.m_128365_("FirstOreUnlockedTimes", firstOreTimes);
            ListTag completedTimes = new ListTag();
            for (Map.Entry<UUID, Long> entry : progressionCompletedAtMillis.entrySet()) {
                CompoundTag timeTag = new CompoundTag();
                timeTag.m_128362_("Player", entry.getKey());
                timeTag.m_128356_("At", entry.getValue());
                completedTimes.add(timeTag);
            }
            tag.m_128365_("ProgressionCompletedTimes", completedTimes);
            ListTag suppressed = new ListTag();
            for (UUID playerId : inventoryScanSuppressed) {
                suppressed.add(StringTag.m_129297_(playerId.toString()));
            }
            tag.m_128365_("InventoryScanSuppressed", suppressed);

            return tag;
        }

        /**
         * Returns true when the player was new or had no start time; it is called on every player
         * tick, so the common case is two lookups with no change and no m_77762_ call.
         */
        boolean registerPlayer(UUID playerId) {
            boolean changed = false;
            if (registeredPlayers.add(playerId)) changed = true;
            // Because resetPlayerProgress removes the start time and then calls this method, the
            // reset moment becomes the new start, for example a reset at 12:00 makes the timer
            // read from 12:00.
            if (!progressionStartMillis.containsKey(playerId)) {
                progressionStartMillis.put(playerId, System.currentTimeMillis());
                changed = true;
            }
            if (changed) {
                m_77762_();
            }
            return changed;
        }
        boolean recordAcquiredItem(UUID playerId, String itemId) {
            // Registering first guarantees a start time exists before the first item is recorded,
            // so elapsed-time queries do not return 0 for an active player.
            registerPlayer(playerId);
            // Returns true only for a key the player did not have; recording the same item twice
            // returns false and skips m_77762_.
            boolean changed = acquiredItems
                    .computeIfAbsent(playerId, ignored -> new LinkedHashSet<>())
                    .add(itemId);

            if (changed) m_77762_();
            return changed;
        }

        /**
         * Ends at the completion time if one exists, otherwise at now; start 1000 and completion
         * 61000 give 60000 ms, shown as "1min". The max with 0 keeps a backwards clock jump from
         * going negative.
         */
        long getMainProgressionElapsedMillis(UUID playerId, int totalConfiguredOres) {
            Long startedAt = progressionStartMillis.get(playerId);
            if (startedAt == null) {
                return 0L;
            }

            long endAt = progressionCompletedAtMillis.getOrDefault(playerId, System.currentTimeMillis());
            return Math.max(0L, endAt - startedAt);
        }

        long getProgressionMilestoneElapsedMillis(UUID playerId) {
            return progressionMilestoneElapsedMillis.getOrDefault(playerId, 0L);
        }

        /**
         * Does nothing for a player without a start time, so it depends on registerPlayer having
         * run first.
         */
        void recordProgressionMilestone(UUID playerId) {
            Long startedAt = progressionStartMillis.get(playerId);
            if (startedAt == null) {
                return;
            }

            long elapsed = Math.max(0L, System.currentTimeMillis() - startedAt);
            progressionMilestoneElapsedMillis.put(playerId, elapsed);
            m_77762_();
        }
        /**
         * Counts until now while no ore is unlocked, then freezes at the first-unlock time; start
         * 1000 and first unlock 31000 give 30000.
         */
        long getFirstOreElapsedMillis(UUID playerId) {
            Long startedAt = progressionStartMillis.get(playerId);
            if (startedAt == null) return 0L;
            Long firstOreAt = firstOreUnlockedAtMillis.get(playerId);
            long endAt = firstOreAt == null ? System.currentTimeMillis() : firstOreAt;
            return Math.max(0L, endAt - startedAt);
        }

        /**
         * Requires a start time and records only the first call, so later unlocks or repeated
         * logins do not move the time.
         */
        void markFirstOreUnlocked(UUID playerId) {
            if (!progressionStartMillis.containsKey(playerId)
                    || firstOreUnlockedAtMillis.containsKey(playerId)) return;
            firstOreUnlockedAtMillis.put(playerId, System.currentTimeMillis());
            m_77762_();
        }

        /**
         * Also requires a start time and writes once; later unlocks after completion, for example
         * when more ores are configured, leave the stored time as is.
         */
        void markProgressionCompleted(UUID playerId) {
            if (!progressionStartMillis.containsKey(playerId)
                    || progressionCompletedAtMillis.containsKey(playerId)) {
                return;
            }

            progressionCompletedAtMillis.put(playerId, System.currentTimeMillis());
            m_77762_();
        }
        boolean hasAcquiredItem(UUID playerId, String itemId) {
            return acquiredItems.getOrDefault(playerId, Collections.emptySet()).contains(itemId);
        }
        boolean isOreUnlocked(UUID playerId, String oreId) {
            return unlockedOresByPlayer.getOrDefault(playerId, Collections.emptySet()).contains(oreId);
        }
        /**
         * Returns true only when the ore was newly added, which updateUnlockedOres uses to decide
         * whether to send a message and record timestamps.
         */
        boolean unlockOre(UUID playerId, String oreId) {
            boolean changed = unlockedOresByPlayer
                    .computeIfAbsent(playerId, ignored -> new LinkedHashSet<>())
                    .add(oreId);

            if (changed) m_77762_();
            return changed;
        }

        /**
         * Clears all of the player's progress and times, then suppresses inventory scans so items
         * still held do not instantly re-unlock ores, and re-registers so a fresh start time is
         * set.
         */
        void resetPlayerProgress(UUID playerId) {
            acquiredItems.remove(playerId);
            unlockedOresByPlayer.remove(playerId);
            progressionStartMillis.remove(playerId);
            progressionMilestoneElapsedMillis.remove(playerId);
            firstOreUnlockedAtMillis.remove(playerId);
            progressionCompletedAtMillis.remove(playerId);
            inventoryScanSuppressed.add(playerId);
            registerPlayer(playerId);
            m_77762_();
        }
        boolean isInventoryScanSuppressed(UUID playerId) {
            return inventoryScanSuppressed.contains(playerId);
        }
        void setEnabled(boolean value) {
            // Compares first so repeated on or off commands do not call m_77762_.
            if (enabled != value) {
                enabled = value;
                m_77762_();
            }
        }
    }

    private static ClaimData getClaimData(net.minecraft.server.MinecraftServer server) {
        // Uses the same level storage as progression, so all dimensions share one claim list
        // stored under CLAIM_DATA_NAME; each Claim records its own dimension string.
        return server.m_129783_().m_8895_().m_164861_(
                ClaimData::load, ClaimData::new, CLAIM_DATA_NAME);
    }

    /**
     * An axis-aligned box of blocks in one dimension, with min and max both inclusive. The owner
     * always has access; shared holds the extra players the owner allowed.
     */
    private static final class Claim {
        final UUID owner;
        final String dimension;
        final BlockPos min;
        final BlockPos max;
        final Set<UUID> shared = new LinkedHashSet<>();

        /**
         * Corners may be given in any order and are normalized per axis: a = (10, 64, -5) and b =
         * (2, 70, 3) give min (2, 64, -5) and max (10, 70, 3).
         */
        Claim(UUID owner, String dimension, BlockPos a, BlockPos b) {
            this.owner = owner;
            this.dimension = dimension;
            min = new BlockPos(
                    Math.min(a.m_123341_(), b.m_123341_()),
                    Math.min(a.m_123342_(), b.m_123342_()),
                    Math.min(a.m_123343_(), b.m_123343_())
            );
            max = new BlockPos(
                    Math.max(a.m_123341_(), b.m_123341_()),
                    Math.max(a.m_123342_(), b.m_123342_()),
                    Math.max(a.m_123343_(), b.m_123343_())
            );
        }

        /**
         * Both bounds are inclusive and the dimension must match, so a box with equal corners
         * contains exactly one block.
         */
        boolean contains(String dim, BlockPos pos) {
            return dimension.equals(dim)
                    && pos.m_123341_() >= min.m_123341_() && pos.m_123341_() <= max.m_123341_()
                    && pos.m_123342_() >= min.m_123342_() && pos.m_123342_() <= max.m_123342_()
                    && pos.m_123343_() >= min.m_123343_() && pos.m_123343_() <= max.m_123343_();
        }

        /**
         * Inclusive bounds mean boxes that share a face count as overlapping: one ending at x = 10
         * overlaps one starting at x = 10, while one starting at x = 11 does not. Different
         * dimensions never overlap.
         */
        boolean overlaps(Claim other) {
            if (!dimension.equals(other.dimension)) return false;
            return min.m_123341_() <= other.max.m_123341_()
                    && max.m_123341_() >= other.min.m_123341_()
                    && min.m_123342_() <= other.max.m_123342_()
                    && max.m_123342_() >= other.min.m_123342_()
                    && min.m_123343_() <= other.max.m_123343_()
                    && max.m_123343_() >= other.min.m_123343_();
        }

        boolean allows(UUID player) {
            return owner.equals(player) || shared.contains(player);
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Owner", owner);
            t.m_128359_("Dimension", dimension);
            t.m_128405_("MinX", min.m_123341_());
            t.m_128405_("MinY", min.m_123342_());
            t.m_128405_("MinZ", min.m_123343_());
            t.m_128405_("MaxX", max.m_123341_());
            t.m_128405_("MaxY", max.m_123342_());
            t.m_128405_("MaxZ", max.m_123343_());
            ListTag list = new ListTag();
            for (UUID id : shared) list.add(StringTag.m_129297_(id.toString()));
            t.m_128365_("Shared", list);
            return t;
        }

        static Claim load(CompoundTag t) {
            // A tag without an owner is dropped and ClaimData.load skips the null; the constructor
            // re-normalizes the saved corners, so swapped min and max values still form a valid
            // box.
            if (!t.m_128403_("Owner")) return null;
            Claim c = new Claim(
                    t.m_128342_("Owner"),
                    t.m_128461_("Dimension"),
                    new BlockPos(t.m_128451_("MinX"), t.m_128451_("MinY"), t.m_128451_("MinZ")),
                    new BlockPos(t.m_128451_("MaxX"), t.m_128451_("MaxY"), t.m_128451_("MaxZ"))
            );
            ListTag list = t.m_128437_("Shared", 8);
            for (int i = 0; i < list.size(); i++) {
                // Bad UUID strings in the shared list are skipped one by one rather than
                // discarding the claim.
                try { c.shared.add(UUID.fromString(list.m_128778_(i))); } catch (IllegalArgumentException ignored) {}
            }
            return c;
        }
    }

    /**
     * Holds every claim in one list, searched linearly; commands and the tool mutate the list and
     * call m_77762_ themselves.
     */
    private static final class ClaimData extends SavedData {
        final List<Claim> claims = new ArrayList<>();
        static ClaimData load(CompoundTag tag) {
            ClaimData d = new ClaimData();
            ListTag list = tag.m_128437_("Claims", 10);
            for (int i = 0; i < list.size(); i++) {
                Claim c = Claim.load(list.m_128728_(i));
                if (c != null) d.claims.add(c);
            }
            return d;
        }
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Claim c : claims) list.add(c.save());
            tag.m_128365_("Claims", list);
            return tag;
        }
        /**
         * Returns the first claim containing the position in that level's dimension; since the
         * tool rejects overlapping boxes, claims made with it give at most one match.
         */
        Claim at(ServerLevel level, BlockPos pos) {
            String dim = level.m_46472_().m_135782_().toString();
            for (Claim c : claims) if (c.contains(dim, pos)) return c;
            return null;
        }
        /**
         * Finds the owner's claim in one dimension; the tool refuses a second claim in the same
         * dimension, so sharing, removal and menus all act on this single result.
         */
        Claim owned(UUID owner, String dimension) {
            for (Claim c : claims) if (c.owner.equals(owner) && c.dimension.equals(dimension)) return c;
            return null;
        }
    }

    private static boolean canUseClaim(ServerPlayer player, BlockPos pos) {
        // Unclaimed positions return true, so protection applies only inside claims, and inside
        // one only the owner and shared players pass.
        Claim c = getClaimData(player.m_20194_()).at(player.m_284548_(), pos);
        return c == null || c.allows(player.m_20148_());
    }

    /**
     * A player's pending first corner, kept in memory between the two tool clicks and removed on
     * the second click whatever the outcome.
     */
    private static final Map<UUID, BlockPos> FIRST_CLAIM_POINT = new HashMap<>();

    private static final class OreGenToolItem extends Item {
        OreGenToolItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            // Off the server the click reports SUCCESS without touching claim state; all
            // validation and saving happen on the server side.
            if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
            if (!isGeneratorDimensionAllowed(player.m_284548_())) {
                player.m_213846_(Component.m_237113_("Generator areas are disabled in this dimension.").m_130940_(ChatFormatting.RED));
                return InteractionResult.CONSUME;
            }
            BlockPos clicked = context.m_8083_().m_7949_();
            BlockPos first = FIRST_CLAIM_POINT.get(player.m_20148_());
            if (first == null) {
                FIRST_CLAIM_POINT.put(player.m_20148_(), clicked);
                player.m_213846_(Component.m_237113_("First claim point set at " + clicked.m_123341_() + ", " + clicked.m_123342_() + ", " + clicked.m_123343_()).m_130940_(ChatFormatting.YELLOW));
                return InteractionResult.CONSUME;
            }
            // The pending corner is removed before any checks, so any rejection below means the
            // player must click two new corners.
            FIRST_CLAIM_POINT.remove(player.m_20148_());
            ClaimData data = getClaimData(player.m_20194_());
            String dim = player.m_284548_().m_46472_().m_135782_().toString();
            Claim candidate = new Claim(player.m_20148_(), dim, first, clicked);
            // This count spans all dimensions, while the check below limits one claim per
            // dimension; with the default limit of 1, a claim in one dimension blocks claiming in
            // every other.
            long ownedClaims = data.claims.stream()
                    .filter(c -> c.owner.equals(player.m_20148_()))
                    .count();
            if (ownedClaims >= maxClaimsPerPlayer) {
                player.m_213846_(Component.m_237113_("You have reached your generator area limit: " + maxClaimsPerPlayer).m_130940_(ChatFormatting.RED));
                return InteractionResult.CONSUME;
            }
            if (data.owned(player.m_20148_(), dim) != null) {
                player.m_213846_(Component.m_237113_("You already own a generator area in this dimension.").m_130940_(ChatFormatting.RED));
                return InteractionResult.CONSUME;
            }
            // Sizes are computed in long and counted inclusively: corners at x = 0 and x = 63 give
            // 64, allowed at the default limit, while 0 and 64 give 65 and are rejected.
            long sx = (long) candidate.max.m_123341_() - candidate.min.m_123341_() + 1L;
            long sy = (long) candidate.max.m_123342_() - candidate.min.m_123342_() + 1L;
            long sz = (long) candidate.max.m_123343_() - candidate.min.m_123343_() + 1L;
            if (sx > maxClaimSize || sy > maxClaimSize || sz > maxClaimSize) {
                player.m_213846_(Component.m_237113_("Claim is too large. Maximum side length: " + maxClaimSize).m_130940_(ChatFormatting.RED));
                return InteractionResult.CONSUME;
            }
            // Checks against every stored claim, including the player's own; overlaps returns
            // false across dimensions, so only same-dimension boxes can block.
            for (Claim existing : data.claims) if (candidate.overlaps(existing)) {
                player.m_213846_(Component.m_237113_("This area overlaps an existing claim.").m_130940_(ChatFormatting.RED));
                return InteractionResult.CONSUME;
            }
            data.claims.add(candidate);
            data.m_77762_();
            player.m_213846_(Component.m_237113_("Generator area claimed successfully.").m_130940_(ChatFormatting.GREEN));
            return InteractionResult.CONSUME;
        }
    }

    @SubscribeEvent
    public void protectClaimBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!canUseClaim(player, event.getPos())) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237113_("This generator area belongs to another player.").m_130940_(ChatFormatting.RED), true);
        }
    }

    @SubscribeEvent
    public void protectClaimPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!canUseClaim(player, event.getPos())) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237113_("You do not have permission to build here.").m_130940_(ChatFormatting.RED), true);
        }
    }

    /**
     * Acts on the caller's claim in the caller's current dimension and returns 1 on change or 0 on
     * refusal, which the menu path also relies on by passing the owner's own command source.
     */
    private static int sharePlayer(CommandSourceStack source, ServerPlayer target, boolean add) throws CommandSyntaxException {
        ServerPlayer owner = source.m_81375_();
        ClaimData data = getClaimData(source.m_81377_());
        Claim claim = data.owned(owner.m_20148_(), owner.m_284548_().m_46472_().m_135782_().toString());
        if (claim == null) {
            source.m_81352_(Component.m_237113_("You do not own a generator area in this dimension."));
            return 0;
        }
        if (owner.m_20148_().equals(target.m_20148_())) {
            source.m_81352_(Component.m_237113_("You cannot share an area with yourself."));
            return 0;
        }
        if (add) {
            if (claim.shared.contains(target.m_20148_())) {
                source.m_81352_(Component.m_237113_("This player already has access."));
                return 0;
            }
            // With max_shared_players = 0 every add is refused; with 5 the sixth add is refused
            // while the list holds five players.
            if (claim.shared.size() >= maxSharedPlayers) {
                source.m_81352_(Component.m_237113_("Share limit reached: " + maxSharedPlayers));
                return 0;
            }
            claim.shared.add(target.m_20148_());
            source.m_288197_(() -> Component.m_237113_("Access granted to " + target.m_36316_().getName()).m_130940_(ChatFormatting.GREEN), false);
            target.m_213846_(Component.m_237113_("You have been added to " + owner.m_36316_().getName() + "'s Ore Generator area.").m_130940_(ChatFormatting.GREEN));
        } else {
            if (!claim.shared.remove(target.m_20148_())) {
                source.m_81352_(Component.m_237113_("This player does not have access."));
                return 0;
            }
            source.m_288197_(() -> Component.m_237113_("Access removed for " + target.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), false);
            target.m_213846_(Component.m_237113_("Your access to " + owner.m_36316_().getName() + "'s Ore Generator area has been removed.").m_130940_(ChatFormatting.RED));
        }
        // Reached only after a real add or remove, so refusals above return without m_77762_.
        data.m_77762_();
        return 1;
    }

    private static String claimPlayerName(net.minecraft.server.MinecraftServer server, UUID id) {
        // Prefers the online player's profile, then the server's profile cache, and falls back to
        // the UUID string when neither knows the name.
        return server.m_6846_().m_11259_(id) != null ? server.m_6846_().m_11259_(id).m_36316_().getName() : server.m_129927_().m_11002_(id).map(profile -> profile.getName()).orElse(id.toString());
    }

    /**
     * Lists one head per online player owning a claim in the viewer's current dimension, at most
     * 45 in slots 0..44; slot 49 returns to the main menu and 53 closes.
     */
    private static void openClaimInfoList(ServerPlayer viewer) {
        ClaimData claimData = getClaimData(viewer.m_20194_());
        ProgressionData progression = getProgressionData(viewer.m_20194_());
        String currentDimension = viewer.m_284548_().m_46472_().m_135782_().toString();
        Map<Integer, ItemStack> entries = new LinkedHashMap<>();
        int slot = 0;
        for (ServerPlayer candidate : viewer.m_20194_().m_6846_().m_11314_()) {
            if (slot >= 45) break;
            Claim ownedClaim = claimData.owned(candidate.m_20148_(), currentDimension);
            if (ownedClaim == null) continue;

            // Progression shown is the owner's, counted only over currently configured ores, so
            // the figure matches what onCobbleGenerator would offer inside that area.
            Map<Block, Integer> unlocked = getUnlockedOres(progression, ownedClaim.owner);
            int totalOres = configuredProgressionOreCount();

            List<Component> lore = new ArrayList<>();
            lore.add(loreLine("Owner: " + candidate.m_36316_().getName(), ChatFormatting.AQUA));
            lore.add(loreLine("Area Coordinates:", ChatFormatting.GOLD));
            lore.add(loreLine("First Corner:", ChatFormatting.WHITE));
            // The two corners shown are the normalized min and max, not the points the owner
            // clicked.
            lore.add(loreLine(ownedClaim.min.m_123341_() + "x " + ownedClaim.min.m_123342_() + "y " + ownedClaim.min.m_123343_() + "z", ChatFormatting.WHITE));
            lore.add(loreLine("Second Corner:", ChatFormatting.WHITE));
            lore.add(loreLine(ownedClaim.max.m_123341_() + "x " + ownedClaim.max.m_123342_() + "y " + ownedClaim.max.m_123343_() + "z", ChatFormatting.WHITE));
            lore.add(loreLine("Owner Progression:", ChatFormatting.GOLD));
            lore.add(loreLine("Unlock: " + unlocked.size() + "/" + totalOres, ChatFormatting.DARK_GREEN));
            lore.add(loreLine("UNLOCKED ORES:", ChatFormatting.WHITE));
            if (unlocked.isEmpty()) {
                lore.add(loreLine("- None", ChatFormatting.GRAY));
            } else {
                for (Block ore : unlocked.keySet()) {
                    lore.add(Component.m_237113_("- ")
                            .m_130940_(ChatFormatting.WHITE)
                            .m_7220_(ore.m_49954_().m_6881_().m_130940_(ChatFormatting.GREEN)));
                }
            }
            lore.add(loreLine("Shared player", ChatFormatting.GOLD));
            if (ownedClaim.shared.isEmpty()) {
                lore.add(loreLine("- None", ChatFormatting.GRAY));
            } else {
                for (UUID sharedId : ownedClaim.shared) {
                    lore.add(loreLine("- " + claimPlayerName(viewer.m_20194_(), sharedId), ChatFormatting.WHITE));
                }
            }
            lore.add(loreLine("Slots used: " + ownedClaim.shared.size() + "/" + maxSharedPlayers, ChatFormatting.YELLOW));
            entries.put(slot++, playerHead(viewer.m_20194_(), candidate.m_20148_(), candidate.m_36316_().getName(), ChatFormatting.AQUA, lore));
        }

        if (entries.isEmpty()) {
            // Slot 22 is the middle of the 54-slot grid; the placeholder appears only when no
            // entry was added.
            entries.put(22, menuItem(Items.f_42127_, "No Online Areas", ChatFormatting.RED, "No online players currently own an area in this dimension"));
        }
        entries.put(49, menuItem(Items.f_42412_, "Back", ChatFormatting.YELLOW, "Return to main menu"));
        entries.put(53, menuItem(Items.f_42127_, "Close", ChatFormatting.GRAY, "Close this menu"));

        openGridMenu(viewer, "Generator Area Info", entries, selected -> {
            if (selected == 49) {
                openMainMenu(viewer);
            } else if (selected == 53) {
                viewer.m_6915_();
            }
        });
    }
    /**
     * Derives unlock keys for each configured ore except f_50652_ from a loot roll of that block,
     * then removes items shared by several ores and adds the block-break key, finishing with
     * unlockMappingsBuilt = true.
     */
    private static void buildUnlockMappings(ServerLevel level) {
        // Most callers run this on every event, so the flag makes all calls after the first cheap
        // until clearUnlockMappings resets it.
        if (unlockMappingsBuilt) return;
        ORE_UNLOCK_ITEMS.clear();
        ITEM_TO_ORES.clear();

        for (Block oreBlock : ORES.keySet()) {
            // The f_50652_ block never gets unlock keys, which keeps it out of the progression
            // count and the unlock loop.
            if (oreBlock == Blocks.f_50652_) continue;
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(oreBlock);
            if (blockId == null) continue;
            String oreId = blockId.toString();
            Set<String> unlockItems = new LinkedHashSet<>();
            try {
                // Block drops are skipped, so a self-dropping block is not unlocked by its own item.
                List<ItemStack> drops = Block.m_49874_(
                        oreBlock.m_49966_(),
                        level,
                        BlockPos.f_121853_,
                        null,
                        null,
                        new ItemStack(Items.f_42395_)
                );
                for (ItemStack drop : drops) {
                    if (drop.m_41619_()) continue;
                    Item item = drop.m_41720_();
                    if (item instanceof BlockItem) continue;
                    addUnlockItem(unlockItems, item);
                }
            } catch (Exception e) {
                // Loot tables that need extra context may fail here; the ore block key added below still unlocks the ore.
                System.err.println("[OreGen] Could not read loot table for " + oreId);
                e.printStackTrace();
            }

            // An ore whose loot call failed still gets an entry here, so the block-break key added
            // below is its only way to unlock.
            ORE_UNLOCK_ITEMS.put(oreId, unlockItems);

            for (String itemId : unlockItems) {
                ITEM_TO_ORES
                        .computeIfAbsent(itemId, ignored -> new LinkedHashSet<>())
                        .add(oreId);
            }
        }

        // If an item is used by multiple ores, it is treated as ambiguous and will not unlock anything.
        for (Map.Entry<String, Set<String>> entry : ITEM_TO_ORES.entrySet()) {
            // Example: if two ores both drop the same item, that item is removed from both
            // ORE_UNLOCK_ITEMS sets, and because ITEM_TO_ORES still lists two ores for it,
            // recordItem refuses to record it.
            if (entry.getValue().size() <= 1) continue;

            String sharedItemId = entry.getKey();

            for (String oreId : entry.getValue()) {
                Set<String> unlockItems = ORE_UNLOCK_ITEMS.get(oreId);
                if (unlockItems != null) {
                    unlockItems.remove(sharedItemId);
                }
            }
        }

        // Breaking the ore block itself always counts as a progression item, independent of loot tables.
        for (String oreId : ORE_UNLOCK_ITEMS.keySet()) {
            // The "oreblock:" prefix keeps these keys apart from item ids; they are not in
            // ITEM_TO_ORES, so only onOreBlockBroken can record them.
            ORE_UNLOCK_ITEMS.get(oreId).add("oreblock:" + oreId);
        }

        unlockMappingsBuilt = true;
    }
    private static void addUnlockItem(Set<String> target, Item item) {
        // A null item and Items.f_41852_ add nothing; an item the registry cannot name is also
        // skipped.
        if (item == null || item == Items.f_41852_) return;

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
        if (itemId != null) target.add(itemId.toString());
    }
    private static void recordItem(ServerPlayer player, ItemStack stack, ProgressionData data, ServerLevel level) {
        // Checks enabled itself, so callers that already checked pay only one extra field read.
        if (stack == null || stack.m_41619_() || !data.enabled) return;

        // ITEM_TO_ORES is empty until this builds it, so the lookup below depends on this call
        // coming first.
        buildUnlockMappings(level);

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null) return;

        String itemKey = itemId.toString();
        Set<String> mappedOres = ITEM_TO_ORES.get(itemKey);

        // Only items mapped to exactly one ore count.
        if (mappedOres == null || mappedOres.size() != 1) return;

        data.recordAcquiredItem(player.m_20148_(), itemKey);
        // Runs the full unlock pass after any accepted item, even one the player already had, so
        // each pickup of a mapped item costs one pass over all ores and registered players.
        updateUnlockedOres(level.m_7654_(), data);
    }
    private static void scanPlayerInventory(ServerPlayer player, ProgressionData data) {
        // Suppressed players, set by a progression reset, are skipped so items they still hold do
        // not re-unlock ores right after the reset.
        if (!data.enabled || data.isInventoryScanSuppressed(player.m_20148_())) return;

        ServerLevel level = player.m_284548_();
        buildUnlockMappings(level);

        boolean changed = false;

        // The three stack lists of the player's inventory are walked. The non-short-circuit |=
        // still records every stack after the first change, and one unlock pass runs at the end
        // instead of one per item.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            changed |= recordItemWithoutUpdate(player, stack, data);
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            changed |= recordItemWithoutUpdate(player, stack, data);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            changed |= recordItemWithoutUpdate(player, stack, data);
        }

        if (changed) {
            updateUnlockedOres(level.m_7654_(), data);
        }
    }
    /**
     * Does not build mappings or check enabled; scanPlayerInventory does both before calling it,
     * and with no mapping built every item returns false.
     */
    private static boolean recordItemWithoutUpdate(ServerPlayer player, ItemStack stack, ProgressionData data) {
        if (stack == null || stack.m_41619_()) return false;

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null) return false;

        Set<String> mappedOres = ITEM_TO_ORES.get(itemId.toString());
        if (mappedOres == null || mappedOres.size() != 1) return false;

        return data.recordAcquiredItem(player.m_20148_(), itemId.toString());
    }
    /**
     * Checks every configured ore against every registered player, online or not, unlocking an ore
     * when the player holds any one of its keys; offline players get the timestamps but no chat
     * message.
     */
    private static void updateUnlockedOres(net.minecraft.server.MinecraftServer server, ProgressionData data) {
        if (!data.enabled || data.registeredPlayers.isEmpty()) return;
        for (Map.Entry<String, Set<String>> entry : ORE_UNLOCK_ITEMS.entrySet()) {
            String oreId = entry.getKey();
            Set<String> requiredItems = entry.getValue();
            // Built entries always contain at least the "oreblock:" key, so this skip matters only
            // for sets emptied some other way; if mappings were never built, the outer loop has
            // nothing to visit.
            if (requiredItems.isEmpty()) continue;
            for (UUID playerId : data.registeredPlayers) {
                if (data.isOreUnlocked(playerId, oreId)) continue;
                boolean hasResource = requiredItems.stream()
                        .anyMatch(itemId -> data.hasAcquiredItem(playerId, itemId));
                if (!hasResource) continue;
                // unlockOre returns true only for a new unlock, so timestamps and messages happen
                // once per ore per player.
                if (data.unlockOre(playerId, oreId)) {
                    data.recordProgressionMilestone(playerId);
                    data.markFirstOreUnlocked(playerId);
                    // Example: with three progression ores configured, the third unlock makes the
                    // count 3, which meets 3 and records completion; if more ores are configured
                    // later the completion time stays.
                    if (getUnlockedOres(data, playerId).size() >= configuredProgressionOreCount()) {
                        data.markProgressionCompleted(playerId);
                    }
                    ServerPlayer online = server.m_6846_().m_11259_(playerId);
                    if (online != null) {
                        // oreId came from a registry key, so parsing it back cannot fail; the null
                        // check covers a block removed from the registry since.
                        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(oreId));
                        Component oreName = block == null ? Component.m_237113_(oreId) : block.m_49954_();
                        online.m_213846_(
                                Component.m_237113_("Ore unlocked: ")
                                        .m_130940_(ChatFormatting.GREEN)
                                        .m_7220_(oreName.m_6881_().m_130940_(ChatFormatting.YELLOW))
                        );
                    }
                }
            }
        }
    }

    /**
     * Returns the player's unlocked ores in ORES order with their weights, excluding f_50652_;
     * ores unlocked earlier but no longer configured are not included, and a null player gives an
     * empty map.
     */
    private static Map<Block, Integer> getUnlockedOres(ProgressionData data, UUID playerId) {
        Map<Block, Integer> unlocked = new LinkedHashMap<>();
        for (Map.Entry<Block, Integer> entry : ORES.entrySet()) {
            if (entry.getKey() == Blocks.f_50652_) continue;

            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(entry.getKey());
            if (blockId == null) continue;

            if (playerId != null && data.isOreUnlocked(playerId, blockId.toString())) {
                unlocked.put(entry.getKey(), entry.getValue());
            }
        }
        return unlocked;
    }
    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Log the /oregen command tree before and after registration.
        var existingRoot = dispatcher.getRoot().getChild("oregen");
        if (existingRoot == null) {
            LOGGER.info("[OreGen DEBUG] Before registration: /oregen root does not exist.");
        } else {
            LOGGER.info("[OreGen DEBUG] Before registration: /oregen children={}",
                    existingRoot.getChildren().stream().map(node -> node.getName()).sorted().toList());
            LOGGER.info("[OreGen DEBUG] Before registration: obtain exists={}",
                    existingRoot.getChild("obtain") != null);
        }

        // The bare /oregen opens the main menu and needs a player source; subcommands without a
        // requires clause are open to every player.
        var registeredRoot = dispatcher.register(Commands.m_82127_("oregen")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    openMainMenu(player);
                    return 1;
                })
                .then(Commands.m_82127_("reload")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> {
                            // Order matters: loadConfig clears the mappings, progression limits
                            // load next, and the rebuild uses the new ORES; reversing the first
                            // and last calls would leave stale mappings.
                            loadConfig();
                            loadProgressionConfig();
                            buildUnlockMappings(ctx.getSource().m_81372_());
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_("OreGen config reloaded.")
                                            .m_130940_(ChatFormatting.GREEN),
                                    false
                            );
                            return 1;
                        })
                )
                .then(Commands.m_82127_("chance")
                        .executes(ctx -> {
                            Player player = ctx.getSource().m_81375_();
                            // Opens the paginated chance view directly, without going through
                            // openGridMenu.
                            player.m_5893_(createChanceMenu());
                            return 1;
                        })
                )
                .then(Commands.m_82127_("obtain")
                        .executes(ctx -> showProgressionStatus(ctx.getSource()))

                        .then(Commands.m_82127_("on")
                                .requires(source -> source.m_6761_(2))
                                .executes(ctx -> {
                                    ServerLevel level = ctx.getSource().m_81372_();
                                    ProgressionData data = getProgressionData(level.m_7654_());
                                    // Enabling first is required because scanPlayerInventory and
                                    // updateUnlockedOres return early while progression is off.
                                    data.setEnabled(true);
                                    // Mappings are cleared and rebuilt so they reflect the current
                                    // ORES and loot even if an older build is cached.
                                    clearUnlockMappings();
                                    buildUnlockMappings(level);
                                    for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
                                        data.registerPlayer(player.m_20148_());
                                        scanPlayerInventory(player, data);
                                    }
                                    // The final pass also unlocks ores for offline registered
                                    // players whose recorded items already qualify.
                                    updateUnlockedOres(level.m_7654_(), data);

                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_("Ore progression enabled.")
                                                    .m_130940_(ChatFormatting.GREEN),
                                            true
                                    );
                                    return 1;
                                })
                        )

                        .then(Commands.m_82127_("off")
                                .requires(source -> source.m_6761_(2))
                                .executes(ctx -> {
                                    ProgressionData data = getProgressionData(ctx.getSource().m_81377_());
                                    // Only the flag changes; recorded items, unlocked ores and
                                    // times stay, so turning progression back on resumes where it
                                    // stopped.
                                    data.setEnabled(false);

                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_("Ore progression disabled. Ore generation works as before.")
                                                    .m_130940_(ChatFormatting.YELLOW),
                                            true
                                    );
                                    return 1;
                                })
                        )

                        .then(Commands.m_82127_("status")
                                .executes(ctx -> showProgressionStatus(ctx.getSource()))
                        )
                )
                .then(Commands.m_82127_("progression")
                        .then(Commands.m_82127_("reset")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            ProgressionData data = getProgressionData(ctx.getSource().m_81377_());
                                            // Works only on an online target because the argument
                                            // selects a player entity; the menu path can reach
                                            // offline UUIDs only through players listed while
                                            // online.
                                            data.resetPlayerProgress(target.m_20148_());

                                            ctx.getSource().m_288197_(
                                                    () -> Component.m_237113_("Progression reset for " + target.m_36316_().getName() + ".")
                                                            .m_130940_(ChatFormatting.GREEN),
                                                    true
                                            );

                                            target.m_213846_(
                                                    Component.m_237113_("Your Ore Generator progression has been reset by an administrator.")
                                                            .m_130940_(ChatFormatting.RED)
                                            );
                                            return 1;
                                        })
                                )
                        )
                )
                .then(Commands.m_82127_("tool")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();

                            long now = System.currentTimeMillis();
                            // The cooldown is converted to milliseconds: the default 300 seconds
                            // gives 300000 ms.
                            long cooldownMillis = toolCooldownSeconds * 1000L;
                            long lastUse = LAST_TOOL_COMMAND_USE.getOrDefault(player.m_20148_(), 0L);
                            long elapsed = now - lastUse;

                            // A zero cooldown disables the wait, and lastUse = 0 marks a player
                            // who has never received the tool, so a first request always passes.
                            if (cooldownMillis > 0
                                    && lastUse > 0L
                                    && elapsed < cooldownMillis) {
                                // Remaining time is rounded up to whole seconds: 1500 ms left
                                // gives (1500 + 999) / 1000 = 2 seconds.
                                long secondsLeft = ((cooldownMillis - elapsed) + 999L) / 1000L;

                                player.m_213846_(
                                        Component.m_237113_("You can use /oregen tool again in " + secondsLeft + " seconds.")
                                                .m_130940_(ChatFormatting.RED)
                                );

                                return 0;
                            }

                            ItemStack tool = new ItemStack(OREGEN_TOOL.get());
                            tool.m_41714_(Component.m_237113_("Ore Generator Tool")
                                    .m_130944_(new ChatFormatting[]{ChatFormatting.GOLD, ChatFormatting.BOLD}));

                            // The lore is written as serialized component JSON strings into the
                            // display tag, the same format menuItem and playerHead use.
                            CompoundTag display = tool.m_41698_("display");
                            ListTag lore = new ListTag();
                            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                                    Component.m_237113_("Right-click to set Claim Point"))));
                            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                                    Component.m_237113_("Click separate corners of your generator area to setup claim."))));
                            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                                    Component.m_237113_(" "))));
                            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                                    Component.m_237113_("Edit claim permissions by using the command"))));
                            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                                    Component.m_237113_("/oregen"))));
                            display.m_128365_("Lore", lore);

                            // When the inventory has no room the tool is not given and no
                            // timestamp is stored, so the player can retry at once.
                            if (!player.m_150109_().m_36054_(tool)) {
                                player.m_213846_(
                                        Component.m_237113_("Your inventory is full. Make room before requesting the tool.")
                                                .m_130940_(ChatFormatting.RED)
                                );

                                return 0;
                            }

                            // Stored only after a successful grant, which is what the cooldown
                            // check above reads.
                            LAST_TOOL_COMMAND_USE.put(player.m_20148_(), now);

                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_("Ore Generator Tool received. You can request another one in 5 minutes.")
                                            .m_130940_(ChatFormatting.GREEN),
                                    false
                            );

                            return 1;
                        })
                )
                .then(Commands.m_82127_("share")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> sharePlayer(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), true))))

                .then(Commands.m_82127_("unshare")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> sharePlayer(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), false))))

                .then(Commands.m_82127_("shares")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            Claim claim = getClaimData(ctx.getSource().m_81377_())
                                    .owned(player.m_20148_(), player.m_284548_().m_46472_().m_135782_().toString());

                            if (claim == null) {
                                ctx.getSource().m_81352_(Component.m_237113_("You do not own a claim in this dimension."));
                                return 0;
                            }

                            if (claim.shared.isEmpty()) {
                                ctx.getSource().m_288197_(
                                        () -> Component.m_237113_("No players have access."),
                                        false
                                );
                            } else {
                                // Names come from the server's profile cache only, falling back to
                                // the UUID string, and are joined with commas.
                                String names = claim.shared.stream()
                                        .map(id -> {
                                            Optional<GameProfile> profile = ctx.getSource().m_81377_().m_129927_().m_11002_(id);
                                            return profile.map(p -> p.getName()).orElse(id.toString());
                                        })
                                        .reduce((a, b) -> a + ", " + b)
                                        .orElse("");

                                ctx.getSource().m_288197_(
                                        () -> Component.m_237113_("Shared with: " + names),
                                        false
                                );
                            }

                            return 1;
                        }))
                .then(Commands.m_82127_("area")
                        .executes(ctx -> {
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_("Use /oregen area info or /oregen area remove"),
                                    false
                            );
                            return 1;
                        })
                        .then(Commands.m_82127_("info")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    openClaimInfoList(player);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("remove")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    ClaimData data = getClaimData(ctx.getSource().m_81377_());
                                    Claim c = data.owned(player.m_20148_(), player.m_284548_().m_46472_().m_135782_().toString());

                                    if (c == null) {
                                        ctx.getSource().m_81352_(Component.m_237113_("You do not own a generator area here."));
                                        return 0;
                                    }

                                    // The player must stand inside the claim; the position is the
                                    // player's block position, checked against inclusive bounds.
                                    if (!c.contains(player.m_284548_().m_46472_().m_135782_().toString(), player.m_20183_())) {
                                        ctx.getSource().m_81352_(Component.m_237113_("You must stand inside your generator area to remove it."));
                                        return 0;
                                    }

                                    // Removing the claim drops its shared list too; the player can
                                    // then claim again in this dimension.
                                    data.claims.remove(c);
                                    data.m_77762_();

                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_("Generator area removed.")
                                                    .m_130940_(ChatFormatting.YELLOW),
                                            false
                                    );

                                    return 1;
                                }))));
        // Logs what actually ended up in the dispatcher, which can differ from the returned node
        // if another registration merged into /oregen.
        var dispatcherRoot = dispatcher.getRoot().getChild("oregen");
        LOGGER.info("[OreGen DEBUG] Registration returned children={}",
                registeredRoot.getChildren().stream().map(node -> node.getName()).sorted().toList());
        LOGGER.info("[OreGen DEBUG] Dispatcher /oregen children={}",
                dispatcherRoot == null
                        ? List.of()
                        : dispatcherRoot.getChildren().stream().map(node -> node.getName()).sorted().toList());
        LOGGER.info("[OreGen DEBUG] Dispatcher /oregen obtain exists={}",
                dispatcherRoot != null && dispatcherRoot.getChild("obtain") != null);
    }
    /**
     * Counts configured progression ores, excluding f_50652_, and how many the calling player
     * unlocked; a non-player source such as the console always sees 0 unlocked.
     */
    private static int showProgressionStatus(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        ProgressionData data = getProgressionData(source.m_81377_());

        // Built here although the count below does not read the mappings, so status calls leave
        // them ready for later events.
        buildUnlockMappings(level);

        int unlocked = 0;
        int progressionOreCount = 0;

        for (Block block : ORES.keySet()) {
            if (block == Blocks.f_50652_) continue; // cobblestone is not a progression ore

            progressionOreCount++;

            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            if (id != null
                    && source.m_81373_() instanceof ServerPlayer sp
                    && data.isOreUnlocked(sp.m_20148_(), id.toString())) {
                unlocked++;
            }
        }

        String state = data.enabled ? "ON" : "OFF";

        Component message = Component.m_237113_(
                "Ore progression: " + state
                        + " | Unlocked ores: " + unlocked + "/" + progressionOreCount
        );

        source.m_288197_(() -> message, false);
        return 1;
    }

    private static ItemStack menuItem(Item item, String name, ChatFormatting color, String... loreLines) {
        ItemStack stack = new ItemStack(item);
        // The name gets the given color plus bold, and lore lines are gray; with no lore arguments
        // the display lore tag is not touched.
        stack.m_41714_(Component.m_237113_(name).m_130944_(new ChatFormatting[]{color, ChatFormatting.BOLD}));
        if (loreLines.length > 0) {
            ListTag lore = new ListTag();
            for (String line : loreLines) {
                lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
            }
            stack.m_41698_("display").m_128365_("Lore", lore);
        }
        return stack;
    }

    /**
     * Shows a 54-slot, 6-row view filled with copies of a filler item, places entries at keys
     * 0..53 and ignores others, and routes left clicks on those slots to clickHandler.
     */
    private static void openGridMenu(ServerPlayer player, String title, Map<Integer, ItemStack> entries, java.util.function.IntConsumer clickHandler) {
        player.m_5893_(new SimpleMenuProvider((id, inv, menuPlayer) -> {
            SimpleContainer container = new SimpleContainer(54);
            ItemStack filler = menuItem(Items.f_42183_, " ", ChatFormatting.GRAY);
            // Each slot gets its own copy so no two slots share one ItemStack instance.
            for (int i = 0; i < 54; i++) container.m_6836_(i, filler.m_41777_());
            for (Map.Entry<Integer, ItemStack> entry : entries.entrySet()) {
                if (entry.getKey() >= 0 && entry.getKey() < 54) container.m_6836_(entry.getKey(), entry.getValue());
            }
            return new ChestMenu(MenuType.f_39962_, id, inv, container, 6) {
                @Override public boolean m_6875_(Player player) { return true; }
                @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
                @Override
                public void m_150399_(int slotId, int button, ClickType clickType, Player clicker) {
                    // Every click in the 54 view slots returns here without calling super, so
                    // items in the menu cannot be taken or moved; only a left PICKUP click by a
                    // server player reaches the handler.
                    if (slotId >= 0 && slotId < 54) {
                        if (clickType == ClickType.PICKUP && button == 0 && clicker instanceof ServerPlayer) {
                            clickHandler.accept(slotId);
                        }
                        return;
                    }
                    // Slots 54 and up belong to the player's own inventory and keep normal
                    // behavior.
                    super.m_150399_(slotId, button, clickType, clicker);
                }
            };
        }, Component.m_237113_(title).m_130940_(ChatFormatting.GOLD)));
    }

    private static void runOregenCommand(ServerPlayer player, String command) {
        // Runs the command with the player's own source, so the requires checks on reload, obtain
        // on and off and reset apply exactly as if the player had typed it.
        player.m_20194_().m_129892_().m_230957_(player.m_20203_(), command);
    }

    private static ItemStack playerHead(net.minecraft.server.MinecraftServer server, UUID playerId, String displayName,
                                        ChatFormatting nameColor, List<Component> loreLines) {
        ItemStack head = new ItemStack(Items.f_42680_);
        head.m_41714_(Component.m_237113_(displayName).m_130944_(new ChatFormatting[]{nameColor, ChatFormatting.BOLD}));

        ServerPlayer onlinePlayer = server.m_6846_().m_11259_(playerId);
        // Uses the online profile, then the cached one, and otherwise builds a profile from the
        // UUID and the best known name so the SkullOwner tag is still written.
        GameProfile profile = onlinePlayer != null
                ? onlinePlayer.m_36316_()
                : server.m_129927_().m_11002_(playerId).orElse(new GameProfile(playerId, claimPlayerName(server, playerId)));

        CompoundTag skullOwner = NbtUtils.m_129230_(new CompoundTag(), profile);
        head.m_41784_().m_128365_("SkullOwner", skullOwner);

        if (loreLines != null && !loreLines.isEmpty()) {
            ListTag lore = new ListTag();
            for (Component line : loreLines) {
                lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
            }
            head.m_41698_("display").m_128365_("Lore", lore);
        }
        return head;
    }

    private static Component loreLine(String text, ChatFormatting color) {
        return Component.m_237113_(text).m_130940_(color);
    }

    /**
     * Splits a duration into units using 365-day years and 30-day months, dropping zero units:
     * 90061000 ms gives 90061 s, shown as "1d 1h 1min 1s", and 0 ms gives "0s".
     */
    private static String formatProgressionTime(long elapsedMillis) {
        long seconds = Math.max(0L, elapsedMillis / 1000L);
        long years = seconds / (365L * 24L * 60L * 60L);
        seconds %= 365L * 24L * 60L * 60L;
        long months = seconds / (30L * 24L * 60L * 60L);
        seconds %= 30L * 24L * 60L * 60L;
        long weeks = seconds / (7L * 24L * 60L * 60L);
        seconds %= 7L * 24L * 60L * 60L;
        long days = seconds / (24L * 60L * 60L);
        seconds %= 24L * 60L * 60L;
        long hours = seconds / (60L * 60L);
        seconds %= 60L * 60L;
        long minutes = seconds / 60L;
        seconds %= 60L;

        List<String> parts = new ArrayList<>();
        if (years > 0) parts.add(years + "y");
        if (months > 0) parts.add(months + "mo");
        if (weeks > 0) parts.add(weeks + "w");
        if (days > 0) parts.add(days + "d");
        if (hours > 0) parts.add(hours + "h");
        if (minutes > 0) parts.add(minutes + "min");
        // Seconds are shown when non-zero or when nothing else was, so exactly 3600000 ms gives
        // "1h" and never an empty string.
        if (seconds > 0 || parts.isEmpty()) parts.add(seconds + "s");
        return String.join(" ", parts);
    }

    /**
     * The denominator of every "x/y" progression display; it excludes f_50652_, matching
     * buildUnlockMappings and getUnlockedOres.
     */
    private static int configuredProgressionOreCount() {
        int count = 0;
        for (Block block : ORES.keySet()) {
            if (block != Blocks.f_50652_) count++;
        }
        return count;
    }
    private static void openProgressionRanking(ServerPlayer viewer) {
        ProgressionData data = getProgressionData(viewer.m_20194_());
        List<UUID> ranked = new ArrayList<>(data.registeredPlayers);
        // Sorted by unlocked count descending, then by milestone time ascending: two players with
        // 3 ores at 10 and 5 minutes rank the 5-minute player first.
        ranked.sort(Comparator
                .comparingInt((UUID id) -> getUnlockedOres(data, id).size()).reversed()
                .thenComparingLong(data::getProgressionMilestoneElapsedMillis)
        );

        Map<Integer, ItemStack> entries = new LinkedHashMap<>();
        int total = configuredProgressionOreCount();

        // Five rows forming a pyramid of 1 + 2 + 3 + 4 + 5 = 15 positions; the slot is row * 9 +
        // col, so rank 4 (index 3) lands in row 2, column 2, slot 20.
        int[][] rankSlots = {
                {4}, {3, 5}, {2, 4, 6}, {1, 3, 5, 7}, {0, 2, 4, 6, 8}
        };

        int index = 0;
        for (int row = 0; row < rankSlots.length && index < 15; row++) {
            for (int col : rankSlots[row]) {
                // Stops placing heads when players run out or 15 are placed; the outer loop keeps
                // iterating rows but places nothing further.
                if (index >= ranked.size() || index >= 15) break;

                UUID playerId = ranked.get(index);
                Map<Block, Integer> unlockedOres = getUnlockedOres(data, playerId);

                List<Component> lore = new ArrayList<>();
                Component rankLine;
                if (index == 0) {
                    rankLine = Component.m_237113_("Rank #" + (index + 1))
                            .m_130940_(ChatFormatting.GOLD);
                } else if (index == 1) {
                    rankLine = Component.m_237113_("Rank #" + (index + 1))
                            .m_130940_(ChatFormatting.GRAY);
                } else if (index == 2) {
                    // Third place uses an RGB color built from a hex value through the style,
                    // since it is not one of the ChatFormatting colors.
                    rankLine = Component.m_237113_("Rank #" + (index + 1))
                            .m_130938_(style -> style.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xCD7F32)));
                } else {
                    rankLine = Component.m_237113_("Rank #" + (index + 1))
                            .m_130940_(ChatFormatting.WHITE);
                }

                // The head name color is gold, gray or white; third place uses white here even
                // though its rank lore line is colored.
                ChatFormatting rankColor = index == 0
                        ? ChatFormatting.GOLD
                        : index == 1
                        ? ChatFormatting.GRAY
                        : ChatFormatting.WHITE;
                lore.add(rankLine);
                lore.add(loreLine("Player: " + claimPlayerName(viewer.m_20194_(), playerId), ChatFormatting.AQUA));
                lore.add(loreLine("Progression: " + unlockedOres.size() + "/" + total, ChatFormatting.DARK_GREEN));
                lore.add(loreLine("Progression Time:", ChatFormatting.BLUE));
                // The ranking shows time to the latest unlock, while the main menu shows time to
                // completion or now, so the two can differ for the same player.
                lore.add(loreLine(formatProgressionTime(data.getProgressionMilestoneElapsedMillis(playerId)), ChatFormatting.BLUE));
                lore.add(loreLine("UNLOCKED ORES:", ChatFormatting.WHITE));
                for (Block block : unlockedOres.keySet()) {
                    lore.add(Component.m_237113_("- ")
                            .m_130940_(ChatFormatting.WHITE)
                            .m_7220_(block.m_49954_().m_6881_().m_130940_(ChatFormatting.GREEN)));
                }

                int slot = row * 9 + col;
                entries.put(slot, playerHead(
                        viewer.m_20194_(),
                        playerId,
                        "#" + (index + 1) + " " + claimPlayerName(viewer.m_20194_(), playerId),
                        rankColor,
                        lore
                ));
                index++;
            }
        }

        // With no registered players the grid shows a placeholder in the center slot 22.
        if (ranked.isEmpty()) {
            entries.put(22, menuItem(Items.f_42127_, "No progression data yet", ChatFormatting.RED, "Players will appear here after joining"));
        }

        entries.put(49, menuItem(Items.f_42412_, "Back", ChatFormatting.YELLOW, "Return to main menu"));
        entries.put(53, menuItem(Items.f_42127_, "Close", ChatFormatting.GRAY));
        openGridMenu(viewer, "Ore Progression Top 15", entries, selected -> {
            if (selected == 49) openMainMenu(viewer);
            else if (selected == 53) viewer.m_6915_();
        });
    }

    /**
     * Builds the hub: profile head in slot 4, action buttons in slots 10..26 and Close in 49;
     * admin buttons in 51..53 appear only if the player passes the level 2 check when the menu
     * opens.
     */
    private static void openMainMenu(ServerPlayer player) {
        ProgressionData progression = getProgressionData(player.m_20194_());
        ClaimData claims = getClaimData(player.m_20194_());
        Claim claim = claims.owned(player.m_20148_(), player.m_284548_().m_46472_().m_135782_().toString());
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        Map<Block, Integer> personalUnlocked = getUnlockedOres(progression, player.m_20148_());
        List<Component> profileLore = new ArrayList<>();
        profileLore.add(loreLine("Player: " + player.m_36316_().getName(), ChatFormatting.AQUA));
        profileLore.add(loreLine("Progression: " + personalUnlocked.size() + "/" + configuredProgressionOreCount(), ChatFormatting.DARK_GREEN));
        profileLore.add(loreLine("Progression Time:", ChatFormatting.BLUE));
        // The time shown runs until completion is recorded, or keeps counting from the start while
        // ores remain locked.
        profileLore.add(loreLine(formatProgressionTime(progression.getMainProgressionElapsedMillis(player.m_20148_(), configuredProgressionOreCount())), ChatFormatting.BLUE));
        profileLore.add(loreLine("UNLOCKED ORES:", ChatFormatting.WHITE));
        for (Block block : personalUnlocked.keySet()) {
            profileLore.add(Component.m_237113_("- ")
                    .m_130940_(ChatFormatting.WHITE)
                    .m_7220_(block.m_49954_().m_6881_().m_130940_(ChatFormatting.GREEN)));
        }
        items.put(4, playerHead(player.m_20194_(), player.m_20148_(), player.m_36316_().getName(), ChatFormatting.GOLD, profileLore));
        items.put(10, menuItem(Items.f_42010_, "Ore Chances", ChatFormatting.AQUA, "View configured ores and spawn weights"));
        items.put(12, menuItem(Items.f_42676_, "Area Info", ChatFormatting.GOLD, "Browse online generator areas", "View owner progression and shared players"));
        items.put(14, menuItem(Items.f_42680_, "Add Player", ChatFormatting.GREEN, "Give an online player access to your area"));
        items.put(16, menuItem(Items.f_42656_, "Remove Player", ChatFormatting.RED, "Revoke access from a shared player"));
        items.put(20, menuItem(Items.f_42517_, "Shared Players", ChatFormatting.AQUA, "View everyone who has access to your area"));
        items.put(18, menuItem(Items.f_42476_, "Progression Top 15", ChatFormatting.GOLD, "View the 15 players with the most unlocked ores"));
        items.put(24, menuItem(OREGEN_TOOL.get(), "Generator Tool", ChatFormatting.YELLOW, "Receive the claim selection tool", "Cooldown: " + toolCooldownSeconds + " seconds"));
        items.put(26, menuItem(Items.f_42612_, "Progression Status", ChatFormatting.LIGHT_PURPLE,
                "Status: " + (progression.enabled ? "ON" : "OFF"),
                "View your personal unlock count"));
        items.put(22, menuItem(Items.f_42127_, "Remove Area", ChatFormatting.RED, "Remove your area while standing inside it"));
        items.put(49, menuItem(Items.f_42127_, "Close", ChatFormatting.GRAY, "Close this menu"));

        boolean isOp = player.m_20203_().m_6761_(2);

        if (isOp) {
            items.put(51, menuItem(progression.enabled ? Items.f_41978_ : Items.f_41966_,
                    progression.enabled ? "Disable Progression" : "Enable Progression",
                    progression.enabled ? ChatFormatting.RED : ChatFormatting.GREEN,
                    "OP2 only"));
            items.put(52, menuItem(Items.f_42351_, "Reload Config", ChatFormatting.YELLOW, "Reload ore and progression settings", "OP2 only"));
            items.put(53, menuItem(Items.f_41996_, "Reset Player Progression", ChatFormatting.RED, "Choose an online player to reset", "OP2 only"));
        }
        // Buttons either open other menus, which replaces this one, or close the menu and run the
        // matching command, so the command tree stays the single place where actions are checked
        // and performed.
        openGridMenu(player, "Ore Generator Menu", items, slot -> {
            switch (slot) {
                case 10 -> {
                    player.m_6915_();
                    // Closes first and then opens the chance menu, which has its own click
                    // handling outside openGridMenu.
                    player.m_5893_(createChanceMenu());
                }
                case 12 -> {
                    openClaimInfoList(player);
                }
                case 14 -> openSharePlayerMenu(player, true);
                case 16 -> openSharePlayerMenu(player, false);
                case 18 -> openProgressionRanking(player);
                case 20 -> openSharedPlayersMenu(player);
                case 22 -> {
                    player.m_6915_();
                    runOregenCommand(player, "oregen area remove");
                }
                case 24 -> {
                    player.m_6915_();
                    runOregenCommand(player, "oregen tool");
                }
                case 26 -> {
                    // Runs without closing, so the status message appears in chat while the menu
                    // stays open.
                    runOregenCommand(player, "oregen obtain status");
                }
                case 49 -> player.m_6915_();
                case 51 -> {
                    // Permission is checked again at click time, because it may have changed since
                    // the menu opened and slots 51..53 hold filler for players without it.
                    if (player.m_20203_().m_6761_(2)) {
                        // progression.enabled is read at click time, so the toggle runs the
                        // opposite of the current state, not of the state shown when the menu
                        // opened.
                        runOregenCommand(player, progression.enabled ? "oregen obtain off" : "oregen obtain on");
                    }
                    player.m_6915_();
                }
                case 52 -> {
                    if (player.m_20203_().m_6761_(2)) {
                        runOregenCommand(player, "oregen reload");
                    }
                    player.m_6915_();
                }
                case 53 -> {
                    if (player.m_20203_().m_6761_(2)) {
                        openResetProgressionMenu(player);
                    }
                }
            }
        });
    }

    /**
     * Add mode lists online players who are not the owner and not yet shared; remove mode lists
     * every shared UUID, online or not. Up to 45 heads go in slots 0..44, and targets maps each
     * slot to its UUID.
     */
    private static void openSharePlayerMenu(ServerPlayer owner, boolean add) {
        ClaimData data = getClaimData(owner.m_20194_());
        Claim claim = data.owned(owner.m_20148_(), owner.m_284548_().m_46472_().m_135782_().toString());
        if (claim == null) {
            owner.m_213846_(Component.m_237113_("You do not own an area in this dimension.").m_130940_(ChatFormatting.RED));
            return;
        }
        Map<Integer, ItemStack> entries = new LinkedHashMap<>();
        Map<Integer, UUID> targets = new LinkedHashMap<>();
        int slot = 0;
        if (add) {
            for (ServerPlayer candidate : owner.m_20194_().m_6846_().m_11314_()) {
                if (candidate.m_20148_().equals(owner.m_20148_()) || claim.shared.contains(candidate.m_20148_())) continue;
                if (slot >= 45) break;
                List<Component> lore = new ArrayList<>();
                lore.add(loreLine("Click to grant area access", ChatFormatting.GREEN));
                entries.put(slot, playerHead(owner.m_20194_(), candidate.m_20148_(), candidate.m_36316_().getName(), ChatFormatting.GREEN, lore));
                targets.put(slot++, candidate.m_20148_());
            }
        } else {
            for (UUID targetId : claim.shared) {
                if (slot >= 45) break;
                List<Component> lore = new ArrayList<>();
                lore.add(loreLine("Click to revoke area access", ChatFormatting.RED));
                entries.put(slot, playerHead(owner.m_20194_(), targetId, claimPlayerName(owner.m_20194_(), targetId), ChatFormatting.RED, lore));
                targets.put(slot++, targetId);
            }
        }
        entries.put(49, menuItem(Items.f_42412_, "Back", ChatFormatting.YELLOW, "Return to main menu"));
        entries.put(53, menuItem(Items.f_42127_, "Close", ChatFormatting.GRAY));
        openGridMenu(owner, add ? "Share Generator Area" : "Remove Area Access", entries, selected -> {
            if (selected == 49) { openMainMenu(owner); return; }
            if (selected == 53) { owner.m_6915_(); return; }
            // Clicks on filler or unused slots find no target and do nothing.
            UUID targetId = targets.get(selected);
            if (targetId == null) return;
            if (add) {
                ServerPlayer target = owner.m_20194_().m_6846_().m_11259_(targetId);
                if (target != null) {
                    try {
                        // Adding goes through sharePlayer with the owner's command source, so the
                        // share limit and duplicate checks apply; a target who went offline since
                        // the menu opened is skipped.
                        sharePlayer(owner.m_20203_(), target, true);
                    } catch (CommandSyntaxException exception) {
                        owner.m_213846_(Component.m_237113_("Could not update area access: " + exception.getMessage())
                                .m_130940_(ChatFormatting.RED));
                    }
                }
            } else {
                // Removal looks the claim up again in the owner's current dimension at click time
                // and edits the shared set directly instead of calling sharePlayer.
                Claim current = getClaimData(owner.m_20194_()).owned(owner.m_20148_(), owner.m_284548_().m_46472_().m_135782_().toString());
                if (current != null && current.shared.remove(targetId)) {
                    getClaimData(owner.m_20194_()).m_77762_();
                    owner.m_213846_(Component.m_237113_("Access removed for " + claimPlayerName(owner.m_20194_(), targetId) + ".").m_130940_(ChatFormatting.YELLOW));
                    ServerPlayer target = owner.m_20194_().m_6846_().m_11259_(targetId);
                    if (target != null) target.m_213846_(Component.m_237113_("Your access to " + owner.m_36316_().getName() + "'s Ore Generator area has been removed.").m_130940_(ChatFormatting.RED));
                }
            }
            // Reopening rebuilds the lists, so the clicked player moves out of the candidate or
            // shared list at once.
            openSharePlayerMenu(owner, add);
        });
    }
    /**
     * Lists all online players, the admin included, with their progression counts, and resets the
     * clicked one; permission is checked both when opening and when clicking.
     */
    private static void openResetProgressionMenu(ServerPlayer admin) {
        if (!admin.m_20203_().m_6761_(2)) {
            admin.m_213846_(Component.m_237113_("You need OP permission to reset progression.").m_130940_(ChatFormatting.RED));
            return;
        }

        Map<Integer, ItemStack> entries = new LinkedHashMap<>();
        Map<Integer, UUID> targets = new LinkedHashMap<>();
        int slot = 0;

        for (ServerPlayer candidate : admin.m_20194_().m_6846_().m_11314_()) {
            if (slot >= 45) break;

            List<Component> lore = new ArrayList<>();
            Map<Block, Integer> unlocked = getUnlockedOres(getProgressionData(admin.m_20194_()), candidate.m_20148_());

            lore.add(loreLine("Progression: " + unlocked.size() + "/" + configuredProgressionOreCount(), ChatFormatting.DARK_GREEN));
            lore.add(loreLine("Click to reset this player's progression", ChatFormatting.RED));

            entries.put(slot, playerHead(admin.m_20194_(), candidate.m_20148_(), candidate.m_36316_().getName(), ChatFormatting.RED, lore));
            targets.put(slot++, candidate.m_20148_());
        }

        entries.put(49, menuItem(Items.f_42412_, "Back", ChatFormatting.YELLOW, "Return to main menu"));
        entries.put(53, menuItem(Items.f_42127_, "Close", ChatFormatting.GRAY));

        openGridMenu(admin, "Reset Player Progression", entries, selected -> {
            if (selected == 49) {
                openMainMenu(admin);
                return;
            }

            if (selected == 53) {
                admin.m_6915_();
                return;
            }

            UUID targetId = targets.get(selected);
            if (targetId == null) return;
            if (!admin.m_20203_().m_6761_(2)) {
                admin.m_6915_();
                return;
            }

            ProgressionData data = getProgressionData(admin.m_20194_());
            data.resetPlayerProgress(targetId);
            String targetName = claimPlayerName(admin.m_20194_(), targetId);
            admin.m_213846_(Component.m_237113_("Progression reset for " + targetName + ".")
                    .m_130940_(ChatFormatting.GREEN));

            ServerPlayer target = admin.m_20194_().m_6846_().m_11259_(targetId);
            if (target != null) {
                target.m_213846_(Component.m_237113_("Your Ore Generator progression has been reset by an administrator.")
                        .m_130940_(ChatFormatting.RED));
            }

            // The menu is reopened to show the updated progression counts.
            openResetProgressionMenu(admin);
        });
    }
    /**
     * Shows shared players as named items in slots 10..43, at most 34 names, with Back and Close
     * in slots 49 and 53.
     */
    private static void openSharedPlayersMenu(ServerPlayer owner) {
        ClaimData data = getClaimData(owner.m_20194_());
        Claim claim = data.owned(owner.m_20148_(), owner.m_284548_().m_46472_().m_135782_().toString());
        if (claim == null) {
            owner.m_213846_(Component.m_237113_("You do not own an area in this dimension.").m_130940_(ChatFormatting.RED));
            return;
        }
        Map<Integer, ItemStack> entries = new LinkedHashMap<>();
        int slot = 10;
        for (UUID targetId : claim.shared) {
            if (slot >= 44) break;
            entries.put(slot++, menuItem(Items.f_42680_, claimPlayerName(owner.m_20194_(), targetId), ChatFormatting.AQUA, "Has access to your generator area"));
        }
        entries.put(49, menuItem(Items.f_42412_, "Back", ChatFormatting.YELLOW, "Return to main menu"));
        entries.put(53, menuItem(Items.f_42127_, "Close", ChatFormatting.GRAY));
        openGridMenu(owner, "Shared Generator Players", entries, selected -> {
            if (selected == 49) openMainMenu(owner);
            else if (selected == 53) owner.m_6915_();
        });
    }

    private static SimpleMenuProvider createChanceMenu() {
        return new SimpleMenuProvider((id, inv, player) -> {
            SimpleContainer container = new SimpleContainer(54);
            // Progression data and the viewer are captured once when the menu is created; page
            // changes reuse them and do not look them up again.
            ProgressionData progressionData = player instanceof ServerPlayer serverPlayer ? getProgressionData(serverPlayer.m_20194_()) : null;
            // The page number sits in a one-element array so the click override can change it
            // while the factory lambda captured only an effectively final reference; each opened
            // menu has its own page.
            int[] currentPage = new int[] {0};

            populateChancePage(container, currentPage[0], progressionData, player instanceof ServerPlayer serverPlayer ? serverPlayer.m_20148_() : null);

            return new ChestMenu(MenuType.f_39962_, id, inv, container, 6) {
                @Override
                public boolean m_6875_(Player player) {
                    return true;
                }

                @Override
                public ItemStack m_7648_(Player player, int index) {
                    return ItemStack.f_41583_;
                }

                @Override
                public void m_150399_(int slotId, int button, ClickType clickType, Player clicker) {
                    if (slotId >= 0 && slotId < 54) {
                        if (clickType == ClickType.PICKUP && button == 0) {
                            // Pages hold 45 ores each, rounded up and at least one: 46 ores give
                            // (46 + 44) / 45 = 2 pages, and 0 ores still give 1.
                            int pageCount = Math.max(1, (ORES.size() + 44) / 45);
                            if (slotId == 45 && clicker instanceof ServerPlayer serverPlayer) {
                                openMainMenu(serverPlayer);
                                return;
                            }
                            // Previous and Next act only when a page exists in that direction; at
                            // the ends the disabled placeholders in slots 48 and 50 do nothing.
                            if (slotId == 48 && currentPage[0] > 0) {
                                currentPage[0]--;
                                populateChancePage(container, currentPage[0], progressionData, player instanceof ServerPlayer sp ? sp.m_20148_() : null);
                                // The container is refilled in place and m_38946_ is called
                                // afterwards, so the same open menu shows the new page.
                                m_38946_();
                            } else if (slotId == 50 && currentPage[0] < pageCount - 1) {
                                currentPage[0]++;
                                populateChancePage(container, currentPage[0], progressionData, player instanceof ServerPlayer sp ? sp.m_20148_() : null);
                                m_38946_();
                            }
                        }
                        return;
                    }
                    super.m_150399_(slotId, button, clickType, clicker);
                }
            };
        }, Component.m_237113_("Ore Generator Chances").m_130940_(ChatFormatting.WHITE));
    }
    /**
     * Clears all 54 slots, fills slots 0..44 with the ores of one page, then draws the bottom row:
     * Back in 45, navigation in 48 and 50, and the page label in 49.
     */
    private static void populateChancePage(SimpleContainer container, int page, ProgressionData progressionData, UUID playerId) {
        for (int i = 0; i < 54; i++) container.m_6836_(i, ItemStack.f_41583_);
        int pageCount = Math.max(1, (ORES.size() + 44) / 45);
        // The page is clamped into range; for 2 pages, a request for page 5 shows page index 1.
        int safePage = Math.max(0, Math.min(page, pageCount - 1));
        int firstOreIndex = safePage * 45;

        int slot = 0;
        int oreIndex = 0;
        for (Map.Entry<Block, Integer> entry : ORES.entrySet()) {
            // Skips entries before the page start: page index 1 starts at the 46th entry in ORES
            // order.
            if (oreIndex++ < firstOreIndex) continue;
            if (slot >= 45) break;

            Block oreBlock = entry.getKey();
            ResourceLocation oreId = ForgeRegistries.BLOCKS.getKey(oreBlock);
            ItemStack stack = new ItemStack(oreBlock);

            Component progressionLine;
            // The status text has four cases checked in order: the f_50652_ block, progression off
            // or unknown, unlocked for this viewer, and still locked.
            if (oreBlock == Blocks.f_50652_) {
                progressionLine = Component.m_237113_("Progression: Not required").m_130940_(ChatFormatting.GRAY);
            } else if (progressionData == null || !progressionData.enabled) {
                progressionLine = Component.m_237113_("Progression: Disable").m_130940_(ChatFormatting.DARK_RED);
            } else if (oreId != null && playerId != null && progressionData.isOreUnlocked(playerId, oreId.toString())) {
                progressionLine = Component.m_237113_("Progression: Spawn unlock").m_130940_(ChatFormatting.GREEN);
            } else {
                progressionLine = Component.m_237113_("Progression: Need to obtain").m_130940_(ChatFormatting.RED);
            }

            addChanceLore(stack, entry.getValue(), progressionLine);
            container.m_6836_(slot++, stack);
        }

        ItemStack filler = new ItemStack(Items.f_42183_);
        filler.m_41714_(Component.m_237113_(" "));
        // Filler is placed first so the navigation items placed next overwrite slots 45, 48, 49
        // and 50.
        for (int i = 45; i < 54; i++) container.m_6836_(i, filler.m_41777_());

        container.m_6836_(45, menuItem(Items.f_42412_, "Back", ChatFormatting.YELLOW, "Return to Ore Generator Menu"));

        if (safePage > 0) {
            ItemStack previous = new ItemStack(Items.f_42412_);
            previous.m_41714_(Component.m_237113_("Previous page").m_130944_(new ChatFormatting[]{ChatFormatting.WHITE, ChatFormatting.BOLD}));
            container.m_6836_(48, previous);
        } else {
            ItemStack disabledPrevious = new ItemStack(Items.f_42490_);
            disabledPrevious.m_41714_(Component.m_237113_("No previous page").m_130940_(ChatFormatting.GRAY));
            container.m_6836_(48, disabledPrevious);
        }

        ItemStack pageLabel = new ItemStack(Items.f_42516_);
        pageLabel.m_41714_(Component.m_237113_("Page " + (safePage + 1) + " / " + pageCount).m_130944_(new ChatFormatting[]{ChatFormatting.YELLOW, ChatFormatting.BOLD}));
        container.m_6836_(49, pageLabel);

        if (safePage < pageCount - 1) {
            ItemStack next = new ItemStack(Items.f_42412_);
            next.m_41714_(Component.m_237113_("Next page").m_130944_(new ChatFormatting[]{ChatFormatting.WHITE, ChatFormatting.BOLD}));
            container.m_6836_(50, next);
        } else {
            ItemStack disabledNext = new ItemStack(Items.f_42490_);
            disabledNext.m_41714_(Component.m_237113_("No next page").m_130940_(ChatFormatting.GRAY));
            container.m_6836_(50, disabledNext);
        }
    }

    /**
     * The number shown is the raw configured weight; the real chance is that weight divided by the
     * sum of the weights in the active pool, as computed in pickByTruePercent.
     */
    private static void addChanceLore(ItemStack stack, int chance, Component progressionLine) {
        CompoundTag display = stack.m_41698_("display");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_("Chance to spawn ore: " + chance + "%")
                        .m_130944_(new ChatFormatting[]{ChatFormatting.YELLOW, ChatFormatting.BOLD})
        )));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(progressionLine)));
        display.m_128365_("Lore", lore);
    }

    @SubscribeEvent
    public void onCobbleGenerator(BlockEvent.FluidPlaceBlockEvent event) {
        // Acts only on the server and only when the fluid would create f_50652_; an empty ORES
        // leaves the event untouched.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ORES.isEmpty()) return;
        if (!event.getNewState().m_60713_(Blocks.f_50652_)) return;

        // Outside allowed dimensions and outside claims the new state is set back to the f_50652_
        // default, so generation there behaves as without this mod.
        if (!isGeneratorDimensionAllowed(level)) {
            event.setNewState(Blocks.f_50652_.m_49966_());
            return;
        }

        // The claim at the generated block decides the pool, and it is the claim owner's
        // progression that counts, not that of whoever built the generator.
        Claim claim = getClaimData(level.m_7654_()).at(level, event.getPos());
        if (claim == null) {
            event.setNewState(Blocks.f_50652_.m_49966_());
            return;
        }

        ProgressionData data = getProgressionData(level.m_7654_());

        Map<Block, Integer> availableOres;
        if (!data.enabled) {
            // With progression off the pool is a copy of every configured entry, including
            // f_50652_ with its own weight.
            availableOres = new LinkedHashMap<>(ORES);
        } else {
            buildUnlockMappings(level);
            // Building mappings and running a full unlock pass on each generation event lets
            // owners unlock ores even while offline, at the cost of one pass per generated block.
            updateUnlockedOres(level.m_7654_(), data);
            availableOres = getUnlockedOres(data, claim.owner);
        }

        if (availableOres.isEmpty()) {
            // No ores unlocked by the claim owner: generate only cobblestone.
            event.setNewState(Blocks.f_50652_.m_49966_());
            return;
        }

        // Cobblestone inherits its configured chance. It cannot appear unless it was configured.
        Integer cobblestoneWeight = ORES.get(Blocks.f_50652_);
        if (cobblestoneWeight != null && cobblestoneWeight > 0) {
            // Added last in the LinkedHashMap, so f_50652_ comes after the unlocked ores in the
            // roll order. Example: owner has coal (25) and config gives f_50652_ 20, so coal is
            // picked with a chance of 25/45.
            availableOres.put(Blocks.f_50652_, cobblestoneWeight);
        }

        Block chosen = pickByTruePercent(level.m_213780_(), availableOres);
        // A null pick, when all weights are zero, leaves the state the fluid produced.
        if (chosen != null) {
            event.setNewState(chosen.m_49966_());
        }
    }
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ProgressionData data = getProgressionData(player.m_20194_());
        data.registerPlayer(player.m_20148_());
        int alreadyUnlocked = getUnlockedOres(data, player.m_20148_()).size();
        if (alreadyUnlocked > 0) {
            data.markFirstOreUnlocked(player.m_20148_());
        }
        // The extra check avoids marking completion when no progression ores are configured, where
        // 0 unlocked would otherwise meet the count of 0.
        if (alreadyUnlocked >= configuredProgressionOreCount()
                && alreadyUnlocked > 0) {
            data.markProgressionCompleted(player.m_20148_());
        }

        if (!data.enabled) return;

        // When enabled, the player's inventory is scanned and an unlock pass runs, so items gained
        // while offline or while progression was off count at login.
        buildUnlockMappings(player.m_284548_());
        scanPlayerInventory(player, data);
        updateUnlockedOres(player.m_20194_(), data);
    }
    @SubscribeEvent
    public void onOreBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ProgressionData data = getProgressionData(player.m_20194_());
        if (!data.enabled) return;

        Block brokenBlock = event.getState().m_60734_();

        if (brokenBlock == Blocks.f_50652_ || !ORES.containsKey(brokenBlock)) return;

        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(brokenBlock);
        if (blockId == null) return;

        String progressKey = "oreblock:" + blockId;

        // The unlock pass runs only when the key is new, so mining the same ore again costs just a
        // set lookup.
        if (data.recordAcquiredItem(player.m_20148_(), progressKey)) {
            updateUnlockedOres(level.m_7654_(), data);
        }
    }
    @SubscribeEvent
    public void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ProgressionData data = getProgressionData(player.m_20194_());
        if (!data.enabled) return;

        recordItem(player, event.getStack(), data, player.m_284548_());
    }
    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ProgressionData data = getProgressionData(player.m_20194_());
        if (!data.enabled) return;

        recordItem(player, event.getCrafting(), data, player.m_284548_());
    }
    /**
     * Prefers the player's own claim in the current dimension and otherwise returns the first
     * claim there that the player is shared on.
     */
    private static Claim getPreviewClaim(ServerPlayer player) {
        ClaimData data = getClaimData(player.m_20194_());
        String dimension = player.m_284548_().m_46472_().m_135782_().toString();
        Claim own = data.owned(player.m_20148_(), dimension);
        if (own != null) return own;
        for (Claim claim : data.claims) {
            if (claim.dimension.equals(dimension) && claim.allows(player.m_20148_())) return claim;
        }
        return null;
    }

    /**
     * Draws a straight line of dust particles, spending steps = ceil(length * 1.5) with a minimum
     * of 1 and drawing steps + 1 points including both ends: a 10-block edge gives 15 steps and 16
     * particles about 0.67 blocks apart.
     */
    private static void drawClaimEdge(ServerPlayer player, DustParticleOptions particle,
                                      double x1, double y1, double z1,
                                      double x2, double y2, double z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;

        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int steps = Math.max(1, (int) Math.ceil(length * 1.5));

        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;

            // Each point is sent with the player as the first argument, a count of 1 and zero
            // offset and speed, so particles sit exactly on the line.
            player.m_284548_().m_8624_(
                    player,
                    particle,
                    false,
                    x1 + dx * t,
                    y1 + dy * t,
                    z1 + dz * t,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    /**
     * Draws the 12 edges of the box as four bottom, four top and four vertical lines in a fixed
     * RGB tint with particle scale 0.75.
     */
    private static void showClaimBoundary(ServerPlayer player, Claim claim) {
        DustParticleOptions particle =
                new DustParticleOptions(new Vector3f(0.10F, 0.90F, 0.82F), 0.75F);

        double x1 = claim.min.m_123341_();
        double y1 = claim.min.m_123342_();
        double z1 = claim.min.m_123343_();

        // BlockPos is an integer coordinate. The +1.0 makes the edges cover the full block area.
        double x2 = claim.max.m_123341_() + 1.0D;
        double y2 = claim.max.m_123342_() + 1.0D;
        double z2 = claim.max.m_123343_() + 1.0D;

        // Bottom rectangle
        drawClaimEdge(player, particle, x1, y1, z1, x2, y1, z1);
        drawClaimEdge(player, particle, x2, y1, z1, x2, y1, z2);
        drawClaimEdge(player, particle, x2, y1, z2, x1, y1, z2);
        drawClaimEdge(player, particle, x1, y1, z2, x1, y1, z1);

        // Top rectangle
        drawClaimEdge(player, particle, x1, y2, z1, x2, y2, z1);
        drawClaimEdge(player, particle, x2, y2, z1, x2, y2, z2);
        drawClaimEdge(player, particle, x2, y2, z2, x1, y2, z2);
        drawClaimEdge(player, particle, x1, y2, z2, x1, y2, z1);

        // Vertical edges
        drawClaimEdge(player, particle, x1, y1, z1, x1, y2, z1);
        drawClaimEdge(player, particle, x2, y1, z1, x2, y2, z1);
        drawClaimEdge(player, particle, x2, y1, z2, x2, y2, z2);
        drawClaimEdge(player, particle, x1, y1, z2, x1, y2, z2);
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handling only the END phase keeps the work to one run per tick instead of two.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        UUID playerId = player.m_20148_();
        ProgressionData data = getProgressionData(player.m_20194_());
        // Runs every tick; after the first call for a player it changes nothing and returns
        // without m_77762_.
        data.registerPlayer(playerId);

        boolean holdingTool = player.m_21205_().m_150930_(OREGEN_TOOL.get())
                || player.m_21206_().m_150930_(OREGEN_TOOL.get());

        // Show the claim outline every 5 ticks while the tool is held.
        if (holdingTool && player.f_19797_ % 5 == 0) {
            Claim previewClaim = getPreviewClaim(player);

            if (previewClaim != null) {
                showClaimBoundary(player, previewClaim);
            }
        }
        if(!data.enabled) {
            return;
        }
        // With progression on, every held item is rechecked each tick, which also catches items
        // gained in ways the pickup and crafting events do not report.
        scanPlayerInventory(player, data);
    }

    private static Block pickByTruePercent(RandomSource random) {
        // Draws from the full ORES map without progression filtering or the claim checks done in
        // onCobbleGenerator.
        return pickByTruePercent(random, ORES);
    }

    /**
     * Rolls an integer in [0, total) and walks the cumulative weights. For {coal 25, f_50652_ 20},
     * total 45: rolls 0..24 pick coal, while roll 30 becomes 5 after coal and then -15, picking
     * f_50652_.
     */
    private static Block pickByTruePercent(RandomSource random, Map<Block, Integer> availableOres) {
        int total = 0;
        for (int chance : availableOres.values()) total += chance;
        // A pool whose weights sum to zero or less returns null, which callers treat as "no
        // change".
        if (total <= 0) return null;
        int roll = random.m_188503_(total);
        for (Map.Entry<Block, Integer> entry : availableOres.entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) return entry.getKey();
        }
        return null;
    }
}
