// Stand-in for the game's (or its loader's) net.minecraft.world.item.Items, for corpsebound's build and runs.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

// The vanilla items the mod names, registered under their vanilla ids.
public class Items {
    /**
     * Each item here is a plain Item except the trident; in the game most have their own classes,
     * such as flint and steel, arrows and the lead, and the raw and cooked meats and fish carry
     * food properties, which this stub leaves out.
     */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42409_ = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item f_42414_ = register("charcoal", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42485_ = register("porkchop", new Item(new Item.Properties()));
    public static final Item f_42486_ = register("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item f_42499_ = register("bone_meal", new Item(new Item.Properties()));
    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42526_ = register("cod", new Item(new Item.Properties()));
    public static final Item f_42527_ = register("salmon", new Item(new Item.Properties()));
    public static final Item f_42528_ = register("tropical_fish", new Item(new Item.Properties()));
    public static final Item f_42529_ = register("pufferfish", new Item(new Item.Properties()));
    public static final Item f_42530_ = register("cooked_cod", new Item(new Item.Properties()));
    public static final Item f_42531_ = register("cooked_salmon", new Item(new Item.Properties()));
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties()));
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item f_42581_ = register("chicken", new Item(new Item.Properties()));
    public static final Item f_42582_ = register("cooked_chicken", new Item(new Item.Properties()));
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    public static final Item f_42655_ = register("lead", new Item(new Item.Properties()));
    public static final Item f_42658_ = register("rabbit", new Item(new Item.Properties()));
    public static final Item f_42659_ = register("cooked_rabbit", new Item(new Item.Properties()));
    public static final Item f_42678_ = register("skeleton_skull", new Item(new Item.Properties()));
    public static final Item f_42680_ = register("player_head", new Item(new Item.Properties()));
    public static final Item f_42697_ = register("mutton", new Item(new Item.Properties()));
    public static final Item f_42698_ = register("cooked_mutton", new Item(new Item.Properties()));
    // added by ENTITY: the pickup items of arrows and tridents
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item(new Item.Properties()));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250)));

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.f_257033_, ResourceLocation.fromNamespaceAndPath("minecraft", path), item);
    }
}
