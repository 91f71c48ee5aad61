// Stand-in for the eWON gateway's Java runtime (com.ewon.ewonitf), which exists only on the device:
// the gateway's console for the registered IO server, one command a line on standard input.
package com.ewon.ewonitf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DefaultEventHandler
{
    static IOServer server;

    // config NAME=VALUE ... | add ADDRESS | get ADDRESS | put ADDRESS VALUE | remove ADDRESS
    public static void runEventManager() throws IOException
    {
        // Unlike the gateway runtime, whose event manager dispatches events coming from the
        // firmware, this stub reads console commands from standard input and calls the registered
        // server's handlers itself.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            String[] words = line.trim().split(" ", 2);
            String argument = words.length > 1 ? words[1].trim() : "";
            try
            {
                switch (words[0])
                {
                    case "config":
                        server.config.clear();
                        for (String pair : argument.split(" +"))
                        {
                            int eq = pair.indexOf('=');
                            if (eq > 0) server.config.put(pair.substring(0, eq), pair.substring(eq + 1));
                        }
                        server.onPassConfig(true, true);
                        break;
                    case "add":
                        IOTag ioTag = server.onGetIoInfo("", argument);
                        server.onAdviseIo(ioTag);
                        server.tags.put(argument, ioTag);
                        break;
                    case "get":
                        System.out.println(argument + " = " + server.onGetIo(server.tags.get(argument)));
                        break;
                    case "put":
                        int last = argument.lastIndexOf(' ');
                        ioTag = server.tags.get(argument.substring(0, last));
                        IOValue ioValue = new IOValue(ioTag.value.type);
                        ioValue.value = Double.parseDouble(argument.substring(last + 1));
                        server.onPutIo(ioTag, ioValue);
                        break;
                    case "remove":
                        server.onUnadviseIo(server.tags.remove(argument));
                        break;
                    default:
                        throw new Exception("Unknown command " + words[0]);
                }
            }
            catch (Exception ex) {System.out.println("ERROR: " + ex.getMessage());}
        }
    }
}
