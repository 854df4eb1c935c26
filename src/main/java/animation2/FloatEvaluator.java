/*
 * Interpolates linearly in float: fraction 0.25 from 10 to 20 gives 10 + 0.25 × 10 = 12.5.
 */
package animation2;

public class FloatEvaluator implements TypeEvaluator<Number> {
    @Override
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        float startFloat = startValue.floatValue();
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }
}
