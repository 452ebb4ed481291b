/*
 * Checks what the activity does across its lifecycle. After it resumes, the test checks the
 * statics it is expected to fill in Purchase and OSHelper and the GL view it shows, with that
 * view's colour, depth and stencil sizes. Two more tests check that only the back key finishes it
 * and that destroying it kills the process. Each test builds a fresh activity through Robolectric.
 */
package jp.obreto.giri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GiriTest {

    @Test
    public void startRegistersTheActivityAndShowsTheGlView() {
        // Set to a different value first, so the later check proves that startup writes "1.0" and
        // that the static does not just still hold that value from an earlier test.
        Giri.m_version = "0.0.0";
        Giri giri = Robolectric.buildActivity(Giri.class).create().start().resume().get();

        assertSame(giri, Purchase.s_oActivity);
        assertSame(giri, OSHelper.s_oActivity);
        assertEquals(1, Purchase.s_nResultCode);
        assertEquals(2, OSHelper.s_nResultCodeCamera);
        assertEquals(3, OSHelper.s_nResultCodeCrop);
        assertEquals("1.0", Giri.m_version);

        View content = ((ViewGroup) giri.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof Cocos2dxGLSurfaceView);
        // The chooser's sizes are read by reflection in the order of names, so the expected array
        // reads red 5, green 6, blue 5, alpha 0, depth 16, stencil 8.
        Object chooser = ReflectionHelpers.getField(content, "mEGLConfigChooser");
        int[] sizes = new int[6];
        String[] names = {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"};
        for (int i = 0; i < names.length; i++) {
            sizes[i] = ReflectionHelpers.<Integer>getField(chooser, names[i]);
        }
        assertEquals("[5, 6, 5, 0, 16, 8]", Arrays.toString(sizes));
    }

    @Test
    public void backKeyDownFinishesAndIsConsumed() {
        Giri giri = Robolectric.buildActivity(Giri.class).setup().get();

        // A key other than back must neither be consumed (false) nor finish the activity;
        // otherwise the back-key check below would also pass for a handler that finishes on every
        // key.
        assertFalse(giri.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(giri.isFinishing());

        assertTrue(giri.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(giri.isFinishing());
    }

    @Test
    public void destroyKillsTheProcess() {
        // Cleared first so that a kill recorded earlier cannot make either assertion pass or fail.
        ShadowProcess.clearKilledProcesses();
        ActivityController<Giri> controller = Robolectric.buildActivity(Giri.class).setup();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        controller.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
