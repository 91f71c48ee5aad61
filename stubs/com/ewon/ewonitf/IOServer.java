// Stand-in for the eWON gateway's Java runtime (com.ewon.ewonitf), which exists only on the device:
// the IO server base class, with only the members the project calls.
package com.ewon.ewonitf;

import java.util.HashMap;
import java.util.Map;

public abstract class IOServer
{
    String serverName;
    // The configuration last applied by the console, and the tags it added, by address.
    Map<String, String> config = new HashMap<>();
    Map<String, IOTag> tags = new HashMap<>();

    public abstract void onRegister() throws Exception;
    public abstract void onPassConfig(boolean applyConfig, boolean checkConfig) throws Exception;
    public abstract IOValue onGetIo(IOTag ioTag) throws Exception;
    public abstract IOTag onGetIoInfo(String topicName, String ioName) throws Exception;
    public abstract void onAdviseIo(IOTag ioTag) throws Exception;
    public abstract void onUnadviseIo(IOTag ioTag) throws Exception;
    public abstract void onPutIo(IOTag ioTag, IOValue ioData) throws Exception;

    public void setServerName(String name)
    {
        serverName = name;
    }

    public void registerServer() throws Exception
    {
        DefaultEventHandler.server = this;
        onRegister();
    }

    public String getConfigParam(String name, String defaultValue)
    {
        return config.getOrDefault(name, defaultValue);
    }

    public void postIoChange(IOTag ioTag)
    {
        System.out.println(ioTag.getIoName() + " = " + ioTag.value);
    }
}
