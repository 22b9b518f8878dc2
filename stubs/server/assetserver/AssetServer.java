// Stand-in for the game's asset server, which can't be had: plain HTTP on this machine that serves
// the files of a folder that its caller fills, and answers 404 for any other path.
package assetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AssetServer
{
	final HttpServer m_server;

	public AssetServer(int port, final File folder) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		m_server.createContext("/", (HttpExchange exchange) ->
		{
			File file = new File(folder, exchange.getRequestURI().getPath());
			if(!file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try(OutputStream body = exchange.getResponseBody())
			{
				Files.copy(file.toPath(), body);
			}
			catch(IOException e)
			{
				// The client went away, as a cancelled download does.
			}
		});
		m_server.start();
	}

	public void stop()
	{
		m_server.stop(0);
	}
}
