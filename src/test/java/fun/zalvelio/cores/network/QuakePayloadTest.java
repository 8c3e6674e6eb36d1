package fun.zalvelio.cores.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class QuakePayloadTest {

    @Test
    void roundTripsThroughItsStreamCodec() {
        QuakePayload quake = new QuakePayload(new BlockPos(-30, 70, 12_000), 520, 0.7f);
        ByteBuf buf = Unpooled.buffer();
        QuakePayload.STREAM_CODEC.encode(buf, quake);
        assertEquals(quake, QuakePayload.STREAM_CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
    }
}
