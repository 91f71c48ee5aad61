import com.ewon.ewonitf.DefaultEventHandler;

public class MainClass
{
    public static void main(String[] args)
    {
        // The server is registered before the polling thread starts, and runEventManager is called
        // last on the main thread.
        try
        {
            // create your comm manager:
            CommThreadClass CommTask = new CommThreadClass();
            // now create a thread to run your comm manager:
            Thread CommTaskThread = new Thread(CommTask);
            // important: register your IOServer to the Server manager:
            CommTask.registerServer();
            // let's run our commobject (which is also a runnable object):
            CommTaskThread.start();

            // DefaultEventHandler executes listeners and requests
            DefaultEventHandler.runEventManager();
        }
        catch (Exception ex) {System.out.println(ex.getMessage());}
    }
}
