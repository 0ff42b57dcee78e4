/*
 * Keeps a running arithmetic mean of long samples in a float, updated incrementally so no sample
 * history is stored.
 */
package com.lannebex.vdc;

/**
 * Class to compute an average rate.
 */
public class Rate
{
    private float average;
    private int count;
    private static final long KILO_PREFIX = 1000;

    /**
     * Scales before truncating to keep three fractional digits, e.g. an average of 2.5 returns
     * 2500 while getAverage returns 2.
     */
    public long getAverageTimesThou()
    {
        return (long)(average * KILO_PREFIX);
    }

    public long getAverage()
    {
        return (long)average;
    }

    public void addNewRate(long aRate)
    {
        // Java evaluates average * count before ++count, so the old count weights the old mean:
        // average 10 over 1 sample plus 20 gives (10*1+20)/2 = 15, count 2.
        average = (average * count + aRate) / ++count;
    }

    public void clear ()
    {
        average = 0;
        count = 0;
    }

    /**
     * True for no arguments, a null array, or all rates with zero samples; one non-empty rate
     * makes it false.
     */
    public static boolean isEmpty (Rate ... rates)
    {
        boolean emptyState = true;
        if(rates != null && rates.length != 0)
        {
            for(Rate rate : rates)
            {
                if (rate.count != 0)
                {
                    emptyState = false;
                    break;
                }
            }
        }
        return emptyState;
    }}
