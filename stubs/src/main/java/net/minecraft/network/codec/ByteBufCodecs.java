// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;

/** Codecs of plain values on any byte buffer. */
public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT =
        StreamCodec.of((b, v) -> wrap(b).writeVarInt(v), b -> wrap(b).readVarInt());
    public static final StreamCodec<ByteBuf, Long> VAR_LONG =
        StreamCodec.of((b, v) -> wrap(b).writeVarLong(v), b -> wrap(b).readVarLong());
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    private ByteBufCodecs() {}

    private static FriendlyByteBuf wrap(ByteBuf b) { return b instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(b); }

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> wrap(b).writeUtf(v, maxLength), b -> wrap(b).readUtf(maxLength));
    }

    /** A list of at most maxSize elements, its size first. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((b, list) -> {
            wrap(b).writeVarInt(list.size());
            for (V v : list) codec.encode(b, v);
        }, b -> {
            // Minecraft throws when the size exceeds maxSize; this stub clamps, reading only
            // maxSize elements and leaving the rest unread.
            int n = Math.min(wrap(b).readVarInt(), maxSize);
            List<V> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(codec.decode(b));
            return list;
        });
    }
}
