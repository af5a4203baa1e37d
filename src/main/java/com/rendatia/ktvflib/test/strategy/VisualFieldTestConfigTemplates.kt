/*
 * Builds visual field test configurations from fixed tables of test points for each supported
 * pattern, with every point's starting threshold estimate computed as a linear function of the
 * patient's age in years. Control runs from getVisualFieldTestConfigTemplate to
 * getVisualFieldTestPointsForStrategy to the private table lookup. The lookup mirrors x
 * coordinates for the left eye. The strategy function then either returns the table as is or
 * applies screening adjustments. The template fills in a placeholder patient and display when they
 * are absent and wraps everything in a VisualFieldTestConfig. No state is shared between calls
 * except the system clock, which the template reads for a synthesized patient.
 */
package com.rendatia.ktvflib.test.strategy

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestDisplaySystem
import com.rendatia.ktvflib.core.config.VisualFieldTestPatient
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestSide

/**
 * 依患者年齡、測試圖型與眼別生成各測試點的座標與初始閾值估計。
 * 右眼使用原始 x 座標，左眼則將 x 座標鏡像。
 */
private fun getVisualFieldTestPoints(
    ageYears: Double,
    pattern: VisualFieldTestPattern,
    side: VisualFieldTestSide,
    outputBlindspot: Boolean = true
): List<VisualFieldTestPointConfig> {
    // Only RIGHT and LEFT are accepted. Any other side value fails here with
    // IllegalArgumentException before any point is built, so the sign computed below is never
    // taken from an unchecked side.
    require(side == VisualFieldTestSide.RIGHT || side == VisualFieldTestSide.LEFT)
    // Every x coordinate in the tables below is multiplied by this sign, while y and the age
    // formulas are not. For example, a table x of -9.0 becomes -9.0 for the right eye and 9.0 for
    // the left, at the same y and with the same initial estimate. Left-eye points therefore keep
    // the same ids and estimates as their right-eye counterparts.
    val side_val = if (side == VisualFieldTestSide.RIGHT) 1 else -1

    // This when is used as an expression and has no else branch, so it compiles only while its
    // branches cover every pattern value. A new pattern therefore needs its own branch here.
    return when (pattern) {
        // The grid uses 6-degree steps at offsets ±3, ±9, ±15, ±21 and ±27, listed row by row from
        // y = 21 down to y = -21. Within each row, right-eye x runs from negative to positive. Ids
        // 0–53 are ordinary points. Ids 25 and 34 at x = 15 pass true and the caller's
        // outputBlindspot as the two positional booleans. Ids 54–58 cluster around (15, -1) and
        // pass true and a fixed false.
        VisualFieldTestPattern.P24D2 -> {
            // Each point's id equals its index in this list, 0 through 58, so 59 points in all.
            // The fourth argument is intercept plus slope times age. At age 65, point 0 gives
            // 31.349933293 − 0.075817247 × 65 ≈ 26.42. Point 25 gives 30.0 − 0.06 × 65 = 26.1.
            // Points whose slope is written as 0.0 or -0.0 keep the same estimate, 10.0, at every
            // age.
            listOf(
                VisualFieldTestPointConfig(0, -9.0 * side_val, 21.0, 31.349933293 + -0.075817247 * ageYears, side = side),
                VisualFieldTestPointConfig(1, -3.0 * side_val, 21.0, 31.312414416 + -0.072909852 * ageYears, side = side),
                VisualFieldTestPointConfig(2, 3.0 * side_val, 21.0, 31.169739532 + -0.075175658 * ageYears, side = side),
                VisualFieldTestPointConfig(3, 9.0 * side_val, 21.0, 30.882612385 + -0.079044156 * ageYears, side = side),
                VisualFieldTestPointConfig(4, -15.0 * side_val, 15.0, 32.588484259 + -0.070353108 * ageYears, side = side),
                VisualFieldTestPointConfig(5, -9.0 * side_val, 15.0, 33.076235356 + -0.065272186 * ageYears, side = side),
                VisualFieldTestPointConfig(6, -3.0 * side_val, 15.0, 33.133126378 + -0.062907624 * ageYears, side = side),
                VisualFieldTestPointConfig(7, 3.0 * side_val, 15.0, 33.243637973 + -0.069014646 * ageYears, side = side),
                VisualFieldTestPointConfig(8, 9.0 * side_val, 15.0, 32.593688003 + -0.067426022 * ageYears, side = side),
                VisualFieldTestPointConfig(9, 15.0 * side_val, 15.0, 32.258725420 + -0.075163357 * ageYears, side = side),
                VisualFieldTestPointConfig(10, -21.0 * side_val, 9.0, 32.309453205 + -0.066401198 * ageYears, side = side),
                VisualFieldTestPointConfig(11, -15.0 * side_val, 9.0, 33.403797913 + -0.057082506 * ageYears, side = side),
                VisualFieldTestPointConfig(12, -9.0 * side_val, 9.0, 34.361128539 + -0.057386475 * ageYears, side = side),
                VisualFieldTestPointConfig(13, -3.0 * side_val, 9.0, 34.842128940 + -0.061507134 * ageYears, side = side),
                VisualFieldTestPointConfig(14, 3.0 * side_val, 9.0, 34.622988482 + -0.062171979 * ageYears, side = side),
                VisualFieldTestPointConfig(15, 9.0 * side_val, 9.0, 34.134933308 + -0.065100995 * ageYears, side = side),
                VisualFieldTestPointConfig(16, 15.0 * side_val, 9.0, 33.281083270 + -0.064714350 * ageYears, side = side),
                VisualFieldTestPointConfig(17, 21.0 * side_val, 9.0, 32.776603045 + -0.072229495 * ageYears, side = side),
                VisualFieldTestPointConfig(18, -27.0 * side_val, 3.0, 31.094173661 + -0.075731615 * ageYears, side = side),
                VisualFieldTestPointConfig(19, -21.0 * side_val, 3.0, 32.699711387 + -0.058483369 * ageYears, side = side),
                VisualFieldTestPointConfig(20, -15.0 * side_val, 3.0, 34.157334348 + -0.052979535 * ageYears, side = side),
                VisualFieldTestPointConfig(21, -9.0 * side_val, 3.0, 35.302164332 + -0.056006571 * ageYears, side = side),
                VisualFieldTestPointConfig(22, -3.0 * side_val, 3.0, 35.768661454 + -0.059697527 * ageYears, side = side),
                VisualFieldTestPointConfig(23, 3.0 * side_val, 3.0, 35.596776643 + -0.061627668 * ageYears, side = side),
                VisualFieldTestPointConfig(24, 9.0 * side_val, 3.0, 34.872284668 + -0.060432340 * ageYears, side = side),
                VisualFieldTestPointConfig(25, 15.0 * side_val, 3.0, 30.0 + -0.060000 * ageYears, true, outputBlindspot, side),
                VisualFieldTestPointConfig(26, 21.0 * side_val, 3.0, 33.135021322 + -0.063170350 * ageYears, side = side),
                VisualFieldTestPointConfig(27, -27.0 * side_val, -3.0, 31.203513499 + -0.075984626 * ageYears, side = side),
                VisualFieldTestPointConfig(28, -21.0 * side_val, -3.0, 32.744357571 + -0.056088778 * ageYears, side = side),
                VisualFieldTestPointConfig(29, -15.0 * side_val, -3.0, 34.298435927 + -0.051385679 * ageYears, side = side),
                VisualFieldTestPointConfig(30, -9.0 * side_val, -3.0, 35.319608295 + -0.052167634 * ageYears, side = side),
                VisualFieldTestPointConfig(31, -3.0 * side_val, -3.0, 35.892821992 + -0.056535479 * ageYears, side = side),
                VisualFieldTestPointConfig(32, 3.0 * side_val, -3.0, 35.734421575 + -0.057938387 * ageYears, side = side),
                VisualFieldTestPointConfig(33, 9.0 * side_val, -3.0, 35.106355909 + -0.059073015 * ageYears, side = side),
                VisualFieldTestPointConfig(34, 15.0 * side_val, -3.0, 10.0 + 0.0 * ageYears, true, outputBlindspot, side),
                VisualFieldTestPointConfig(35, 21.0 * side_val, -3.0, 33.107561327 + -0.056320839 * ageYears, side = side),
                VisualFieldTestPointConfig(36, -21.0 * side_val, -9.0, 32.274466065 + -0.057522544 * ageYears, side = side),
                VisualFieldTestPointConfig(37, -15.0 * side_val, -9.0, 33.745948497 + -0.051461355 * ageYears, side = side),
                VisualFieldTestPointConfig(38, -9.0 * side_val, -9.0, 34.747230416 + -0.050996777 * ageYears, side = side),
                VisualFieldTestPointConfig(39, -3.0 * side_val, -9.0, 35.211243942 + -0.053066416 * ageYears, side = side),
                VisualFieldTestPointConfig(40, 3.0 * side_val, -9.0, 35.009893642 + -0.051570916 * ageYears, side = side),
                VisualFieldTestPointConfig(41, 9.0 * side_val, -9.0, 34.412223150 + -0.051679014 * ageYears, side = side),
                VisualFieldTestPointConfig(42, 15.0 * side_val, -9.0, 33.635169230 + -0.051249615 * ageYears, side = side),
                VisualFieldTestPointConfig(43, 21.0 * side_val, -9.0, 32.906396341 + -0.053477272 * ageYears, side = side),
                VisualFieldTestPointConfig(44, -15.0 * side_val, -15.0, 32.488400928 + -0.050593126 * ageYears, side = side),
                VisualFieldTestPointConfig(45, -9.0 * side_val, -15.0, 33.413697678 + -0.047800924 * ageYears, side = side),
                VisualFieldTestPointConfig(46, -3.0 * side_val, -15.0, 33.819462803 + -0.046561642 * ageYears, side = side),
                VisualFieldTestPointConfig(47, 3.0 * side_val, -15.0, 33.748204153 + -0.046997395 * ageYears, side = side),
                VisualFieldTestPointConfig(48, 9.0 * side_val, -15.0, 33.365435370 + -0.046596140 * ageYears, side = side),
                VisualFieldTestPointConfig(49, 15.0 * side_val, -15.0, 33.127312154 + -0.053001291 * ageYears, side = side),
                VisualFieldTestPointConfig(50, -9.0 * side_val, -21.0, 31.685092576 + -0.047593823 * ageYears, side = side),
                VisualFieldTestPointConfig(51, -3.0 * side_val, -21.0, 32.179486600 + -0.046412432 * ageYears, side = side),
                VisualFieldTestPointConfig(52, 3.0 * side_val, -21.0, 32.317946534 + -0.046091855 * ageYears, side = side),
                VisualFieldTestPointConfig(53, 9.0 * side_val, -21.0, 32.235124663 + -0.046013460 * ageYears, side = side),
                VisualFieldTestPointConfig(54, 16.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(55, 17.0 * side_val, -2.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(56, 14.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(57, 18.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(58, 15.0 * side_val, 0.0, 10.0 + -0.0 * ageYears, true, false, side)
            )
        }
        // This grid keeps the 6-degree spacing but extends to rows y = ±27 and to x = ±27 in the
        // middle rows. Many intercepts and slopes are the P24D2 values rounded to seven decimals.
        // For example, id 5 here at (-9, 21) matches P24D2 id 0. Ids 35 and 45 at x = 15 take the
        // caller's outputBlindspot flag, and ids 76–80 use true and a fixed false.
        VisualFieldTestPattern.P30D2 -> {
            // Ids run 0 through 80 in list order, so 81 points. Id 45 has an estimate of 0.0 at
            // every age, because both its intercept and slope are zero, whereas ids 76–80 stay at
            // 10.0.
            listOf(
                VisualFieldTestPointConfig(0, -9.0 * side_val, 27.0, 28.9561739 + -0.0828635 * ageYears, side = side),
                VisualFieldTestPointConfig(1, -3.0 * side_val, 27.0, 28.2606957 + -0.0669676 * ageYears, side = side),
                VisualFieldTestPointConfig(2, 3.0 * side_val, 27.0, 29.4882554 + -0.1123766 * ageYears, side = side),
                VisualFieldTestPointConfig(3, 9.0 * side_val, 27.0, 28.4511760 + -0.0996099 * ageYears, side = side),
                VisualFieldTestPointConfig(4, -15.0 * side_val, 21.0, 30.3548843 + -0.0701475 * ageYears, side = side),
                VisualFieldTestPointConfig(5, -9.0 * side_val, 21.0, 31.3499333 + -0.0758172 * ageYears, side = side),
                VisualFieldTestPointConfig(6, -3.0 * side_val, 21.0, 31.3124144 + -0.0729099 * ageYears, side = side),
                VisualFieldTestPointConfig(7, 3.0 * side_val, 21.0, 31.1697395 + -0.0751757 * ageYears, side = side),
                VisualFieldTestPointConfig(8, 9.0 * side_val, 21.0, 30.8826124 + -0.0790442 * ageYears, side = side),
                VisualFieldTestPointConfig(9, 15.0 * side_val, 21.0, 29.9283419 + -0.0715445 * ageYears, side = side),
                VisualFieldTestPointConfig(10, -21.0 * side_val, 15.0, 30.8172451 + -0.0709456 * ageYears, side = side),
                VisualFieldTestPointConfig(11, -15.0 * side_val, 15.0, 32.5884843 + -0.0703531 * ageYears, side = side),
                VisualFieldTestPointConfig(12, -9.0 * side_val, 15.0, 33.0762354 + -0.0652722 * ageYears, side = side),
                VisualFieldTestPointConfig(13, -3.0 * side_val, 15.0, 33.1331264 + -0.0629076 * ageYears, side = side),
                VisualFieldTestPointConfig(14, 3.0 * side_val, 15.0, 33.2436380 + -0.0690146 * ageYears, side = side),
                VisualFieldTestPointConfig(15, 9.0 * side_val, 15.0, 32.5936880 + -0.0674260 * ageYears, side = side),
                VisualFieldTestPointConfig(16, 15.0 * side_val, 15.0, 32.2587254 + -0.0751634 * ageYears, side = side),
                VisualFieldTestPointConfig(17, 21.0 * side_val, 15.0, 31.6721372 + -0.0827024 * ageYears, side = side),
                VisualFieldTestPointConfig(18, -27.0 * side_val, 9.0, 29.9545823 + -0.0674423 * ageYears, side = side),
                VisualFieldTestPointConfig(19, -21.0 * side_val, 9.0, 32.3094532 + -0.0664012 * ageYears, side = side),
                VisualFieldTestPointConfig(20, -15.0 * side_val, 9.0, 33.4037979 + -0.0570825 * ageYears, side = side),
                VisualFieldTestPointConfig(21, -9.0 * side_val, 9.0, 34.3611285 + -0.0573865 * ageYears, side = side),
                VisualFieldTestPointConfig(22, -3.0 * side_val, 9.0, 34.8421289 + -0.0615071 * ageYears, side = side),
                VisualFieldTestPointConfig(23, 3.0 * side_val, 9.0, 34.6229885 + -0.0621720 * ageYears, side = side),
                VisualFieldTestPointConfig(24, 9.0 * side_val, 9.0, 34.1349333 + -0.0651010 * ageYears, side = side),
                VisualFieldTestPointConfig(25, 15.0 * side_val, 9.0, 33.2810833 + -0.0647144 * ageYears, side = side),
                VisualFieldTestPointConfig(26, 21.0 * side_val, 9.0, 32.7766030 + -0.0722295 * ageYears, side = side),
                VisualFieldTestPointConfig(27, 27.0 * side_val, 9.0, 33.0558122 + -0.0966999 * ageYears, side = side),
                VisualFieldTestPointConfig(28, -27.0 * side_val, 3.0, 31.0941737 + -0.0757316 * ageYears, side = side),
                VisualFieldTestPointConfig(29, -21.0 * side_val, 3.0, 32.6997114 + -0.0584834 * ageYears, side = side),
                VisualFieldTestPointConfig(30, -15.0 * side_val, 3.0, 34.1573343 + -0.0529795 * ageYears, side = side),
                VisualFieldTestPointConfig(31, -9.0 * side_val, 3.0, 35.3021643 + -0.0560066 * ageYears, side = side),
                VisualFieldTestPointConfig(32, -3.0 * side_val, 3.0, 35.7686615 + -0.0596975 * ageYears, side = side),
                VisualFieldTestPointConfig(33, 3.0 * side_val, 3.0, 35.5967766 + -0.0616277 * ageYears, side = side),
                VisualFieldTestPointConfig(34, 9.0 * side_val, 3.0, 34.8722847 + -0.0604323 * ageYears, side = side),
                VisualFieldTestPointConfig(35, 15.0 * side_val, 3.0, 30.0 + -0.0600000 * ageYears, true, outputBlindspot, side),
                VisualFieldTestPointConfig(36, 21.0 * side_val, 3.0, 33.1350213 + -0.0631704 * ageYears, side = side),
                VisualFieldTestPointConfig(37, 27.0 * side_val, 3.0, 32.6563952 + -0.0675736 * ageYears, side = side),
                VisualFieldTestPointConfig(38, -27.0 * side_val, -3.0, 31.2035135 + -0.0759846 * ageYears, side = side),
                VisualFieldTestPointConfig(39, -21.0 * side_val, -3.0, 32.7443576 + -0.0560888 * ageYears, side = side),
                VisualFieldTestPointConfig(40, -15.0 * side_val, -3.0, 34.2984359 + -0.0513857 * ageYears, side = side),
                VisualFieldTestPointConfig(41, -9.0 * side_val, -3.0, 35.3196083 + -0.0521676 * ageYears, side = side),
                VisualFieldTestPointConfig(42, -3.0 * side_val, -3.0, 35.8928220 + -0.0565355 * ageYears, side = side),
                VisualFieldTestPointConfig(43, 3.0 * side_val, -3.0, 35.7344216 + -0.0579384 * ageYears, side = side),
                VisualFieldTestPointConfig(44, 9.0 * side_val, -3.0, 35.1063559 + -0.0590730 * ageYears, side = side),
                VisualFieldTestPointConfig(45, 15.0 * side_val, -3.0, 0.0 + -0.0 * ageYears, true, outputBlindspot, side),
                VisualFieldTestPointConfig(46, 21.0 * side_val, -3.0, 33.1075613 + -0.0563208 * ageYears, side = side),
                VisualFieldTestPointConfig(47, 27.0 * side_val, -3.0, 33.7829930 + -0.0796562 * ageYears, side = side),
                VisualFieldTestPointConfig(48, -27.0 * side_val, -9.0, 30.9094118 + -0.0818057 * ageYears, side = side),
                VisualFieldTestPointConfig(49, -21.0 * side_val, -9.0, 32.2744661 + -0.0575225 * ageYears, side = side),
                VisualFieldTestPointConfig(50, -15.0 * side_val, -9.0, 33.7459485 + -0.0514614 * ageYears, side = side),
                VisualFieldTestPointConfig(51, -9.0 * side_val, -9.0, 34.7472304 + -0.0509968 * ageYears, side = side),
                VisualFieldTestPointConfig(52, -3.0 * side_val, -9.0, 35.2112439 + -0.0530664 * ageYears, side = side),
                VisualFieldTestPointConfig(53, 3.0 * side_val, -9.0, 35.0098936 + -0.0515709 * ageYears, side = side),
                VisualFieldTestPointConfig(54, 9.0 * side_val, -9.0, 34.4122232 + -0.0516790 * ageYears, side = side),
                VisualFieldTestPointConfig(55, 15.0 * side_val, -9.0, 33.6351692 + -0.0512496 * ageYears, side = side),
                VisualFieldTestPointConfig(56, 21.0 * side_val, -9.0, 32.9063963 + -0.0534773 * ageYears, side = side),
                VisualFieldTestPointConfig(57, 27.0 * side_val, -9.0, 33.4319788 + -0.0923991 * ageYears, side = side),
                VisualFieldTestPointConfig(58, -21.0 * side_val, -15.0, 31.5696052 + -0.0685257 * ageYears, side = side),
                VisualFieldTestPointConfig(59, -15.0 * side_val, -15.0, 32.4884009 + -0.0505931 * ageYears, side = side),
                VisualFieldTestPointConfig(60, -9.0 * side_val, -15.0, 33.4136977 + -0.0478009 * ageYears, side = side),
                VisualFieldTestPointConfig(61, -3.0 * side_val, -15.0, 33.8194628 + -0.0465616 * ageYears, side = side),
                VisualFieldTestPointConfig(62, 3.0 * side_val, -15.0, 33.7482042 + -0.0469974 * ageYears, side = side),
                VisualFieldTestPointConfig(63, 9.0 * side_val, -15.0, 33.3654354 + -0.0465961 * ageYears, side = side),
                VisualFieldTestPointConfig(64, 15.0 * side_val, -15.0, 33.1273122 + -0.0530013 * ageYears, side = side),
                VisualFieldTestPointConfig(65, 21.0 * side_val, -15.0, 33.2896259 + -0.0772427 * ageYears, side = side),
                VisualFieldTestPointConfig(66, -15.0 * side_val, -21.0, 30.9623971 + -0.0553293 * ageYears, side = side),
                VisualFieldTestPointConfig(67, -9.0 * side_val, -21.0, 31.6850926 + -0.0475938 * ageYears, side = side),
                VisualFieldTestPointConfig(68, -3.0 * side_val, -21.0, 32.1794866 + -0.0464124 * ageYears, side = side),
                VisualFieldTestPointConfig(69, 3.0 * side_val, -21.0, 32.3179465 + -0.0460919 * ageYears, side = side),
                VisualFieldTestPointConfig(70, 9.0 * side_val, -21.0, 32.2351247 + -0.0460135 * ageYears, side = side),
                VisualFieldTestPointConfig(71, 15.0 * side_val, -21.0, 32.2759574 + -0.0645370 * ageYears, side = side),
                VisualFieldTestPointConfig(72, -9.0 * side_val, -27.0, 30.5822896 + -0.0700031 * ageYears, side = side),
                VisualFieldTestPointConfig(73, -3.0 * side_val, -27.0, 30.3775086 + -0.0563660 * ageYears, side = side),
                VisualFieldTestPointConfig(74, 3.0 * side_val, -27.0, 32.2775193 + -0.0781726 * ageYears, side = side),
                VisualFieldTestPointConfig(75, 9.0 * side_val, -27.0, 32.6015356 + -0.0975527 * ageYears, side = side),
                VisualFieldTestPointConfig(76, 16.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(77, 17.0 * side_val, -2.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(78, 14.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(79, 18.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(80, 15.0 * side_val, 0.0, 10.0 + -0.0 * ageYears, true, false, side)
            )
        }
        // This grid uses 2-degree steps at offsets ±1 to ±9, in rows from y = 9 down to y = -9,
        // giving ids 0–67. Ids 68–74 sit at x = 14 to 18 near y = 0. They include (15, -3) and
        // (15, 3), and all of them pass true and a fixed false, so the caller's outputBlindspot
        // value has no effect on this pattern.
        VisualFieldTestPattern.P10D2 -> {
            // Ids run 0 through 74 in list order, so 75 points. The central grid estimates come
            // from intercepts near 35 with slopes near −0.06. At age 65, id 0 gives 34.7690821207
            // − 0.061728749 × 65 ≈ 30.76.
            listOf(
                VisualFieldTestPointConfig(0, -1.0 * side_val, 9.0, 34.7690821207 + -0.0617287490 * ageYears, side = side),
                VisualFieldTestPointConfig(1, 1.0 * side_val, 9.0, 34.6960353013 + -0.061950364 * ageYears, side = side),
                VisualFieldTestPointConfig(2, -5.0 * side_val, 7.0, 34.9954740707 + -0.059673613 * ageYears, side = side),
                VisualFieldTestPointConfig(3, -3.0 * side_val, 7.0, 35.1509731113 + -0.0609039317 * ageYears, side = side),
                VisualFieldTestPointConfig(4, -1.0 * side_val, 7.0, 35.0779262920 + -0.0611255467 * ageYears, side = side),
                VisualFieldTestPointConfig(5, 1.0 * side_val, 7.0, 35.0048794727 + -0.0613471617 * ageYears, side = side),
                VisualFieldTestPointConfig(6, 3.0 * side_val, 7.0, 34.9475845357 + -0.0619905420 * ageYears, side = side),
                VisualFieldTestPointConfig(7, 5.0 * side_val, 7.0, 34.7060872107 + -0.0615920993 * ageYears, side = side),
                VisualFieldTestPointConfig(8, -7.0 * side_val, 5.0, 35.1488192013 + -0.0578400920 * ageYears, side = side),
                VisualFieldTestPointConfig(9, -5.0 * side_val, 5.0, 35.3043182420 + -0.0590704107 * ageYears, side = side),
                VisualFieldTestPointConfig(10, -3.0 * side_val, 5.0, 35.4598172827 + -0.0603007293 * ageYears, side = side),
                VisualFieldTestPointConfig(11, -1.0 * side_val, 5.0, 35.3867704633 + -0.0605223443 * ageYears, side = side),
                VisualFieldTestPointConfig(12, 1.0 * side_val, 5.0, 35.3294755263 + -0.0611657247 * ageYears, side = side),
                VisualFieldTestPointConfig(13, 3.0 * side_val, 5.0, 35.2721805893 + -0.0618091050 * ageYears, side = side),
                VisualFieldTestPointConfig(14, 5.0 * side_val, 5.0, 35.0306832643 + -0.0614106623 * ageYears, side = side),
                VisualFieldTestPointConfig(15, 7.0 * side_val, 5.0, 34.7891859393 + -0.0610122197 * ageYears, side = side),
                VisualFieldTestPointConfig(16, -7.0 * side_val, 3.0, 35.4576633727 + -0.0572368897 * ageYears, side = side),
                VisualFieldTestPointConfig(17, -5.0 * side_val, 3.0, 35.6131624133 + -0.0584672083 * ageYears, side = side),
                VisualFieldTestPointConfig(18, -3.0 * side_val, 3.0, 35.7686614540 + -0.0596975270 * ageYears, side = side),
                VisualFieldTestPointConfig(19, -1.0 * side_val, 3.0, 35.7113665170 + -0.0603409073 * ageYears, side = side),
                VisualFieldTestPointConfig(20, 1.0 * side_val, 3.0, 35.6540715800 + -0.0609842877 * ageYears, side = side),
                VisualFieldTestPointConfig(21, 3.0 * side_val, 3.0, 35.5967766430 + -0.0616276680 * ageYears, side = side),
                VisualFieldTestPointConfig(22, 5.0 * side_val, 3.0, 35.3552793180 + -0.0612292253 * ageYears, side = side),
                VisualFieldTestPointConfig(23, 7.0 * side_val, 3.0, 35.1137819930 + -0.0608307827 * ageYears, side = side),
                VisualFieldTestPointConfig(24, -9.0 * side_val, 1.0, 35.3079789863 + -0.0547269253 * ageYears, side = side),
                VisualFieldTestPointConfig(25, -7.0 * side_val, 1.0, 35.4990502187 + -0.0561828737 * ageYears, side = side),
                VisualFieldTestPointConfig(26, -5.0 * side_val, 1.0, 35.6545492593 + -0.0574131923 * ageYears, side = side),
                VisualFieldTestPointConfig(27, -3.0 * side_val, 1.0, 35.8100483000 + -0.0586435110 * ageYears, side = side),
                VisualFieldTestPointConfig(28, -1.0 * side_val, 1.0, 35.7572481610 + -0.0591111470 * ageYears, side = side),
                VisualFieldTestPointConfig(29, 1.0 * side_val, 1.0, 35.6999532240 + -0.0597545273 * ageYears, side = side),
                VisualFieldTestPointConfig(30, 3.0 * side_val, 1.0, 35.6426582870 + -0.0603979077 * ageYears, side = side),
                VisualFieldTestPointConfig(31, 5.0 * side_val, 1.0, 35.4333030650 + -0.0607761170 * ageYears, side = side),
                VisualFieldTestPointConfig(32, 7.0 * side_val, 1.0, 35.1918057400 + -0.0603776743 * ageYears, side = side),
                VisualFieldTestPointConfig(33, 9.0 * side_val, 1.0, 34.9503084150 + -0.0599792317 * ageYears, side = side),
                VisualFieldTestPointConfig(34, -9.0 * side_val, -1.0, 35.3137936407 + -0.0534472797 * ageYears, side = side),
                VisualFieldTestPointConfig(35, -7.0 * side_val, -1.0, 35.5048648730 + -0.0549032280 * ageYears, side = side),
                VisualFieldTestPointConfig(36, -5.0 * side_val, -1.0, 35.6959361053 + -0.0563591763 * ageYears, side = side),
                VisualFieldTestPointConfig(37, -3.0 * side_val, -1.0, 35.8514351460 + -0.0575894950 * ageYears, side = side),
                VisualFieldTestPointConfig(38, -1.0 * side_val, -1.0, 35.7986350070 + -0.0580571310 * ageYears, side = side),
                VisualFieldTestPointConfig(39, 1.0 * side_val, -1.0, 35.7458348680 + -0.0585247670 * ageYears, side = side),
                VisualFieldTestPointConfig(40, 3.0 * side_val, -1.0, 35.6885399310 + -0.0591681473 * ageYears, side = side),
                VisualFieldTestPointConfig(41, 5.0 * side_val, -1.0, 35.4791847090 + -0.0595463567 * ageYears, side = side),
                VisualFieldTestPointConfig(42, 7.0 * side_val, -1.0, 35.2698294870 + -0.0599245660 * ageYears, side = side),
                VisualFieldTestPointConfig(43, 9.0 * side_val, -1.0, 35.0283321620 + -0.0595261233 * ageYears, side = side),
                VisualFieldTestPointConfig(44, -7.0 * side_val, -3.0, 35.5106795273 + -0.0536235823 * ageYears, side = side),
                VisualFieldTestPointConfig(45, -5.0 * side_val, -3.0, 35.7017507597 + -0.0550795307 * ageYears, side = side),
                VisualFieldTestPointConfig(46, -3.0 * side_val, -3.0, 35.8928219920 + -0.0565354790 * ageYears, side = side),
                VisualFieldTestPointConfig(47, -1.0 * side_val, -3.0, 35.8400218530 + -0.0570031150 * ageYears, side = side),
                VisualFieldTestPointConfig(48, 1.0 * side_val, -3.0, 35.7872217140 + -0.0574707510 * ageYears, side = side),
                VisualFieldTestPointConfig(49, 3.0 * side_val, -3.0, 35.7344215750 + -0.0579383870 * ageYears, side = side),
                VisualFieldTestPointConfig(50, 5.0 * side_val, -3.0, 35.5250663530 + -0.0583165963 * ageYears, side = side),
                VisualFieldTestPointConfig(51, 7.0 * side_val, -3.0, 35.3157111310 + -0.0586948057 * ageYears, side = side),
                VisualFieldTestPointConfig(52, -7.0 * side_val, -5.0, 35.3198869010 + -0.0532332967 * ageYears, side = side),
                VisualFieldTestPointConfig(53, -5.0 * side_val, -5.0, 35.5109581333 + -0.0546892450 * ageYears, side = side),
                VisualFieldTestPointConfig(54, -3.0 * side_val, -5.0, 35.6656293087 + -0.0553791247 * ageYears, side = side),
                VisualFieldTestPointConfig(55, -1.0 * side_val, -5.0, 35.5985125420 + -0.0548806247 * ageYears, side = side),
                VisualFieldTestPointConfig(56, 1.0 * side_val, -5.0, 35.5457124030 + -0.0553482607 * ageYears, side = side),
                VisualFieldTestPointConfig(57, 3.0 * side_val, -5.0, 35.4929122640 + -0.0558158967 * ageYears, side = side),
                VisualFieldTestPointConfig(58, 5.0 * side_val, -5.0, 35.2835570420 + -0.0561941060 * ageYears, side = side),
                VisualFieldTestPointConfig(59, 7.0 * side_val, -5.0, 35.0742018200 + -0.0565723153 * ageYears, side = side),
                VisualFieldTestPointConfig(60, -5.0 * side_val, -7.0, 35.2837654500 + -0.0535328907 * ageYears, side = side),
                VisualFieldTestPointConfig(61, -3.0 * side_val, -7.0, 35.4384366253 + -0.0542227703 * ageYears, side = side),
                VisualFieldTestPointConfig(62, -1.0 * side_val, -7.0, 35.3713198587 + -0.0537242703 * ageYears, side = side),
                VisualFieldTestPointConfig(63, 1.0 * side_val, -7.0, 35.3042030920 + -0.0532257703 * ageYears, side = side),
                VisualFieldTestPointConfig(64, 3.0 * side_val, -7.0, 35.2514029530 + -0.0536934063 * ageYears, side = side),
                VisualFieldTestPointConfig(65, 5.0 * side_val, -7.0, 35.0420477310 + -0.0540716157 * ageYears, side = side),
                VisualFieldTestPointConfig(66, -1.0 * side_val, -9.0, 35.1441271753 + -0.0525679160 * ageYears, side = side),
                VisualFieldTestPointConfig(67, 1.0 * side_val, -9.0, 35.0770104087 + -0.0520694160 * ageYears, side = side),
                VisualFieldTestPointConfig(68, 16.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(69, 17.0 * side_val, -2.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(70, 14.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(71, 18.0 * side_val, -1.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(72, 15.0 * side_val, 0.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(73, 15.0 * side_val, -3.0, 10.0 + -0.0 * ageYears, true, false, side),
                VisualFieldTestPointConfig(74, 15.0 * side_val, 3.0, 10.0 + -0.0 * ageYears, true, false, side)
            )
        }
        VisualFieldTestPattern.P24D2C -> {
            throw NotImplementedError()
        }
    }
}

/**
 * 根據策略名稱生成測試點。
 * SCREEN 策略不輸出盲點，並將初始估計值下調 4（不低於 20），標準差設為 15。
 */
fun getVisualFieldTestPointsForStrategy(
    ageYears: Double,
    pattern: VisualFieldTestPattern,
    side: VisualFieldTestSide,
    strategyName: String
): List<VisualFieldTestPointConfig> {
    // Kotlin's uppercase() is locale-independent, so "screen", "Screen" and "SCREEN" all select
    // the screening branch whatever the device locale.
    val normalizedStrategy = strategyName.uppercase()
    // Only an exact match after upper-casing counts. Every other name, including empty or
    // unrecognized ones, falls through to the unmodified table with outputBlindspot set to true.
    return if (normalizedStrategy == "SCREEN") {
        // Screening passes false for outputBlindspot. This turns the caller-controlled boolean off
        // on the P24D2 and P30D2 points that use it, and leaves every other point's flags as
        // written in the table.
        val basePoints = getVisualFieldTestPoints(ageYears, pattern, side, outputBlindspot = false)
        // map builds a new list in the same order, so ids still match indices and the coordinates,
        // side and flags of each point carry over from basePoints unchanged.
        basePoints.map { p ->
            val adjustedPointEstimate = kotlin.math.max(20.0, p.pretestInitialEstimate - 4.0)
            // Each estimate is lowered by 4 and then clamped so it never drops below 20, and every
            // point gets a standard deviation of 15.0. At age 65, P24D2 point 0 goes from about
            // 26.42 to about 22.42. Point 25 goes from 26.1 to 22.1. Point 54 goes from 10.0 to
            // 6.0, which the clamp raises to 20.0.
            p.copy(
                pretestInitialEstimate = adjustedPointEstimate, 
                pretestStandardDeviation = 15.0
            ) 
        }
    } else {
        // The standard branch returns the age-based estimates and whatever standard deviation the
        // point constructor gives by default, with no clamping or offset.
        getVisualFieldTestPoints(ageYears, pattern, side, outputBlindspot = true)
    }
}

/**
 * 建立 `VisualFieldTestConfig` 範本。
 * （未提供 Patient 或 DisplaySystem 時以預設值補上）
 */
fun getVisualFieldTestConfigTemplate(
    ageYears: Double = 65.0,
    patient: VisualFieldTestPatient? = null,
    pattern: VisualFieldTestPattern,
    side: VisualFieldTestSide,
    strategyName: String = "STANDARD",
    display: VisualFieldTestDisplaySystem? = null
): VisualFieldTestConfig {

    // 若只提供年紀，我們在這裡捏造一個出生日記為此年齡往前推算的病人模型。
    val pat = patient ?: run {
        // The birth date is derived from the current clock time, so two templates built from the
        // same ageYears at different moments can carry different dob values.
        val dob = VisualFieldTestPatient.yearsToDobMillis(ageYears, System.currentTimeMillis())
        // Apart from the computed birth date, all seven positional fields of this placeholder
        // patient are empty strings.
        VisualFieldTestPatient("", "", dob, "", "", "", "")
    }

    // 優先使用 Patient 的年齡，未提供 Patient 時使用 ageYears
    val finalAgeYears = patient?.ageYears ?: ageYears

    // Upper-casing here only affects which points are chosen. The callee upper-cases again, and
    // the returned config still receives the caller's original strategyName.
    val normalizedStrategy = strategyName.uppercase()
    // When a patient is supplied, its ageYears drives every estimate and the ageYears parameter,
    // including its default of 65.0, is ignored. Without a patient, the parameter is used directly
    // rather than being recomputed from the synthesized birth date.
    val pointsConfigs = getVisualFieldTestPointsForStrategy(finalAgeYears, pattern, side, normalizedStrategy)

    // 未提供顯示系統時，建立依眼別設定左右眼旗標的空白預設值
    val disp = display ?: VisualFieldTestDisplaySystem(
        "", "", 0.0, 0.0, 0.0, emptyList(), emptyList(), emptyList(), "", "", "", side == VisualFieldTestSide.RIGHT, side == VisualFieldTestSide.LEFT
    )

    // strategyName is kept exactly as the caller spelled it, while the points were chosen from the
    // upper-cased name. backgroundLuminance is 10.0 in every template built here.
    return VisualFieldTestConfig(
        patient = pat,
        side = side,
        pattern = pattern,
        testPoints = pointsConfigs,
        strategyName = strategyName,
        backgroundLuminance = 10.0,
        display = disp
    )
}
