/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project and is not
 * rebuilt here): a plain Activity that puts the view from onCreateView() on screen. No renderer.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        // Returns a view with no EGL config chooser set, unlike the engine, whose version sets one
        // on the view it builds.
        return new Cocos2dxGLSurfaceView(this);
    }
}
