// Stand-in for the host: the blocks of the stand-in's world, registered under minecraft: ids.
package net.minecraft.world.level.block;

import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    public static final Block f_50016_ = register("air", new Block());
    public static final Block f_50652_ = register("cobblestone", new Block());

    static {
        register("stone", new Block());
        // Ores here drop one fixed item regardless of tool, whereas real drops come from loot
        // tables.
        register("coal_ore", new Block("minecraft:coal"));
        register("deepslate_coal_ore", new Block("minecraft:coal"));
        register("iron_ore", new Block("minecraft:raw_iron"));
        register("diamond_ore", new Block("minecraft:diamond"));
        for (String kind : new String[] {"wool", "concrete", "terracotta"}) {
            for (String colour : COLOURS) register(colour + "_" + kind, new Block());
        }
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return ForgeRegistries.BLOCKS.register("minecraft:" + name, block);
    }
}
