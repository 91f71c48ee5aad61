// Stand-in for the eWON gateway's Java runtime (com.ewon.ewonitf), which exists only on the device:
// a tag, with its address and a value of its type that starts at 0.
package com.ewon.ewonitf;

public class IOTag
{
    String ioName;
    IOValue value;

    public IOTag(String topicName, String ioName, int type, boolean flag)
    {
        this.ioName = ioName;
        this.value = new IOValue(type);
    }

    public String getIoName()
    {
        return ioName;
    }

    public float getValueFloat32()
    {
        return (float)value.value;
    }

    public void setValueFloat32(float newValue)
    {
        value.setFloat32(newValue);
    }

    public void setValueUInt32(long newValue)
    {
        value.value = newValue;
    }
}
