/*
 * Checks that the Glide instance for the application uses the ARGB_8888 decode format set by the
 * app's module, not Glide's default.
 */
package com.evvolix.musica;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideForTheAppTakesTheModulesDecodeFormat() throws Exception {
        // Glide finds the module through the manifest's meta-data; its own default is PREFER_RGB_565.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide does not expose this private field, so it is read by reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
