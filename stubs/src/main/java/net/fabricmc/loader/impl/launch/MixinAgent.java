/*
 * Stand-in for Fabric Loader's class loading: as a Java agent it starts Mixin on the mixin configs
 * that the mods' fabric.mod.json files name, then passes each game class (net.minecraft.*)
 * through Mixin's transformer as it loads, which is where Fabric Loader weaves mixins too.
 */
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        FabricLoader.getInstance().getMixinConfigs().forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || !name.startsWith("net/minecraft/")) return null;
                String dotted = name.replace('/', '.');
                return transformer.transformClassBytes(dotted, dotted, bytes);
            }
        });
    }

    /** Started by a jar's Launcher-Agent-Class before its main method. */
    public static void agentmain(String args, Instrumentation instrumentation) throws Exception {
        premain(args, instrumentation);
    }
}
