/*
 * Holds a fixed table of default display texts for the heart trial, keyed by translation key, and
 * decides whether a proposed replacement text may take the place of one of them. valid accepts a
 * replacement only when its key exists in DEFAULTS, it is at most 1024 chars long, it has no
 * control character other than newline, and its %s placeholders carry the same argument indices as
 * the default's. The private helper arguments turns both texts into sorted index lists, so
 * placeholder order and the choice between implicit and explicit indexing do not matter. DEFAULTS
 * is filled once in the static initializer and cannot be changed afterwards, so every check
 * compares against the same reference texts.
 */
package fun.zalvelio.cores.heart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Default texts and validation of replacement texts: known key, length, control characters and placeholder layout. */
public final class HeartTextCatalog {
    /**
     * Read-only view over a TreeMap, so iteration runs in String order of the keys whatever order
     * the put calls use. Its key set is the whitelist that valid checks first. Each default's
     * placeholder layout is the pattern a replacement has to reproduce. Adding an entry here
     * therefore also makes that key replaceable, and adding a %s to an existing default changes
     * which replacements pass.
     */
    public static final Map<String, String> DEFAULTS;
    static {
        // The mutable map stays local to this block and is wrapped only at the end, so no
        // reference to it escapes. If a key were put twice, the later text would silently replace
        // the earlier one, because Map.put overwrites.
        Map<String, String> values = new TreeMap<>();
        // Advancement title and description texts contain no percent sign, so arguments returns an
        // empty list for them. A replacement passes only if it also yields an empty list. Plain
        // text passes, and so does text with an escaped %%, since that match is skipped. A
        // replacement with any %s, %d, uppercase %S or a lone % at the very end yields a non-empty
        // list or null and is rejected.
        values.put("advancements.trcores.heart_trial.description",
                "\u041f\u0440\u043e\u0439\u0434\u0438\u0442\u0435 \u0432\u0441\u0435 \u0441\u0435\u043c\u044c \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b\u043e\u0432 \u0438\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u044f \u041d\u0435\u043a\u0441\u0443\u0441\u0430");
        values.put("advancements.trcores.heart_trial.title",
                "\u041f\u0440\u0438\u0437\u043d\u0430\u043d\u0438\u0435 \u041d\u0435\u043a\u0441\u0443\u0441\u0430");
        values.put("advancements.trcores.heart_trial_hard.description",
                "\u041f\u0440\u043e\u0439\u0434\u0438\u0442\u0435 \u0438\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u0435 \u041d\u0435\u043a\u0441\u0443\u0441\u0430 \u043d\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u044c\u043d\u043e\u0439 \u0441\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u0438");
        values.put("advancements.trcores.heart_trial_hard.title",
                "\u0412\u043e\u043b\u044f \u041d\u0435\u043a\u0441\u0443\u0441\u0430");
        values.put("block.trcores.core_heart", "\u041d\u0435\u043a\u0441\u0443\u0441");
        values.put("block.trcores.heart_cover",
                "\u0423\u043a\u0440\u044b\u0442\u0438\u0435 \u041d\u0435\u043a\u0441\u0443\u0441\u0430");
        // The start and stop command replies carry no argument, so any replacement for them must
        // also be free of %s conversions.
        values.put("commands.trcores.heart.start",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u043f\u0440\u043e\u0431\u0443\u0436\u0434\u0435\u043d\u043e \u043a\u043e\u043c\u0430\u043d\u0434\u043e\u0439.");
        // Two implicit %s give arguments the indices 0 and 1, so expected is [0, 1]. A replacement
        // "%2$s then %1$s" yields [1, 0], which sorts to [0, 1] and passes. "%s" alone yields [0]
        // and fails. "%s %s %s" yields [0, 1, 2] and fails, because the lists must match exactly.
        values.put("commands.trcores.heart.start_seed",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u043f\u0440\u043e\u0431\u0443\u0436\u0434\u0435\u043d\u043e, \u0441\u0438\u0434 %s: %s");
        // No placeholder, so the empty-list rule applies, as it does to the next command reply as
        // well.
        values.put("commands.trcores.heart.stop",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e.");
        values.put("commands.trcores.heart.next",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u043f\u0435\u0440\u0435\u0445\u043e\u0434\u0438\u0442 \u043a \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c\u0443 \u044d\u0442\u0430\u043f\u0443.");
        // This is the only default shown with an explicit index. "%1$s" parses to 1 - 1 = 0, so
        // expected is [0]. A replacement using plain "%s" also yields [0] and is accepted. "%2$s"
        // yields [1] and "%0$s" yields [-1], and both are rejected.
        values.put("death.attack.trcores.heart",
                "%1$s \u043d\u0435 \u0432\u044b\u0434\u0435\u0440\u0436\u0430\u043b \u0438\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u044f \u041d\u0435\u043a\u0441\u0443\u0441\u0430");
        // The gui.* dialogue texts contain no percent sign, so each replacement must avoid %s. A
        // replacement such as "100%%" still passes, because the doubled percent is matched and
        // skipped.
        values.put("gui.trcores.heart.danger",
                "\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438:");
        values.put("gui.trcores.heart.danger_level", "\u0412\u044b\u0441\u043e\u043a\u0438\u0439");
        values.put("gui.trcores.heart.difficulty_hard", "\u041f\u0440\u0435\u0434\u0435\u043b\u044c\u043d\u044b\u0439");
        // The two selected-difficulty labels (hard here, normal a few entries down) also contain
        // no placeholder. Text before or after a missing placeholder has no effect on validity;
        // only length, control characters and the index list are checked.
        values.put("gui.trcores.heart.hard_selected",
                "II \u00b7 \u041f\u0440\u0435\u0434\u0435\u043b\u044c\u043d\u044b\u0439");
        values.put("gui.trcores.heart.line1",
                "\u2026\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d\u043e \u043d\u0430\u043c\u0435\u0440\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0431\u0443\u0434\u0438\u0442\u044c \u041d\u0435\u043a\u0441\u0443\u0441.");
        values.put("gui.trcores.heart.line3",
                "\u0412\u044b \u0433\u043e\u0442\u043e\u0432\u044b \u043a \u043f\u043e\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438\u044f\u043c \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u0438?");
        values.put("gui.trcores.heart.name", "\u041d\u0435\u043a\u0441\u0443\u0441");
        values.put("gui.trcores.heart.no", "\u041d\u0435\u0442");
        values.put("gui.trcores.heart.normal_selected", "I \u00b7 \u0412\u044b\u0441\u043e\u043a\u0438\u0439");
        values.put("gui.trcores.heart.yes", "\u0414\u0430");
        // Message texts that have no %s (busy, declined, dome, dome_closed, no_one) require
        // replacements with none, while the ones further on that do have placeholders require the
        // same count.
        values.put("message.trcores.heart_busy",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0443\u0436\u0435 \u043f\u0440\u043e\u0431\u0443\u0436\u0434\u0435\u043d\u043e.");
        values.put("message.trcores.heart_declined",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0437\u0430\u0442\u0438\u0445\u0430\u0435\u0442.");
        values.put("message.trcores.heart_dome",
                "\u041a\u0443\u043f\u043e\u043b \u043d\u0435 \u0432\u044b\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432.");
        values.put("message.trcores.heart_dome_closed",
                "\u041a\u0443\u043f\u043e\u043b \u041d\u0435\u043a\u0441\u0443\u0441\u0430 \u0437\u0430\u043a\u0440\u044b\u0442: \u0438\u0434\u0451\u0442 \u0438\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u0435.");
        values.put("message.trcores.heart_no_one",
                "\u0412 \u043a\u0443\u043f\u043e\u043b\u0435 \u043d\u0435\u0442 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432: \u0438\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e.");
        // One implicit %s gives expected [0]. The placeholder may sit anywhere in a replacement,
        // because only the sorted index list is compared. "%s leaves" and "gone: %1$s" both yield
        // [0] and pass.
        values.put("message.trcores.heart_out",
                "%s \u0432\u044b\u0431\u044b\u0432\u0430\u0435\u0442 \u0438\u0437 \u0438\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u044f.");
        // Two implicit %s separated by a colon give expected [0, 1]. "%1$s:%2$s" passes. So does
        // "%2$s:%1$s", since sorting hides the swap. "%1$s:%1$s" yields [0, 0] and fails, because
        // duplicates are kept and compared.
        values.put("message.trcores.heart_resting",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f: %s:%s.");
        // Subtitle texts contain no percent sign, so their replacements must contain no %s
        // conversion either. The same holds for every other subtitles.* entry in the table.
        values.put("subtitles.trcores.epic.heart_scene",
                "\u042f\u0434\u0440\u0430 \u0437\u0430\u0440\u044f\u0436\u0430\u044e\u0442 \u041d\u0435\u043a\u0441\u0443\u0441");
        values.put("subtitles.trcores.epic.heart_scene_hard",
                "\u041f\u0440\u043e\u0431\u0443\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u041d\u0435\u043a\u0441\u0443\u0441\u0430");
        values.put("subtitles.trcores.heart.alarm",
                "\u0422\u0440\u0435\u0432\u043e\u0433\u0430 \u041d\u0435\u043a\u0441\u0443\u0441\u0430");
        values.put("subtitles.trcores.heart.battle",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0432\u0435\u0434\u0451\u0442 \u0431\u043e\u0439");
        values.put("subtitles.trcores.heart.battle_hard",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0440\u0430\u0441\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u0438\u0441\u0442\u0438\u043d\u043d\u0443\u044e \u0441\u0438\u043b\u0443");
        values.put("subtitles.trcores.heart.beam", "\u041b\u0443\u0447 \u044f\u0434\u0440\u0430");
        values.put("subtitles.trcores.heart.blaster_charge",
                "\u0417\u0430\u0440\u044f\u0436\u0430\u0435\u0442\u0441\u044f \u0438\u0437\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044c");
        values.put("subtitles.trcores.heart.blaster_fire",
                "\u0421\u0442\u0440\u0435\u043b\u044f\u0435\u0442 \u0438\u0437\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044c");
        values.put("subtitles.trcores.heart.burn",
                "\u0412\u0441\u043f\u044b\u0445\u0438\u0432\u0430\u0435\u0442 \u043f\u043e\u043b");
        values.put("subtitles.trcores.heart.conduits_charge",
                "\u041a\u043e\u043d\u0442\u0443\u0440\u044b \u043d\u0430\u0431\u0438\u0440\u0430\u044e\u0442 \u0437\u0430\u0440\u044f\u0434");
        values.put("subtitles.trcores.heart.conduits_release",
                "\u041a\u043e\u043d\u0442\u0443\u0440\u044b \u0440\u0430\u0437\u0440\u044f\u0436\u0430\u044e\u0442\u0441\u044f");
        values.put("subtitles.trcores.heart.cover_melt",
                "\u041f\u043b\u0430\u0432\u0438\u0442\u0441\u044f \u043c\u043e\u043d\u043e\u043b\u0438\u0442");
        values.put("subtitles.trcores.heart.cover_rise",
                "\u041f\u043e\u0434\u043d\u0438\u043c\u0430\u0435\u0442\u0441\u044f \u043c\u043e\u043d\u043e\u043b\u0438\u0442");
        values.put("subtitles.trcores.heart.eclipse_charge",
                "\u041d\u0430\u0440\u0430\u0441\u0442\u0430\u0435\u0442 \u0433\u0440\u0430\u0432\u0438\u0442\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0439 \u0433\u0443\u043b");
        values.put("subtitles.trcores.heart.eclipse_release",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0433\u0430\u0441\u0438\u0442 \u0441\u0432\u0435\u0442");
        values.put("subtitles.trcores.heart.extreme_charge",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0441\u0433\u0443\u0449\u0430\u0435\u0442 \u044d\u043d\u0435\u0440\u0433\u0438\u044e");
        values.put("subtitles.trcores.heart.extreme_release",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0440\u0430\u0437\u0440\u044b\u0432\u0430\u0435\u0442 \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u043e");
        values.put("subtitles.trcores.heart.failed",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0437\u0430\u0441\u044b\u043f\u0430\u0435\u0442");
        values.put("subtitles.trcores.heart.flood",
                "\u0413\u0443\u043b \u0441\u043c\u0435\u043d\u044b \u043f\u043e\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u0438");
        values.put("subtitles.trcores.heart.laser_charge",
                "\u0417\u0430\u0440\u044f\u0436\u0430\u0435\u0442\u0441\u044f \u043b\u0430\u0437\u0435\u0440");
        values.put("subtitles.trcores.heart.laser_ignite",
                "\u0412\u0441\u043f\u044b\u0445\u0438\u0432\u0430\u0435\u0442 \u043b\u0430\u0437\u0435\u0440");
        values.put("subtitles.trcores.heart.laser_loop",
                "\u0413\u0443\u0434\u0438\u0442 \u043b\u0430\u0437\u0435\u0440");
        values.put("subtitles.trcores.heart.lock", "\u0417\u0430\u0445\u0432\u0430\u0442 \u0446\u0435\u043b\u0438");
        values.put("subtitles.trcores.heart.meteor_fall",
                "\u041f\u0430\u0434\u0430\u0435\u0442 \u043e\u0441\u043a\u043e\u043b\u043e\u043a");
        values.put("subtitles.trcores.heart.meteor_impact",
                "\u0423\u0434\u0430\u0440 \u043e\u0441\u043a\u043e\u043b\u043a\u0430");
        values.put("subtitles.trcores.heart.passed",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u043f\u0440\u0438\u0437\u043d\u0430\u0451\u0442");
        values.put("subtitles.trcores.heart.pulse_blue",
                "\u0425\u043e\u043b\u043e\u0434\u043d\u044b\u0439 \u0438\u043c\u043f\u0443\u043b\u044c\u0441");
        values.put("subtitles.trcores.heart.pulse_orange",
                "\u041c\u0435\u0445\u0430\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0438\u043c\u043f\u0443\u043b\u044c\u0441");
        values.put("subtitles.trcores.heart.strike",
                "\u0420\u0430\u0437\u0440\u044f\u0434");
        values.put("subtitles.trcores.heart.voice",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0433\u043e\u0432\u043e\u0440\u0438\u0442");
        values.put("subtitles.trcores.heart.wall",
                "\u041d\u0430\u0434\u0432\u0438\u0433\u0430\u0435\u0442\u0441\u044f \u0441\u0442\u0435\u043d\u0430");
        values.put("subtitles.trcores.heart.wave",
                "\u041a\u0430\u0442\u0438\u0442\u0441\u044f \u0432\u043e\u043b\u043d\u0430");
        values.put("subtitles.trcores.sculk_heartbeat",
                "\u041f\u0443\u043b\u044c\u0441 \u0433\u043b\u0443\u0431\u0438\u043d");
        // The failed, intro and passed banners take no argument. The protocol banner two entries
        // on is the only banner with placeholders.
        values.put("trcores.heart.banner.failed",
                "\u0418\u0421\u041f\u042b\u0422\u0410\u041d\u0418\u0415 \u041f\u0420\u041e\u0412\u0410\u041b\u0415\u041d\u041e");
        values.put("trcores.heart.banner.intro",
                "\u0418\u0421\u041f\u042b\u0422\u0410\u041d\u0418\u0415 \u0421\u0415\u0420\u0414\u0426\u0410");
        values.put("trcores.heart.banner.passed",
                "\u0418\u0421\u041f\u042b\u0422\u0410\u041d\u0418\u0415 \u041f\u0420\u041e\u0419\u0414\u0415\u041d\u041e");
        // Two implicit %s give expected [0, 1]. A replacement that drops one of them, or adds a
        // third, changes the list length and is rejected by the equals check in valid.
        values.put("trcores.heart.banner.protocol",
                "\u041f\u0420\u041e\u0422\u041e\u041a\u041e\u041b %s \u00b7 %s");
        // The code.* texts contain no percent sign. Their letter and digit groups are literal text
        // to arguments, which only reacts to a percent sign. Replacements for these keys must
        // likewise yield an empty index list.
        values.put("trcores.heart.code.beam",
                "\u00bb LUX\u00b7KHAR :: ves'tarra NOKT 0x03 \u00ab");
        values.put("trcores.heart.code.blasters",
                "\u00bb EMI\u00b7TRAX :: vor'kadel ZHIN 0x0B \u00ab");
        values.put("trcores.heart.code.calibration",
                "\u00bb KAL\u00b7VEX :: dras'kenu TORVAL 0x01 \u00ab");
        values.put("trcores.heart.code.collapse",
                "\u00bb RU\u00b7INAX :: dor'thessk FAL 0x09 \u00ab");
        values.put("trcores.heart.code.comb",
                "\u00bb GRE\u00b7BAX :: thel'vosk RINN 0x06 \u00ab");
        // Some code.* values are short hyphenated words without the framing characters of their
        // neighbours. They follow the same empty-placeholder rule; the table does not require any
        // shape beyond that.
        values.put("trcores.heart.code.conduits", "TIR-VEX. TAL-IX. VEL-RAK.");
        values.put("trcores.heart.code.eclipse", "VEL-TIR. IX-VA. RAL-TEK.");
        values.put("trcores.heart.code.failed",
                "\u00bb TRIAL\u00b7NUL :: mor'eth VASSKAR 0xE0 \u00ab");
        values.put("trcores.heart.code.faults", "TEK-TON / FRAK / A-VA");
        values.put("trcores.heart.code.guillotine",
                "PRES-SUR / DE-SEN / KNE-EL");
        values.put("trcores.heart.code.intro",
                "\u00bb SYS\u00b7VORAKH :: zeth'unar KRAEL 0x00 \u00ab");
        values.put("trcores.heart.code.marks",
                "\u00bb MAR\u00b7KETH :: vel'gora ZUNTH 0x02 \u00ab");
        values.put("trcores.heart.code.memory", "MNE-MO / TRI / RE-KAL");
        values.put("trcores.heart.code.meteors",
                "\u00bb STEL\u00b7KAR :: ixe'mora DRUNE 0x0C \u00ab");
        values.put("trcores.heart.code.oblivion", "OB-LI / NULL / FI-NAL");
        values.put("trcores.heart.code.out",
                "\u00bb TGT\u00b7NUL :: mor'vakel ZETH 0xE1 \u00ab");
        values.put("trcores.heart.code.overload",
                "\u00bb OVER\u00b7KHAIOS :: krae'vossa NUL 0xFF \u00ab");
        values.put("trcores.heart.code.passed",
                "\u00bb TRIAL\u00b7OK :: veth'avel ELDRAN 0x7F \u00ab");
        values.put("trcores.heart.code.polarity",
                "\u00bb POL\u00b7ARKH :: zan'tavo DRIM 0x08 \u00ab");
        values.put("trcores.heart.code.prisons", "KLA-US / IN-VAR / EX-IT");
        values.put("trcores.heart.code.reaper",
                "\u00bb SKY\u00b7THEN :: grav'osk VERNU 0x04 \u00ab");
        values.put("trcores.heart.code.ricochet",
                "RI-KO / VEK-TA / RE-BOUND");
        values.put("trcores.heart.code.spectrum",
                "\u00bb SPEK\u00b7TRAE :: iri'vaskel KHOLN 0x07 \u00ab");
        values.put("trcores.heart.code.tesseract",
                "TES-SE / RAKT / DE-VEK");
        values.put("trcores.heart.code.vortex",
                "\u00bb VOR\u00b7TEKH :: kael'urin SOTH 0x0A \u00ab");
        values.put("trcores.heart.code.waves",
                "\u00bb UN\u00b7DRAX :: sil'kovar VENTH 0x05 \u00ab");
        // Colour names take no argument. A replacement ending in a lone % makes the regex match
        // with an empty second group, and arguments then returns null, which valid rejects.
        values.put("trcores.heart.colour.blue", "\u0421\u0418\u041d\u0418\u0419");
        values.put("trcores.heart.colour.desert",
                "\u041e\u0420\u0410\u041d\u0416\u0415\u0412\u042b\u0419");
        values.put("trcores.heart.colour.forge", "\u041a\u0420\u0410\u0421\u041d\u042b\u0419");
        values.put("trcores.heart.colour.frost", "\u041b\u0415\u0414\u042f\u041d\u041e\u0419");
        values.put("trcores.heart.colour.gray", "\u0421\u0415\u0420\u042b\u0419");
        values.put("trcores.heart.colour.green", "\u0417\u0415\u041b\u0401\u041d\u042b\u0419");
        values.put("trcores.heart.colour.purple",
                "\u0424\u0418\u041e\u041b\u0415\u0422\u041e\u0412\u042b\u0419");
        values.put("trcores.heart.colour.yellow", "\u0416\u0401\u041b\u0422\u042b\u0419");
        // Most hud.* texts have no placeholder. The exceptions hold, memory_recall, memory_show,
        // sigil_mine, shards and shard_carry carry %s and need matching replacements.
        values.put("trcores.heart.hud.crouch", "\u25bc \u041f\u0420\u0418\u0421\u0415\u0421\u0422\u042c");
        values.put("trcores.heart.hud.faults",
                "\u041f\u043e\u043b \u0441\u0442\u0430\u043b \u043f\u0443\u0441\u0442\u043e\u0442\u043e\u0439. \u0421\u0442\u043e\u0439\u0442\u0435 \u043d\u0430 \u043f\u043b\u0438\u0442\u0430\u0445");
        values.put("trcores.heart.hud.freeze", "\u25a0 \u0417\u0410\u041c\u0420\u0418 \u25a0");
        values.put("trcores.heart.hud.gap", "\u0411\u0420\u0415\u0428\u042c");
        values.put("trcores.heart.hud.guillotine",
                "\u0423\u0445\u043e\u0434\u0438\u0442\u0435 \u0438\u0437-\u043f\u043e\u0434 \u0442\u0435\u043d\u0435\u0439 \u0444\u0438\u0433\u0443\u0440");
        // A single %s gives expected [0], so a replacement for this hint must contain exactly one
        // argument-0 reference, written as "%s" or "%1$s".
        values.put("trcores.heart.hud.hold",
                "\u041f\u0440\u043e\u0434\u0435\u0440\u0436\u0438\u0442\u0435\u0441\u044c: %s \u0441");
        values.put("trcores.heart.hud.in_gap",
                "\u0412 \u0431\u0440\u0435\u0448\u0438: \u0441\u0442\u043e\u0439\u0442\u0435");
        values.put("trcores.heart.hud.jump", "\u25b2 \u041f\u0420\u042b\u0416\u041e\u041a");
        values.put("trcores.heart.hud.lock", "\u0417\u0430\u0445\u0432\u0430\u0442 \u0447\u0435\u0440\u0435\u0437");
        values.put("trcores.heart.hud.memory",
                "\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u0435 \u043f\u043e\u0440\u044f\u0434\u043e\u043a \u043a\u043b\u0435\u0442\u043e\u043a");
        // memory_recall and memory_show (the next entry) each take one argument, expected [0].
        // Writing "%s" twice in a replacement yields [0, 1], which is rejected.
        values.put("trcores.heart.hud.memory_recall",
                "\u0412\u0441\u0442\u0430\u043d\u044c\u0442\u0435 \u0432 \u043a\u043b\u0435\u0442\u043a\u0443 %s");
        values.put("trcores.heart.hud.memory_show",
                "\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u0435 \u043a\u043b\u0435\u0442\u043a\u0443 %s");
        values.put("trcores.heart.hud.move", "\u00bb \u0414\u0412\u0418\u0413\u0410\u0419\u0421\u042f \u00ab");
        values.put("trcores.heart.hud.next_attack", "\u0414\u043e \u0430\u0442\u0430\u043a\u0438");
        values.put("trcores.heart.hud.oblivion",
                "\u0410\u0440\u0435\u043d\u0430 \u0441\u0436\u0438\u043c\u0430\u0435\u0442\u0441\u044f. \u0412\u044b\u0434\u0435\u0440\u0436\u0438\u0442\u0435 \u0432\u0441\u0451");
        // The echo entries are put out of key order next to each other. The TreeMap sorts them
        // among the other protocol, say, code and hud keys, so put order has no effect on lookups
        // or on validation.
        values.put("trcores.heart.protocol.echo", "\u042d\u0445\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u044f");
        values.put("trcores.heart.say.echo",
                "\u0422\u044c\u043c\u0430. \u0421\u043b\u0443\u0448\u0430\u0439\u0442\u0435 \u044d\u0445\u043e: \u043e\u043d\u043e \u043f\u043e\u043a\u0430\u0436\u0435\u0442, \u0433\u0434\u0435 \u0433\u043e\u0440\u0438\u0442 \u043f\u043e\u043b.");
        values.put("trcores.heart.code.echo", "E-CHO / SO-NAR / RE-TURN");
        values.put("trcores.heart.hud.echo",
                "\u041f\u043e\u043b \u0432\u0438\u0434\u0435\u043d \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0432\u043e\u043b\u043d\u0435 \u044d\u0445\u0430. \u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u0435 \u043a\u0440\u0430\u0441\u043d\u044b\u0435 \u043f\u043b\u0438\u0442\u044b");
        values.put("trcores.heart.hud.prisons",
                "\u041f\u0440\u043e\u0445\u043e\u0434\u0438\u0442\u0435 \u043a\u043e\u043b\u044c\u0446\u0430 \u0447\u0435\u0440\u0435\u0437 \u0440\u0430\u0437\u0440\u044b\u0432\u044b");
        values.put("trcores.heart.hud.ricochet",
                "\u0423\u043a\u043b\u043e\u043d\u044f\u0439\u0442\u0435\u0441\u044c \u043e\u0442 \u043a\u0443\u0431\u043e\u0432, \u043f\u0435\u0440\u0435\u043f\u0440\u044b\u0433\u0438\u0432\u0430\u0439\u0442\u0435 \u0438\u0445 \u0441\u043b\u0435\u0434\u044b");
        values.put("trcores.heart.hud.run", "\u25b6 \u0423\u0425\u041e\u0414\u0418\u0422\u0415 \u25c0");
        values.put("trcores.heart.hud.safe_lanes",
                "\u0412 \u0437\u0435\u043b\u0451\u043d\u0443\u044e \u0437\u043e\u043d\u0443");
        values.put("trcores.heart.hud.strike", "\u0420\u0430\u0437\u0440\u044f\u0434 \u0447\u0435\u0440\u0435\u0437");
        values.put("trcores.heart.hud.tesseract",
                "\u041d\u0438\u0437\u043a\u0438\u0435 \u0440\u0451\u0431\u0440\u0430 \u043f\u0435\u0440\u0435\u043f\u0440\u044b\u0433\u0438\u0432\u0430\u0439\u0442\u0435, \u043f\u043e\u0434 \u0432\u044b\u0441\u043e\u043a\u0438\u043c\u0438 \u043f\u0440\u0438\u0433\u043d\u0438\u0442\u0435\u0441\u044c");
        // Protocol display names contain no placeholders. Each replacement must yield the empty
        // list that arguments returns for these defaults.
        values.put("trcores.heart.protocol.beam", "\u041b\u0423\u0427");
        values.put("trcores.heart.protocol.blasters",
                "\u0418\u0417\u041b\u0423\u0427\u0410\u0422\u0415\u041b\u0418");
        values.put("trcores.heart.protocol.calibration",
                "\u041a\u0410\u041b\u0418\u0411\u0420\u041e\u0412\u041a\u0410");
        values.put("trcores.heart.protocol.collapse", "\u041e\u0411\u0412\u0410\u041b");
        values.put("trcores.heart.protocol.comb", "\u0413\u0420\u0415\u0411\u0415\u041d\u042c");
        values.put("trcores.heart.protocol.conduits", "\u041a\u043e\u043d\u0442\u0443\u0440\u044b");
        values.put("trcores.heart.protocol.eclipse", "\u0417\u0430\u0442\u043c\u0435\u043d\u0438\u0435");
        values.put("trcores.heart.protocol.faults", "\u0422\u0435\u043a\u0442\u043e\u043d\u0438\u043a\u0430");
        values.put("trcores.heart.protocol.guillotine", "\u0414\u0430\u0432\u043b\u0435\u043d\u0438\u0435");
        values.put("trcores.heart.protocol.marks", "\u041f\u0420\u0418\u0426\u0415\u041b");
        values.put("trcores.heart.protocol.memory", "\u041c\u043d\u0435\u043c\u043e\u0437\u0438\u0441");
        values.put("trcores.heart.protocol.meteors",
                "\u0417\u0412\u0415\u0417\u0414\u041e\u041f\u0410\u0414");
        values.put("trcores.heart.protocol.oblivion",
                "\u041e\u0431\u043d\u0443\u043b\u0435\u043d\u0438\u0435");
        values.put("trcores.heart.protocol.overload",
                "\u041f\u0415\u0420\u0415\u0413\u0420\u0423\u0417\u041a\u0410");
        values.put("trcores.heart.protocol.polarity",
                "\u041f\u041e\u041b\u042f\u0420\u041d\u041e\u0421\u0422\u042c");
        values.put("trcores.heart.protocol.prisons",
                "\u041a\u043b\u0430\u0443\u0441\u0442\u0440\u0443\u043c");
        values.put("trcores.heart.protocol.reaper", "\u041a\u041e\u0421\u0410");
        values.put("trcores.heart.protocol.ricochet",
                "\u0420\u0438\u043a\u043e\u0448\u0435\u0442");
        values.put("trcores.heart.protocol.spectrum",
                "\u0421\u041f\u0415\u041a\u0422\u0420");
        values.put("trcores.heart.protocol.tesseract",
                "\u0422\u0435\u0441\u0441\u0435\u0440\u0430\u043a\u0442");
        values.put("trcores.heart.protocol.vortex", "\u0412\u0418\u0425\u0420\u042c");
        values.put("trcores.heart.protocol.waves", "\u0412\u041e\u041b\u041d\u042b");
        // The say.* texts mostly take no argument. The intro line and the taunt_0 to taunt_7 lines
        // each take exactly one, so each replacement must match the count of its own key.
        values.put("trcores.heart.say.beam",
                "\u041b\u0443\u0447. \u041f\u0440\u044f\u0447\u044c\u0442\u0435\u0441\u044c \u0437\u0430 \u043c\u043e\u043d\u043e\u043b\u0438\u0442\u0430\u043c\u0438, \u043f\u043e\u043a\u0430 \u043e\u043d\u0438 \u043d\u0435 \u0440\u0430\u0441\u043f\u043b\u0430\u0432\u044f\u0442\u0441\u044f.");
        values.put("trcores.heart.say.blasters",
                "\u0418\u0437\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u0438. \u042f\u0434\u0440\u0430, \u0447\u0442\u043e \u0441\u043b\u0443\u0436\u0438\u043b\u0438 \u043c\u043d\u0435, \u043a\u0440\u0443\u0436\u0430\u0442 \u0438 \u0432\u044b\u0441\u043b\u0435\u0436\u0438\u0432\u0430\u044e\u0442 \u0432\u0430\u0441.");
        values.put("trcores.heart.say.calibration",
                "\u041a\u0430\u043b\u0438\u0431\u0440\u043e\u0432\u043a\u0430. \u0412\u0441\u0442\u0430\u043d\u044c\u0442\u0435 \u0432 \u0443\u0437\u043b\u044b. \u0412\u0441\u0435\u0445 \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0445 \u044f \u0441\u043e\u0442\u0440\u0443.");
        values.put("trcores.heart.say.collapse",
                "\u041e\u0431\u0432\u0430\u043b. \u041f\u043e\u043b \u0433\u043e\u0440\u0438\u0442 \u0443 \u0432\u0430\u0441 \u043f\u043e\u0434 \u043d\u043e\u0433\u0430\u043c\u0438.");
        values.put("trcores.heart.say.comb",
                "\u0413\u0440\u0435\u0431\u0435\u043d\u044c. \u0418\u0449\u0438\u0442\u0435 \u0431\u0440\u0435\u0448\u044c \u0432 \u0441\u0442\u0435\u043d\u0435. \u0418\u0445 \u043c\u0430\u043b\u043e.");
        values.put("trcores.heart.say.conduits",
                "\u0414\u0435\u0440\u0436\u0438\u0442\u0435\u0441\u044c \u0441\u0432\u0435\u0442\u043b\u044b\u0445 \u0434\u043e\u0440\u043e\u0436\u0435\u043a. \u041a\u043e\u043d\u0442\u0443\u0440\u044b \u043c\u0435\u043d\u044f\u044e\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u0440\u0430\u0437\u0440\u044f\u0434\u0430.");
        values.put("trcores.heart.say.eclipse",
                "\u0418\u0449\u0438\u0442\u0435 \u0437\u0435\u043b\u0451\u043d\u044b\u0439 \u043f\u043e\u044f\u0441. \u0412\u0441\u0451 \u0437\u0430 \u0435\u0433\u043e \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0432\u044b\u0433\u043e\u0440\u0438\u0442.");
        values.put("trcores.heart.say.failed",
                "\u0418\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u0435 \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u043e. \u041d\u0435\u043a\u0441\u0443\u0441 \u0437\u0430\u0441\u044b\u043f\u0430\u0435\u0442 \u043d\u0430\u0434 \u0432\u0430\u0448\u0438\u043c \u043f\u0440\u0430\u0445\u043e\u043c.");
        values.put("trcores.heart.say.faults",
                "\u041f\u043e\u043b \u0443\u0445\u043e\u0434\u0438\u0442 \u0432 \u043f\u0443\u0441\u0442\u043e\u0442\u0443. \u0414\u0435\u0440\u0436\u0438\u0442\u0435\u0441\u044c \u043f\u043b\u0438\u0442.");
        values.put("trcores.heart.say.guillotine",
                "\u0424\u0438\u0433\u0443\u0440\u044b \u043f\u0430\u0434\u0430\u044e\u0442. \u041d\u0435 \u0441\u0442\u043e\u0439\u0442\u0435 \u0432 \u0438\u0445 \u0442\u0435\u043d\u0438.");
        // The intro text holds one %s in the middle, so expected is [0]. Moving the placeholder to
        // the start or end keeps [0] and passes. Removing it yields [] and fails.
        values.put("trcores.heart.say.intro",
                "\u0418\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u0435 \u043d\u0430\u0447\u0430\u0442\u043e. \u041a\u0443\u043f\u043e\u043b \u0437\u0430\u043f\u0435\u0447\u0430\u0442\u0430\u043d. \u0426\u0435\u043b\u0435\u0439: %s. \u041e\u0442\u0441\u044e\u0434\u0430 \u043d\u0438\u043a\u0442\u043e \u043d\u0435 \u0443\u0439\u0434\u0451\u0442.");
        values.put("trcores.heart.say.marks",
                "\u041f\u0440\u0438\u0446\u0435\u043b. \u042f \u0432\u0438\u0436\u0443 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0438\u0437 \u0432\u0430\u0441. \u0411\u0435\u0433\u0438\u0442\u0435.");
        values.put("trcores.heart.say.memory",
                "\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u0435 \u043a\u043b\u0435\u0442\u043a\u0438. \u0421\u0442\u043e\u0439\u0442\u0435 \u0432 \u043d\u0438\u0445 \u043f\u043e \u043f\u043e\u0440\u044f\u0434\u043a\u0443.");
        values.put("trcores.heart.say.meteors",
                "\u0417\u0432\u0435\u0437\u0434\u043e\u043f\u0430\u0434. \u041a\u0430\u0436\u0434\u043e\u043c\u0443 \u0441\u0432\u043e\u0439 \u043e\u0441\u043a\u043e\u043b\u043e\u043a.");
        values.put("trcores.heart.say.oblivion",
                "\u041e\u0431\u043d\u0443\u043b\u0435\u043d\u0438\u0435. \u0410\u0440\u0435\u043d\u0430 \u0438\u0441\u0447\u0435\u0437\u0430\u0435\u0442, \u0438 \u044f \u0437\u0430\u0439\u043c\u0443\u0441\u044c \u0432\u0430\u043c\u0438 \u0441\u0430\u043c.");
        values.put("trcores.heart.say.out",
                "\u041e\u0434\u043d\u0430 \u0446\u0435\u043b\u044c \u0441\u0442\u0451\u0440\u0442\u0430. \u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439.");
        values.put("trcores.heart.say.overload",
                "\u041f\u0435\u0440\u0435\u0433\u0440\u0443\u0437\u043a\u0430. \u0412\u0441\u0451 \u0441\u0440\u0430\u0437\u0443. \u0412\u044b\u0436\u0438\u0432\u0438\u0442\u0435, \u0435\u0441\u043b\u0438 \u0441\u043c\u043e\u0436\u0435\u0442\u0435.");
        values.put("trcores.heart.say.passed",
                "\u0418\u0441\u043f\u044b\u0442\u0430\u043d\u0438\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u043e. \u041d\u0435\u043a\u0441\u0443\u0441 \u043f\u0440\u0438\u0437\u043d\u0430\u0451\u0442 \u0432\u0430\u0441. \u041f\u043e\u043a\u0430 \u0447\u0442\u043e.");
        values.put("trcores.heart.say.polarity",
                "\u041f\u043e\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u044c. \u0421\u0438\u043d\u0435\u0435: \u0437\u0430\u043c\u0440\u0438\u0442\u0435. \u041e\u0440\u0430\u043d\u0436\u0435\u0432\u043e\u0435: \u0434\u0432\u0438\u0433\u0430\u0439\u0442\u0435\u0441\u044c.");
        values.put("trcores.heart.say.prisons",
                "\u041a\u043e\u043b\u044c\u0446\u0430 \u0441\u0436\u0438\u043c\u0430\u044e\u0442\u0441\u044f. \u0418\u0449\u0438\u0442\u0435 \u0440\u0430\u0437\u0440\u044b\u0432\u044b.");
        values.put("trcores.heart.say.reaper",
                "\u041a\u043e\u0441\u0430. \u041d\u0430\u0434 \u043d\u0438\u0437\u043a\u043e\u0439: \u043f\u0440\u044b\u0433\u0430\u0439\u0442\u0435. \u041f\u043e\u0434 \u0432\u044b\u0441\u043e\u043a\u043e\u0439: \u043f\u0440\u0438\u0433\u043d\u0438\u0442\u0435\u0441\u044c.");
        values.put("trcores.heart.say.ricochet",
                "\u041a\u0443\u0431\u044b \u043e\u0442\u0440\u0430\u0436\u0430\u044e\u0442\u0441\u044f \u043e\u0442 \u043a\u0443\u043f\u043e\u043b\u0430. \u0418\u0445 \u0441\u043b\u0435\u0434\u044b \u0436\u0433\u0443\u0442.");
        values.put("trcores.heart.say.spectrum",
                "\u0421\u043f\u0435\u043a\u0442\u0440. \u0412\u0441\u0442\u0430\u043d\u044c\u0442\u0435 \u0432 \u043d\u0430\u0437\u0432\u0430\u043d\u043d\u044b\u0439 \u0446\u0432\u0435\u0442. \u041a\u043e\u043b\u0435\u0441\u043e \u043d\u0435 \u0441\u0442\u0430\u043d\u0435\u0442 \u0436\u0434\u0430\u0442\u044c.");
        values.put("trcores.heart.say.tesseract",
                "\u0413\u0440\u0430\u043d\u0438 \u0432\u044b\u0432\u043e\u0440\u0430\u0447\u0438\u0432\u0430\u044e\u0442\u0441\u044f. \u041f\u0440\u044b\u0433\u0430\u0439\u0442\u0435 \u0438 \u043f\u0440\u0438\u0433\u0438\u0431\u0430\u0439\u0442\u0435\u0441\u044c.");
        values.put("trcores.heart.say.vortex",
                "\u0412\u0438\u0445\u0440\u044c. \u041d\u0435 \u0441\u0442\u043e\u0439\u0442\u0435 \u043d\u0430 \u043c\u0435\u0441\u0442\u0435. \u041f\u043b\u0430\u043c\u044f \u043a\u0440\u0443\u0436\u0438\u0442.");
        values.put("trcores.heart.say.waves",
                "\u0412\u043e\u043b\u043d\u044b. \u041e\u043d\u0438 \u043f\u0440\u0438\u0434\u0443\u0442 \u0441\u043e \u0432\u0441\u0435\u0445 \u0441\u0442\u043e\u0440\u043e\u043d.");
        values.put("trcores.heart.protocol.constellation",
                "\u0421\u043e\u0437\u0432\u0435\u0437\u0434\u0438\u0435");
        values.put("trcores.heart.say.constellation",
                "\u0421\u043e\u0437\u0432\u0435\u0437\u0434\u0438\u0435. \u0417\u0432\u0451\u0437\u0434\u044b \u0441\u043f\u043b\u0435\u0442\u0430\u044e\u0442\u0441\u044f \u043b\u0443\u0447\u0430\u043c\u0438. \u041d\u0435 \u0441\u0442\u043e\u0439\u0442\u0435 \u043d\u0430 \u0438\u0445 \u043f\u0443\u0442\u0438.");
        values.put("trcores.heart.code.constellation", "STEL-LA / NEX-US / LU-MEN");
        values.put("trcores.heart.hud.constellation",
                "\u041b\u0443\u0447\u0438 \u0441\u043e\u0435\u0434\u0438\u043d\u044f\u044e\u0442 \u0437\u0432\u0451\u0437\u0434\u044b. \u0423\u0445\u043e\u0434\u0438\u0442\u0435 \u0441 \u0438\u0445 \u043b\u0438\u043d\u0438\u0439");
        values.put("trcores.heart.protocol.rhythm", "\u041c\u0435\u0442\u0440\u043e\u043d\u043e\u043c");
        values.put("trcores.heart.say.rhythm",
                "\u041c\u0435\u0442\u0440\u043e\u043d\u043e\u043c. \u041f\u043e\u043b \u0431\u044c\u0451\u0442 \u0432 \u0442\u0430\u043a\u0442: \u043d\u0430 \u0437\u0435\u043b\u0451\u043d\u044b\u0439 \u0443\u0434\u0430\u0440 \u043f\u0440\u044b\u0433\u0430\u0439\u0442\u0435, \u043d\u0430 \u0444\u0438\u043e\u043b\u0435\u0442\u043e\u0432\u044b\u0439 \u043f\u0440\u0438\u0433\u043d\u0438\u0442\u0435\u0441\u044c.");
        values.put("trcores.heart.code.rhythm",
                "\u00bb TAK\u00b7TUM :: puls'vor RITM 0x10 \u00ab");
        values.put("trcores.heart.hud.rhythm",
                "\u25b2 \u0437\u0435\u043b\u0451\u043d\u044b\u0439 \u0443\u0434\u0430\u0440: \u043f\u0440\u044b\u0436\u043e\u043a, \u25bc \u0444\u0438\u043e\u043b\u0435\u0442\u043e\u0432\u044b\u0439: \u043f\u0440\u0438\u0441\u0435\u0441\u0442\u044c");
        values.put("trcores.heart.protocol.labyrinth", "\u041b\u0430\u0431\u0438\u0440\u0438\u043d\u0442");
        values.put("trcores.heart.say.labyrinth",
                "\u041b\u0430\u0431\u0438\u0440\u0438\u043d\u0442. \u041f\u0443\u0441\u0442\u043e\u0442\u0430 \u0441\u044a\u0435\u0434\u0430\u0435\u0442 \u043f\u043e\u043b. \u0418\u0449\u0438\u0442\u0435 \u043f\u0443\u0442\u044c.");
        values.put("trcores.heart.code.labyrinth", "LA-BY / RIN-TH / NUL-LA");
        values.put("trcores.heart.hud.labyrinth",
                "\u041f\u0443\u0441\u0442\u043e\u0442\u0430 \u0438\u0434\u0451\u0442 \u0441 \u043a\u0440\u0430\u044f: \u043f\u0440\u043e\u0431\u0438\u0440\u0430\u0439\u0442\u0435\u0441\u044c \u043a \u0446\u0435\u043d\u0442\u0440\u0443");
        values.put("trcores.heart.hud.labyrinth_out",
                "\u041f\u0443\u0441\u0442\u043e\u0442\u0430 \u0438\u0434\u0451\u0442 \u0438\u0437 \u0446\u0435\u043d\u0442\u0440\u0430: \u043f\u0440\u043e\u0431\u0438\u0440\u0430\u0439\u0442\u0435\u0441\u044c \u043a \u043a\u0440\u0430\u044e");
        values.put("trcores.heart.hud.oblivion_gaze",
                "\u0412\u0437\u0433\u043b\u044f\u0434 \u041d\u0435\u043a\u0441\u0443\u0441\u0430: \u043f\u0440\u044b\u0433\u0430\u0439\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 \u043d\u0438\u0437\u043a\u0438\u0439 \u043b\u0443\u0447, \u043f\u0440\u0438\u0433\u0438\u0431\u0430\u0439\u0442\u0435\u0441\u044c \u043f\u043e\u0434 \u0432\u044b\u0441\u043e\u043a\u0438\u043c");
        values.put("trcores.heart.hud.oblivion_holes",
                "\u0421\u0438\u043d\u0433\u0443\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u0438 \u043f\u043e\u0434 \u043d\u043e\u0433\u0430\u043c\u0438, \u0441 \u043a\u0440\u0430\u044f \u043a\u0430\u0442\u044f\u0442\u0441\u044f \u0432\u043e\u043b\u043d\u044b \u043f\u0443\u0441\u0442\u043e\u0442\u044b: \u043f\u0440\u044b\u0433\u0430\u0439\u0442\u0435");
        values.put("trcores.heart.hud.oblivion_sectors",
                "\u0421\u0435\u043a\u0442\u043e\u0440\u044b \u0440\u0443\u0448\u0430\u0442\u0441\u044f, \u043a\u0430\u0442\u044f\u0442\u0441\u044f \u0432\u043e\u043b\u043d\u044b \u043f\u0443\u0441\u0442\u043e\u0442\u044b: \u0443\u0445\u043e\u0434\u0438\u0442\u0435 \u0441 \u043f\u043e\u043b\u043e\u0441\u0430\u0442\u043e\u0433\u043e \u0438 \u043f\u0440\u044b\u0433\u0430\u0439\u0442\u0435");
        // Each taunt takes a single %s, placed at the start here and later in other taunts. The
        // position is irrelevant to validation, because only the sorted index list is compared.
        // "%1$s ... %1$s" yields [0, 0] and fails against [0].
        values.put("trcores.heart.say.taunt_0",
"%s, \u0442\u0432\u043e\u0451 \u0441\u0435\u0440\u0434\u0446\u0435 \u0431\u044c\u0451\u0442\u0441\u044f \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0433\u0440\u043e\u043c\u043a\u043e. \u042f \u0441\u043b\u044b\u0448\u0443 \u043a\u0430\u0436\u0434\u044b\u0439 \u0443\u0434\u0430\u0440.");
        values.put("trcores.heart.say.taunt_1",
"\u041f\u043e\u043b\u043e\u0432\u0438\u043d\u0430 \u0442\u0435\u0431\u044f \u0443\u0436\u0435 \u043c\u043e\u044f, %s.");
        values.put("trcores.heart.say.taunt_2",
"\u041a\u0440\u043e\u0432\u044c \u043d\u0430 \u043c\u043e\u0451\u043c \u043f\u043e\u043b\u0443. \u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0439, %s.");
        values.put("trcores.heart.say.taunt_3",
"\u0422\u044b \u0441\u043b\u0430\u0431\u0435\u0435\u0448\u044c, %s. \u0410 \u044f \u043d\u0435\u0442.");
        values.put("trcores.heart.say.taunt_4",
"\u042d\u0442\u043e \u0431\u044b\u043b\u0430 \u0442\u043e\u043b\u044c\u043a\u043e \u0440\u0430\u0437\u043c\u0438\u043d\u043a\u0430, %s.");
        values.put("trcores.heart.say.taunt_5",
"%s, \u0435\u0449\u0451 \u0448\u0430\u0433, \u0438 \u0442\u044b \u0441\u0442\u0430\u043d\u0435\u0448\u044c \u0447\u0430\u0441\u0442\u044c\u044e \u043a\u0443\u043f\u043e\u043b\u0430.");
        values.put("trcores.heart.say.taunt_6",
"\u042f \u0432\u0438\u0436\u0443 \u0432 \u0442\u0435\u0431\u0435 \u0442\u0440\u0435\u0449\u0438\u043d\u044b, %s. \u041a\u0430\u043a \u0432 \u0444\u0430\u0440\u0444\u043e\u0440\u0435.");
        values.put("trcores.heart.say.taunt_7",
"\u0421\u0434\u0430\u0432\u0430\u0439\u0441\u044f, %s. \u041d\u0435\u043a\u0441\u0443\u0441 \u043d\u0435 \u0443\u0441\u0442\u0430\u0451\u0442.");
        // The code.* lines paired with the taunts take no argument. A replacement for them must
        // yield an empty index list, even though the matching say.* taunt takes one.
        values.put("trcores.heart.code.taunt_0",
                "\u00bb KOR\u00b7DAH :: vel'thun PULS 0x1A \u00ab");
        values.put("trcores.heart.code.taunt_1",
                "HAL-VA / MI-NE / NEX");
        values.put("trcores.heart.code.taunt_2",
                "\u00bb SAN\u00b7GUR :: thal'mira FLO 0x2B \u00ab");
        values.put("trcores.heart.code.taunt_3",
                "DEB-IL / NUL / NEX-US");
        values.put("trcores.heart.code.taunt_4",
                "\u00bb PRAE\u00b7LUD :: oss'kar INI 0x04 \u00ab");
        values.put("trcores.heart.code.taunt_5",
                "UL-TI / GRA-DUS / FIN");
        values.put("trcores.heart.code.taunt_6",
                "\u00bb FRAC\u00b7TUR :: por'cella SPL 0x3C \u00ab");
        values.put("trcores.heart.code.taunt_7",
                "\u00bb NUN\u00b7QUAM :: nex'aeter LAS 0x00 \u00ab");
        // No placeholder here or in the paired code.rage text. Replacements for both keys are
        // checked only for key, length, control characters and an empty index list.
        values.put("trcores.heart.say.rage",
                "\u0414\u043e\u0432\u043e\u043b\u044c\u043d\u043e! \u0412\u044b \u0440\u0430\u0437\u043e\u0437\u043b\u0438\u043b\u0438 \u041d\u0435\u043a\u0441\u0443\u0441. \u041f\u043e\u0449\u0430\u0434\u044b \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0431\u0443\u0434\u0435\u0442.");
        values.put("trcores.heart.code.rage",
                "\u00bb IRA\u00b7NEX :: vor'thulak FUR 0xFF \u00ab");
        // One %s gives expected [0]. A replacement writing "%d" instead is rejected, because any
        // conversion other than lowercase s makes arguments return null.
        values.put("message.trcores.heart_full",
                "\u041a\u0443\u043f\u043e\u043b \u041d\u0435\u043a\u0441\u0443\u0441\u0430 \u043f\u0440\u0438\u043d\u0438\u043c\u0430\u0435\u0442 \u043d\u0435 \u0431\u043e\u043b\u044c\u0448\u0435 %s \u0438\u0441\u043f\u044b\u0442\u0443\u0435\u043c\u044b\u0445: \u0432\u0430\u0441 \u0432\u044b\u0442\u043e\u043b\u043a\u043d\u0443\u043b\u043e \u043d\u0430\u0440\u0443\u0436\u0443.");
        // The protocol, say, code and hud entries from here on take no argument, except
        // sigil_mine, shards and shard_carry. Replacements for the others must stay free of %s.
        values.put("trcores.heart.protocol.timestop",
                "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0432\u0440\u0435\u043c\u0435\u043d\u0438");
        values.put("trcores.heart.protocol.eye", "\u041e\u043a\u043e");
        values.put("trcores.heart.protocol.silent", "\u0422\u0438\u0445\u0438\u0439 \u0448\u0430\u0433");
        values.put("trcores.heart.protocol.pulsar", "\u041f\u0443\u043b\u044c\u0441\u0430\u0440");
        values.put("trcores.heart.protocol.split",
                "\u0420\u0430\u0441\u0449\u0435\u043f\u043b\u0435\u043d\u0438\u0435");
        values.put("trcores.heart.protocol.storm",
                "\u0428\u0442\u043e\u0440\u043c\u043e\u0432\u043e\u0439 \u0444\u0440\u043e\u043d\u0442");
        values.put("trcores.heart.protocol.sigil",
                "\u0420\u0443\u043d\u043d\u0430\u044f \u043f\u0435\u0447\u0430\u0442\u044c");
        values.put("trcores.heart.protocol.matrix",
                "\u041a\u043e\u0434 \u043c\u0430\u0442\u0440\u0438\u0446\u044b");
        values.put("trcores.heart.protocol.nexus",
                "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u0440\u0443\u0431\u0435\u0436");
        values.put("trcores.heart.say.timestop",
                "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0432\u0440\u0435\u043c\u0435\u043d\u0438. \u041f\u043e\u043a\u0430 \u0432\u0440\u0435\u043c\u044f \u0441\u0442\u043e\u0438\u0442, \u0434\u0432\u0438\u0433\u0430\u0439\u0442\u0435\u0441\u044c. \u041a\u043e\u0433\u0434\u0430 \u043e\u043d\u043e \u043f\u043e\u0439\u0434\u0451\u0442, \u043c\u043e\u0438 \u0441\u0444\u0435\u0440\u044b \u0431\u0443\u0434\u0443\u0442 \u0431\u044b\u0441\u0442\u0440\u0435\u0435 \u0432\u0430\u0441.");
        values.put("trcores.heart.say.eye",
                "\u041e\u043a\u043e. \u041d\u0435 \u0441\u043c\u043e\u0442\u0440\u0438\u0442\u0435 \u043d\u0430 \u043d\u0435\u0433\u043e. \u041a\u0442\u043e \u043f\u043e\u0441\u043c\u043e\u0442\u0440\u0438\u0442, \u043e\u043a\u0430\u0436\u0435\u0442\u0441\u044f \u0442\u0430\u043c, \u043a\u0443\u0434\u0430 \u044f \u0443\u0434\u0430\u0440\u044e.");
        values.put("trcores.heart.say.silent",
                "\u0422\u0438\u0445\u0438\u0439 \u0448\u0430\u0433. \u042f \u043e\u0441\u043b\u0435\u043f\u043b\u044e \u0432\u0430\u0441 \u0438 \u0431\u0443\u0434\u0443 \u0441\u043b\u0443\u0448\u0430\u0442\u044c. \u0421\u0430\u043c\u043e\u0433\u043e \u0433\u0440\u043e\u043c\u043a\u043e\u0433\u043e \u044f \u0443\u0441\u043b\u044b\u0448\u0443 \u043f\u0435\u0440\u0432\u044b\u043c.");
        values.put("trcores.heart.say.pulsar",
                "\u041f\u0443\u043b\u044c\u0441\u0430\u0440. \u041f\u0440\u044b\u0433\u0430\u0439\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 \u043b\u0443\u0447\u0438. \u041f\u043e\u043b, \u043f\u043e \u043a\u043e\u0442\u043e\u0440\u043e\u043c\u0443 \u043e\u043d\u0438 \u043f\u0440\u043e\u0448\u043b\u0438, \u0441\u043e\u0436\u0436\u0451\u0442 \u0432\u0430\u0441.");
        values.put("trcores.heart.say.split",
                "\u0420\u0430\u0441\u0449\u0435\u043f\u043b\u0435\u043d\u0438\u0435. \u041f\u043e\u043b \u0443\u0445\u043e\u0434\u0438\u0442 \u0432 \u043f\u0443\u0441\u0442\u043e\u0442\u0443. \u0414\u0435\u0440\u0436\u0438\u0442\u0435\u0441\u044c \u043e\u0441\u0442\u0440\u043e\u0432\u043e\u0432 \u0438 \u0436\u0434\u0438\u0442\u0435, \u043f\u043e\u043a\u0430 \u043e\u043d\u0438 \u0441\u043e\u0439\u0434\u0443\u0442\u0441\u044f.");
        values.put("trcores.heart.say.storm",
                "\u0428\u0442\u043e\u0440\u043c\u043e\u0432\u043e\u0439 \u0444\u0440\u043e\u043d\u0442. \u0412\u0435\u0442\u0435\u0440 \u0443\u043d\u0435\u0441\u0451\u0442 \u0432\u0430\u0441 \u043a \u043a\u0440\u0430\u044e, \u0430 \u043c\u043e\u043b\u043d\u0438\u044f \u043d\u0430\u0439\u0434\u0451\u0442 \u0442\u043e\u0433\u043e, \u043a\u0442\u043e \u0432\u044b\u0448\u0435 \u0432\u0441\u0435\u0445.");
        values.put("trcores.heart.say.sigil",
                "\u0420\u0443\u043d\u043d\u0430\u044f \u043f\u0435\u0447\u0430\u0442\u044c. \u0423 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0441\u0432\u043e\u044f \u0440\u0443\u043d\u0430. \u041a\u043e\u0433\u0434\u0430 \u043f\u0435\u0447\u0430\u0442\u044c \u0437\u0430\u043c\u043a\u043d\u0451\u0442\u0441\u044f, \u0441\u0442\u043e\u0439\u0442\u0435 \u043d\u0430 \u0441\u0432\u043e\u0435\u0439, \u0438\u043b\u0438 \u0437\u0430\u043f\u043b\u0430\u0442\u0438\u0442\u0435.");
        values.put("trcores.heart.say.matrix",
                "\u041a\u043e\u0434 \u043c\u0430\u0442\u0440\u0438\u0446\u044b. \u0420\u0435\u0448\u0438\u0442\u0435 \u043f\u0440\u0438\u043c\u0435\u0440 \u0438 \u0432\u0441\u0442\u0430\u043d\u044c\u0442\u0435 \u043d\u0430 \u043e\u0442\u0432\u0435\u0442. \u041e\u0441\u0442\u0430\u043b\u044c\u043d\u043e\u0439 \u043f\u043e\u043b \u0441\u0433\u043e\u0440\u0438\u0442.");
        values.put("trcores.heart.say.nexus",
                "\u0412\u044b \u0441\u043b\u043e\u043c\u0430\u043b\u0438 \u043c\u043e\u0439 \u0449\u0438\u0442. \u042d\u0442\u043e \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u0440\u0443\u0431\u0435\u0436: \u0434\u0430\u043b\u044c\u0448\u0435 \u0442\u043e\u043b\u044c\u043a\u043e \u044f \u0438 \u043f\u0443\u0441\u0442\u043e\u0442\u0430.");
        values.put("trcores.heart.say.crack",
                "\u0429\u0438\u0442 \u0442\u0440\u0435\u0441\u043d\u0443\u043b. \u042d\u0442\u043e \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u0442.");
        values.put("trcores.heart.say.punish",
                "\u0412\u0440\u0435\u043c\u044f \u0432\u044b\u0448\u043b\u043e. \u042f \u0437\u0430\u0431\u0438\u0440\u0430\u044e \u0441\u0432\u043e\u0451.");
        values.put("trcores.heart.code.timestop",
                "\u00bb KRON\u00b7STAS :: tem'poral HALT 0x20 \u00ab");
        values.put("trcores.heart.code.eye",
                "OK-U-LUS / VI-DE / NE-VI-DE");
        values.put("trcores.heart.code.silent",
                "\u00bb SIL\u00b7ENZ :: aud'ivor MUTE 0x22 \u00ab");
        values.put("trcores.heart.code.pulsar",
                "PUL-SAR / KAL-OR / IG-NIS");
        values.put("trcores.heart.code.split",
                "\u00bb FIS\u00b7SURA :: ins'ulae DIV 0x24 \u00ab");
        values.put("trcores.heart.code.storm",
                "TEM-PES / VEN-TUS / FUL-GUR");
        values.put("trcores.heart.code.sigil",
                "\u00bb SIG\u00b7ILL :: run'akor SEAL 0x26 \u00ab");
        values.put("trcores.heart.code.matrix",
                "KO-DEX / NU-ME-RO / SOL-VE");
        values.put("trcores.heart.code.nexus",
                "\u00bb COR\u00b7REALM :: nex'aeter TOTUM 0xFF \u00ab");
        values.put("trcores.heart.code.crack",
                "SKU-TUM / FRAK / NI-HIL");
        values.put("trcores.heart.code.punish",
                "\u00bb TEMP\u00b7FIN :: vor'debt POENA 0xE2 \u00ab");
        values.put("trcores.heart.hud.timestop",
                "\u0412\u0440\u0435\u043c\u044f \u0441\u0442\u043e\u0438\u0442: \u0443\u0439\u0434\u0438\u0442\u0435 \u0441 \u043f\u0443\u0442\u0435\u0439 \u0441\u0444\u0435\u0440");
        values.put("trcores.heart.hud.timestop_run",
                "\u0412\u0440\u0435\u043c\u044f \u0438\u0434\u0451\u0442: \u0432\u044b \u0437\u0430\u043c\u0435\u0434\u043b\u0435\u043d\u044b");
        values.put("trcores.heart.hud.eye",
                "\u041d\u0435 \u0441\u043c\u043e\u0442\u0440\u0438\u0442\u0435 \u043d\u0430 \u041e\u043a\u043e. \u0411\u0435\u0440\u0435\u0433\u0438\u0442\u0435\u0441\u044c \u0435\u0433\u043e \u0441\u043b\u0451\u0437 \u0438 \u0442\u0435\u043d\u0438");
        values.put("trcores.heart.hud.eye_look", "\u041d\u0415 \u0421\u041c\u041e\u0422\u0420\u0418 \u041d\u0410 \u041e\u041a\u041e");
        values.put("trcores.heart.hud.silent",
                "\u041d\u0435 \u0448\u0443\u043c\u0438\u0442\u0435: \u043a\u0440\u0430\u0434\u0438\u0442\u0435\u0441\u044c, \u043d\u0435 \u0431\u0435\u0433\u0430\u0439\u0442\u0435 \u0438 \u043d\u0435 \u043f\u0440\u044b\u0433\u0430\u0439\u0442\u0435");
        values.put("trcores.heart.hud.noise", "\u0428\u0443\u043c");
        values.put("trcores.heart.hud.pulsar",
                "\u041f\u0440\u044b\u0433\u0430\u0439\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 \u043b\u0443\u0447\u0438, \u043e\u0441\u0442\u044b\u0432\u0430\u0439\u0442\u0435 \u0432 \u0437\u0435\u043b\u0451\u043d\u044b\u0445 \u043b\u0443\u0436\u0430\u0445");
        values.put("trcores.heart.hud.heat", "\u0416\u0430\u0440");
        values.put("trcores.heart.hud.split",
                "\u0421\u0442\u043e\u0439\u0442\u0435 \u043d\u0430 \u043e\u0441\u0442\u0440\u043e\u0432\u0430\u0445");
        values.put("trcores.heart.hud.split_cross",
                "\u041e\u0441\u0442\u0440\u043e\u0432\u0430 \u0441\u043e\u0448\u043b\u0438\u0441\u044c: \u043c\u043e\u0436\u043d\u043e \u043f\u0435\u0440\u0435\u0439\u0442\u0438");
        values.put("trcores.heart.hud.storm",
                "\u0414\u0435\u0440\u0436\u0438\u0442\u0435\u0441\u044c \u043f\u0440\u043e\u0442\u0438\u0432 \u0432\u0435\u0442\u0440\u0430 \u0438 \u043f\u0440\u044f\u0447\u044c\u0442\u0435\u0441\u044c \u0437\u0430 \u0441\u0442\u0435\u043a\u043b\u043e\u043c");
        values.put("trcores.heart.hud.storm_lee",
                "\u0417\u0434\u0435\u0441\u044c \u0432\u0435\u0442\u0435\u0440 \u0432\u0430\u0441 \u043d\u0435 \u0442\u0440\u043e\u043d\u0435\u0442");
        values.put("trcores.heart.hud.sigil",
                "\u0412\u0441\u0442\u0430\u043d\u044c\u0442\u0435 \u043d\u0430 \u0441\u0432\u043e\u044e \u0440\u0443\u043d\u0443 \u0434\u043e \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u044f \u043f\u0435\u0447\u0430\u0442\u0438");
        // One %s gives expected [0], so replacing it with "%2$s" yields [1] and fails, even though
        // the text would still hold one placeholder.
        values.put("trcores.heart.hud.sigil_mine", "\u0412\u0430\u0448\u0430 \u0440\u0443\u043d\u0430: %s");
        values.put("trcores.heart.hud.seal",
                "\u041f\u0435\u0447\u0430\u0442\u044c \u0437\u0430\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437");
        values.put("trcores.heart.hud.matrix",
                "\u0412\u0441\u0442\u0430\u043d\u044c\u0442\u0435 \u043d\u0430 \u043f\u043b\u0438\u0442\u043a\u0443 \u0441 \u043e\u0442\u0432\u0435\u0442\u043e\u043c");
        values.put("trcores.heart.hud.nexus",
                "\u0410\u0440\u0435\u043d\u0430 \u0441\u0436\u0438\u043c\u0430\u0435\u0442\u0441\u044f: \u0434\u0435\u0440\u0436\u0438\u0442\u0435\u0441\u044c \u0432\u043d\u0443\u0442\u0440\u0438");
        values.put("trcores.heart.hud.nexus_arms",
                "\u0417\u043e\u043b\u043e\u0442\u044b\u0435 \u0440\u0443\u043a\u0430\u0432\u0430: \u043f\u0440\u044b\u0436\u043e\u043a, \u0444\u0438\u043e\u043b\u0435\u0442\u043e\u0432\u044b\u0435: \u043f\u0440\u0438\u0441\u0435\u0441\u0442\u044c");
        values.put("trcores.heart.hud.nexus_hold",
                "\u0421\u0442\u043e\u0439\u0442\u0435 \u0432 \u0441\u0442\u043e\u043b\u0431\u0430\u0445 \u0441\u0432\u0435\u0442\u0430");
        // Two implicit %s give expected [0, 1]. shards and shard_carry (next) have the same
        // layout, so "%2$s ... %1$s" passes for either key, and a text with one %s fails.
        values.put("trcores.heart.hud.shards",
                "\u041f\u0438\u043b\u043e\u043d\u044b: %s \u0438\u0437 %s. \u041d\u0435\u0441\u0438\u0442\u0435 \u043e\u0441\u043a\u043e\u043b\u043a\u0438 \u043a \u043f\u0438\u043b\u043e\u043d\u0430\u043c");
        values.put("trcores.heart.hud.shard_carry",
                "\u041f\u0438\u043b\u043e\u043d\u044b: %s \u0438\u0437 %s. \u041d\u0435\u0441\u0438\u0442\u0435 \u043e\u0441\u043a\u043e\u043b\u043e\u043a \u043a \u043f\u0438\u043b\u043e\u043d\u0443 \u0438 \u043d\u0435 \u0441\u0442\u043e\u0439\u0442\u0435 \u043d\u0430 \u043c\u0435\u0441\u0442\u0435!");
        // The absolute-difficulty gui, advancement and subtitle texts contain no percent sign and
        // follow the empty-list rule, like the other entries of their prefixes.
        values.put("gui.trcores.heart.difficulty_absolute",
                "\u0410\u0431\u0441\u043e\u043b\u044e\u0442\u043d\u044b\u0439");
        values.put("advancements.trcores.heart_trial_absolute.title",
                "\u0421\u043b\u043e\u043c\u043b\u0435\u043d\u043d\u044b\u0439 \u041d\u0435\u043a\u0441\u0443\u0441");
        values.put("advancements.trcores.heart_trial_absolute.description",
                "\u0421\u043b\u043e\u043c\u0430\u0439\u0442\u0435 \u0449\u0438\u0442 \u041d\u0435\u043a\u0441\u0443\u0441\u0430 \u0438 \u0432\u044b\u0441\u0442\u043e\u0439\u0442\u0435 \u043d\u0430 \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u043c \u0440\u0443\u0431\u0435\u0436\u0435");
        values.put("subtitles.trcores.heart.battle_absolute",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u0431\u044c\u0451\u0442\u0441\u044f \u0432 \u043f\u043e\u043b\u043d\u0443\u044e \u0441\u0438\u043b\u0443");
        values.put("subtitles.trcores.epic.heart_scene_absolute",
                "\u041d\u0435\u043a\u0441\u0443\u0441 \u043f\u043e\u0433\u043b\u043e\u0449\u0430\u0435\u0442 \u044f\u0434\u0440\u0430");
        values.put("gui.trcores.heart.absolute_name",
                "\u041d\u0435\u043a\u0441\u0443\u0441 [\u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d]");
        values.put("gui.trcores.heart.absolute_line1",
                "\u2026\u0421\u043d\u043e\u0432\u0430 \u0442\u044b. \u042f \u043f\u043e\u043c\u043d\u044e \u043a\u0430\u0436\u0434\u044b\u0439 \u0442\u0432\u043e\u0439 \u0443\u0434\u0430\u0440. \u041c\u043e\u0439 \u0449\u0438\u0442 \u0442\u0440\u0435\u0441\u043d\u0443\u043b, \u043d\u043e \u044f \u0441\u043e\u0431\u0440\u0430\u043b \u0435\u0433\u043e \u0437\u0430\u043d\u043e\u0432\u043e.");
        values.put("gui.trcores.heart.absolute_line3",
"\u0417\u0434\u0435\u0441\u044c \u043d\u0435 \u0431\u0443\u0434\u0435\u0442 \u043f\u043e\u0449\u0430\u0434\u044b. \u041d\u0438 \u043f\u0435\u0440\u0435\u0434\u044b\u0448\u043a\u0438, \u043d\u0438 \u0432\u0442\u043e\u0440\u043e\u0433\u043e \u0448\u0430\u043d\u0441\u0430. \u0412\u043e\u0439\u0434\u0451\u0448\u044c?");
        values.put("gui.trcores.heart.absolute_yes", "\u0412\u043e\u0439\u0442\u0438");
        values.put("gui.trcores.heart.absolute_no", "\u041e\u0442\u0441\u0442\u0443\u043f\u0438\u0442\u044c");
        // The vines protocol texts take no argument. hud.vines_coming and hud.vines_blight,
        // further on, are also placeholder-free.
        values.put("trcores.heart.protocol.vines",
                "\u041b\u0438\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u043b\u0430\u0431\u0438\u0440\u0438\u043d\u0442");
        values.put("trcores.heart.say.vines",
"\u041b\u0438\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u043b\u0430\u0431\u0438\u0440\u0438\u043d\u0442. \u0416\u0438\u0432\u044b\u0435 \u0438\u0437\u0433\u043e\u0440\u043e\u0434\u0438 \u0436\u0430\u043b\u044f\u0442, \u043d\u043e \u043d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0438\u0437 \u043d\u0438\u0445 \u043b\u0438\u0448\u044c \u0442\u0435\u043d\u0438 \u043b\u0438\u0441\u0442\u044c\u0435\u0432: \u0441\u043a\u0432\u043e\u0437\u044c \u043d\u0438\u0445 \u043c\u043e\u0436\u043d\u043e \u043f\u0440\u043e\u0439\u0442\u0438. \u0421\u0437\u0430\u0434\u0438 \u043f\u043e\u043b\u0437\u0451\u0442 \u0433\u043d\u0438\u043b\u044c. \u041d\u0435 \u0441\u0442\u043e\u0439\u0442\u0435 \u043d\u0430 \u043c\u0435\u0441\u0442\u0435.");
        values.put("trcores.heart.code.vines",
                "\u00bb FOL\u00b7IUM :: lab'yrinth VIR 0x2A \u00ab");
        values.put("trcores.heart.hud.vines",
                "\u0418\u0449\u0438\u0442\u0435 \u043f\u0443\u0442\u044c. \u0411\u043b\u0435\u0434\u043d\u044b\u0435 \u0441\u0442\u0435\u043d\u044b \u043f\u0440\u043e\u0445\u043e\u0434\u0438\u043c\u044b");
        values.put("trcores.heart.hud.vines_coming",
                "\u041b\u0430\u0431\u0438\u0440\u0438\u043d\u0442 \u0440\u0430\u0441\u0442\u0451\u0442: \u0437\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u0435 \u043f\u0440\u043e\u0445\u043e\u0434\u044b");
        values.put("trcores.heart.hud.vines_blight",
                "\u0413\u043d\u0438\u043b\u044c \u0437\u0430 \u0441\u043f\u0438\u043d\u043e\u0439! \u0423\u0445\u043e\u0434\u0438\u0442\u0435 \u043e\u0442 \u043d\u0435\u0451");
        // The dome_guard text has no placeholder, so its replacement is checked for key, length up
        // to 1024 chars and control characters, and must contain no %s.
        values.put("trcores.heart.dome_guard",
"\u041a\u0443\u043f\u043e\u043b \u0433\u0430\u0441\u0438\u0442 \u044d\u0442\u043e: \u0432\u043d\u0443\u0442\u0440\u0438 \u043d\u0435\u043b\u044c\u0437\u044f \u043b\u0435\u0442\u0430\u0442\u044c \u043d\u0430 \u044d\u043b\u0438\u0442\u0440\u0430\u0445, \u0431\u0440\u043e\u0441\u0430\u0442\u044c \u0436\u0435\u043c\u0447\u0443\u0433 \u0438 \u0437\u0430\u0440\u044f\u0434\u044b \u0432\u0435\u0442\u0440\u0430");
        // Wrapping happens only after every put, so DEFAULTS is complete as soon as the class is
        // initialised. Writes through the view throw UnsupportedOperationException.
        DEFAULTS = Collections.unmodifiableMap(values);
    }
    /**
     * Private constructor; every member is static, so the class is only used through DEFAULTS and
     * valid.
     */
    private HeartTextCatalog() {}
    /** Sorted zero-based argument indices of the %s placeholders, or null if the text uses any other conversion. */
    private static List<Integer> arguments(String value) {
        // Collects one entry per %s reference, in the order the references appear. Duplicates are
        // kept, so "%1$s %1$s" contributes 0 twice.
        List<Integer> result = new ArrayList<>();
        // Counts only placeholders without an explicit index. "%2$s %s" yields 1 for the explicit
        // one, then 0 for the implicit one, because explicit references do not advance this
        // counter.
        int implicit = 0;
        // Group 1 holds the digits of an optional "n$" index. Group 2 holds one letter, a second
        // percent sign, or the empty string when the % is the last character. A percent sign
        // followed by anything else, such as a space or a digit without a trailing dollar sign,
        // produces no match here and adds no index.
        Matcher m = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)").matcher(value);
        // find continues after each match. "%%s" is consumed as one "%%" match, after which the s
        // is plain text, so that input yields no index.
        while (m.find()) {
            // A doubled percent is a literal percent sign and refers to no argument, so it is
            // skipped without touching the implicit counter.
            if (m.group(2).equals("%")) continue;
            // Any conversion letter other than lowercase s, uppercase S included, and the empty
            // group of a trailing lone % end the scan and return null. Indices collected so far
            // are discarded, so "%s then %d" returns null rather than [0].
            if (!m.group(2).equals("s")) return null;
            // Only the explicit-index branch can throw. A digit run too large for int, such as
            // "%99999999999$s", raises NumberFormatException, and the text is treated like an
            // unsupported conversion.
            try {
                // Explicit indices are one-based in the text and stored zero-based: "%1$s" becomes
                // 0 and "%3$s" becomes 2. "%0$s" becomes -1 and is kept, which matches none of the
                // index lists of the shown defaults.
                int i; if (m.group(1) == null) i = implicit++; else i = Integer.parseInt(m.group(1)) - 1;
                // Every accepted %s reference adds exactly one entry. The list length therefore
                // equals the number of %s references, and equals in valid compares both count and
                // indices.
                result.add(i);
            } catch (NumberFormatException ignored) { return null; }
        }
        // Sorting makes the comparison independent of placeholder order. "%2$s:%1$s" gives [1, 0]
        // before sorting and [0, 1] after, the same as "%s:%s".
        Collections.sort(result);
        // A text without any %s returns an empty list, not null. That keeps "no placeholders"
        // distinct from "unsupported conversion", which valid rejects.
        return result;
    }
    /**
     * Checks, in a fixed order, whether value may replace the default text for key. The cheap key,
     * length and character tests run before any regex work. A null value throws
     * NullPointerException at value.length() once the key test has passed.
     */
    public static boolean valid(String key, String value) {
        // The key test comes first, so DEFAULTS.get below never runs for an unknown key. Length is
        // counted in UTF-16 chars, so a supplementary character such as an emoji counts as 2.
        if (!DEFAULTS.containsKey(key) || value.length() > 1024
                || value.chars().anyMatch(c -> Character.isISOControl(c) && c != '\n')) return false;
        // The default's index list is recomputed on every call rather than cached. For example,
        // for key "message.trcores.heart_resting" it yields [0, 1].
        List<Integer> actual = arguments(value), expected = arguments(DEFAULTS.get(key));
        // A null actual list rejects the value. If a default ever used a conversion other than %s,
        // expected would be null, and no replacement for that key could pass, since a non-null
        // list never equals null. Tracing key "message.trcores.heart_resting" with value
        // "%2$s:%1$s": the key exists, the length is 9, there is no control char, and actual is
        // [0, 1], equal to expected, so the result is true.
        return actual != null && actual.equals(expected);
    }
}
