/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur, which no registry serves
 * here. It does the blur in plain Java: a gaussian of the given radius, run once across the
 * rows and once down the columns (the kernel is separable), edges clamped.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Blurs the input into output. Both may be the same allocation (BlurTransformation passes
     * the input again), so the horizontal pass goes to a scratch array first.
     */
    public void forEach(Allocation output) {
        int w = input.width;
        int h = input.height;
        float[] kernel = kernel(radius);
        int r = kernel.length / 2;
        int[] scratch = new int[w * h];
        // Rows: input -> scratch.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                scratch[y * w + x] = sum(input.pixels, kernel, r, y * w, 1, x, w);
            }
        }
        // Columns: scratch -> output.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                output.pixels[y * w + x] = sum(scratch, kernel, r, x, w, y, h);
            }
        }
    }

    /**
     * Weights of a gaussian spanning radius pixels each side (sigma = radius / 3, so the
     * tails are near zero at the edge), normalised to add up to 1.
     */
    private static float[] kernel(float radius) {
        int r = Math.max(1, (int) Math.ceil(radius));
        double sigma = Math.max(radius / 3.0, 0.5);
        float[] kernel = new float[2 * r + 1];
        float total = 0f;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            total += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= total;
        }
        return kernel;
    }

    /**
     * One weighted ARGB pixel along a line: the line starts at start in pixels, steps by step,
     * and has length entries; pos is the pixel's place on it.
     */
    private static int sum(int[] pixels, float[] kernel, int r, int start, int step, int pos, int length) {
        float a = 0f, red = 0f, g = 0f, b = 0f;
        for (int i = -r; i <= r; i++) {
            int p = Math.min(length - 1, Math.max(0, pos + i));
            int c = pixels[start + p * step];
            float k = kernel[i + r];
            a += k * ((c >>> 24) & 0xff);
            red += k * ((c >> 16) & 0xff);
            g += k * ((c >> 8) & 0xff);
            b += k * (c & 0xff);
        }
        return (clamp(a) << 24) | (clamp(red) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(float v) {
        return Math.min(255, Math.max(0, Math.round(v)));
    }
}
