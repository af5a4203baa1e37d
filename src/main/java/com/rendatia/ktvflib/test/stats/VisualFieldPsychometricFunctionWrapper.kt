/*
 * Turns a curve psi into the likelihood of a seen or unseen response, with false-positive rate fp
 * and false-negative rate fn mixed in.
 */
package com.rendatia.ktvflib.test.stats

data class VisualFieldPsychometricFunctionWrapper(
    val psi: (Double) -> Double,
    val fp: Double = 0.0,
    val fn: Double = 0.0) {

    init {
        require(0.0 <= fp)
        require(fp <= 1.0)
        require(0.0 <= fn)
        require(fn <= 1.0)
        // Keeps the scale factor 1 - fp - fn non-negative.
        require(fp + fn <= 1.0)
    }

    /**
     * @param r 患者是否看到视标
     * @param x 模型
     * @param d 已施加的 offset
     */
    fun p(r: Boolean, x: Double, d: Double): Double {
        return if(r) pYes(x, d) else 1 - pYes(x, d)
    }

    protected fun pYes(x: Double, d: Double): Double {
        return psiWithFalseAdjust(x - d)
    }

    protected fun psiWithFalseAdjust(x: Double): Double {
        // Maps psi values in [0, 1] onto [fp, 1 - fn]. For example, fp 0.1, fn 0.2 and psi 0.5
        // give 0.1 + 0.7 * 0.5 = 0.45.
        return fp + ((1-fp-fn) * psi(x))
    }
}
