/*
 * Stand-in for android.support.v8.renderscript.RenderScript (support library renderscript),
 * which no registry serves here. BlurTransformation only creates and destroys a context, so
 * this one holds no state: the blur runs in plain Java in ScriptIntrinsicBlur.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Nothing to release: no native context was made.
     */
    public void destroy() {
    }
}
