/*
 * Applies time-stop freezing to one player's packet connection. The tick hook clears the server's
 * floating counters and repins a frozen player on each connection tick. The move hook cancels
 * player and vehicle move packets when the player or their root vehicle is frozen. The action and
 * inventory hooks cancel a frozen player's packets. Whether anything is frozen is decided only by
 * CollapseTimeStop.frozen, and the three packet hooks act only on the server thread.
 */
package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.activation.CollapseTimeStop;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every move packet is ignored wholesale while the player or their vehicle is
 * frozen, and the frozen entities are repinned serverside. Actions and
 * inventory changes from a frozen player are dropped as well.
 */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class CollapseMovementMixin {

    /**
     * These are the listener's own fields, shadowed here, so writing them changes the vanilla
     * connection state directly.
     */
    @Shadow public ServerPlayer player;
    @Shadow private boolean clientIsFloating;
    @Shadow private boolean clientVehicleIsFloating;
    @Shadow private int aboveGroundTickCount;
    @Shadow private int aboveGroundVehicleTickCount;

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void trcores$connection(CallbackInfo ci) {
        if (CollapseTimeStop.frozen(this.player)) {
            // Reset the floating counters so a player held in the air isn't treated as flying.
            this.clientIsFloating = false;
            this.clientVehicleIsFloating = false;
            this.aboveGroundTickCount = 0;
            this.aboveGroundVehicleTickCount = 0;
            CollapseTimeStop.pin(this.player, false);
        }
    }

    @Inject(
            method = { "handleMovePlayer", "handleMoveVehicle" },
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void trcores$movement(CallbackInfo ci) {
        // Vanilla handlers first hand themselves off to the server thread. This check lets the
        // network-thread call pass untouched, so the freeze test runs only on the thread that owns
        // entity state.
        if (!this.player.serverLevel().getServer().isSameThread()) {
            return;
        }

        // The root vehicle is the bottom of the riding stack, so a player on a frozen mount is
        // caught even when the player is not frozen.
        Entity vehicle = this.player.getRootVehicle();
        boolean stopped = CollapseTimeStop.frozen(this.player);
        boolean vehicleStopped = CollapseTimeStop.frozen(vehicle);

        if (stopped || vehicleStopped) {
            if (vehicleStopped) {
                CollapseTimeStop.pin(vehicle, false);
            }
            if (stopped) {
                // Passes true here, unlike the tick-time pin above.
                CollapseTimeStop.pin(this.player, true);
            } else {
                // The player is free but the vehicle is frozen, so the server resends the player's
                // current position and rotation and overwrites the client's predicted move.
                this.player.connection.teleport(
                        this.player.getX(),
                        this.player.getY(),
                        this.player.getZ(),
                        this.player.getYRot(),
                        this.player.getXRot()
                );
            }
            ci.cancel();
        }
    }

    @Inject(
            method = { "handleUseItem", "handleUseItemOn", "handleInteract", "handlePlayerAction" },
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void trcores$actions(CallbackInfo ci) {
        if (!this.player.serverLevel().getServer().isSameThread()) {
            return;
        }
        if (CollapseTimeStop.frozen(this.player)) {
            ci.cancel();
        }
    }

    @Inject(
            method = { "handleContainerClick", "handleSetCreativeModeSlot", "handleSetCarriedItem" },
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void trcores$inventory(CallbackInfo ci) {
        if (!this.player.serverLevel().getServer().isSameThread()) {
            return;
        }
        if (CollapseTimeStop.frozen(this.player)) {
            // The client predicted the slot change; make it snap back.
            this.player.containerMenu.sendAllDataToRemote();
            // Resending the selected hotbar index undoes a cancelled slot switch on the client.
            this.player.connection.send(new ClientboundSetCarriedItemPacket(this.player.getInventory().selected));
            ci.cancel();
        }
    }
}
