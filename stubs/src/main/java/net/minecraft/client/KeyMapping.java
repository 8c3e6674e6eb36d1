// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** A named key binding that counts its presses until they are consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, keyCode);
        ALL.add(this);
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.clicks++;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /**
     * Scan-code bindings never match here; Minecraft checks the scan code when the key code is
     * unknown.
     */
    public boolean matches(int keyCode, int scanCode) { return key.type() == InputConstants.Type.KEYSYM && key.value() == keyCode; }
    public InputConstants.Key getKey() { return key; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    /**
     * The key's toString here, not its display name.
     */
    public Component getTranslatedKeyMessage() { return Component.literal(key.toString()); }
    private boolean down;
    public void setDown(boolean down) { this.down = down; }
}
