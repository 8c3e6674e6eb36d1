package fun.zalvelio.engines.client;

import com.simibubi.create.content.kinetics.base.OrientedRotatingVisual;
import com.simibubi.create.foundation.item.ItemDescription;
import com.simibubi.create.foundation.item.TooltipModifier;
import com.simibubi.create.foundation.utility.CreateLang;

import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import fun.zalvelio.engines.EnginesConfig;
import fun.zalvelio.engines.ModContent;

import java.util.List;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Client-only entry point for the same mod id.
 */
@Mod(value = "zalvelio_engines", dist = Dist.CLIENT)
public final class EnginesClient {
	public EnginesClient(IEventBus modBus) {
		// Force registration before any resource pack processing.
		BaguaEngineRenderer.AXIS.modelLocation();
		modBus.addListener(EnginesClient::setup);
		modBus.addListener(EnginesClient::renderers);
		NeoForge.EVENT_BUS.addListener(EnginesClient::tick);
	}

	private static void setup(FMLClientSetupEvent e) {
		// Queued onto the main thread, because setup events can run in parallel.
		e.enqueueWork(() -> {
			// Flywheel visual for the rotating axis; the block entity renderer
			// is skipped while the visual is in use.
			SimpleBlockEntityVisualizer.builder(ModContent.BAGUA_ENGINE_ENTITY.get())
					.factory(OrientedRotatingVisual.of(BaguaEngineRenderer.AXIS))
					.skipVanillaRender(be -> true)
					.apply();

			// Create-style item description, followed by the stress capacity.
			Item item = ModContent.BAGUA_ENGINE_ITEM.get();
			// Create's description comes first, then the capacity lines are appended.
			TooltipModifier.REGISTRY.register(item, new ItemDescription.Modifier(item, FontHelper.Palette.STANDARD_CREATE)
					.andThen(EnginesClient::capacity));
		});
	}

	/// Adds the provided stress capacity to the tooltip, the way Create does
	/// for its generators, noting that it holds at any speed.
	private static void capacity(ItemTooltipEvent e) {
		List<Component> tooltip = e.getToolTip();
		tooltip.add(Component.empty());
		CreateLang.translate("tooltip.capacityProvided").style(ChatFormatting.GRAY).addTo(tooltip);
		// The config value is read each time a tooltip is built, so it reflects the current
		// setting.
		CreateLang.number(EnginesConfig.baguaCapacity)
				.translate("generic.unit.stress")
				.space()
				.add(Component.translatable("tooltip.zalvelio_engines.any_speed"))
				.style(ChatFormatting.AQUA)
				.addTo(tooltip);
	}

	private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
		// Fallback renderer for when Flywheel visualization is not in use.
		e.registerBlockEntityRenderer(ModContent.BAGUA_ENGINE_ENTITY.get(), BaguaEngineRenderer::new);
	}

	private static void tick(ClientTickEvent.Post e) {
		// Returns at once unless the devcheck property is set.
		DevCheck.tick();
	}
}
