/*
 * Validation predicates that log a warning naming the field and its value and return false instead
 * of throwing, so callers can combine them with && and reject bad input. Range bounds are
 * inclusive, and null or empty inputs are handled explicitly by each check.
 */
package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

class Contract
{
    private static final String TAG = Contract.class.getSimpleName();

    /**
     * Both bounds are inclusive: 5 in 0..5 passes, and 6 fails.
     */
    static boolean checkInRange(final String what, long value, long lower, long upper)
    {
        if (value < lower || upper < value)
        {
            Log.w(TAG, "validation fail: " + what + "=" + value + " not in range " + lower + ":" + upper);
            return false;
        }
        return true;
    }

    static boolean checkUIntApplicable(String what, long value)
    {
        // Accepts -1 and 0 through 4294967294 (0xFFFFFFFE); -2 and 4294967295 both fail.
        if (value < -1 || 0xFFFFFFFEL < value)
        {
            Log.w(TAG, "validation fail: " + what + "=" + value + " can't be converted to unsigned integer");
            return false;
        }
        return true;
    }

    static boolean checkPositive(String what, long value)
    {
        // Zero passes here; -1 fails.
        if (value < 0)
        {
            Log.w(TAG, "validation fail: " + what + "=" + value + " not positive");
            return false;
        }
        return true;
    }

    static boolean checkNegative(String what, long value)
    {
        // Zero fails.
        if (value >= 0)
        {
            Log.w(TAG, "validation fail: " + what + "=" + value + " not negative");
            return false;
        }
        return true;
    }

    static boolean checkNotEmpty(String what, String s)
    {
        // TextUtils.isEmpty treats null and "" alike, so both fail, while " " passes.
        if (TextUtils.isEmpty(s))
        {
            Log.w(TAG, "validation fail: " + what + "=" + s + " is empty");
            return false;
        }
        return true;
    }

    static boolean checkIsNull(String what, Object o)
    {
        if (o != null)
        {
            Log.w(TAG, "validation fail: " + what + "=" + o + " not null");
            return false;
        }
        return true;
    }

    static boolean checkNotNull(String what, Object o)
    {
        if (o == null)
        {
            Log.w(TAG, "validation fail: " + what + " is null");
            return false;
        }
        return true;
    }

    static boolean checkNot(final String what, long value, final long testValue)
    {
        if (value == testValue)
        {
            Log.w(TAG, "validation fail: " + what + "=" + value + " is " + testValue);
            return false;
        }
        return true;
    }

    /**
     * A null or empty map passes. Each key must match some GenericAttributeKey constant, either by
     * its string form or by getValue; a null key fails because its string form is "null" and
     * getValue throws, which is caught.
     */
    static boolean genericAttributesKeysValidated(Map<Monitor.GenericAttributeKey, String> genericAttributes)
    {
        if (genericAttributes != null)
        {
            for (Map.Entry<Monitor.GenericAttributeKey, String> entry : genericAttributes.entrySet())
            {
                boolean found = false;
                for (Monitor.GenericAttributeKey genericAttributeKey : Monitor.GenericAttributeKey.values())
                {
                    boolean attributeKeyIsString = String.valueOf(genericAttributeKey).equals(String.valueOf(entry.getKey()));

                    if (attributeKeyIsString)
                    {
                        found = true;
                        break;
                    }
                    try
                    {
                        if (entry.getKey().getValue() == genericAttributeKey.getValue())
                        {
                            found = true;
                            break;
                        }
                    } catch (Exception e)
                    {
                        // a key that cannot be compared simply doesn't match
                    }
                }
                if (!found)
                {
                    Log.w(TAG, "validation fail: genericAttributes key(s) not valid");
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Applies the same -1 to 0xFFFFFFFE range as checkUIntApplicable to both width and height, but
     * logs nothing on failure.
     */
    static boolean playbackResolutionValidated(long playbackWidth, long playbackHeight)
    {
        boolean playbackWidthValidation = playbackWidth >= -1 && playbackWidth <= 0xFFFFFFFEL;
        boolean playbackHeightValidation = playbackHeight >= -1 && playbackHeight <= 0xFFFFFFFEL;
        return playbackWidthValidation && playbackHeightValidation;
    }
}
