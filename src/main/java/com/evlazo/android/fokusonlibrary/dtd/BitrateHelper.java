package com.evlazo.android.fokusonlibrary.dtd;

import java.util.Set;

public class BitrateHelper {

    /**
     * Finds the closest number in the given number list to the number specified in the first parameter.
     * @param desiredBitrate   the number to match.
     * @param availableBitrates the numbers to match against.
     * @return the number closest to the desiredBitrate found in the list of availableBitrates, or desiredBitrate
     * itself if there are no bitrates to select from.
     */
    public static int getClosestBitrate(int desiredBitrate, Set<Integer> availableBitrates) {

        int prematch = desiredBitrate;
        // Because the comparison is strict, a tie keeps the first candidate in the set's iteration
        // order. An empty set returns desiredBitrate unchanged.
        int leastDistance  = Integer.MAX_VALUE;

        for (Integer candidate : availableBitrates) {
            // Desired 2500 against {1000, 3000} gives distances 1500 and 500, so 3000 is chosen.
            final int distance = Math.abs(candidate - desiredBitrate);
            if (distance < leastDistance) {
                leastDistance = distance;
                prematch = candidate;
            }
        }

        return prematch;
    }
}
