import com.ewon.ewonitf.IOServer;
import com.ewon.ewonitf.IOTag;
import com.ewon.ewonitf.IOValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// IO server that polls a servo driver over a Telnet connection and publishes the values as tags.

public class CommThreadClass extends IOServer implements Runnable
{
    /**
     * Written by onAdviseIo and onUnadviseIo and read by the polling thread; Vector methods are
     * synchronized, and run loops over a copy.
     */
    private Vector TagsList=new Vector();
    private String szIP=null;
    private String szPort=null;
    private String szUsername=null;
    private String szPassword=null;
    private int    int_Debug=0;
    private int    int_PollRate=5000;
    private long   long_PollingCycleCounter=0;
    private IOTag ioTag_PollingCycleCounter=null;
    private String PollingCycleCounterAddress="POLLINGCYCLECOUNTER";

    SocketConnection sc = null;
    InputStream is = null;
    OutputStream os = null;


  // constructor:
    public CommThreadClass()
    {
       setServerName("Telnet");
    }

    public void onRegister()throws Exception
    {}

    // This is the core method called each time the user applies a configuration. It's meant to analyze the contents
    // of config params that are stored within a string variable that the user can access/modify from the navigator
    // Such an approach allows to define customized configuration keywords/capabilities
    public void onPassConfig(boolean applyConfig,boolean checkConfig) throws Exception
    {
        this.szIP =getConfigParam("ip","192.168.120.77");
        this.szPort =getConfigParam("port","8023");
        this.szUsername=getConfigParam("username","guest");
        this.szPassword=getConfigParam("password","guest");
        // Only the value 1 turns on debug output; a non-numeric debug or pollrate value makes
        // parseInt throw out of onPassConfig.
        this.int_Debug=Integer.parseInt(getConfigParam("debug","0"));
        this.int_PollRate=Integer.parseInt(getConfigParam("pollrate","5000"));
    }

    // 1) "getIo", "putIo", "getIoInfo", "adviseIo", "unadviseIo"
    // These are implementation of all the different calls that the user will perform within the eWON tags table
    // Whatever the client application is (navigator, MODBUS slave etc...), it will perform different calls (get,put,advise/unadvise)
    // on tags whose value may be updated periodically in the communication thread.

    public IOValue onGetIo(IOTag ioTag)
    {
        IOValue _value = new IOValue(1);
        _value.setFloat32(ioTag.getValueFloat32());
        return _value;
    }

    public IOTag onGetIoInfo(String topicName,  String ioName) throws Exception
    {
        // verify ioName (address)
        Vector Available_Addresses =new Vector();
        Available_Addresses.addElement("TEMPERATURE");
        Available_Addresses.addElement("PRESSURE");
        Available_Addresses.addElement("VOLTAGE");
        Available_Addresses.addElement("CURRENT");
        Available_Addresses.addElement("POWER");
        Available_Addresses.addElement("SERVO-COUNTERS");
        Available_Addresses.addElement(PollingCycleCounterAddress);

        // Check if Tag Address is in the Vector
        if (!Available_Addresses.contains(Split(ioName," ",0))) throw new Exception("TELNET : Invalid Address");

        // Return proper object
        IOTag ioTag;
        if (PollingCycleCounterAddress.equals(ioName))
        {
            // Only the exact counter address gets type 3; run writes it with setValueUInt32, and
            // the other tags with setValueFloat32.
            ioTag = new IOTag(topicName, ioName, 3, true);
        }
        else
        {
            ioTag = new IOTag(topicName, ioName, 1, true);
        }
        return ioTag;
    }

    public void onAdviseIo(IOTag ioTag)throws Exception
    {
        // The polling cycle counter tag is kept apart; every other tag is added to the list of tags to poll.
        if (PollingCycleCounterAddress.equals(ioTag.getIoName()))
        {ioTag_PollingCycleCounter=ioTag;}
        else
        {TagsList.addElement(ioTag);}
    }
    public void onUnadviseIo(IOTag ioTag)throws Exception
    {
        if (PollingCycleCounterAddress.equals(ioTag.getIoName()))
        {ioTag_PollingCycleCounter=null;}
        else
        {TagsList.removeElement(ioTag);}
    }
    public void onPutIo(IOTag ioTag, IOValue ioData) throws Exception
    {
        if (PollingCycleCounterAddress.equals(ioTag.getIoName()))
        {
            // Lets a client preset the counter; run increments from this value after each
            // completed session.
            this.long_PollingCycleCounter=ioData.getUInt32();
        }
    }

    // The run method does all the work:
    // 1) Connect to the servo driver and log in over Telnet,
    // 2) Request the value of each tag address,
    // 3) Set new value to the tags using set value
    public void run()
    {
        // loop to send values to client:
        while(true)
        {
            try
            {
                // An empty tag list is checked before configuration, so no connection is opened
                // until at least one tag is advised.
                if (TagsList.isEmpty())
                {
                   if(int_Debug==1) System.out.println("TELNET DEBUG: No tag to process");
                }
                else if (szIP==null)
                {
                    if(int_Debug==1) System.out.println("TELNET DEBUG: Waiting for IOServer parameters");
                }
                else
                {
                    if(int_Debug==1) System.out.println("TELNET DEBUG - socket://"+szIP+":"+szPort);
                    sc = (SocketConnection)Connector.open("socket://"+szIP+":"+szPort);
                    is = sc.openInputStream();
                    os = sc.openOutputStream();
                    // Each read consumes one prompt; if a prompt is missing, that step is skipped
                    // and the next read still runs.
                    if (ReadDataOnTelnetSocket().indexOf("Username:")>-1)
                    {WriteDataOnTelnetSocket(szUsername);}
                    if (ReadDataOnTelnetSocket().indexOf("Password:")>-1)
                    {WriteDataOnTelnetSocket(szPassword, true);}
                    if (ReadDataOnTelnetSocket().indexOf("ServoDriver>")>-1)
                    {
                        WriteDataOnTelnetSocket("SESSION");
                        // The whole reply is taken as the session text, including any line ends
                        // and the next prompt.
                        String SessionID=ReadDataOnTelnetSocket();
                        if(int_Debug==1) System.out.println("Session #"+SessionID);
                        // A copy, so a tag unadvised during the session can't shift or cut the loop.
                        Vector Tags=(Vector)TagsList.clone();
                        for(int i=0;i<Tags.size();i++)
                        {
                            IOTag myTag=(IOTag)Tags.elementAt(i);
                            String szTagAddress=myTag.getIoName();
                            WriteDataOnTelnetSocket(szTagAddress);
                            // Caught per tag so one unparsable reply does not stop the remaining
                            // tags in this session.
                            try
                            {
                                // The value is taken as the second "\r\n"-separated field of the
                                // reply; Float.parseFloat trims the leading "\n" that Split
                                // leaves.
                                float NewValue=Float.parseFloat(Split(ReadDataOnTelnetSocket(),"\r\n",1));
                                // Only changed values are posted, which keeps notifications to
                                // clients down.
                                if (myTag.getValueFloat32()!=NewValue)
                                {
                                    myTag.setValueFloat32(NewValue);
                                    postIoChange(myTag);
                                    if(int_Debug==1) System.out.println("TELNET DEBUG: New value for Tag "+szTagAddress+" : "+String.valueOf(NewValue));
                                }
                            }
                            catch (Exception e)
                            {
                                System.out.println("TELNET ERROR: Cannot set value of Tag "+szTagAddress);
                                System.out.println("TELNET ERROR: "+e.getMessage());
                            }
                        }
                        WriteDataOnTelnetSocket("exit");
                        // Counts only sessions that reached the command prompt.
                        long_PollingCycleCounter++;
                        if (ioTag_PollingCycleCounter!=null)
                        {
                            ioTag_PollingCycleCounter.setValueUInt32(long_PollingCycleCounter);
                            postIoChange(ioTag_PollingCycleCounter);
                        }
                    }
                    else
                    {
                        System.out.println("TELNET ERROR: Command prompt not received.");
                    }
                }
            }
            catch (Exception ex) {System.out.println("TELNET ERROR: "+ex.getMessage());}
            finally
            {
                // Wait half a poll period, close the connection, then wait the other half
                try
                {
                    // Integer division: 5000 gives two 2500 ms waits. Time spent in the session
                    // comes on top of the poll rate.
                    Thread.sleep(int_PollRate/2);
                    // Each close is tried on its own, so one failing or missing stream leaves the
                    // others and the second wait to run.
                    try {if (is!=null) is.close();} catch (Exception ex) {System.out.println("TELNET ERROR: "+ex.getMessage());}
                    try {if (os!=null) os.close();} catch (Exception ex) {System.out.println("TELNET ERROR: "+ex.getMessage());}
                    try {if (sc!=null) sc.close();} catch (Exception ex) {System.out.println("TELNET ERROR: "+ex.getMessage());}
                    is=null; os=null; sc=null;
                    System.gc();
                    Thread.sleep(int_PollRate/2);
                }
                catch (Exception ex) {System.out.println("TELNET ERROR: "+ex.getMessage());}
            }
        }
    } // end of run method:
    // /////////////////////////////////////////////////////////////////////////
    // some utility method:
    // /////////////////////////////////////////////////////////////////////////

    private void WriteDataOnTelnetSocket(String data) throws java.io.IOException
    {
        WriteDataOnTelnetSocket(data, false);
    }

    // hideInLog keeps secrets such as the password out of the debug output
    private void WriteDataOnTelnetSocket(String data, boolean hideInLog) throws java.io.IOException
    {
        // Every command ends with "\r\n"; getBytes uses the platform default encoding.
        this.os.write((data+"\r\n").getBytes());
        if(int_Debug==1) System.out.println("TELNET DEBUG - Write :"+ (hideInLog ? "********" : data));
    }

    private String ReadDataOnTelnetSocket() throws java.io.IOException
    {
        int ch = 0;
        StringBuffer str=new StringBuffer();
        // Waits up to 1000 ms for the first byte; each arriving byte moves the deadline to 500 ms
        // after it. The loop busy-waits.
        long timeSaved=System.currentTimeMillis()+1000;
        long CurTime=System.currentTimeMillis();
        while (timeSaved>CurTime)
        {
            CurTime=System.currentTimeMillis();
            while ( is.available() != 0)
            {
                // When something comes in, let's restart the Timeout counter
                timeSaved=CurTime+500;
                ch = is.read();
                // Each byte becomes one char, so only single-byte text reads as sent.
                str.append((char)ch);
            }
        }
        // On timeout an empty string is returned, which matches none of the prompts that run waits for.
        if (str.length()==0)
        {System.out.println("TELNET ERROR - Read: TIMEOUT");}
        else if(int_Debug==1) System.out.println("TELNET DEBUG - Read: "+ str.toString());
        return str.toString();
    }

    public static String Split(String Src,String SplitChar,int pos)
    {
        int startpos=0,endpos=0;
        String sz_result="";
        try
        {
            // Example: Split("a b c"," ",1) returns "b"; a pos past the last field returns "".
            for (int i=0;i<=pos;i++)
            {
                if (endpos==-1) {return "";}
                endpos=Src.indexOf(SplitChar,startpos);
                if (endpos==-1) {sz_result=Src.substring(startpos);}
                else {sz_result=Src.substring(startpos,endpos);}
                // Advances one character past the match, so with "\r\n" the next field keeps its
                // leading "\n".
                startpos=endpos+1;
            }
            return sz_result;
        }
        catch (Exception e) {sz_result="";}
        return sz_result;
    }

}
