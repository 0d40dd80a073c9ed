package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideBuiltFromTheManifestDecodesAsArgb8888() throws Exception {
        // Glide 3 finds the module through the manifest's meta-data; its own default is RGB_565.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's decode format has no public reader; the field is what its decoders are given.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // The field is not public. If Glide renames it, getDeclaredField throws
        // NoSuchFieldException rather than the assertion failing.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
