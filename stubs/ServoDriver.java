// Stand-in for the servo driver's Telnet interface, which is a device and not here. It listens on
// loopback: java ServoDriver PORT FILE, FILE holding lines COMMAND=VALUE, username and password among them.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ServoDriver implements Runnable
{
    ServerSocket server;
    String file;
    int session = 0;

    ServoDriver(int port, String file) throws IOException
    {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.file = file;
    }

    public static void main(String[] args) throws IOException
    {
        new ServoDriver(Integer.parseInt(args[0]), args[1]).run();
    }

    // Serves one connection at a time until the server socket is closed.
    public void run()
    {
        while (!server.isClosed())
        {
            try (Socket socket = server.accept())
            {
                serve(socket);
            }
            catch (IOException ex) {}
        }
    }

    void serve(Socket socket) throws IOException
    {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(file)))
        {
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        out.write("Username:".getBytes());
        String username = in.readLine();
        out.write("Password:".getBytes());
        String password = in.readLine();
        if (!values.get("username").equals(username) || !values.get("password").equals(password))
        {
            out.write("Login incorrect".getBytes());
            return;
        }
        out.write("ServoDriver>".getBytes());
        for (String line; (line = in.readLine()) != null && !line.equals("exit"); )
        {
            String answer = line.equals("SESSION") ? String.valueOf(++session) : values.getOrDefault(line, "Unknown command");
            out.write((line + "\r\n" + answer + "\r\n" + "ServoDriver>").getBytes());
        }
    }
}
