package com.meltadex.app;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    final ServiceHost host = new ServiceHost();

    /** Starts the service as Android does and binds to it, as a client of the app would. */
    AudioCacheService startService()
    {
        host.start(new Intent("com.meltadex.app.AudioCache.action.START", null, host.app, AudioCacheService.class));
        ServiceBinder<?> binder = (ServiceBinder<?>) host.service(AudioCacheService.class.getName()).onBind(new Intent());
        return (AudioCacheService) binder.getService();
    }

    @Test
    public void switchingToACacheFileLoadsItsItems() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("http://a/1.mp3", "/x/1.mp3");
        map.setFlag("http://a/1.mp3", true);
        map.writeTo(host.app.getFileStreamPath("switch.cache"));

        AudioCacheService service = startService();
        service.setCurrentFile("switch.cache", false);

        assertEquals("switch.cache", host.await(ServiceHost.CACHE + "LOADED").getStringExtra("com.meltadex.app.extra.FILENAME"));
        CacheService cache = service;
        assertTrue(cache.isItemCached("http://a/1.mp3"));
        assertEquals("/x/1.mp3", cache.getCachedPath("http://a/1.mp3"));
    }
}
