// Stand-in for the host: the game server's console. It loads the mods named as arguments the way the
// mod loader does, starts the server with its three levels, then runs one typed line at a time as a
// player's or the console's action (see README.md) and prints what players see.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraft.resources.ResourceLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Main {
    static {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    }

    private final MinecraftServer server;
    /** Every player who joined, by name, so that a player who comes back keeps the inventory. */
    private final Map<String, ServerPlayer> players = new HashMap<>();

    /**
     * Constructs each mod with its own mod bus current, posts the register and load-complete events
     * on the mod buses, starts the server and posts the command registration.
     */
    public Main(String... modClasses) throws ReflectiveOperationException {
        // Mods are built straight from the class names given, each through a public no-argument
        // constructor, while Forge finds mods by scanning mod files and their annotations.
        Objects.requireNonNull(Items.f_41852_);
        MinecraftForge.EVENT_BUS = new IEventBus();
        List<IEventBus> modBuses = new ArrayList<>();
        for (String modClass : modClasses) {
            IEventBus modBus = new IEventBus();
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
            Class.forName(modClass).getConstructor().newInstance();
            modBuses.add(modBus);
        }
        FMLJavaModLoadingContext.set(null);
        // RegisterEvent is posted once per mod bus here, whereas Forge posts one for each
        // registry.
        for (IEventBus modBus : modBuses) modBus.post(new RegisterEvent());
        for (IEventBus modBus : modBuses) modBus.post(new FMLLoadCompleteEvent());
        server = new MinecraftServer(new File("world"));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
    }

    public static void main(String[] args) throws Exception {
        Main console = new Main(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!console.run(line)) return;
        }
        console.run("stop");
    }

    /** Runs one console line; returns false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1]);
                case "leave" -> {
                    ServerPlayer player = online(words[1]);
                    player.m_6915_();
                    server.m_6846_().remove(player);
                    System.out.println("[server] " + words[1] + " left");
                }
                case "op", "deop" -> {
                    int level = words[0].equals("op") ? 4 : 0;
                    server.setPermissionLevel(uuid(words[1]), level);
                    System.out.println("[server] " + words[1] + " has permission level " + level);
                }
                case "run" -> {
                    ServerPlayer player = online(words[1]);
                    server.m_129892_().m_230957_(player.m_20203_(), line.trim().split("\\s+", 3)[2]);
                }
                case "tp" -> online(words[1]).teleport(level(words[2]), pos(words, 3));
                case "give" -> {
                    ServerPlayer player = online(words[1]);
                    if (!player.m_150109_().m_36054_(stack(words, 2))) {
                        System.out.println("[server] " + words[1] + "'s inventory is full");
                    }
                }
                // Always fills slot 0, which counts as the main hand here; in the game the main
                // hand is whichever hotbar slot is selected.
                case "hold" -> online(words[1]).m_150109_().f_35974_.set(0, stack(words, 2));
                case "use" -> {
                    ServerPlayer player = online(words[1]);
                    player.m_21205_().m_41720_().m_6225_(new UseOnContext(player, pos(words, 2)));
                }
                case "flow" -> flow(level(words[1]), pos(words, 2));
                case "place" -> {
                    ServerPlayer player = online(words[1]);
                    BlockPos pos = pos(words, 2);
                    BlockState state = block(words[5]).m_49966_();
                    setBlockUnlessCancelled("place", player, pos, state,
                            new BlockEvent.EntityPlaceEvent(player.m_284548_(), pos, state, player));
                }
                case "break" -> {
                    ServerPlayer player = online(words[1]);
                    BlockPos pos = pos(words, 2);
                    setBlockUnlessCancelled("break", player, pos, Blocks.f_50016_.m_49966_(),
                            new BlockEvent.BreakEvent(player.m_284548_(), pos, player.m_284548_().getBlockState(pos), player));
                }
                case "pickup", "craft" -> {
                    ServerPlayer player = online(words[1]);
                    ItemStack stack = stack(words, 2);
                    MinecraftForge.EVENT_BUS.post(words[0].equals("pickup")
                            ? new PlayerEvent.ItemPickupEvent(player, stack)
                            : new PlayerEvent.ItemCraftedEvent(player, stack));
                    player.m_150109_().m_36054_(stack);
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "click" -> {
                    ServerPlayer player = online(words[1]);
                    ChestMenu menu = player.getOpenMenu();
                    if (menu == null) throw new IllegalArgumentException(words[1] + " has no open menu");
                    menu.m_150399_(Integer.parseInt(words[2]), 0, ClickType.PICKUP, player);
                }
                case "close" -> online(words[1]).m_6915_();
                case "inv" -> printInventory(online(words[1]));
                case "save" -> {
                    server.save();
                    System.out.println("[server] Saved the world");
                }
                case "stop" -> {
                    server.save();
                    System.out.println("[server] Stopped");
                    return false;
                }
                default -> {
                    if (words[0].startsWith("#")) break;
                    if (!words[0].startsWith("/")) throw new IllegalArgumentException("unknown action");
                    server.m_129892_().m_230957_(new CommandSourceStack(server, server.m_129783_(), null, 4), line.trim());
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[server] Cannot run \"" + line.trim() + "\": " + e.getMessage());
        }
        return true;
    }

    private void join(String name) {
        ServerPlayer player = players.computeIfAbsent(name,
                key -> new ServerPlayer(server, new GameProfile(uuid(key), key)));
        if (server.m_6846_().m_11314_().contains(player)) throw new IllegalArgumentException(name + " is already online");
        player.teleport(server.m_129783_(), new BlockPos(0, 64, 0));
        server.m_129927_().add(player.m_36316_());
        server.m_6846_().add(player);
        System.out.println("[server] " + name + " joined");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A fluid forms cobblestone at pos; the state the event ends with is placed. */
    private void flow(ServerLevel level, BlockPos pos) {
        // Always proposes cobblestone; in the game this event also proposes stone, obsidian or
        // basalt, depending on which fluids and blocks meet.
        BlockEvent.FluidPlaceBlockEvent event = new BlockEvent.FluidPlaceBlockEvent(level, pos, Blocks.f_50652_.m_49966_());
        MinecraftForge.EVENT_BUS.post(event);
        level.setBlock(pos, event.getNewState());
        System.out.println("[flow] " + ForgeRegistries.BLOCKS.getKey(event.getNewState().m_60734_()) + " at " + pos);
    }

    private void setBlockUnlessCancelled(String action, ServerPlayer player, BlockPos pos, BlockState state, Event event) {
        if (MinecraftForge.EVENT_BUS.post(event)) {
            System.out.println("[" + action + "] cancelled at " + pos);
            return;
        }
        player.m_284548_().setBlock(pos, state);
        System.out.println("[" + action + "] done at " + pos);
    }

    /** Each tick raises every online player's tick count between the start and end tick events. */
    private void tick(int ticks) {
        // Ticks run back to back, with nothing but the player tick events and the tick count; the
        // game also moves players and ticks levels and the server, about twenty times a second.
        for (int i = 0; i < ticks; i++) {
            for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                player.f_19797_++;
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.particlesSent > 0) {
                System.out.println("[" + player.m_36316_().getName() + " particles] " + player.particlesSent);
            }
            player.particlesSent = 0;
        }
    }

    /** Slots 0-35 are the main inventory (0 the main hand), 36-39 armour, 40 the off hand. */
    private void printInventory(ServerPlayer player) {
        System.out.println("[" + player.m_36316_().getName() + " inv]");
        List<ItemStack> slots = new ArrayList<>(player.m_150109_().f_35974_);
        slots.addAll(player.m_150109_().f_35975_);
        slots.addAll(player.m_150109_().f_35976_);
        for (int slot = 0; slot < slots.size(); slot++) {
            ItemStack stack = slots.get(slot);
            if (stack.m_41619_()) continue;
            System.out.println("  " + slot + ": " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " x"
                    + stack.getCount() + " " + stack.describe());
        }
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = players.get(name);
        if (player == null || !server.m_6846_().m_11314_().contains(player)) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private ServerLevel level(String dimension) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) throw new IllegalArgumentException("unknown dimension " + dimension);
        return level;
    }

    private static BlockPos pos(String[] words, int first) {
        return new BlockPos(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    /** The item with the id at words[index], and a count after it, 1 when none is given. */
    private static ItemStack stack(String[] words, int index) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(words[index]));
        if (item == null) throw new IllegalArgumentException("unknown item " + words[index]);
        return new ItemStack(item, words.length > index + 1 ? Integer.parseInt(words[index + 1]) : 1);
    }

    private static Block block(String id) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        return block;
    }
}
