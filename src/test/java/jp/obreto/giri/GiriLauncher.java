/*
 * Registers a media provider, brings the activity to the resumed state and prints a one-line
 * report read from the running instance: its static version, its component name and the class of
 * its top content view.
 */
package jp.obreto.giri;

import android.view.View;
import android.view.ViewGroup;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The start: Robolectric plays Android, which launches Giri through create, start and resume, with
 * the stand-ins of stubs/ (see README). Not a test: run it with `mvn -q test -Dtest=GiriLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class GiriLauncher {

    @Test
    public void start() {
        // Registered before the activity is built, so any media-store call made while it starts
        // goes to this provider under the "media" authority.
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider());
        Giri giri = Robolectric.buildActivity(Giri.class).create().start().resume().get();
        // android.R.id.content is the frame that holds what setContentView placed, so child 0 is
        // that view.
        View content = ((ViewGroup) giri.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Giri " + Giri.m_version + " is running: activity "
                + giri.getComponentName().flattenToShortString() + ", content view "
                + content.getClass().getName());
    }
}
