/*
 * Computes the greatest common divisor of two sizes and uses it to pick a size with the same
 * aspect ratio whose shorter side lies nearest a target.
 */
package com.cytalin.liblivenesscommon.util;

import android.graphics.Point;

public class SizeUtil {
    public static int gcd(int a, int b) {
        // A zero on either side returns 0 rather than the other value.
        if (a == 0 || b == 0) {
            return 0;
        }
        if (a == b) {
            return a;
        }
        int min = Math.min(a, b);
        int max = Math.max(a, b);
        int tmp = 1;
        // Euclid's algorithm, for gcd(640, 360): the remainders go 280, 80, 40, 0, leaving 40 in
        // max.
        while (tmp != 0) {
            tmp = max % min;
            max = min;
            min = tmp;
        }
        return max;
    }

    // Scales the reduced aspect ratio so that its shorter side comes closest to target
    public static Point findNearestSize(int target, int width, int height) {
        int gcd = gcd(width, height);
        int minUnit = Math.min(width, height) / gcd;
        int diff = Integer.MAX_VALUE;
        int bestMultiple = 0;
        // Walks multiples of the reduced short side up to the first that reaches target and keeps
        // the closest, with the earlier multiple winning ties. For 360x640 (9:16) and target 300,
        // 33 gives 297 (off by 3), which beats 34 at 306 (off by 6), so the result is 297x528.
        for (int i = 1; i < width; i++) {
            int x = i * minUnit;
            int distance = Math.abs(x - target);
            if (distance < diff) {
                diff = distance;
                bestMultiple = i;
            }
            if (x >= target) {
                break;
            }
        }
        int minSide = Math.min(width, height) / gcd * bestMultiple;
        int maxSide = Math.max(width, height) / gcd * bestMultiple;
        // x always holds the short side and y the long side, whichever input was wider.
        return new Point(minSide, maxSide);
    }
}
