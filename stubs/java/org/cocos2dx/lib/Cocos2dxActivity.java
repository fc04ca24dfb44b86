package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which no registry here serves: it only
 * shows the view that onCreateView() gives. The engine itself (renderer, input, sound) is not here.
 */
public abstract class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    /**
     * Abstract here; Cocos2d-x gives a default that builds the view.
     */
    public abstract Cocos2dxGLSurfaceView onCreateView();
}
