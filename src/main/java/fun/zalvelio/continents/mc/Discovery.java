package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.names.WorldNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * World data about what each player has uncovered: the first time a chunk is watched (sent to the
 * client) it joins the player's set. Per-player and per-team marker books live next to it.
 *
 * <p>Revealed chunks are stored as a cell-indexed bitset over the dimension's {@link MapGrid.Geometry}.
 * Marks stay as an explicit list.
 */
final class Discovery extends SavedData {
    private static final String NAME = "zalvelio_continents_discovery";
    /** How often (in ticks) a player is matched against the world's named places. */
    private static final int CHECK_INTERVAL = 20;
    /** Blocks past an island's rim that still count as being on it. */
    private static final double ISLAND_ENTER = 24;
    /** How deep on shore a continent name is announced (negative = inland). */
    private static final double CONTINENT_ENTER = -12;
    /** Minimum distance from any continent before a sea counts as reached. */
    private static final double SEA_MIN_COAST = 160;

    /** Per-player exploration record: the revealed chunks ({@link MapGrid} cell-indexed bitset), the
     *  places the player personally reached, and their own marker book. */
    static final class Explorer {
        final long[] chunks;
        final Set<Long> found = new HashSet<>();
        Book book = new Book();

        Explorer(int cells) {
            // Word count is the ceiling of cells² / 64. For example, 100 cells give 10000 bits,
            // which need 157 longs.
            this.chunks = new long[(cells * cells + 63) / 64];
        }
    }

    /** Marks plus their styles. {@code poured} remembers which personal marks a team book already
     *  absorbed, so erasing a mark from the team book does not bring it back from a member's own. */
    static final class Book {
        final List<Long> marks = new ArrayList<>();
        final Map<Long, MarkerStyle> styles = new HashMap<>();
        final Set<Long> poured = new HashSet<>();
    }

    /** Who a map is shown to: a single player, or their whole FTB team. */
    record Owner(UUID player, @Nullable UUID team, Set<UUID> members) {
        /** Owner for a live player — team-aware, solo when not in a team. */
        static Owner of(ServerPlayer p) {
            FtbTeams.Team t = FtbTeams.teamOf(p);
            return t == null ? solo(p.getUUID()) : new Owner(p.getUUID(), t.id(), t.members());
        }

        /** The owner for a player by id alone — solo. */
        static Owner solo(UUID id) {
            return new Owner(id, null, Set.of(id));
        }

        boolean inTeam() {
            return team != null;
        }
    }

    /** A marker name with control characters and formatting codes removed, cut to 64 characters. */
    private static String markerName(String name) {
        // Null becomes "". The § sign is removed along with control characters, but the code
        // letter after it stays.
        String clean = name == null ? "" : name.replaceAll("[\\p{Cntrl}§]", "").strip();
        return clean.length() <= 64 ? clean : clean.substring(0, 64);
    }

    /** A marker's appearance: an icon index (0–11), an opaque tint, and an optional name ("" = unnamed).
     *  Unstyled marks use {@link #PLAIN}. */
    record MarkerStyle(int icon, int color, String name) {}

    private static final MarkerStyle PLAIN = new MarkerStyle(0, 0xFFAE3F38, "");

    /** Geometry the per-player bitsets were sized against. */
    private MapGrid.Geometry grid;

    MarkerStyle style(Owner o, long mark) {
        return book(o).styles.getOrDefault(mark, PLAIN);
    }

    /** Sets a mark's style; returns false if there's no such mark or the icon is out of range. */
    boolean style(Owner o, long mark, int icon, int color, String name) {
        Book b = book(o);
        if (!b.marks.contains(mark) || icon < 0 || icon >= MapMarkerEditPayload.ICONS) return false;
        // The alpha byte is forced on, so any tint is stored opaque. For example, 0x123456 becomes
        // 0xFF123456.
        b.styles.put(mark, new MarkerStyle(icon, color | 0xFF000000, markerName(name)));
        setDirty();
        return true;
    }

    /** Parallel arrays of every mark with its style, for the sync payload. */
    MapMarkerStylesPayload styles(Owner o) {
        Book b = book(o);
        long[] marks = b.marks.stream().mapToLong(Long::longValue).toArray();
        int[] icons = new int[marks.length];
        int[] colors = new int[marks.length];
        List<String> names = new ArrayList<>(marks.length);
        for (int i = 0; i < marks.length; i++) {
            // The arrays are filled in the book's mark order, so index i describes marks[i].
            MarkerStyle st = b.styles.getOrDefault(marks[i], PLAIN);
            icons[i] = st.icon;
            colors[i] = st.color;
            names.add(st.name);
        }
        return new MapMarkerStylesPayload(marks, icons, colors, names);
    }

    /** A read-only view: the merged bitset plus the player's own places. */
    record Snapshot(long[] chunks, Set<Long> found) {}

    private final Map<UUID, Explorer> players = new HashMap<>();
    /** Team-shared marker books, created on first access for a team. */
    private final Map<UUID, Book> teams = new HashMap<>();
    /** The first player to uncover every place; null until someone has. */
    private @Nullable UUID pioneer;
    /** Cached pioneer name for chat and info output; "" while there is no pioneer. */
    private String pioneerName = "";

    private Discovery() {}

    /** The world's discovery record, or null when the continent generator isn't active. */
    static @Nullable Discovery get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        ContinentsAccess.Found found = ContinentsAccess.find(overworld);
        if (found == null) return null;
        // The record is either loaded through load or created empty, and then kept by the
        // overworld's data storage under NAME.
        Discovery d = overworld.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                Discovery::new, Discovery::load, null), NAME);
        d.fit(MapGrid.geometry(found.generator()));
        return d;
    }

    /** Adopts the current geometry; if the grid changed, revealed chunks are dropped while found
     *  places and marker books are kept. */
    private void fit(MapGrid.Geometry g) {
        // A freshly created record has a null grid, so the first call always adopts g. A later
        // call with the same geometry costs only this comparison.
        if (g.equals(grid)) return;
        grid = g;
        for (var e : players.entrySet()) {
            // Bitsets are sized and indexed against one geometry, so old bits cannot be reused
            // after the grid changes.
            Explorer fresh = new Explorer(g.cells());
            fresh.found.addAll(e.getValue().found);
            fresh.book = e.getValue().book;
            e.setValue(fresh);
        }
        setDirty();
    }

    private Explorer explorer(UUID id) {
        // Relies on grid being set. get() always calls fit before handing the record out.
        return players.computeIfAbsent(id, k -> new Explorer(grid.cells()));
    }

    MapGrid.Geometry grid() {
        return grid;
    }

    Snapshot snapshot(UUID id) {
        return snapshot(Owner.solo(id));
    }

    /** The team-merged view: every member's revealed chunks OR'ed; "found" stays personal. */
    Snapshot snapshot(Owner o) {
        // Every explorer's bitset has this same length, because fit rebuilds them all whenever the
        // grid changes.
        long[] chunks = new long[(grid.cells() * grid.cells() + 63) / 64];
        for (UUID member : o.members()) {
            Explorer m = players.get(member);
            if (m == null) continue;
            for (int i = 0; i < chunks.length; i++) chunks[i] |= m.chunks[i];
        }
        Explorer e = players.get(o.player());
        // This is a copy, so callers cannot change the player's found set through the snapshot.
        return new Snapshot(chunks, e == null ? Set.of() : Set.copyOf(e.found));
    }

    /** Resets a player's exploration to a clean slate; their marker book is kept when it has marks. */
    void reset(UUID id) {
        Explorer old = players.remove(id);
        // explorer(id) makes a fresh, empty bitset and found set. With no marks, the player has no
        // entry at all afterwards.
        if (old != null && !old.book.marks.isEmpty()) explorer(id).book = old.book;
        setDirty();
    }

    /** Drops a player's exploration outright, their book too. */
    void forget(UUID id) {
        players.remove(id);
        setDirty();
    }

    /** Drops a team's shared book. */
    void forgetTeam(UUID team) {
        teams.remove(team);
        setDirty();
    }

    /** Marks a chunk revealed for {@code id}; true when it was newly seen (the data is marked dirty
     *  only on change). */
    boolean see(UUID id, int chunkX, int chunkZ) {
        int i = grid.index(chunkX, chunkZ);
        // A negative index means the chunk lies outside the grid, and it is never recorded.
        if (i < 0) return false;
        Explorer e = explorer(id);
        // i & 63 picks the bit and i >> 6 the word. For example, cell 130 is bit 2 of word 2.
        long bit = 1L << (i & 63);
        if ((e.chunks[i >> 6] & bit) != 0) return false;
        e.chunks[i >> 6] |= bit;
        setDirty();
        return true;
    }

    /** The mark cap in force for one owner: a team gets the team cap when the own cap is positive,
     *  otherwise the own cap applies. */
    static int limit(Owner o) {
        int own = Config.MAP_MAX_MARKS.get();
        // When the own cap is zero or negative, a team gets that same value instead of the team
        // cap.
        return o.inTeam() && own > 0 ? Config.MAP_TEAM_MAX_MARKS.get() : own;
    }

    /** The owner's book. For a team, first pours every member's personal marks that the team book
     *  has not absorbed yet into it, up to the team cap. */
    private Book book(Owner o) {
        if (!o.inTeam()) return explorer(o.player()).book;
        Book team = teams.computeIfAbsent(o.team(), k -> new Book());
        int max = Config.MAP_TEAM_MAX_MARKS.get();
        for (UUID member : o.members()) {
            Explorer e = players.get(member);
            if (e == null) continue;
            for (long m : e.book.marks) {
                // poured.add is false for a mark this team book already took in, so each personal
                // mark is poured at most once. A mark erased from the team book therefore stays
                // erased. A mark skipped at the cap is not retried when room frees up.
                if (!team.poured.add(m)) continue;
                if (!team.marks.contains(m) && team.marks.size() < max) {
                    team.marks.add(m);
                    MarkerStyle st = e.book.styles.get(m);
                    if (st != null && !team.styles.containsKey(m)) team.styles.put(m, st);
                }
                setDirty(); // even a cap-skipped pour must be remembered as done
            }
        }
        return team;
    }

    long[] marks(Owner o) {
        return book(o).marks.stream().mapToLong(Long::longValue).toArray();
    }

    /** Adds a mark (packed x/z) or removes the nearest one within {@link #MARK_REACH} blocks;
     *  true if {@code o}'s book changed. */
    boolean mark(Owner o, boolean add, int x, int z, int max) {
        Book b = book(o);
        long packed = MapMarksPayload.pack(x, z);
        if (add) {
            int x0 = grid.minX(), z0 = grid.minZ(), side = grid.cells() * 16;
            // The accepted range is half-open, [min, min + cells*16) blocks. For example, minX
            // -1600 with 200 cells accepts x from -1600 to 1599.
            if (x < x0 || z < z0 || x >= x0 + side || z >= z0 + side
                    || b.marks.size() >= max || b.marks.contains(packed)) return false;
            b.marks.add(packed);
            setDirty();
            return true;
        }
        int best = -1;
        // Starting at MARK_REACH with <= means a mark exactly 4 blocks away is still removable. On
        // equal distance the later mark in the list wins.
        double bestD = MARK_REACH;
        for (int i = 0; i < b.marks.size(); i++) {
            long m = b.marks.get(i);
            double d = Math.hypot(MapMarksPayload.x(m) - x, MapMarksPayload.z(m) - z);
            if (d <= bestD) { bestD = d; best = i; }
        }
        if (best < 0) return false;
        // The style goes with the mark, so a mark re-added at the same spot starts as PLAIN.
        b.styles.remove(b.marks.get(best));
        // best is an int, so this is List.remove(int) by position. Boxing it to a Long would call
        // remove(Object) instead.
        b.marks.remove(best);
        setDirty();
        return true;
    }

    /** Removal radius in blocks around the requested point. */
    static final double MARK_REACH = 4;

    static void onChunkWatch(ChunkWatchEvent.Watch event) {
        if (event.getLevel().dimension() != Level.OVERWORLD) return;
        Discovery d = get(event.getLevel().getServer());
        if (d == null) return;
        ChunkPos pos = event.getPos();
        d.see(event.getPlayer().getUUID(), pos.x, pos.z);
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The check runs on one tick out of every CHECK_INTERVAL of the player's own tick count.
        if (player.tickCount % CHECK_INTERVAL != 7 || player.level().dimension() != Level.OVERWORLD) return;
        Discovery d = get(player.server);
        if (d == null) return;
        // get() returned non-null only because find succeeded on the overworld, and the player is
        // in the overworld, so found is present here.
        var found = ContinentsAccess.find(player.serverLevel());
        var names = ContinentsAccess.names(found);
        Explorer e = d.explorer(player.getUUID());
        for (Place p : placesAt(found.generator(), names, player.getX(), player.getZ())) {
            // A place already in the set gives no message and no dirty mark.
            if (!e.found.add(p.key)) continue;
            d.setDirty();
            Progress progress = progress(found.generator(), names, e.found);
            player.sendSystemMessage(Component.literal("Новое место на карте: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(p.name).withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" (" + p.label + ") · " + progress.line(p.kind))
                            .withStyle(ChatFormatting.GRAY)));
            // makePioneer does nothing once the title is held, so later completions never
            // broadcast again.
            if (progress.complete()) d.makePioneer(player);
        }
    }

    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Discovery d = get(player.server);
        var found = ContinentsAccess.find(player.server.overworld());
        Explorer e = d == null ? null : d.players.get(player.getUUID());
        // Covers a player whose saved found set already completes the world, for example after the
        // title was cleared. Totals are taken from the live world.
        if (found != null && e != null && d.pioneer == null
                && progress(found.generator(), ContinentsAccess.names(found), e.found).complete()) {
            d.makePioneer(player);
        }
    }

    /** Hands {@code player} the pioneer title and broadcasts it to everyone; no-op once the title is
     *  held. Fake players are excluded. */
    void makePioneer(ServerPlayer player) {
        if (player instanceof FakePlayer) return;
        // The pioneer field is set by the claim before the grant below reads it.
        if (!claimPioneer(player.getUUID(), player.getGameProfile().getName())) return;
        // LuckPerms is optional.
        if (ModList.get().isLoaded("luckperms")) LuckPermsRanks.givePioneer(pioneer);
        player.server.getPlayerList().broadcastSystemMessage(Component.literal("✦ Игрок ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(pioneerName).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" первым открыл все острова, материки, моря и океаны и получает титул ")
                        .withStyle(ChatFormatting.GOLD))
                .append(Component.literal("Мироходец").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" ✦").withStyle(ChatFormatting.GOLD)), false);
        for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 1.0f, 1.0f);
        }
    }

    /** Records the pioneer if nobody has the title yet. Returns false when already held. */
    boolean claimPioneer(UUID id, String name) {
        if (pioneer != null) return false;
        pioneer = id;
        pioneerName = name;
        setDirty();
        return true;
    }

    /** The pioneer's last known name, or null until somebody has the title. */
    @Nullable String pioneerName() {
        return pioneer == null ? null : pioneerName;
    }

    /** Strips the title and revokes the LuckPerms grant when LuckPerms is loaded. No-op without a pioneer. */
    boolean clearPioneer() {
        if (pioneer == null) return false;
        if (ModList.get().isLoaded("luckperms")) LuckPermsRanks.takePioneer(pioneer);
        pioneer = null;
        pioneerName = "";
        setDirty();
        return true;
    }

    /** The personal-discovery categories. */
    enum Kind { ISLAND, CONTINENT, SEA }

    /** One named thing a player can reach: island groups, continents and seas each keyed in their
     *  own namespace within one set. */
    private record Place(long key, Kind kind, String name, String label) {}

    /** Everything a person standing at (x,z) has reached: the island group they are on, an imported
     *  island, the continent they are inland on, and — far enough from any coast — the sea there. */
    private static List<Place> placesAt(ContinentGenerator gen, WorldNames names, double x, double z) {
        List<Place> out = new ArrayList<>(2);
        for (WorldNames.Group group : names.groups()) {
            // The whole group's circle is tested first, so its islands are only checked when the
            // player is near the group.
            if (Math.hypot(group.x() - x, group.z() - z) > group.radius() + ISLAND_ENTER) continue;
            for (ContinentGenerator.Island is : group.islands()) {
                if (Math.hypot(is.x() - x, is.z() - z) < is.radius() + ISLAND_ENTER) {
                    out.add(new Place(group.key(), Kind.ISLAND, group.name(), group.label()));
                    // One entry per group, even when the player stands within reach of several of
                    // its islands.
                    break;
                }
            }
        }
        // Imported islands share one place key.
        String[] imported = ImportedIsland.placeAt(x, z);
        // Every imported island maps to the same found entry, so reaching any one of them records
        // that single key.
        if (imported != null)
            out.add(new Place(9222527611924643840L, Kind.ISLAND, imported[0], imported[1]));
        ContinentGenerator.Sample s = gen.sample(x, z);
        // Distance is negative inland, so the player must be more than 12 blocks inside the shore.
        if (s.continentId() >= 0 && s.continentDistance() < CONTINENT_ENTER) {
            var continents = gen.continents();
            if (names.continent(s.continentId()) != null)
                out.add(new Place(WorldNames.continentKey(s.continentId()), Kind.CONTINENT,
                        names.continent(s.continentId()), WorldNames.continentLabel(continents.get(s.continentId()))));
        }
        // A sea counts only at least SEA_MIN_COAST away from the nearest continent.
        if (s.continentDistance() >= SEA_MIN_COAST) {
            WorldNames.Sea sea = names.seaAt(x, z);
            if (sea != null)
                out.add(new Place(WorldNames.seaKey(sea.id()), Kind.SEA, sea.name(), sea.label()));
        }
        return out;
    }

    /** Discovery tally: count/total per kind. */
    record Progress(int islands, int islandsTotal, int continents, int continentsTotal,
                    int seas, int seasTotal) {
        /** Counts with each total, or -1 for a total while that kind is incomplete. */
        int[] toArray() {
            // A total shows as -1 until that kind is complete. For example, 3 of 5 islands gives
            // [3, -1, …].
            return new int[] {islands, islands == islandsTotal ? islandsTotal : -1,
                    continents, continents == continentsTotal ? continentsTotal : -1,
                    seas, seas == seasTotal ? seasTotal : -1};
        }

        /** Every category fully explored, in a world that has at least one place. */
        boolean complete() {
            return islands == islandsTotal && continents == continentsTotal
                    && seas == seasTotal && islandsTotal + continentsTotal + seasTotal > 0;
        }

        /** One status line for the kind just found; the total stays hidden ("??") until reached. */
        String line(Kind kind) {
            return switch (kind) {
                case ISLAND -> "островов " + islands + "/" + (islands == islandsTotal ? islandsTotal : "??");
                case CONTINENT -> "материков " + continents + "/" + (continents == continentsTotal ? continentsTotal : "??");
                case SEA -> "морей и океанов " + seas + "/" + (seas == seasTotal ? seasTotal : "??");
            };
        }
    }

    /** How much of each category {@code found} covers — totals come from the live world. */
    static Progress progress(ContinentGenerator gen, WorldNames names, Set<Long> found) {
        int islands = 0;
        // Only keys of current places count, so stale keys left in found are ignored.
        for (var g : names.groups()) islands += found.contains(g.key()) ? 1 : 0;
        int continents = 0;
        for (var c : gen.continents()) continents += found.contains(WorldNames.continentKey(c.id())) ? 1 : 0;
        int seas = 0;
        for (var s : names.seas()) seas += found.contains(WorldNames.seaKey(s.id())) ? 1 : 0;
        return new Progress(islands, names.groups().size(), continents, gen.continents().size(),
                seas, names.seas().size());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Without a grid no "grid" tag is written, and load then skips all player data.
        if (grid != null) tag.putIntArray("grid", new int[] {grid.minX(), grid.minZ(), grid.cells()});
        CompoundTag all = new CompoundTag();
        for (var e : players.entrySet()) {
            CompoundTag p = new CompoundTag();
            // Nonzero words only, as (index, word) pairs, so sparse coverage doesn't write runs of zeroes.
            long[] words = e.getValue().chunks;
            int n = 0;
            for (long w : words) if (w != 0) n++;
            int[] index = new int[n];
            long[] values = new long[n];
            // k advances only on nonzero words. For example, words [0, 5, 0, 9] save as index [1,
            // 3] and values [5, 9].
            for (int i = 0, k = 0; i < words.length; i++) {
                if (words[i] != 0) { index[k] = i; values[k++] = words[i]; }
            }
            p.put("index", new IntArrayTag(index));
            p.put("words", new LongArrayTag(values));
            p.put("found", new LongArrayTag(e.getValue().found.stream().mapToLong(Long::longValue).toArray()));
            saveBook(p, e.getValue().book);
            all.put(e.getKey().toString(), p);
        }
        tag.put("players", all);
        CompoundTag teamTag = new CompoundTag();
        for (var t : teams.entrySet()) {
            CompoundTag b = new CompoundTag();
            saveBook(b, t.getValue());
            // Only team books keep poured; personal books never fill it.
            b.put("poured", new LongArrayTag(t.getValue().poured.stream().mapToLong(Long::longValue).toArray()));
            teamTag.put(t.getKey().toString(), b);
        }
        tag.put("teams", teamTag);
        if (pioneer != null) {
            tag.putUUID("pioneer", pioneer);
            tag.putString("pioneerName", pioneerName);
        }
        return tag;
    }

    private static void saveBook(CompoundTag p, Book book) {
        p.put("marks", new LongArrayTag(book.marks.stream().mapToLong(Long::longValue).toArray()));
        // Icon and tint pack into one long (icon<<32 | tint), only for styled marks; names go in a
        // parallel compound.
        CompoundTag styles = new CompoundTag();
        // The mask stops sign extension. Colors always carry the alpha byte, so they are negative
        // ints, and an unmasked color would overwrite the icon bits. For example, icon 3 with tint
        // 0xFFAE3F38 packs to 0x00000003FFAE3F38.
        book.styles.forEach((mark, st) -> styles.putLong(Long.toString(mark),
                ((long) st.icon << 32) | (st.color & 0xFFFFFFFFL)));
        p.put("markerStyles", styles);
        CompoundTag names = new CompoundTag();
        book.styles.forEach((mark, st) -> names.putString(Long.toString(mark), st.name));
        p.put("markerNames", names);
    }

    private static void loadBook(CompoundTag p, Book book) {
        for (long m : p.getLongArray("marks")) book.marks.add(m);
        CompoundTag styles = p.getCompound("markerStyles");
        for (String m : styles.getAllKeys()) {
            try {
                long mark = Long.parseLong(m);
                long packed = styles.getLong(m);
                // Unsigned shift takes the high half back as the icon. The cast below keeps the
                // low 32 bits as the tint.
                int icon = (int) (packed >>> 32);
                // Styles for marks missing from the list are dropped, as are icons outside 0–11,
                // so a loaded book holds the same invariants as style().
                if (book.marks.contains(mark) && icon >= 0 && icon < MapMarkerEditPayload.ICONS)
                    book.styles.put(mark, new MarkerStyle(icon, (int) packed | 0xFF000000,
                            markerName(p.getCompound("markerNames").getString(m))));
            } catch (NumberFormatException ignored) {}
        }
    }

    static Discovery load(CompoundTag tag, HolderLookup.Provider registries) {
        Discovery d = new Discovery();
        if (tag.hasUUID("pioneer")) {
            d.pioneer = tag.getUUID("pioneer");
            d.pioneerName = tag.getString("pioneerName");
        }
        int[] g = tag.getIntArray("grid");
        if (g.length != 3) return d; // no grid saved: player data is not loaded
        d.grid = new MapGrid.Geometry(g[0], g[1], g[2]);
        CompoundTag all = tag.getCompound("players");
        for (String key : all.getAllKeys()) {
            CompoundTag p = all.getCompound(key);
            Explorer e = new Explorer(d.grid.cells());
            int[] index = p.getIntArray("index");
            long[] values = p.getLongArray("words");
            // Extra entries in either array are ignored, and indices outside a bitset of the saved
            // size are dropped.
            for (int k = 0; k < Math.min(index.length, values.length); k++)
                if (index[k] >= 0 && index[k] < e.chunks.length) e.chunks[index[k]] = values[k];
            for (long f : p.getLongArray("found")) e.found.add(f);
            loadBook(p, e.book);
            try {
                // A key that is not a valid UUID makes fromString throw, and that player entry is
                // skipped.
                d.players.put(UUID.fromString(key), e);
            } catch (IllegalArgumentException ignored) {}
        }
        CompoundTag teamTag = tag.getCompound("teams");
        for (String key : teamTag.getAllKeys()) {
            CompoundTag b = teamTag.getCompound(key);
            Book book = new Book();
            loadBook(b, book);
            for (long m : b.getLongArray("poured")) book.poured.add(m);
            try {
                // Team keys that are not valid UUIDs are skipped in the same way.
                d.teams.put(UUID.fromString(key), book);
            } catch (IllegalArgumentException ignored) {}
        }
        return d;
    }
}
