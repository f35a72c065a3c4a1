package net.brinovan.android.frame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A frame's settings and state as names and string values, as they travel in query strings and
 * JSON. Periods are kept in seconds, and their getters answer milliseconds.
 */
public class Data extends HashMap<String, String> {

    private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList("frameWidth", "frameHeight",
            "maxTextureSize", "photoId", "photoPeriod", "transitionPeriod", "interactiveTransitionPeriod",
            "checkPeriod"));
    private static final Set<String> FLAGS = new HashSet<>(Arrays.asList("showInfo", "showQr", "frameFill"));

    public Data() {
    }

    public Data(Data data) {
        super(data);
    }

    /**
     * Drops each value that does not read as its name's type, so that its default applies again.
     */
    public void sanitise() {
        for (Iterator<Map.Entry<String, String>> iterator = entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (FLAGS.contains(entry.getKey()) && !"true".equals(value) && !"false".equals(value)) {
                iterator.remove();
            } else if (NUMBERS.contains(entry.getKey()) && !isNumber(value)) {
                iterator.remove();
            }
        }
    }

    private static boolean isNumber(String value) {
        try {
            return !Double.isNaN(Double.parseDouble(value));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String getString(String name, String fallback) {
        String value = get(name);
        return (value == null) ? fallback : value;
    }

    private double getNumber(String name, double fallback) {
        return Double.parseDouble(getString(name, String.valueOf(fallback)));
    }

    private boolean getFlag(String name, boolean fallback) {
        return Boolean.parseBoolean(getString(name, String.valueOf(fallback)));
    }

    private int getMillis(String name, double fallbackSeconds) {
        return (int) Math.round(getNumber(name, fallbackSeconds) * 1000);
    }

    public String getFrameGroup() {
        return getString("frameGroup", "default");
    }

    public String getFrameServer(String fallback) {
        return getString("frameServer", fallback);
    }

    public String getLanAddress() {
        return get("lanAddress");
    }

    public void setLanAddress(String lanAddress) {
        put("lanAddress", lanAddress);
    }

    public String getTransition() {
        return getString("transition", "fade.glsl");
    }

    public void setTransition(String transition) {
        put("transition", transition);
    }

    public int getFrameWidth() {
        return (int) getNumber("frameWidth", 0);
    }

    public void setFrameWidth(int frameWidth) {
        put("frameWidth", String.valueOf(frameWidth));
    }

    public int getFrameHeight() {
        return (int) getNumber("frameHeight", 0);
    }

    public void setFrameHeight(int frameHeight) {
        put("frameHeight", String.valueOf(frameHeight));
    }

    public int getMaxTextureSize() {
        return (int) getNumber("maxTextureSize", 0);
    }

    public void setMaxTextureSize(int maxTextureSize) {
        put("maxTextureSize", String.valueOf(maxTextureSize));
    }

    public long getPhotoId() {
        return (long) getNumber("photoId", -1);
    }

    public boolean getShowInfo() {
        return getFlag("showInfo", true);
    }

    public void setShowInfo(boolean showInfo) {
        put("showInfo", String.valueOf(showInfo));
    }

    public boolean getShowQr() {
        return getFlag("showQr", true);
    }

    public void setShowQr(boolean showQr) {
        put("showQr", String.valueOf(showQr));
    }

    public boolean getFrameFill() {
        return getFlag("frameFill", false);
    }

    /**
     * Milliseconds between changes of photo; negative never changes photos by time.
     */
    public int getPhotoPeriod() {
        return getMillis("photoPeriod", 60);
    }

    public int getTransitionPeriod() {
        return getMillis("transitionPeriod", 2);
    }

    public void setTransitionPeriod(int millis) {
        put("transitionPeriod", String.valueOf(millis / 1000f));
    }

    public int getInteractiveTransitionPeriod() {
        return getMillis("interactiveTransitionPeriod", 0.5);
    }

    public int getCheckPeriod() {
        return getMillis("checkPeriod", 1);
    }
}
