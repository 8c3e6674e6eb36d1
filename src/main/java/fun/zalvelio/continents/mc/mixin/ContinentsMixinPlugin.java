/*
 * Mixin consults this plugin for each mixin in its configuration. shouldApplyMixin matches three
 * mixins by class-name suffix, and lets each apply only when its target class file can be found on
 * this plugin's class loader. Every other mixin always applies, and the remaining hooks do
 * nothing.
 */
package fun.zalvelio.continents.mc.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the mixins that name another mod's classes directly only when that mod is there:
 * ParticleRainParticleMixin needs Particle Rain's particle class, CdgOilMixin Create: Diesel
 * Generators' oil chunk data, TravelersTitlesBiomeMixin Traveler's Titles' title manager.
 */
public final class ContinentsMixinPlugin implements IMixinConfigPlugin {
    /**
     * Resource paths with slashes and the .class suffix, the form getResource looks up.
     */
    private static final String PARTICLE_RAIN = "pigcart/particlerain/particle/CustomParticle.class";
    private static final String DIESEL_GENERATORS = "com/jesz/createdieselgenerators/world/OilChunksSavedData.class";
    private static final String TRAVELERS_TITLES =
            "com/yungnickyoung/minecraft/travelerstitles/render/TitleRenderManager.class";

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Null leaves the refmap to the configuration's own setting.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (mixinClassName.endsWith(".CdgOilMixin")) {
            return present(DIESEL_GENERATORS);
        }
        if (mixinClassName.endsWith(".TravelersTitlesBiomeMixin")) {
            return present(TRAVELERS_TITLES);
        }
        // Any mixin not matched above applies; the particle mixin applies only when its target is
        // present.
        return !mixinClassName.endsWith(".ParticleRainParticleMixin") || present(PARTICLE_RAIN);
    }

    /** Looked up as a resource, so the class is not loaded before it can be transformed. */
    private static boolean present(String classFile) {
        return ContinentsMixinPlugin.class.getClassLoader().getResource(classFile) != null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the configuration lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
