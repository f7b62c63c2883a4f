// Stand-in for Minecraft's PotionItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;

public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    // getUseDuration: a potion is drunk in 32 ticks
    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    // finishUsingItem: the drinker gets the potion's lasting effects, instant ones act at once
    // (instant health heals, instant damage hurts, through the drinker's own heal and hurt), and
    // one potion is used up; the last one gives back its bottle, one taken from a stack puts its
    // bottle in the drinker's inventory (lost when the inventory is full)
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.m_5776_()) {
            for (MobEffectInstance effect : PotionUtils.m_43547_(stack)) {
                if (effect.m_19544_().m_8093_()) {
                    effect.m_19544_().m_6742_(entity, effect.m_19564_());
                } else {
                    entity.m_7292_(new MobEffectInstance(effect.m_19544_(), effect.m_19557_(), effect.m_19564_()));
                }
            }
        }
        if (!(entity instanceof Player player && player.m_7500_())) {
            stack.m_41774_(1);
            if (stack.m_41619_()) {
                return new ItemStack(Items.f_42590_);
            }
            if (entity instanceof Player player) {
                player.m_150109_().m_36054_(new ItemStack(Items.f_42590_));
            }
        }
        return stack;
    }
}
