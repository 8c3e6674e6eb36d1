/*
 * Declares the mod's client-side NeoForge config: Particle Rain weather tuning, the world-map
 * atlas look, its interface palette, the minimap and in-world markers. One static initializer
 * walks a single ModConfigSpec.Builder through nested sections, assigns every public static value
 * handle, and builds SPEC only at the end. The palette table ATLAS_COLOR_KEYS drives both the
 * entries under map.atlas.colors and the ATLAS_COLORS lookup map. atlasColor reads that map and
 * uses parseAtlasColor to turn the stored hex text into an ARGB int.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.map.AtlasPainter;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {

    /**
     * Assigned last in the static block, after every pushed section has been popped, so it holds
     * every value defined above.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue PARTICLE_RAIN;
    public static final ModConfigSpec.DoubleValue PARTICLE_RAIN_DENSITY;
    public static final ModConfigSpec.DoubleValue PARTICLE_RAIN_SNOW_SIZE;
    public static final ModConfigSpec.DoubleValue PARTICLE_RAIN_WIND;

    public static final ModConfigSpec.EnumValue<AtlasPainter.Style> ATLAS_STYLE;
    public static final ModConfigSpec.BooleanValue ATLAS_BLOCKY;
    public static final ModConfigSpec.BooleanValue ATLAS_NAMES;
    public static final ModConfigSpec.BooleanValue ATLAS_MARKS;
    public static final ModConfigSpec.BooleanValue ATLAS_DRAWINGS;
    public static final ModConfigSpec.BooleanValue ATLAS_GRID;
    public static final ModConfigSpec.DoubleValue ATLAS_BRIGHTNESS;
    public static final ModConfigSpec.DoubleValue ATLAS_CONTRAST;
    public static final ModConfigSpec.DoubleValue ATLAS_RELIEF;

    /**
     * Stored by name through defineEnum under map.atlas.portrait_backdrop, with GRADIENT as the
     * default.
     */
    public enum PortraitBackdrop { GRADIENT, SOLID, GRID }

    public static final ModConfigSpec.IntValue ATLAS_UI_SCALE;
    public static final ModConfigSpec.EnumValue<PortraitBackdrop> ATLAS_PORTRAIT_BACKDROP;
    public static final ModConfigSpec.DoubleValue ATLAS_PORTRAIT_YAW;
    public static final ModConfigSpec.DoubleValue ATLAS_PORTRAIT_PITCH;

    /** Background of a left/right atlas panel. */
    public enum PanelBackground { COLOR, COAST, MOUNTAINS, CUSTOM }

    /**
     * Defaults differ per side: COAST on the left, MOUNTAINS on the right; the shared comment is
     * attached only to the left entry.
     */
    public static final ModConfigSpec.EnumValue<PanelBackground> ATLAS_PANEL_LEFT;
    public static final ModConfigSpec.EnumValue<PanelBackground> ATLAS_PANEL_RIGHT;
    /** Custom backgrounds (PanelBackground.CUSTOM): an absolute path or a file name in the zalvelio-map-backgrounds folder. */
    public static final ModConfigSpec.ConfigValue<String> ATLAS_PANEL_LEFT_FILE;
    public static final ModConfigSpec.ConfigValue<String> ATLAS_PANEL_RIGHT_FILE;
    /**
     * Both opacities are clamped to 0..1 by defineInRange and default to 0.9.
     */
    public static final ModConfigSpec.DoubleValue ATLAS_PANEL_LEFT_OPACITY;
    public static final ModConfigSpec.DoubleValue ATLAS_PANEL_RIGHT_OPACITY;

    /** Editable atlas interface palette, #RRGGBB / #AARRGGBB. */
    public static final String[][] ATLAS_COLOR_KEYS = {
            {"accent", "Акцент (латунь)", "#FFE0AE5A"},
            {"text", "Текст", "#FFEDE3CF"},
            {"text_dim", "Текст второстепенный", "#FFA0947F"},
            {"panel", "Боковые панели", "#E0121619"},
            {"border", "Рамки и линии", "#FF5A4A33"},
            {"button", "Кнопки", "#FF20272B"},
            {"button_hover", "Кнопки под курсором", "#FF2D363B"},
            {"selected", "Выбранное", "#FF5A4224"},
            {"field_background", "Поля и дорожки", "#FF0D1114"},
            {"dialog", "Окна", "#F7161B1F"},
            {"modal_overlay", "Затемнение под окном", "#99050709"},
            {"portrait_top", "Фон персонажа: верх", "#FF41606A"},
            {"portrait_bottom", "Фон персонажа: низ", "#FF182429"},
    };
    /**
     * Filled in the static initializer with one entry per row of ATLAS_COLOR_KEYS, keyed by the
     * row's first column; LinkedHashMap keeps the table's order when iterated.
     */
    public static final Map<String, ModConfigSpec.ConfigValue<String>> ATLAS_COLORS = new LinkedHashMap<>();

    /**
     * Resolves a palette key to an ARGB int by reading the stored string; if the read or the parse
     * throws any RuntimeException, it parses the key's default instead.
     */
    public static int atlasColor(String key) {
        ModConfigSpec.ConfigValue<String> value = ATLAS_COLORS.get(key);
        if (value == null) {
            // An unknown key yields opaque magenta rather than an exception, so a missing entry is
            // drawn in a conspicuous colour.
            return 0xFFFF00FF;
        }
        try {
            return parseAtlasColor(value.get());
        } catch (RuntimeException e) {
            // The default is the row's third column, which fits the define validator's pattern, so
            // this second parse does not throw for the shipped table.
            return parseAtlasColor(value.getDefault());
        }
    }

    /**
     * Accepts the hex with or without a leading '#'. It parses as a long so that 8-digit values
     * above 0x7FFFFFFF fit before the narrowing cast. Non-hex or empty text throws
     * NumberFormatException.
     */
    public static int parseAtlasColor(String hex) {
        String v = hex.startsWith("#") ? hex.substring(1) : hex;
        long c = Long.parseLong(v, 16);
        // Six digits get full alpha ORed in: "E0AE5A" gives 0xFFE0AE5A. Any other length is
        // returned as parsed: "99050709" becomes the int 0x99050709, which is negative.
        return (int) (v.length() == 6 ? c | 0xFF000000L : c);
    }

    public enum Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    public static final ModConfigSpec.BooleanValue MINIMAP_ENABLED;
    public static final ModConfigSpec.EnumValue<Corner> MINIMAP_CORNER;
    public static final ModConfigSpec.IntValue MINIMAP_SIZE;
    public static final ModConfigSpec.DoubleValue MINIMAP_SCALE;
    public static final ModConfigSpec.BooleanValue MINIMAP_COORDINATES;

    public static final ModConfigSpec.BooleanValue WORLD_MARKERS;

    static {
        // Each comment(...) call attaches to the next push or define, and each push must be
        // matched by a pop before SPEC is built.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Opens the particle_rain section; the four values below get keys particle_rain.*.
        b.comment("Particle Rain (если установлен). Наша погода - метель у зимнего материка, песчаные бури пустынного материка,",
                        "дождь штормового предела - тогда рисуется его частицами (снег, пыль и песок, дождь) той же силы, что и наша,",
                        "с его звуками снега и песчаной бури; наш туман и порывы ветра остаются. Без Particle Rain - наши слои.")
                .push("particle_rain");
        PARTICLE_RAIN = b.comment("Рисовать нашу погоду частицами Particle Rain, если он установлен. false - всегда наши слои.")
                .define("enabled", true);
        PARTICLE_RAIN_DENSITY = b.comment("Во сколько раз гуще частицы Particle Rain в нашей погоде (и во сколько раз больше их предел).")
                .defineInRange("density_multiplier", 4.0, 0.1, 10.0);
        PARTICLE_RAIN_SNOW_SIZE = b.comment("Во сколько раз крупнее его снежинки в нашей метели (свои у него - мелкие искорки).")
                .defineInRange("snow_size_multiplier", 2.5, 0.1, 10.0);
        PARTICLE_RAIN_WIND = b.comment("Ветер Particle Rain в нашей погоде: во сколько раз сильнее его собственного (дует туда же,",
                        "куда наши порывы). Много больше 2 не стоит: частицы улетают раньше, чем их успеваешь увидеть.")
                .defineInRange("wind_multiplier", 1.0, 0.0, 5.0);
        // Returns to the root so that map is a top-level section, not nested under particle_rain.
        b.pop();

        // Two nested pushes: the atlas keys below live at map.atlas.*, and two pops are needed
        // later.
        b.comment("Карта мира (клавиша J).").push("map");
        b.comment("Атлас, карта мира. Почти всё меняется на самой карте; здесь то же самое, что она запоминает.").push("atlas");
        ATLAS_STYLE = b.comment("Стиль карты: RELIEF - рельеф, PARCHMENT - пергамент, ENGRAVING - гравюра, ATLAS - атлас.")
                .defineEnum("style", AtlasPainter.Style.RELIEF);
        ATLAS_BLOCKY = b.comment("Кубическая карта (квадратные клетки, вблизи - блоки, тени как у игровой карты). Не для пергамента.")
                .define("blocky", true);
        // These toggles are defined without a comment call, so they carry no explanatory text.
        ATLAS_NAMES = b.define("show_names", true);
        ATLAS_MARKS = b.define("show_marks", true);
        ATLAS_DRAWINGS = b.define("show_drawings", true);
        ATLAS_GRID = b.comment("Сетка координат поверх карты.").define("show_grid", false);
        ATLAS_BRIGHTNESS = b.defineInRange("brightness", 1.0, 0.5, 1.5);
        ATLAS_CONTRAST = b.defineInRange("contrast", 1.0, 0.5, 1.5);
        ATLAS_RELIEF = b.comment("Сила теней рельефа.").defineInRange("relief", 1.0, 0.0, 2.0);

        // Range 0..6; the config text gives 0 as automatic sizing from the GUI scale.
        ATLAS_UI_SCALE = b.comment("Размер интерфейса атласа в пикселях на точку: 0 - сам (масштаб GUI, выше 2 - на ступень меньше).")
                .defineInRange("ui_scale", 0, 0, 6);
        ATLAS_PORTRAIT_BACKDROP = b.comment("Фон за персонажем: GRADIENT, SOLID, GRID.")
                .defineEnum("portrait_backdrop", PortraitBackdrop.GRADIENT);
        ATLAS_PORTRAIT_YAW = b.comment("Поворот персонажа, градусы.").defineInRange("portrait_yaw", 25.0, -180.0, 180.0);
        ATLAS_PORTRAIT_PITCH = b.comment("Наклон персонажа, градусы.").defineInRange("portrait_pitch", 0.0, -25.0, 25.0);

        ATLAS_PANEL_LEFT = b.comment("Фон левой и правой панели: COLOR - цвет, COAST - берег, MOUNTAINS - горы, CUSTOM - свой PNG.")
                .defineEnum("panel_left", PanelBackground.COAST);
        // The right panel and its file and opacity entries reuse the left entries' comments by
        // omission.
        ATLAS_PANEL_RIGHT = b.defineEnum("panel_right", PanelBackground.MOUNTAINS);
        ATLAS_PANEL_LEFT_FILE = b.comment("Свой PNG: полный путь или имя в папке zalvelio-map-backgrounds в папке игры.")
                .define("panel_left_file", "");
        ATLAS_PANEL_RIGHT_FILE = b.define("panel_right_file", "");
        ATLAS_PANEL_LEFT_OPACITY = b.comment("Насколько видна картинка панели (0..1).")
                .defineInRange("panel_left_opacity", 0.9, 0.0, 1.0);
        ATLAS_PANEL_RIGHT_OPACITY = b.defineInRange("panel_right_opacity", 0.9, 0.0, 1.0);

        // Opens colors inside map.atlas, so palette keys resolve to map.atlas.colors.<key>.
        b.comment("Цвета интерфейса атласа: #RRGGBB или #AARRGGBB (первые две цифры - непрозрачность).").push("colors");
        for (String[] c : ATLAS_COLOR_KEYS) {
            // Key is the row's first column and the default is its third; the display label in the
            // second column is not used here. The validator accepts only a String of '#' followed
            // by exactly 6 or 8 hex digits.
            ATLAS_COLORS.put(c[0], b.define(c[0], c[2],
                    v -> v instanceof String s && s.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")));
        }
        b.pop();

        // Pops atlas and then map, returning to the root before the minimap section opens.
        b.pop();
        b.pop();

        b.comment("Мини-карта в углу экрана: тот же атлас, что на полной карте (стиль и вид - из [map.atlas]), север вверху,",
                        "твои метки и союзники. Клавиши (Управление -> Taken Realm): Y - показать/скрыть, = и - - масштаб.")
                .push("minimap");
        // Off by default; the config text says key Y toggles it and saves the change.
        MINIMAP_ENABLED = b.comment("Показывать мини-карту (клавиша Y меняет и сохраняет).").define("enabled", false);
        MINIMAP_CORNER = b.comment("Угол экрана: TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT. В правом верхнем значки",
                        "эффектов сдвигаются под карту.")
                .defineEnum("corner", Corner.TOP_RIGHT);
        // Size is in GUI points, 40..256, default 90.
        MINIMAP_SIZE = b.comment("Сторона карты в точках интерфейса (как у ванильного GUI).").defineInRange("size", 90, 40, 256);
        // Blocks per GUI point, 0.5..16; the config text says halving and doubling by key steps
        // through 0.5, 1, 2 … 16.
        MINIMAP_SCALE = b.comment("Масштаб: блоков на точку интерфейса (клавиши = и - делят и умножают на 2).")
                .defineInRange("scale", 2.0, 0.5, 16.0);
        MINIMAP_COORDINATES = b.comment("Координаты под картой.").define("coordinates", true);
        b.pop();

        b.comment("Метки в мире: значок, название и расстояние над теми метками карты, у которых в окне метки",
                        "отмечено \"Показывать в мире\". Клавиша P скрывает и показывает их все разом.")
                .push("world_markers");
        // On by default; the config text says only markers flagged for in-world display are drawn.
        WORLD_MARKERS = b.comment("Показывать отмеченные метки в мире.").define("enabled", true);
        b.pop();

        // Built after the final pop, with the builder back at the root.
        SPEC = b.build();
    }

    /**
     * No instances are needed, since every member is static and is set once when the class
     * initializes.
     */
    private ClientConfig() {
    }
}
