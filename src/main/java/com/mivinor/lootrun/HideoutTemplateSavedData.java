/*
 * Stores, per hideout level, which template file was last built and the box it covers, and writes
 * this to the level's saved data under a fixed name. An empty signature with null origin and size
 * means nothing is recorded. markPlaced and clearTemplate both mark the data dirty so changes get
 * written out. The save and load code keep the same X/Y/Z tag layout.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class HideoutTemplateSavedData extends SavedData {
    private static final String DATA_NAME = "lootrun_hideout_template";

    private String templateSignature = "";
    private BlockPos origin;
    private BlockPos size;

    static HideoutTemplateSavedData get(ServerLevel level) {
        // Returns the stored instance for this level, loading it from disk the first time or
        // creating an empty one when none exists.
        return level.m_8895_().m_164861_(HideoutTemplateSavedData::load, HideoutTemplateSavedData::new, DATA_NAME);
    }

    static HideoutTemplateSavedData load(CompoundTag tag) {
        HideoutTemplateSavedData data = new HideoutTemplateSavedData();
        data.templateSignature = tag.m_128461_("TemplateSignature");
        // Origin and size are restored only as a pair; if either is missing, both stay null and no
        // placement is recorded.
        if (tag.m_128441_("Origin") && tag.m_128441_("Size")) {
            data.origin = readPos(tag.m_128469_("Origin"));
            data.size = readPos(tag.m_128469_("Size"));
        }
        return data;
    }

    boolean matches(String signature) {
        // Needs a recorded box as well as an equal signature, so a signature left behind without a
        // box never counts as built.
        return origin != null && size != null && signature.equals(templateSignature);
    }

    boolean hasPlacedTemplate() {
        return origin != null && size != null;
    }

    BlockPos origin() {
        return origin;
    }

    BlockPos size() {
        return size;
    }

    void markPlaced(String signature, BlockPos origin, BlockPos size) {
        this.templateSignature = signature;
        this.origin = origin.m_7949_();
        this.size = size.m_7949_();
        this.m_77762_();
    }

    void clearTemplate() {
        this.templateSignature = "";
        this.origin = null;
        this.size = null;
        this.m_77762_();
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128359_("TemplateSignature", templateSignature);
        // Positions are written only as a pair, which keeps saving in step with the check in load.
        if (origin != null && size != null) {
            tag.m_128365_("Origin", writePos(origin));
            tag.m_128365_("Size", writePos(size));
        }
        return tag;
    }

    private static net.minecraft.nbt.CompoundTag writePos(BlockPos pos) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    private static BlockPos readPos(net.minecraft.nbt.CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }
}
