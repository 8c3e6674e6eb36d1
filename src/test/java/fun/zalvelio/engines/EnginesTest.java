/*
 * Two checks on the Bagua engine: stress capacity per RPM times the absolute RPM equals
 * EnginesConfig.baguaCapacity at any speed and is zero when still, and the cached baguaCapacity is
 * refreshed only by Loading or Reloading events for this mod's own config.
 */
package fun.zalvelio.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import fun.zalvelio.example.ModHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnginesTest {
    @BeforeAll
    static void start() throws Exception {
        ModHost.start("server");
    }

    @Test
    void stressOutputIsTheSameAtAnySpeedAndNothingWhenStill() {
        BlockState state = ModContent.BAGUA_ENGINE.get().defaultBlockState().setValue(CreativeMotorBlock.FACING, Direction.EAST);
        BaguaEngineBlockEntity be = ModContent.BAGUA_ENGINE_ENTITY.get().create(BlockPos.ZERO, state);
        assertEquals(16, be.getGeneratedSpeed());
        // At 16 RPM the per-RPM capacity is baguaCapacity / 16; at 1 it is the whole of it; -256
        // shows the sign is ignored.
        for (int rpm : new int[] {16, 1, -256}) {
            be.generatedSpeed.setValue(rpm);
            assertEquals(EnginesConfig.baguaCapacity, be.calculateAddedStressCapacity() * Math.abs(rpm), 1e-2);
        }
        be.generatedSpeed.setValue(0);
        assertEquals(0, be.calculateAddedStressCapacity());
        assertEquals(0, be.calculateStressApplied());
    }

    @Test
    @SuppressWarnings("unchecked")
    void configCacheFollowsOnlyThisModsSpec() {
        ModContainer engines = ModList.get().getModContainerById(ZalveLioEngines.MOD_ID).orElseThrow();
        IEventBus bus = engines.getEventBus();
        ModConfig ours = engines.getConfigs().getFirst();
        // The first value of the spec is the one baguaCapacity is read from, as the assertions
        // below rely on.
        var value = (ModConfigSpec.ConfigValue<Double>) EnginesConfig.SPEC.values().getFirst();
        // Another mod with its own server config, whose events the engines bus must ignore.
        ModContainer other = new ModContainer("other", BusBuilder.builder().build());
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.defineInRange("x", 1.0, 0, 2);
        other.registerConfig(ModConfig.Type.SERVER, b.build());
        try {
            // Setting the value alone leaves the cache untouched until an event for this mod's
            // config arrives.
            value.set(1000.0);
            bus.post(new ModConfigEvent.Reloading(other.getConfigs().getFirst()));
            bus.post(new ModConfigEvent.Loading(other.getConfigs().getFirst()));
            assertEquals(EnginesConfig.BAGUA_DEFAULT, EnginesConfig.baguaCapacity);
            bus.post(new ModConfigEvent.Reloading(ours));
            assertEquals(1000.0, EnginesConfig.baguaCapacity);
            // A Loading event refreshes as well.
            value.set(2000.0);
            bus.post(new ModConfigEvent.Loading(ours));
            assertEquals(2000.0, EnginesConfig.baguaCapacity);
        } finally {
            // Restores the value and reloads so later tests see BAGUA_DEFAULT.
            value.set(EnginesConfig.BAGUA_DEFAULT);
            bus.post(new ModConfigEvent.Reloading(ours));
        }
    }
}
