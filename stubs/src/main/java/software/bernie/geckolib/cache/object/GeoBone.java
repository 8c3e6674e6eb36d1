// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

/** A model bone: its pose, children and cubes. */
public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private float posX, posY, posZ, rotX, rotY, rotZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    /**
     * No setter exists in this stub, so both flags always stay false; GeckoLib's GeoBone lets a
     * bone, or only its children, be hidden through setters.
     */
    private boolean hidden, hidingChildren;

    public GeoBone(String name) { this.name = name; }

    public String getName() { return name; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }
    public boolean isHidden() { return hidden; }
    public boolean isHidingChildren() { return hidingChildren; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosY(float y) { posY = y; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float r) { rotX = r; }
    public void setRotY(float r) { rotY = r; }
    public void setRotZ(float r) { rotZ = r; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float s) { scaleX = s; }
    public void setScaleY(float s) { scaleY = s; }
    public void setScaleZ(float s) { scaleZ = s; }
}
