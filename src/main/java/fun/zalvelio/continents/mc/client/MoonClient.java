package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.IslandMoons;
import fun.zalvelio.continents.mc.MoonPayload;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client side of the moons: the client event and the sky. */
public final class MoonClient {

  /**
   * Holds only static methods.
   */
  private MoonClient() {
  }

  /** Client part of registration: listens to the game bus. */
  public static void init() {
    /* On leaving a world the client event is cleared. */
    NeoForge.EVENT_BUS.addListener(
        (ClientPlayerNetworkEvent.LoggingOut e) -> IslandMoons.setClientEvent(""));
    MoonSky.init();
  }

  /** Applies the moon state sent by the server, on the client thread. */
  public static void handle(MoonPayload payload, IPayloadContext context) {
    // The payload may be handled off the game thread, so the work is queued onto the client
    // thread.
    context.enqueueWork(() -> {
      // The event is set before the sky, which receives the same event.
      IslandMoons.setClientEvent(payload.event());
      MoonSky.set(payload.sky(), payload.strength(), payload.event());
    });
  }
}
