package net.brinovan.android.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {

    @Test
    public void periodsAreStoredInSecondsAndReadInMilliseconds() {
        Data data = new Data();
        data.put("photoPeriod", "1.5");
        data.setTransitionPeriod(500);
        assertEquals(1500, data.getPhotoPeriod());
        assertEquals("0.5", data.get("transitionPeriod"));
        assertEquals(500, data.getTransitionPeriod());
    }

    @Test
    public void defaultsApplyToWhatIsNotSet() {
        Data data = new Data();
        assertEquals("default", data.getFrameGroup());
        assertEquals("fade.glsl", data.getTransition());
        assertEquals("http://fallback", data.getFrameServer("http://fallback"));
        assertEquals(-1, data.getPhotoId());
        assertTrue(data.getShowInfo());
        assertTrue(data.getShowQr());
        assertFalse(data.getFrameFill());
        assertEquals(60000, data.getPhotoPeriod());
        assertEquals(2000, data.getTransitionPeriod());
        assertEquals(500, data.getInteractiveTransitionPeriod());
        assertEquals(1000, data.getCheckPeriod());
    }

    @Test
    public void sanitiseDropsValuesOfTheWrongTypeOnly() {
        Data data = new Data();
        data.put("showQr", "no");
        data.put("frameFill", "true");
        data.put("frameWidth", "wide");
        data.put("photoPeriod", "-1");
        data.put("lanAddress", "anything");
        data.sanitise();
        assertTrue(data.getShowQr());
        assertFalse(data.containsKey("showQr"));
        assertTrue(data.getFrameFill());
        assertFalse(data.containsKey("frameWidth"));
        assertEquals(-1000, data.getPhotoPeriod());
        assertEquals("anything", data.getLanAddress());
    }
}
