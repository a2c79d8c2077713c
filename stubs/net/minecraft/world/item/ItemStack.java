// Plain stand-in for the host's (Minecraft's) ItemStack: an item, a count and a tag.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private static final String DISPLAY = "display";
    private static final String NAME = "Name";
    private static final String LORE = "Lore";
    private static final String DAMAGE = "Damage";
    private static final String ENCHANTMENTS = "Enchantments";

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** of: reads a stack saved by save(). */
    public static ItemStack m_41712_(CompoundTag saved) {
        if (saved == null) {
            return f_41583_;
        }
        Items.bootstrap();
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) {
            stack.tag = saved.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    /** save: writes id, Count and tag into the given compound. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Count is written as an int tag, while Minecraft saves it as a byte.
        out.m_128405_("Count", m_41613_());
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: AIR for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(item). */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is(tag). */
    public boolean m_204117_(TagKey<Item> itemTag) {
        return BuiltInRegistries.f_257033_.m_263177_(m_41720_()).m_203656_(itemTag);
    }

    /** getCount. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount. */
    public void m_41764_(int count) {
        if (this != f_41583_) {
            this.count = count;
        }
    }

    /** grow. */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink. */
    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** split: takes up to amount items off into a new stack. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    /** copy. */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** copyWithCount. */
    public ItemStack m_255036_(int newCount) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(newCount);
        return copy;
    }

    /** getMaxStackSize. */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** isStackable. */
    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    /** hasTag. */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag. */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** setTag. */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** getTagElement: a compound inside the tag, or null. */
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND) ? tag.m_128469_(key) : null;
    }

    /** getOrCreateTagElement. */
    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND)) {
            return tag.m_128469_(key);
        }
        CompoundTag element = new CompoundTag();
        m_41784_().m_128365_(key, element);
        return element;
    }

    /** removeTagKey. */
    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) {
                tag = null;
            }
        }
    }

    /** isDamageableItem. */
    public boolean m_41763_() {
        if (m_41619_() || m_41720_().m_41462_() <= 0) {
            return false;
        }
        return tag == null || !tag.m_128471_("Unbreakable");
    }

    /** isDamaged. */
    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    /** getDamageValue. */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_(DAMAGE);
    }

    /** setDamageValue. */
    public void m_41721_(int damage) {
        m_41784_().m_128405_(DAMAGE, Math.max(0, damage));
    }

    /** getMaxDamage. */
    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    /** getHoverName: the custom name when set, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_(DISPLAY);
        if (display != null && display.m_128425_(NAME, Tag.TAG_STRING)) {
            try {
                // When the name is null or cannot be parsed this stub keeps it in the tag, whereas
                // Minecraft removes the Name entry before falling back.
                Component name = Component.Serializer.m_130701_(display.m_128461_(NAME));
                if (name != null) {
                    return name;
                }
            } catch (RuntimeException ignored) {
                // A malformed name falls back to the item's own name, as the host does.
            }
        }
        return m_41720_().m_7626_(this);
    }

    /** setHoverName: null clears the custom name. */
    public ItemStack m_41714_(Component name) {
        if (name == null) {
            m_41787_();
        } else {
            m_41698_(DISPLAY).m_128359_(NAME, Component.Serializer.m_130703_(name));
        }
        return this;
    }

    /** resetHoverName. */
    public void m_41787_() {
        CompoundTag display = m_41737_(DISPLAY);
        if (display != null) {
            display.m_128473_(NAME);
            if (display.m_128456_()) {
                m_41749_(DISPLAY);
            }
        }
    }

    /** hasCustomHoverName. */
    public boolean m_41788_() {
        CompoundTag display = m_41737_(DISPLAY);
        return display != null && display.m_128425_(NAME, Tag.TAG_STRING);
    }

    /** getRarity. */
    public Rarity m_41791_() {
        return m_41720_().m_41460_(this);
    }

    /** enchant: adds the enchantment at the level to the tag. */
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(ENCHANTMENTS, Tag.TAG_LIST)) {
            root.m_128365_(ENCHANTMENTS, new ListTag());
        }
        ListTag list = root.m_128437_(ENCHANTMENTS, Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(enchantment.id()));
        // The level is stored as an int tag, while Minecraft stores it as a short.
        entry.m_128405_("lvl", level);
        list.add(entry);
    }

    /** isEnchanted. */
    public boolean m_41793_() {
        return tag != null && tag.m_128425_(ENCHANTMENTS, Tag.TAG_LIST)
                && !tag.m_128437_(ENCHANTMENTS, Tag.TAG_COMPOUND).isEmpty();
    }

    /** getTooltipLines: name, the item's own lines, lore, the id when advanced, then Forge's ItemTooltipEvent. */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        // Unlike Minecraft, this stub adds no enchantment, attribute-modifier or unbreakable
        // lines, no durability line in advanced mode, and no italics on a custom name or style on
        // lore.
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.m_237119_().m_7220_(m_41786_()).m_130940_(m_41791_().f_43022_);
        lines.add(name);
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        CompoundTag display = m_41737_(DISPLAY);
        if (display != null && display.m_128425_(LORE, Tag.TAG_LIST)) {
            ListTag lore = display.m_128437_(LORE, Tag.TAG_STRING);
            for (int i = 0; i < lore.size(); i++) {
                try {
                    Component line = Component.Serializer.m_130701_(lore.m_128778_(i));
                    if (line != null) {
                        lines.add(line);
                    }
                } catch (RuntimeException ignored) {
                    // A malformed lore line is left out.
                }
            }
        }
        if (flag != null && flag.m_7050_()) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
            if (id != null) {
                lines.add(Component.m_237113_(id.toString()));
            }
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    /** getTooltipImage. */
    public Optional<TooltipComponent> m_150921_() {
        return m_41720_().m_142422_(this);
    }

    /** useOn: hands the block use to the item. */
    public InteractionResult m_41661_(UseOnContext context) {
        // Goes straight to the item, whereas Minecraft first refuses a player who may not build in
        // adventure mode and awards the item-used stat on success.
        return m_41720_().m_6225_(context);
    }

    /** use: hands the air use to the item. */
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** isSameItem. */
    public static boolean m_41656_(ItemStack first, ItemStack second) {
        return first.m_41720_() == second.m_41720_();
    }

    /** isSameItemSameTags. */
    public static boolean m_150942_(ItemStack first, ItemStack second) {
        if (first.m_41619_() && second.m_41619_()) {
            return true;
        }
        return m_41656_(first, second) && m_41658_(first, second);
    }

    /** tagMatches. */
    public static boolean m_41658_(ItemStack first, ItemStack second) {
        if (first.m_41619_() && second.m_41619_()) {
            return true;
        }
        if (first.m_41619_() || second.m_41619_()) {
            return false;
        }
        return Objects.equals(first.tag, second.tag);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
