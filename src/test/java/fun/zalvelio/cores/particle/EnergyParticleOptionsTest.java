/*
 * Encodes one EnergyParticleOptions through its STREAM_CODEC into a Netty buffer and decodes it
 * back, expecting an equal value and no bytes left over.
 */
package fun.zalvelio.cores.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

class EnergyParticleOptionsTest {

    @Test
    void roundTripsThroughItsStreamCodec() {
        EnergyParticleOptions options = new EnergyParticleOptions(0xA855F7, 1.4F, 37, 0.96F);
        ByteBuf buf = Unpooled.buffer();
        EnergyParticleOptions.STREAM_CODEC.encode(buf, options);
        assertEquals(options, EnergyParticleOptions.STREAM_CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
    }
}
