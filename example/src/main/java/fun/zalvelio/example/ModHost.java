/*
 * Runs this tree's mods outside the game and reports what they registered. load gives each mod id
 * a bus and a container, scans the mod's package for classes, constructs the matching @Mod classes
 * and wires static @SubscribeEvent methods. It then posts NeoForge's loading events in order and
 * records every event it posts. print reads the registries, the configs, those recorded events and
 * several global tables. The registries are global, so start loads at most once per JVM, and print
 * relies on that load having run.
 */
package fun.zalvelio.example;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.foundation.item.TooltipModifier;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays NeoForge's part for the mods of this tree: builds each mod's bus and container, constructs
 * its {@code @Mod} classes, registers its {@code @EventBusSubscriber} classes, posts the loading
 * events in NeoForge's order and prints what the mods registered.
 *
 * <p>Run: {@code mvn -B -q -DskipTests package exec:java -Dexec.args=server} (or {@code client}).
 */
public final class ModHost {
    /** The mods this host loads: mod id and the package scanned for its classes. */
    private static final Map<String, String> MODS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps insertion order, so mods are constructed, and receive every mod-bus
        // event, in this order.
        MODS.put("zalvelio_engines", "fun.zalvelio.engines");
        MODS.put("zalvelio_continents", "fun.zalvelio.continents");
        MODS.put("trcores", "fun.zalvelio.cores");
    }

    /** Host mods played by the stand-ins, with the class that registers their content. */
    private static final Map<String, String> HOSTS = Map.of(
        "minecraft", "net.minecraft.world.level.block.Blocks",
        "create", "com.simibubi.create.AllCreativeModeTabs");

    private final Dist dist;
    /**
     * Only this tree's mods, in MODS order. postMod walks this map, so the containers added for
     * HOSTS never receive an event.
     */
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    /**
     * Every event handed to post, in posting order. It is kept so print can read back what
     * listeners added to each event.
     */
    private final List<Event> posted = new ArrayList<>();
    /**
     * Its dispatcher is handed to RegisterCommandsEvent, and print reads the commands back from
     * the same dispatcher.
     */
    private final Commands commands = new Commands();

    private ModHost(Dist dist) { this.dist = dist; }

    /**
     * Written only inside the synchronized start.
     */
    private static ModHost started;

    public static void main(String[] args) throws Exception {
        // With no argument the side is server; any word other than server or client exits with
        // status 2.
        String side = args.length > 0 ? args[0] : "server";
        if (!side.equals("server") && !side.equals("client")) {
            System.err.println("usage: ModHost server|client");
            System.exit(2);
        }
        start(side).print();
    }

    /** Loads the mods once per JVM (the registries are global, as in the game) and returns the host. */
    public static synchronized ModHost start(String side) throws Exception {
        // Once loaded, a later call returns the first host even if it names the other side.
        if (started == null) {
            started = new ModHost(side.equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
            started.load();
        }
        return started;
    }

    /** Constructs the mods and posts the loading events, as NeoForge does. */
    void load() throws Exception {
        // Set before any mod class runs, so code that reads FMLEnvironment.dist during
        // construction sees the chosen side.
        FMLEnvironment.dist = dist;
        // Host containers enter ModList before the mods are constructed. Class.forName initializes
        // the named class, which runs its static registrations. Map.of gives no fixed iteration
        // order.
        for (var h : HOSTS.entrySet()) {
            ModList.get().add(new ModContainer(h.getKey(), BusBuilder.builder().build()));
            Class.forName(h.getValue());
        }
        for (var mod : MODS.entrySet()) {
            ModContainer container = new ModContainer(mod.getKey(), BusBuilder.builder().build());
            containers.put(mod.getKey(), container);
            ModList.get().add(container);
            // Classes come back uninitialized; a class's static initializer first runs when it is
            // constructed or first used.
            List<Class<?>> classes = scan(mod.getValue());
            for (Class<?> c : classes) {
                // Constructed only if the @Mod value equals this mod id and its dist list contains
                // the current side, so an annotation naming another mod id is skipped.
                Mod m = c.getAnnotation(Mod.class);
                if (m != null && m.value().equals(mod.getKey()) && Arrays.asList(m.dist()).contains(dist)) construct(c, container);
            }
            // Runs after every constructor of this mod. The subscriber's own mod id is not
            // compared, so any subscriber class in the package is wired to this mod's bus.
            for (Class<?> c : classes) {
                EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
                if (s != null && Arrays.asList(s.value()).contains(dist)) subscribe(c, container.getEventBus());
            }
        }
        // Posted before any RegisterEvent, so data-pack registries are declared before content
        // registration starts.
        postMod(DataPackRegistryEvent.NewRegistry::new);
        // One RegisterEvent per registry listed in the root registry, each posted to every mod in
        // turn.
        for (var entry : BuiltInRegistries.REGISTRY.keySet()) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(entry);
            postMod(() -> new RegisterEvent(registry.key(), registry));
        }
        // Configs registered in the constructors are marked loaded before their Loading event, so
        // listeners can read values from the spec.
        for (ModContainer c : containers.values())
            for (ModConfig config : c.getConfigs()) {
                config.getSpec().setLoaded(true);
                post(c.getEventBus(), new ModConfigEvent.Loading(config));
            }
        postMod(FMLCommonSetupEvent::new);
        postMod(RegisterGameTestsEvent::new);
        postMod(() -> new AddPackFindersEvent(PackType.SERVER_DATA));
        // The tab keys are read after registration, so tabs the mods registered also get a
        // contents event.
        for (ResourceLocation tab : BuiltInRegistries.CREATIVE_MODE_TAB.keySet())
            postMod(() -> new BuildCreativeModeTabContentsEvent(ResourceKey.create(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, tab)));
        postMod(RegisterPayloadHandlersEvent::new);
        // Client registration events are posted only when the host runs as the client.
        if (dist.isClient()) {
            postMod(FMLClientSetupEvent::new);
            postMod(RegisterKeyMappingsEvent::new);
            postMod(RegisterGuiLayersEvent::new);
            postMod(RegisterParticleProvidersEvent::new);
            postMod(RegisterShadersEvent::new);
            postMod(EntityRenderersEvent.RegisterRenderers::new);
        }
        // Posted once on the game bus, not on the mod buses, so only game-bus listeners can add
        // commands.
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.ALL));
    }

    /** Posts a fresh event on every mod's bus, then runs the work its listeners enqueued. */
    private void postMod(java.util.function.Supplier<? extends Event> event) {
        // The supplier is called once per container, so each mod gets its own event object and
        // print sees one instance per mod.
        for (ModContainer c : containers.values()) {
            Event e = post(c.getEventBus(), event.get());
            // Work queued during a lifecycle event runs right after that mod's post, before the
            // next mod receives its copy.
            if (e instanceof ParallelDispatchEvent p) p.runEnqueuedWork();
        }
    }

    private Event post(IEventBus bus, Event e) {
        // Recorded before posting, so an event is in the list even if a listener throws.
        posted.add(e);
        return bus.post(e);
    }

    /** Calls the constructor, passing what it asks for of the mod bus, the container and the dist. */
    private void construct(Class<?> c, ModContainer container) throws ReflectiveOperationException {
        // Takes the first public constructor; with no public constructor this index throws.
        Constructor<?> ctor = c.getConstructors()[0];
        // Parameters of any other type receive null.
        Object[] args = Arrays.stream(ctor.getParameterTypes())
            .map(t -> t == IEventBus.class ? container.getEventBus() : t == ModContainer.class ? container : t == Dist.class ? dist : null)
            .toArray();
        try {
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            // Rethrows the constructor's own exception as the cause, so the mod's failure is not
            // hidden behind the reflection wrapper.
            throw new IllegalStateException("constructing " + c.getName() + " failed", e.getCause());
        }
        System.out.println("constructed @Mod " + c.getName() + " for " + container.getModId());
    }

    /** Adds each static @SubscribeEvent method: mod-bus events on the mod's bus, the rest on the game bus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            // Skips methods that are not static or do not take exactly one parameter.
            if (sub == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            // IModBusEvent subtypes go to the mod's bus; every other event type goes to
            // NeoForge.EVENT_BUS.
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            // Needed so private handler methods can be invoked.
            m.setAccessible(true);
            Consumer<Event> call = e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    // An exception thrown by the handler arrives as InvocationTargetException and
                    // is rethrown here, tagged with the method's signature.
                    throw new IllegalStateException(m.toString(), ex);
                }
            };
            // Priority and receiveCanceled are taken from the method's annotation.
            bus.addListener(sub.priority(), sub.receiveCanceled(), (Class) type, call);
        }
    }

    /** The classes of a package and its subpackages, loaded without running their initializers. */
    private static List<Class<?>> scan(String pkg) throws IOException, URISyntaxException, ClassNotFoundException {
        // Resolves the package folder under the location ModHost's classes were loaded from, which
        // works only when that location is a directory.
        Path root = Path.of(ModHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path dir = root.resolve(pkg.replace('.', '/'));
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorting the paths fixes the scan order, so construction order within a mod does not
            // depend on the file system.
            for (Path p : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                // Maps root/fun/zalvelio/engines/A$B.class to fun.zalvelio.engines.A$B, so nested
                // classes are found as well.
                String name = root.relativize(p).toString().replace(root.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                out.add(Class.forName(name, false, ModHost.class.getClassLoader()));
            }
        }
        return out;
    }

    /** The mixin configs neoforge.mods.toml names, with each mixin class of this side loaded by name. */
    private void printMixins() {
        // The pattern captures the config value only when config is the first key after a
        // [[mixins]] header.
        try (var toml = ModHost.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            String text = new String(toml.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            var m = java.util.regex.Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(text);
            while (m.find()) {
                try (var in = ModHost.class.getResourceAsStream("/" + m.group(1))) {
                    var json = com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                    String pkg = json.get("package").getAsString();
                    // the config's plugin decides per mixin, as the mixin system asks it
                    var plugin = json.has("plugin") ? (org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin)
                        Class.forName(json.get("plugin").getAsString()).getConstructor().newInstance() : null;
                    // Common mixins are listed first, followed by those of the current side only.
                    List<String> names = new ArrayList<>();
                    for (String list : dist.isClient() ? List.of("mixins", "client") : List.of("mixins", "server"))
                        if (json.has(list)) json.getAsJsonArray(list).forEach(e -> names.add(e.getAsString()));
                    System.out.println("mixin config " + m.group(1) + ": " + names.size() + " mixins");
                    for (String n : names) {
                        // Loads each mixin without initializing it, so a missing class fails here
                        // as ClassNotFoundException.
                        Class.forName(pkg + "." + n, false, ModHost.class.getClassLoader());
                        // The plugin is asked with a null target class name; with no plugin
                        // configured, every mixin counts as applied.
                        boolean applies = plugin == null || plugin.shouldApplyMixin(null, pkg + "." + n);
                        System.out.println("  mixin " + pkg + "." + n + " loaded" + (applies ? "" : " (not applied: the plugin refuses it)"));
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            // Any I/O or reflection failure ends the report.
            throw new IllegalStateException(e);
        }
    }

    void print() {
        System.out.println("side: " + (dist.isClient() ? "client" : "server"));
        for (ModContainer c : containers.values()) {
            String ns = c.getModId();
            System.out.println("== mod " + ns);
            // For each registry, prints only ids whose namespace equals the mod id.
            for (ResourceLocation rid : BuiltInRegistries.REGISTRY.keySet()) {
                Registry<?> r = BuiltInRegistries.REGISTRY.get(rid);
                List<ResourceLocation> ids = r.keySet().stream().filter(id -> id.getNamespace().equals(ns)).toList();
                // sound events are many: their number is enough
                if (!ids.isEmpty()) System.out.println("registry " + rid + ": "
                    + (r.key() == net.minecraft.core.registries.Registries.SOUND_EVENT ? ids.size() + " entries" : ids));
            }
            for (ModConfig config : c.getConfigs()) {
                System.out.println("config " + config.getType() + " " + config.getFileName() + " (loaded " + config.getSpec().isLoaded() + "):");
                for (ModConfigSpec.ConfigValue<?> v : config.getSpec().values())
                    System.out.println("  " + String.join(".", v.getPath()) + " = " + v.get());
            }
        }
        // Reads back the events load recorded, so listener additions show once per mod that
        // received a copy.
        for (Event e : posted) {
            // Tabs that received no entries are not printed.
            if (e instanceof BuildCreativeModeTabContentsEvent t && !t.getEntries().isEmpty())
                System.out.println("creative tab " + t.getTabKey().location() + ": " + t.getEntries());
            if (e instanceof DataPackRegistryEvent.NewRegistry r)
                r.getRegistries().forEach(k -> System.out.println("data pack registry " + k.location()));
            if (e instanceof RegisterGameTestsEvent t)
                t.getHolders().forEach(h -> System.out.println("game tests: " + h.getName()));
            // Runs each pack source to list the packs it yields, giving the folder path for
            // directory-backed resources.
            if (e instanceof AddPackFindersEvent a)
                a.getSources().forEach(source -> source.loadPacks(p -> System.out.println("pack " + p.getId() + " ("
                    + a.getPackType() + ", " + p.location().source() + ", " + p.selectionConfig().defaultPosition()
                    + (p.selectionConfig().required() ? ", required" : "") + ") at "
                    + (p.resources() instanceof PathPackResources.PathResourcesSupplier f ? f.content() : p.resources()))));
            if (e instanceof EntityRenderersEvent.RegisterRenderers r)
                r.getBlockEntityRenderers().keySet().forEach(type ->
                    System.out.println("block entity renderer: " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
            if (e instanceof RegisterKeyMappingsEvent k)
                k.getMappings().forEach(m -> System.out.println("key mapping: " + m.getName() + " (" + m.getCategory() + ")"));
            if (e instanceof RegisterGuiLayersEvent g)
                g.getLayers().forEach(l -> System.out.println("GUI layer: " + l.id() + " " + l.place() + (l.other() != null ? " " + l.other() : "")));
            if (e instanceof RegisterParticleProvidersEvent p)
                p.getProviders().keySet().forEach(type -> System.out.println("particle provider: " + BuiltInRegistries.PARTICLE_TYPE.getKey(type)));
            if (e instanceof RegisterShadersEvent sh)
                sh.getShaders().keySet().forEach(shader -> System.out.println("shader: " + shader.getId()));
        }
        // Payload registrations are read from a global list, not from the recorded events.
        for (PayloadRegistrar.Registration r : PayloadRegistrar.ALL)
            System.out.println("payload " + r.type().id() + " " + r.direction() + " (protocol " + r.version()
                + (r.optional() ? ", optional" : "") + ")");
        // Only top-level command names are printed.
        commands.getDispatcher().getRoot().getChildren().forEach(c -> System.out.println("command /" + c.getName()));
        // Mixin configs are checked after everything else has been registered and printed.
        printMixins();
        // Only blocks with a registered stress capacity are printed.
        BuiltInRegistries.BLOCK.forEach(b -> {
            var capacity = BlockStressValues.CAPACITIES.get(b);
            if (capacity != null) System.out.println("create stress capacity " + b + ": " + capacity.getAsDouble() + " su");
        });
        BuiltInRegistries.ITEM.forEach(i -> {
            if (TooltipModifier.REGISTRY.get(i) != null) System.out.println("create tooltip modifier: " + i);
        });
        // Flywheel visualizers and partial models come from global tables filled during loading.
        SimpleBlockEntityVisualizer.applied().keySet().forEach(type ->
            System.out.println("flywheel visualizer: " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        PartialModel.all().forEach(p -> System.out.println("flywheel partial model: " + p.modelLocation()));
    }
}
