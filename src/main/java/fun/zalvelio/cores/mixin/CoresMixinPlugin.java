/*
 * Decides, for each mixin, whether Mixin applies it. Mixins outside the Sable compat package
 * always pass. Those inside it pass only when Sable's assembly helper class can be found as a
 * resource. Every other plugin hook is empty, and getMixins returns null, so the plugin adds no
 * mixins of its own.
 */
package fun.zalvelio.cores.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the compat mixins only when their mod is installed: the Sable ones need Sable's
 * assembly helper on the class path. The class is looked up as a resource, so nothing is loaded
 * this early.
 */
public final class CoresMixinPlugin implements IMixinConfigPlugin {
    /**
     * This is a prefix match, so any mixin class whose name begins with this string is treated as
     * a Sable mixin, including classes in subpackages.
     */
    private static final String SABLE_MIXINS = "fun.zalvelio.cores.mixin.compat.Sable";
    private static final String SABLE_CLASS = "dev/ryanhcode/sable/api/SubLevelAssemblyHelper.class";

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The resource lookup runs again for every Sable mixin being decided. A null result drops
        // that mixin, and the other mixins are unaffected.
        return !mixinClassName.startsWith(SABLE_MIXINS)
                || CoresMixinPlugin.class.getClassLoader().getResource(SABLE_CLASS) != null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
