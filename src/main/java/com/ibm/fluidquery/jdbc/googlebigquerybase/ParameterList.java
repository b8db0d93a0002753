/*
 * Stores one statement's input and output parameter values in two parallel arrays of capacity
 * slots, plus an optional array of stream data. Slots are reached either by 1-based index
 * (setParameter, inParameter) or by name (putParameter, getParameterByName). The first such call
 * records the style in state, and the other style then fails with error 6010, SQL state 07009,
 * until reset returns state to unset. Named access fills slots in order, counting them in used,
 * and matches names case-insensitively across both arrays. copyFrom reuses this list's arrays and
 * value objects where it can.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Holds the in and out parameters of one statement, addressed either by 1-based index or by name,
 * but never both: the first access fixes the mode in state until reset clears it.
 */
public class ParameterList
{
    private static String footprint = "$Revision$";
    
    private BaseExceptions exceptions;
    /**
     * Created by setStream with capacity slots and indexed from 0, unlike the parameter arrays;
     * copyFrom may make this list share the very same array object with its source.
     */
    public ParameterData[] streams;
    /**
     * Parallel to outParams: slot i of each array belongs to the same parameter position, so one
     * name can hold an input value and an output value at the same index.
     */
    public ParameterValue inParams[];
    public ParameterValue outParams[];
    private int capacity;                               // Maximum number of parameters 
    /**
     * Only the named access methods advance this; index mode leaves it at 0, which is why
     * isComplete counts slots instead in that mode.
     */
    int used = 0;                                       // Number of parameters used by name
    public static final int STATE_UNSET = 0;
    public static final int STATE_BY_NAME = 1;          // State when the named access methods are used 
    public static final int STATE_BY_INDEX = 2;         // State when the indexed access methods are used 
    public int state = 0;
    /**
     * Set whenever an output slot is stored or copied; only clearOutput(true) clears it.
     */
    boolean hasOutput = false;
    public boolean described = true;
    public BaseConnection connection;                  

    public ParameterList(int size, BaseExceptions exceptions, BaseConnection connection)
    {
        capacity = size;
        inParams = new ParameterValue[capacity];
        outParams = new ParameterValue[capacity];
        this.exceptions = exceptions;
        this.connection = connection;
    }


    /**
     * Starts with null arrays, so copyFrom allocates new ones of the source's capacity.
     */
    public ParameterList(ParameterList source, BaseExceptions exceptions, BaseConnection connection) throws SQLException
    {
        copyFrom(source, exceptions, connection);
    }


    /**
     * Arrays are replaced only when missing or shorter than the source capacity. Slots whose
     * source entry is null keep their current contents, and hasOutput is only ever set here, never
     * cleared.
     */
    public void copyFrom(ParameterList source, BaseExceptions exceptions, BaseConnection connection) throws SQLException
    {
        used = source.used;
        state = source.state;
        described = source.described;
        capacity = source.capacity;

        if (inParams == null || inParams.length < capacity)
            inParams = new ParameterValue[capacity];
        
        if (outParams == null || outParams.length < capacity)
            outParams = new ParameterValue[capacity];
        
        this.exceptions = exceptions;
        this.connection = connection;

        // With no source streams and a local array big enough, the local one is emptied in place;
        // otherwise the source reference, possibly null, is taken over directly.
        if (source.streams == null && streams != null && streams.length>=capacity)
            Arrays.fill(streams,null);
        else
            streams = source.streams;

        // An existing slot object is updated through ParameterValue.copyFrom; an empty slot gets a
        // new value built from the source's.
        for (int i = 0; i < capacity; i++)
        {
            if (source.inParams[i] != null)
            {
                if (inParams[i]==null)
                {
                    inParams[i] = new ParameterValue(source.inParams[i],connection);
                }
                else
                {
                    inParams[i].copyFrom(source.inParams[i],connection);
                }
            }
            if (source.outParams[i] != null)
            {
                if (outParams[i]==null)
                {
                    outParams[i] = new ParameterValue(source.outParams[i],connection);
                }
                else
                {
                    outParams[i].copyFrom(source.outParams[i],connection);
                }
                hasOutput = true;
            }
        }

    }


    // direction: 1 = input parameter, 2 = output parameter
    public void setParameter(int index, int direction, ParameterValue param) throws SQLException
    {
        // Index 0 or below passes the capacity check but then raises
        // ArrayIndexOutOfBoundsException, which is swallowed so control reaches the same 6010
        // exception as an index above capacity or a list in named mode. A direction other than 1
        // or 2 stores nothing and returns normally.
        if (state == STATE_UNSET) state = STATE_BY_INDEX;
        if (index <= capacity && state != STATE_BY_NAME)
        {
            try
            {
                if (direction == 1)
                    inParams[index - 1] = param;
                else
                    if (direction == 2)
                    {
                        outParams[index - 1] = param;
                        hasOutput = true;
                    }
               return;
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
        }
        throw exceptions.createExceptionWithText(6010, "07009");
    }


    public void putParameter(String name, int direction, ParameterValue param) throws SQLException
    {
        int i;
        boolean found;

        // Only the first used slots are searched, so names stored before reset are no longer seen.
        if (state == STATE_UNSET) state = STATE_BY_NAME;
        if (state == STATE_BY_INDEX)
            throw exceptions.createExceptionWithText(6010, "07009");

        try
        {
            found = false;
            param.name = name;
            if (direction == 1)
            {
                // A name matching either array at slot i replaces the input at i; for example an
                // output named "x" at slot 2 receives its input value at slot 2 as well.
                for (i = 0; i < used && !found; i++)
                {
                    if (inParams[i] != null && inParams[i].name.equalsIgnoreCase(name))
                    {
                        inParams[i] = param;
                        found = true;
                    }
                    else
                        if (outParams[i] != null && outParams[i].name.equalsIgnoreCase(name))
                        {
                            inParams[i] = param;
                            found = true;
                        }
                }
  
                // A new name goes into the next free slot; with capacity 2 and used 2 a third name
                // raises 6010.
                if (!found)
                {
                    if (used < capacity)
                        inParams[used++] = param;
                    else
                        throw exceptions.createExceptionWithText(6010, "07009");
                }
            }
            else
                if (direction == 2)
                {
                    // Mirrors the input branch: a match in either array at slot i replaces the
                    // output at i.
                    for (i = 0; i < used && !found; i++)
                    {
                        if (outParams[i] != null && outParams[i].name.equalsIgnoreCase(name))
                        {
                            outParams[i] = param;
                            found = true;
                        }
                        else
                            if (inParams[i] != null && inParams[i].name.equalsIgnoreCase(name))
                            {
                                outParams[i] = param;
                                found = true;
                            }
                    }
  
                    if (!found)
                    {
                        if (used < capacity)
                            outParams[used++] = param;
                        else
                            throw exceptions.createExceptionWithText(6010, "07009");
                    }
                    // Set whether the output replaced an existing slot or took a new one.
                    hasOutput = true;
                }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw exceptions.createExceptionWithText(6010, "07009");
        }
    }


    public ParameterValue inParameter(int index) throws SQLException
    {
        // The slot object is created on first use and reset on every call, so the caller always
        // receives a cleared value and any earlier value there is discarded.
        if (state == STATE_UNSET) state = STATE_BY_INDEX;
        if (index <= capacity && state != STATE_BY_NAME)
        {
            try
            {
                ParameterValue out = inParams[index - 1];
                if (out == null)
                {
                    out = new ParameterValue(connection);
                    inParams[index - 1] = out;
                }
                out.reset();
                return out;
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
        }
        throw exceptions.createExceptionWithText(6010, "07009");
    }


    public ParameterValue getParameterByName(String name) throws SQLException
    {
        int i;
        boolean found;

        // Always hands back an input slot. An existing input with the name is returned without a
        // reset; a name known only as an output gets a fresh input at its slot; an unknown name
        // takes the next free slot, or raises 6010 when the list is full.
        if (state == STATE_UNSET) state = STATE_BY_NAME;
        if (state == STATE_BY_INDEX)
            throw exceptions.createExceptionWithText(6010, "07009");

        found = false;
        ParameterValue result = null;
  
        for (i = 0; i < used && !found; i++)
        {
            if (inParams[i] != null && inParams[i].name.equalsIgnoreCase(name))
            {
                result = inParams[i];
                found = true;
            }
            else
                if (outParams[i] != null && outParams[i].name.equalsIgnoreCase(name))
                {
                    result = new ParameterValue(connection);
                    result.name = name;
                    inParams[i] = result;                           // Yes, this is correct. We USE the parameter as an input parameter.
                    found = true;
                }
        }
        
        if (!found)
        {
            if (used < capacity)
            {
                result = new ParameterValue(connection);
                result.name = name;
                inParams[used++] = result;                         // Yes, this is correct. We ADD the parameter as an input parameter!
            }
            else
                throw exceptions.createExceptionWithText(6010, "07009");
        }
        
        return result;
    }


    /**
     * Input values are cleared but their objects kept for reuse; outputs, streams and hasOutput
     * are left untouched. With used back to 0, the next named put starts again at slot 0.
     */
    public void reset()
    {
        for (int i = 0; i < capacity; i++)
        {
            if (inParams[i] != null)
                inParams[i].reset();
        }
        used = 0;
        state = STATE_UNSET;
    }


    /**
     * With delete, output slots are dropped and hasOutput clears once any output slot existed;
     * without it, output values are reset in place and hasOutput keeps its value.
     */
    public void clearOutput(boolean delete)
    {
        for (int i = 0; i < capacity; i++)
        {
            if (outParams[i] != null)
            {
                if (delete)
                {
                    hasOutput = false;
                    outParams[i] = null;
                }
                else
                {
                    outParams[i].reset();
                }
            }
        }
    }


    /**
     * Returns the slot capacity, not the number of parameters supplied so far.
     */
    public int count()
    {
        return capacity;
    }

    
    public boolean hasOutput()
    {
        return hasOutput;
    }


    /**
     * Neither checks nor changes the access mode. An empty slot or an unknown direction yields
     * null, and an index of 0 or below is caught and reported as 6010.
     */
    public ParameterValue getParameter(int index, int direction) throws SQLException
    {
        if (index > capacity) 
            throw exceptions.createExceptionWithText(6010, "07009");

        try
        {
            ParameterValue out = null;
            if (direction == 1)
            {
                out = inParams[index - 1];
            }
            else
                if (direction == 2)
                {
                    out = outParams[index - 1];
                }
                
            return out;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw exceptions.createExceptionWithText(6010, "07009");
        }
    }



    /**
     * Reads without creating anything or touching state, searching only the array of the given
     * direction within the first used slots; null means no match.
     */
    public ParameterValue findParameter(String name, int direction) throws SQLException
    {
        try
        {
            ParameterValue out = null;
            if (direction == 1)
            {
                for (int i = 0; i < used; i++)
                    if (inParams[i] != null && inParams[i].name.equalsIgnoreCase(name))
                    {
                        out = inParams[i];
                        break;
                    }
            }
            else
                if (direction == 2)
                {
                    for (int i = 0; i < used; i++)
                        if (outParams[i] != null && outParams[i].name.equalsIgnoreCase(name))
                        {
                            out = outParams[i];
                            break;
                        }
                }
            return out;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw exceptions.createExceptionWithText(6010, "07009");
        }
    }


    /**
     * No range check: an index outside 1..capacity throws ArrayIndexOutOfBoundsException to the
     * caller.
     */
    public ParameterValue getInParameter(int index)
    {
        return inParams[index - 1];
    }


    public ParameterValue getOutParameter(int index)
    {
        return outParams[index - 1];
    }


    /**
     * Valid indexes run from 1 to capacity inclusive.
     */
    boolean isValidIndex(int index)
    {
        if (index <= 0 || index > capacity) return false;
        return true;
    }


    protected boolean isComplete()
    {
        boolean result = true;
        int t1=0;
        int t2=0;

        // A slot counts if its input has a value, or failing that if it has any output. With
        // capacity 3, an input value at slot 1, an output at slot 2 and an empty input at slot 3
        // give 2 < 3, so the list is incomplete.
        if (state == STATE_BY_INDEX)
        {
            for (int i = 0; i < capacity; i++)
            {
                if (inParams[i] != null && inParams[i].hasValue()) t1++;
                else
                if (outParams[i] != null) t2++;
            }
            if (t1+t2 < capacity) result = false;
        }
        else
            if (used < capacity) result = false;

        return result;
    }

    /**
     * Index is 0-based; an index outside 0..capacity-1 throws ArrayIndexOutOfBoundsException to
     * the caller.
     */
    public void setStream(int index, ParameterData data)
    {
        if (streams==null)
            streams = new ParameterData[capacity];
        streams[index] = data;
    }
    
    public ParameterData getStream(int index) throws SQLException
    {
        try
        {
            // Null means no stream array, an index beyond the last slot, or an empty slot; only a
            // negative index reaches the 6010 exception.
            return (streams!=null && index <= capacity-1 && streams[index] != null)
            ? streams[index] : null;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
        throw exceptions.createExceptionWithText(6010, "07009");        
    }
    
    public ParameterData requireStream(int index) throws SQLException
    {
        try
        {
            // A missing stream raises error 6088, while a negative index is caught and raises
            // 6010.
            if (streams==null || index > capacity-1 || streams[index]==null)
                throw exceptions.createException(6088);
            return streams[index];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
        throw exceptions.createExceptionWithText(6010, "07009");        
    }

    public boolean hasStreams()
    {
        // Only slot 0 is checked, so streams set at later slots alone report false, and a
        // zero-length array reports true.
        return streams!=null && (streams.length==0 || streams[0] != null);
    }
    
}
