/*
 * Draws a charge beam between two points as three nested strips along the whole axis, at 2.2, 1
 * and 0.27 times a colour-chosen radius, followed by two rails of 32 short strips that bow out on
 * opposite sides. The colour picks the radius, the rail wobble and the rail colour, and power
 * scales every alpha.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.CoreColor;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Charge tether beam: three glowing strips wrapped by two wavy rails. */
final class HeartChargeBeam {
    private static final int[] RAINBOW = {0xFF5376, 0xFFC64A, 0x55EAAA, 0x50C5FF, 0xB874FF, 0xEE83DF};
    private HeartChargeBeam() {}

    static void render(VertexConsumer vc, PoseStack.Pose pose, Vector3f camera, Vector3f from, Vector3f to,
                       CoreColor colour, float power, float time, int index) {
        Vector3f axis = new Vector3f(to).sub(from);
        // Returns while the endpoints nearly coincide, because a zero-length axis cannot be
        // normalized into a direction.
        if (axis.lengthSquared() < .001F) return;
        axis.normalize();
        // Crossing with a helper vector that is nearly parallel to the axis gives a result near
        // zero, so a mostly vertical axis uses the x unit vector instead of the y unit vector.
        Vector3f side = axis.cross(Math.abs(axis.y) > .9F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0), new Vector3f()).normalize();
        Vector3f up = axis.cross(side, new Vector3f()).normalize();
        float radius = switch (colour) { case GRAY, FROST -> .72F; case FORGE, DESERT -> 1.25F; default -> .95F; };
        HeartFx.strip(vc,pose,camera,from,to,radius*2.2F,Fx.argb(.13F*power,colour.mid),Fx.argb(.12F*power,colour.mid),time*.025F);
        HeartFx.strip(vc,pose,camera,from,to,radius,Fx.argb(.70F*power,colour.mid),Fx.argb(.60F*power,colour.mid),time*.1F);
        HeartFx.strip(vc,pose,camera,from,to,radius*.27F,Fx.argb(.75F*power,colour.light),Fx.argb(.68F*power,colour.light),time*.16F);
        float segments = 32;
        for (int rail = 0; rail < 2; rail++) {
            Vector3f prev = new Vector3f(from);
            for (int i=1;i<=(int)segments;i++) {
                float v = i / segments;
                float arc = v * 24F - time * .18F + rail * Mth.PI;
                float amp = switch(colour){ case BLUE,GREEN -> .08F*Mth.sin(arc); case YELLOW,ENCHANT -> ((i/4)%2==0?.09F:-.09F); case SCULK -> .10F*Mth.sin(arc*2); case PURPLE -> .06F*Mth.sin(i*7.1F+(int)(time*.25F)); case FROST -> (i%4==0?.08F:0); default -> .04F*Mth.cos(arc);};
                // sin(v·π) is zero at both ends, so each rail starts and ends on the axis; rail 0
                // bows toward −side and rail 1 toward +side. At v = .5 with radius .95 and amp 0,
                // the offset is .266.
                float y = (rail==0?-1:1) * radius * (.28F+amp) * Mth.sin(v * Mth.PI);
                Vector3f pt = new Vector3f(from).lerp(to,v).fma(y,side);
                if(colour==CoreColor.FORGE) pt.fma(.06F*Mth.sin(arc)*Mth.sin(v*Mth.PI),up);
                // Prism steps through the rainbow every five segments: i = 1–4 use entry 0, i = 5
                // uses entry 1, and i = 30 wraps back to entry 0.
                int col = colour==CoreColor.PRISM ? RAINBOW[(i/5)%6] : colour.mid;
                HeartFx.strip(vc,pose,camera,prev,pt,.11F,Fx.argb(.42F*power,col),Fx.argb(.42F*power,col),time*.1F-v);
                prev=pt;
            }
        }
    }
}
