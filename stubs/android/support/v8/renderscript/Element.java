/*
 * Stand-in for android.support.v8.renderscript.Element, which no registry serves here.
 * BlurTransformation only passes it from Allocation.getElement() to ScriptIntrinsicBlur.create();
 * every allocation here holds ARGB_8888 ints, so it carries no data.
 */
package android.support.v8.renderscript;

public class Element {

    Element() {
    }
}
