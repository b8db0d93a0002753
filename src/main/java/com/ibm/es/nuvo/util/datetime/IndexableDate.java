package com.ibm.es.nuvo.util.datetime;

/**
 * An xs:date or xs:dateTime value as it is indexed: its type prefix, the whole-second number,
 * the fraction of the second and whether it stands for the last moment of its day (24:00:00).
 */
public class IndexableDate
{
    /**
     * Until the setters run, prefix is null, number and fraction are 0, and lastMomentOfDay is
     * false.
     */
    private String prefix;
    private long number;
    private long fraction;
    private boolean lastMomentOfDay;

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public long getNumber()
    {
        return number;
    }

    public void setNumber(long number)
    {
        this.number = number;
    }

    public long getFraction()
    {
        return fraction;
    }

    public void setFraction(long fraction)
    {
        this.fraction = fraction;
    }

    public boolean isLastMomentOfDay()
    {
        return lastMomentOfDay;
    }

    public void setLastMomentOfDay(boolean lastMomentOfDay)
    {
        this.lastMomentOfDay = lastMomentOfDay;
    }
}
