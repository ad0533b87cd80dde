package util

object MathUtil {
    fun max(a: Double, b: Double): Double = kotlin.math.max(a, b)
}
