// Stand-in for the eWON gateway's Java runtime (com.ewon.ewonitf), which exists only on the device:
// a value of a type, 1 for a float and 3 for an unsigned 32-bit integer.
package com.ewon.ewonitf;

public class IOValue
{
    int type;
    double value;

    public IOValue(int type)
    {
        this.type = type;
    }

    public void setFloat32(float newValue)
    {
        value = newValue;
    }

    public long getUInt32()
    {
        return (long)value;
    }

    public String toString()
    {
        return type == 3 ? String.valueOf((long)value) : String.valueOf((float)value);
    }
}
