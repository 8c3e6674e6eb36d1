/*
 * Draws extra layers over the ender dragon model and a separate hologram dragon. The layers are a
 * glow that sweeps from head to tail and horns for tiers 1 to 3 that follow the head. The hologram
 * is a dragon that fills in from head to tail. The scan and the hologram both wrap the real vertex
 * consumer in Shaded. Shaded maps each emitted vertex back to model space with the inverse of the
 * current pose, then dims its colour or alpha by a function of along(z). Horn meshes are built
 * once per tier and cached. The hologram reuses one baked dragon model and one helper dragon
 * entity, both kept in static fields.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.DragonTier;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.mixin.DragonModelAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class DragonLook {

    private static final boolean OWN_LOOK = false;
	    private DragonLook() {}

		    /** Uniformní pozice podél draka: 0 = hlava, 1 = ocas, v obou modelech stejně. */
		    static float along(float z) {
		        // Linear, so it is not clamped: with the endpoints -8.5 and 8.5, z = 4.25 gives
		        // (4.25 + 8.5) / 17 = 0.75, and a vertex past the tail gives more than 1.
		        return (z - HEAD_Z) / (TAIL_Z - HEAD_Z);
		    }

		    /**
		     * Indexed directly by tier, so slot 0 stays null and only tiers 1 to 3 may be looked
		     * up.
		     */
		    private static final ResourceLocation[] VEINS = new ResourceLocation[4];
			    private static final ResourceLocation[] HORNS = new ResourceLocation[4];
			    private static final ResourceLocation[] HORNS_GLOW = new ResourceLocation[4];
			    /**
			     * Drawn with the eyes render type for both the scan layer and the hologram grid.
			     */
			    private static final ResourceLocation SCAN = ZalveLioCores.id("textures/entity/dragon/scan.png");
			    /**
			     * The dragon skin, used only for the translucent hologram body.
			     */
			    private static final ResourceLocation DRAGON =
		            ResourceLocation.withDefaultNamespace("textures/entity/enderdragon/dragon.png");

			    static {
			        for (int tier = 1; tier <= 3; tier++) {
			            VEINS[tier] = ZalveLioCores.id("textures/entity/dragon/veins_" + tier + ".png");
			            HORNS[tier] = ZalveLioCores.id("textures/entity/dragon/horns_" + tier + ".png");
			            HORNS_GLOW[tier] = ZalveLioCores.id("textures/entity/dragon/horns_glow_" + tier + ".png");
			        }
			    }

		    /**
		     * Model-space z of the head and tail ends, the two reference points for along; their
		     * difference must stay nonzero.
		     */
		    static final float HEAD_Z = -8.5f;
		    static final float TAIL_Z = 8.5f;

		    public static void render(EnderDragonRenderer.DragonModel model, EnderDragon dragon,
		                              float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		        // A tier of 0 means no horns and the fallback scan colour; the scan itself still
		        // runs whenever a front is reported.
		        int tier = DragonClient.tier(dragon);
		        float time = dragon.tickCount + partial;
		        // Death fade from 1 down to 0 over 160 ticks: at dragonDeathTime 80 with partial 0
		        // it is 1 - 80/160 = 0.5, and after 160 ticks it clamps to 0.
		        float alive = dragon.dragonDeathTime > 0
		                ? Mth.clamp(1 - (dragon.dragonDeathTime + partial) / 160f, 0f, 1f) : 1f;

		        // Inverzní matice vrací vrcholy zpět do prostoru modelu.
		        Matrix4f inverse = new Matrix4f(stack.last().pose()).invert();

		        // Sken: záře postupující od hlavy k ocasu až k čelu skenu.
		        float front = EnderKeeperClient.scanFront(dragon, partial);
		        // NaN marks that no scan is running, and that layer is skipped entirely.
		        if (!Float.isNaN(front)) {
		            // Any tier of 0 or below falls back to LIGHT[0].
		            int colour = tier > 0 ? DragonTier.LIGHT[tier] : DragonTier.LIGHT[0];
		            // Behind the front the body keeps a base of 0.40, plus a Gaussian peak at the
		            // front: at u = front the result is 1.0, and at u = front - 0.1 (d = -1.4) it
		            // is about 0.40 + 0.6 × 0.14 = 0.48. Just past the front, up to +0.04, the
		            // peak still shows: at +0.04 (d = 0.56) it is about 0.84, then it drops to 0.
		            Shaded scan = new Shaded(buffers.getBuffer(RenderType.eyes(SCAN)), inverse, z -> {
		                float u = along(z);
		                float d = (u - front) * 14f;
		                return u > front + 0.04f ? 0f : 0.40f + 0.6f * (float) Math.exp(-d * d);
		            }, false, colour);
		            // Full brightness keeps the glow independent of world light.
		            model.renderToBuffer(stack, scan, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
	        }
		        // Horns only for tiers 1 to 3, the ones their textures exist for.
		        if (tier > 0) horns(model, dragon, partial, stack, buffers, light, tier, alive, DragonClient.rage(dragon));
	    }

		    /**
		     * Rohy na hlavě draka; při umírání průsvitné, záře pulzuje (při zuřivosti svítí plně).
		     */
		    private static void horns(EnderDragonRenderer.DragonModel model, EnderDragon dragon,
		                              float partial, PoseStack stack, MultiBufferSource buffers,
		                              int light, int tier, float alive, boolean rage) {
		        // Built on first use for this tier, then reused from HORN_MODELS.
		        ModelPart horns = hornModel(tier);
		        // The head part comes through the mixin accessor, so its current pose is the one
		        // the dragon model already set up.
		        ModelPart head = ((DragonModelAccessor) model).trcores$head();
		        // Isolates the head transforms applied below; the matching popPose is the last
		        // call of this method.
		        stack.pushPose();
		        // Posun hlavy podle mávání křídel.
		        float flap = Mth.lerp(partial, dragon.oFlapTime, dragon.flapTime);
		        // bob lies in 0..2, and the next line maps it to 0..0.4 (at 2: (4 + 4) × 0.05).
		        // This is the head bob that follows the wing flap.
		        float bob = (float) (Math.sin(flap * (float) (Math.PI * 2F) - 1F) + 1.0D);
		        bob = (bob * bob + bob * 2F) * 0.05F;

		        // Lifts and tilts the stack by the flap-driven bob before the head's own pose is
		        // applied, so the horns land where the head is drawn.
		        stack.translate(0.0F, bob - 2.0F, -3.0F);
		        stack.mulPose(Axis.XP.rotationDegrees(bob * 2F));
		        // Rohy sledují pohyb hlavy.
		        head.translateAndRotate(stack);

		        // The overlay carries the hurt flag, so the horns flash along with the body while
		        // hurtTime is positive.
		        int overlay = OverlayTexture.pack(0f, dragon.hurtTime > 0);
		        // A fully alive dragon draws the horns with a cutout texture. During death they
		        // switch to a translucent type so they can fade with alive.
		        if (alive >= 1f) {
		            horns.render(stack, buffers.getBuffer(RenderType.entityCutoutNoCull(HORNS[tier])), light, overlay);
		        } else {
	            horns.render(stack, buffers.getBuffer(RenderType.entityTranslucent(HORNS[tier])),
	                    light, overlay, Fx.argb(alive, 0xFFFFFF));
	        }
		        // In rage the glow follows alive alone. Otherwise it pulses between 0.4 and 1.0
		        // times alive, with a period of about 2π / 0.15 ≈ 42 ticks.
		        float glow = alive * (rage ? 1f : 0.7f + 0.3f * Mth.sin((dragon.tickCount + partial) * 0.15f));
		        // The glow strength goes in as a grey colour on the eyes layer, so it scales
		        // brightness rather than opacity.
		        horns.render(stack, buffers.getBuffer(RenderType.eyes(HORNS_GLOW[tier])), LightTexture.FULL_BRIGHT,
		                OverlayTexture.NO_OVERLAY, Fx.argb(1f, gray(glow)));
		        stack.popPose();
		    }

			    /**
			     * Clamps k to 0..1 and copies the same byte into red, green and blue with alpha
			     * left at 0; for example k = 0.5 gives 127, that is 0x7F7F7F.
			     */
			    private static int gray(float k) {
			        int v = (int) (Mth.clamp(k, 0f, 1f) * 255f);
			        return (v << 16) | (v << 8) | v;
			    }

			    /**
			     * Lazily built horn parts, indexed by tier like the texture arrays.
			     */
			    private static final ModelPart[] HORN_MODELS = new ModelPart[4];
			    /**
			     * Baked from the vanilla dragon layer on the first hologram call and kept from
			     * then on.
			     */
			    private static EnderDragonRenderer.DragonModel holoModel;
			    /**
			     * Replaced whenever the client level changes, so it never points into an old
			     * level.
			     */
			    private static EnderDragon holoDragon;

			    /*
			     * Model rohů pro daný stupeň, sestavený jednou a pak uložený.
			     */
			    private static ModelPart hornModel(int tier) {
			        // A cache hit returns at once; a miss builds every box below into one part
			        // named "horns".
			        if (HORN_MODELS[tier] != null) return HORN_MODELS[tier];
			        MeshDefinition mesh = new MeshDefinition();
			        PartDefinition root = mesh.getRoot();
			        // One cube list collects every box, so the whole set renders as a single part.
			        CubeListBuilder b = CubeListBuilder.create();
			        // Dvojice stupňovitých rohů, každý ze čtyř kvádrů.
		        for (int side = -1; side <= 1; side += 2) {
		            float x = side * 5;
			            // Each of the four boxes sits higher (y more negative), further along +z
			            // and further out, and gets thinner. The tip takes the texture at (32, 0).
			            b.texOffs(0, 0).addBox(x - 1.5f, -11, -1, 3, 3, 5);
			            b.texOffs(0, 0).addBox(x - 1f + side * 0.5f, -14, 2, 2, 3, 5);
			            b.texOffs(0, 0).addBox(x - 1f + side * 1f, -16, 5, 2, 2, 5);
			            b.texOffs(32, 0).addBox(x - 0.5f + side * 1.5f, -18, 8, 1, 2, 5);
			        }
			        // Od druhého stupně boční výběžky a hřbet mezi rohy.
			        if (tier >= 2) {
			            for (int side = -1; side <= 1; side += 2) {
			                float x = side * 8;
			                // The ternary makes each box extend outward from ±8: on the right it
			                // spans 8..11, on the left -11..-8.
			                b.texOffs(0, 0).addBox(side > 0 ? x : x - 3, -5, -3, 3, 3, 4);
			                b.texOffs(0, 0).addBox(side > 0 ? x + 3 : x - 6, -6, 0, 3, 2, 4);
			                b.texOffs(32, 0).addBox(side > 0 ? x + 6 : x - 8, -7, 3, 2, 2, 4);
			            }
			            // A centre ridge of three boxes: for k = 2 the top is at y = -12, the
			            // height 4 and z = 6.
			            for (int k = 0; k < 3; k++) b.texOffs(32, 0).addBox(-1, -10 - k, 2 + k * 2, 2, 2 + k, 2);
			        }
			        // Třetí stupeň: koruna z hrotů {x, zdvih, výška, z}.
			        if (tier >= 3) {
			            int[][] crown = {
			                    {-1, 0, 6, -9},
			                    {-4, 0, 4, -8}, {2, 0, 4, -8}, {-7, 1, 3, -6}, {5, 1, 3, -6},
			            };
			            // The top is set to -8 - height - lift, so every spike's base sits at -8 -
			            // lift. For example {-1, 0, 6, -9} spans y -14..-8.
			            for (int[] c : crown) b.texOffs(0, 32).addBox(c[0], -8 - c[2] - c[1], c[3],
			                    2, c[2], 2);
			            b.texOffs(32, 32).addBox(-1.5f, -5, -10.6f, 3, 3, 1);
			        }
			        root.addOrReplaceChild("horns", b, PartPose.ZERO);
			        // The texture size is 64×64; the baked root is stored in the cache and
			        // returned in the same step.
			        return HORN_MODELS[tier] = LayerDefinition.create(mesh, 64, 64).bakeRoot();
			    }

	        /*
		         * Holografický drak, který se skládá od hlavy k ocasu až po hranici build.
		     */
			    static void hologram(PoseStack stack, MultiBufferSource buffers, float scale,
		                         float yaw, float build, float alpha, int colour, float time) {
				        // Exits before any setup when the hologram is nearly invisible or nothing
				        // is built yet.
				        if (alpha <= 0.01f || build <= 0f) return;
				        Minecraft mc = Minecraft.getInstance();
			        // A client level is needed for the helper entity.
			        if (mc.level == null) return;
		        if (holoModel == null)
		            holoModel = new EnderDragonRenderer.DragonModel(
		                    mc.getEntityModels().bakeLayer(ModelLayers.ENDER_DRAGON));
		        // Pomocná entita draka jen pro animaci křídel.
		        if (holoDragon == null || holoDragon.level() != mc.level)
		            holoDragon = new EnderDragon(EntityType.ENDER_DRAGON, mc.level);
		        // Old and current flap time are set equal, so partial ticks add no blend and the
		        // wings follow time × 0.02 alone.
		        holoDragon.oFlapTime = holoDragon.flapTime = time * 0.02f;

				        stack.pushPose();
				        stack.mulPose(Axis.YP.rotationDegrees(yaw));
				        // Negating x and y flips the model's downward y axis. The translate after
				        // it is in scaled units, so it moves the model up by 1.5 × scale.
				        stack.scale(-scale, -scale, scale);
				        stack.translate(0f, -1.5f, 0f);
		        // Posing reads the helper entity's flap values set above.
		        holoModel.prepareMobModel(holoDragon, 0f, 0f, 0f);

			        // Taken after the yaw, scale and shift, so along sees the same model z
			        // whatever the size or facing.
			        Matrix4f inverse = new Matrix4f(stack.last().pose()).invert();
			        // Průsvitná kůže draka v již postavené části.
			        Shaded body = new Shaded(buffers.getBuffer(RenderType.entityTranslucentEmissive(DRAGON)),
			                inverse, z -> along(z) <= build ? 0.30f * alpha : 0f, true, colour);
			        holoModel.renderToBuffer(stack, body, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);

			        // Svítící mřížka s výraznějším čelem stavby.
			        Shaded grid = new Shaded(buffers.getBuffer(RenderType.eyes(SCAN)), inverse, z -> {
			            float u = along(z);
			            float d = (u - build) * 10f;
			            return u > build + 0.03f ? 0f : alpha * (0.55f + 0.45f * (float) Math.exp(-d * d));
			        }, false, colour);
			        holoModel.renderToBuffer(stack, grid, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
				        stack.popPose();
				    }

		    private static float flicker(float time, float speed, float fade, float base, float z) {
			        float u = along(z);
		        float run = (time * speed) % 1.3f - 0.15f;
		        float d = (u - run) * 7f;
		        return fade * Math.min(1f, base + 0.12f * Mth.sin(time * 0.09f)
		                + 0.60f * (float) Math.exp(-d * d));
		    }

			    interface Brightness { float at(float z); }

			    /** Mění jas (nebo průhlednost) vrcholů podle jejich polohy podél draka a obarví je. */
			    static final class Shaded implements VertexConsumer {
			        /**
			         * The real consumer that receives every vertex after shading.
			         */
			        private final VertexConsumer out;
			        /**
			         * Maps positions that already went through the pose back to model space, so
			         * along can be applied.
			         */
			        private final Matrix4f inverse;
	        private final Brightness brightness;
	        /**
	         * True scales only alpha; false scales only the RGB channels and leaves alpha
	         * unchanged.
	         */
	        private final boolean alpha;
	        /**
	         * 0xRRGGBB tint multiplied into each channel before k is applied.
	         */
	        private final int tint;
	        /**
	         * A scratch vector reused for every vertex.
	         */
	        private final Vector4f v = new Vector4f();

		        Shaded(VertexConsumer out, Matrix4f inverse, Brightness brightness, boolean alpha, int tint) {
		            this.out = out;
		            this.inverse = inverse;
		            this.brightness = brightness;
		            this.alpha = alpha;
		            this.tint = tint;
		        }

			        @Override
		        public void addVertex(float x, float y, float z, int color, float u, float texV,
		                int overlay, int light, float nx, float ny, float nz) {
			            // Only the recovered model-space z is used; the vertex keeps its original
			            // position.
			            inverse.transform(v.set(x, y, z, 1f));
			            float k = Mth.clamp(brightness.at(v.z), 0f, 1f);
			            // The unsigned shift keeps the alpha byte from sign-extending to a
			            // negative value.
			            int a = color >>> 24, r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
			            // Example with tint 0x80FF00 and a white vertex: r = 255 × 128 / 255 =
			            // 128, g = 255, b = 0. With k = 0.5 and RGB mode these become 64, 127 and
			            // 0, and alpha stays at 255.
			            r = r * ((tint >> 16) & 0xFF) / 255;
			            g = g * ((tint >> 8) & 0xFF) / 255;
			            b = b * (tint & 0xFF) / 255;
			            if (alpha) {
			                a = (int) (a * k);
			            } else {
		                r = (int) (r * k);
		                g = (int) (g * k);
		                b = (int) (b * k);
		            }
		            // Passes the untouched pose-space position through; only the colour changes.
		            out.addVertex(x, y, z, (a << 24) | (r << 16) | (g << 8) | b, u, texV,
		                    overlay, light, nx, ny, nz);
		        }
		        // Ostatní operace jen předává dál.
			        @Override public VertexConsumer addVertex(float x, float y, float z) { return out.addVertex(x, y, z); }
			        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return out.setColor(r, g, b, a); }
			        @Override public VertexConsumer setUv(float u, float v) { return out.setUv(u, v); }
			        @Override public VertexConsumer setUv1(int u, int v) { return out.setUv1(u, v); }
			        @Override public VertexConsumer setUv2(int u, int v) { return out.setUv2(u, v); }
			        @Override public VertexConsumer setNormal(float x, float y, float z) { return out.setNormal(x, y, z); }
			    }
}
