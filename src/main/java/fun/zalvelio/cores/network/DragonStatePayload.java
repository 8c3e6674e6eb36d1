/*
 * Sends a snapshot of a dragon's state and its active hazards to the client as one packet with a
 * hand-written codec. decode rebuilds the hazard list, and after the side check the handler gives
 * the record to DragonClient.accept on the main thread.
 */
package fun.zalvelio.cores.network;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.DragonClient;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Snapshot of the dragon's state and active hazards, sent to the client. */
public record DragonStatePayload(int dragon, int tier, boolean rage, int roar, List<Hazard> hazards)
        implements CustomPacketPayload {

    /** One hazard: its kind, age, two points and an extra value. */
    public record Hazard(int kind, int age, float ax, float ay, float az,
                         float bx, float by, float bz, int extra) { }

    public static final Type<DragonStatePayload> TYPE = new Type<>(ZalveLioCores.id("ender_dragon_v1"));
    public static final StreamCodec<ByteBuf, DragonStatePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public DragonStatePayload decode(ByteBuf b) {
            // encode writes tier with writeByte, keeping its low 8 bits, and readByte reads it
            // back signed. Only -128 to 127 round-trip, so a tier of 200 would come back as -56;
            // hazard kind follows the same rule.
            int dragon = b.readInt(), tier = b.readByte();
            boolean rage = b.readBoolean();
            int roar = b.readInt();
            // Caps the count at the encoder's limit of 256, so a large count cannot force a large
            // list allocation.
            int n = Math.min(b.readShort(), 256);
            List<Hazard> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(new Hazard(
                    b.readByte(), b.readInt(),
                    b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.readFloat(), b.readFloat(), b.readInt()));
            return new DragonStatePayload(dragon, tier, rage, roar, list);
        }
        @Override public void encode(ByteBuf b, DragonStatePayload p) {
            b.writeInt(p.dragon).writeByte(p.tier).writeBoolean(p.rage).writeInt(p.roar);
            // At most the first 256 hazards are sent; with 300 in the list, the last 44 are
            // dropped. Each hazard costs 33 bytes and the header 12 bytes, so a full packet is
            // 8460 bytes.
            int n = Math.min(p.hazards.size(), 256);
            b.writeShort(n);
            for (int i = 0; i < n; i++) {
                Hazard h = p.hazards.get(i);
                b.writeByte(h.kind).writeInt(h.age)
                        .writeFloat(h.ax).writeFloat(h.ay).writeFloat(h.az)
                        .writeFloat(h.bx).writeFloat(h.by).writeFloat(h.bz)
                        .writeInt(h.extra);
            }
        }
    };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    static void handle(DragonStatePayload p, IPayloadContext c) {
        if (!FMLEnvironment.dist.isClient()) return;
        c.enqueueWork(() -> DragonClient.accept(p));
    }
}
