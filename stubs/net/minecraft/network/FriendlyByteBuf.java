// Plain stand-in for the host's (Minecraft's) FriendlyByteBuf: a netty ByteBuf with readers/writers for game values.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf extends WrappedByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_COMPONENT_LENGTH = 262144;

    /** Reads and writes go to the given netty buffer. */
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** writeVarInt: 7 bits a byte, low bits first. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt. */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeVarLong. */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong. */
    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeUtf with the default limit of 32767 characters. */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, MAX_STRING_LENGTH);
    }

    /** writeUtf: the UTF-8 length as a varint, then the bytes; longer than maxLength characters is an error. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            // Only the character count is checked, and bad sizes throw IllegalArgumentException or
            // IllegalStateException; the game's buffer also caps the UTF-8 size at three bytes per
            // allowed character and throws netty's EncoderException or DecoderException.
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf with the default limit of 32767 characters. */
    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    /** readUtf(maxLength). */
    public String m_130136_(int maxLength) {
        int byteLength = m_130242_();
        if (byteLength < 0 || byteLength > maxLength * 3 || byteLength > readableBytes()) {
            throw new IllegalStateException("Bad string length " + byteLength + " (max " + maxLength + ")");
        }
        byte[] bytes = new byte[byteLength];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too long (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeByteArray: the length as a varint, then the bytes. */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readByteArray(maxLength). */
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength || length > readableBytes()) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    /** writeUUID. */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID. */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeBlockPos. */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        // Writes three ints (12 bytes); the game packs the position into one long, so these bytes
        // don't match its format.
        writeInt(pos.m_123341_());
        writeInt(pos.m_123342_());
        writeInt(pos.m_123343_());
        return this;
    }

    /** readBlockPos. */
    public BlockPos m_130135_() {
        return new BlockPos(readInt(), readInt(), readInt());
    }

    /** writeComponent: the text as JSON. */
    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(Component.Serializer.m_130703_(component), MAX_COMPONENT_LENGTH);
    }

    /** readComponent. */
    public Component m_130238_() {
        MutableComponent component = Component.Serializer.m_130701_(m_130136_(MAX_COMPONENT_LENGTH));
        return component == null ? Component.m_237119_() : component;
    }

    /** writeItem: present flag, item id, count and the tag (as SNBT text) if any. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            writeBoolean(false);
            return this;
        }
        writeBoolean(true);
        // Writes the item's registry name as a string and the count as a varint; the game writes
        // the numeric registry id, the count as one byte and the tag as binary NBT rather than
        // SNBT text.
        m_130070_(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        m_130130_(stack.m_41613_());
        CompoundTag tag = stack.m_41783_();
        writeBoolean(tag != null);
        if (tag != null) {
            m_130070_(tag.toString());
        }
        return this;
    }

    /** readItem: an unknown item id reads as the empty stack. */
    public ItemStack m_130267_() {
        if (!readBoolean()) {
            return ItemStack.f_41583_;
        }
        ResourceLocation id = ResourceLocation.m_135820_(m_130277_());
        int count = m_130242_();
        CompoundTag tag = null;
        if (readBoolean()) {
            try {
                tag = TagParser.m_129359_(m_130277_());
            } catch (CommandSyntaxException exception) {
                throw new IllegalStateException("Bad item tag: " + exception.getMessage(), exception);
            }
        }
        Item item = id != null && BuiltInRegistries.f_257033_.m_7804_(id) ? BuiltInRegistries.f_257033_.m_7745_(id) : null;
        if (item == null || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(item, count);
        stack.m_41751_(tag);
        return stack;
    }
}
