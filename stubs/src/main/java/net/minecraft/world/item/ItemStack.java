// Stand-in for Minecraft's ItemStack: only the members this mod calls.
package net.minecraft.world.item;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** A stack of one item: the item, how many, and its tag (custom data, enchantments, damage). */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null);
    /** ATTRIBUTE_MODIFIER_FORMAT */
    public static final DecimalFormat f_41584_ = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private static final String TAG_DAMAGE = "Damage";
    private static final String TAG_ENCHANTMENTS = "Enchantments";

    private final Item item;
    private int count;
    private CompoundTag tag;
    private Map<ResourceLocation, ICapabilityProvider> capabilities = Map.of();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        if (item != null) {
            // Forge gathers the stack's capabilities once it is built.
            AttachCapabilitiesEvent<ItemStack> attach = new AttachCapabilitiesEvent<>(ItemStack.class, this);
            MinecraftForge.EVENT_BUS.post(attach);
            this.capabilities = new LinkedHashMap<>(attach.getCapabilities());
            if (item.m_41475_()) m_41721_(m_41773_());
        }
    }

    /** of: a stack read back from what save wrote */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", 10)) stack.m_41751_(saved.m_128469_("tag").m_6426_());
        return stack;
    }

    /** save: writes the item id, count and tag */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128405_("Count", m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    // ------------------------------------------------------------------ item and count

    /** isEmpty */
    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: air for an empty stack */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().f_41370_;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    // ------------------------------------------------------------------ tag

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
        if (m_41720_().m_41475_()) m_41721_(m_41773_());
    }

    /** getEnchantmentTags */
    public ListTag m_41785_() {
        return tag != null ? tag.m_128437_(TAG_ENCHANTMENTS, 10) : new ListTag();
    }

    /** isEnchanted */
    public boolean m_41793_() {
        return tag != null && tag.m_128425_(TAG_ENCHANTMENTS, 9) && !tag.m_128437_(TAG_ENCHANTMENTS, 10).isEmpty();
    }

    // ------------------------------------------------------------------ damage

    /** isDamageableItem */
    public boolean m_41763_() {
        if (m_41619_() || m_41776_() <= 0) return false;
        return tag == null || !tag.m_128471_("Unbreakable");
    }

    /** isDamaged */
    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_(TAG_DAMAGE);
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        m_41784_().m_128405_(TAG_DAMAGE, Math.max(0, damage));
    }

    /** getMaxDamage: the item's durability for this stack */
    public int m_41776_() {
        return m_41720_().getMaxDamage(this);
    }

    /**
     * hurtAndBreak: wears the stack on a server level (creative players excepted); when it wears
     * out, onBroken runs and the stack loses one item.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (entity.m_9236_().m_5776_()) return;
        if (entity instanceof Player player && player.m_150110_().f_35937_) return;
        if (!m_41763_() || amount <= 0) return;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ------------------------------------------------------------------ behaviour

    /** getUseAnimation */
    public UseAnim m_41780_() {
        return m_41720_().m_6164_(this);
    }

    /** isEdible */
    public boolean m_41614_() {
        return m_41720_().isEdible();
    }

    /**
     * getAttributeModifiers for a slot: the item's own, then Forge's ItemAttributeModifierEvent
     * lets listeners change them.
     */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> modifiers =
                LinkedHashMultimap.create(m_41720_().getAttributeModifiers(slot, this));
        ItemAttributeModifierEvent event = new ItemAttributeModifierEvent(this, slot, modifiers);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getModifiers();
    }

    /** Forge: whether the stack can do a tool action (of the tools here, only axes dig as axes). */
    public boolean canPerformAction(ToolAction action) {
        return m_41720_() instanceof AxeItem && action == ToolActions.AXE_DIG;
    }

    /** Forge: a capability of the stack (an item handler...), from the providers attached to it. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> found = provider.getCapability(cap, null);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    // ------------------------------------------------------------------ names

    /** getHoverName: the item's name for this stack */
    public Component m_41786_() {
        return m_41720_().m_7626_(this);
    }

    /** getDisplayName: the hover name in brackets, as chat shows an item */
    public Component m_41611_() {
        return Component.m_237113_("[").m_7220_(m_41786_()).m_130946_("]");
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
