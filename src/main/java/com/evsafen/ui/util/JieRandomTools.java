/*
 * Gives random booleans and bounded ints from one shared Random.
 */
package com.evsafen.ui.util;

import java.util.Random;

public class JieRandomTools {

    private static final Random random = new Random();

    /** 一半機率為 true。 */
    public static boolean getHalfProbability() {
        return random.nextBoolean();
    }

    /** [0, bound) 的整數。 */
    public static int getRandomInt(int bound) {
        // A bound of zero or less returns 0, where nextInt would throw.
        return bound > 0 ? random.nextInt(bound) : 0;
    }
}
