/*
 * Computes a matrix's scale as sqrt(a² + b²) of its scale-x and skew-x entries; for example, a
 * scale of 2 rotated by 90° still gives 2.
 */
package unnamed;

import android.graphics.Matrix;

public class MatrixUtils {

    public static float getScale(Matrix matrix) {
        float[] f = new float[9];
        matrix.getValues(f);
        float transformX = f[0];
        float transformY = f[1];
        float scale = (float) Math.sqrt(transformX * transformX + transformY * transformY);
        return scale;
    }
}
