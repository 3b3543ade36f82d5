/*
 * Chooses two free local ports during install by scanning fixed ranges in steps of five. It stores
 * the results in $AVAILABLE_PORT$ and $AVAILABLE_HTTPSPORT$. When a range has no free port, an
 * error with code 97 is appended and the variable is still set to -1. Uninstall does nothing.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;

public class FindAvailablePort extends CustomCodeAction
{   
	/**
	 * The upper bounds are exclusive. The first range tries 9300, 9305 and so on up to 9895, and
	 * the second tries 3888 up to 4798.
	 */
	private static int[] portRange = new int[]{9300, 9900};
	private static int[] httpsPortRange = new int[]{3888, 4800};
	
	/**
	 * A port counts as free only if both a TCP server socket and a UDP socket can bind to it. Both
	 * sockets are closed before the result is returned, so another process could take the port
	 * afterwards.
	 */
	public static boolean isAvailable(int iNewPort)
	{
	    ServerSocket ss = null;
	    DatagramSocket ds = null;
	    try {
	        ss = new ServerSocket(iNewPort);
	        ss.setReuseAddress(true);
	         ds = new DatagramSocket(iNewPort);
	        ds.setReuseAddress(true);
	        return true;
	    } catch (SocketException e) {
	    } catch (IOException e) {
	    } finally {
	        try {
	            if (ss != null) {
	                ss.close();
	            }
	            if (ds != null) {
	               ds.close();
	            }
	        } catch (IOException e) {
	            /* should not be thrown */
	        }
	    }
	    return false;
	}
	
	private static int findAvailablePort(int begin,int end)
	{
		int port = -1;
		// The first free port in the sequence wins; if none is found, -1 is returned.
		for (int i = begin; i < end; i+=5)
		{
			if(isAvailable(i))
			{
				port = i;
				break;
			}	
		}
		return port;		
	}
	
    public String getInstallStatusMessage()
    {
        return "Executing command..";
    }

    public String getUninstallStatusMessage()
    {
        return "Executing command..";
    }

    /**
     * @param ip The InstallerProxy instance.
     * 
     * @exception com.zerog.ia.api.pub.InstallException
     */
    public void install(InstallerProxy ip) throws InstallException
	{
       int newPort = findAvailablePort(portRange[0],portRange[1]);
		// The error is only recorded and install continues, so the variable below receives -1.
		if (newPort < 0)
		{
			CustomError err = (CustomError)ip.getService(CustomError.class);
			err.appendError("Unable to find available port in range: " + portRange[0]+"-"  + portRange[1], 97);
			err.setLogDescription("Unable to get a port ");				
		}
		
		ip.setVariable("$AVAILABLE_PORT$", newPort);
        
        int newhttpsPort = findAvailablePort(httpsPortRange[0],httpsPortRange[1]);
		if (newhttpsPort < 0)
		{
			CustomError err = (CustomError)ip.getService(CustomError.class);
			err.appendError("Unable to find available port in range: " + httpsPortRange[0]+"-"  + httpsPortRange[1], 97);
			err.setLogDescription("Unable to get a https port ");				
		}
		
		ip.setVariable("$AVAILABLE_HTTPSPORT$", newhttpsPort);
    }

    /**
     * @param up The UninstallerProxy instance.
     * 
     * @exception com.zerog.ia.api.pub.InstallException
     */
    public void uninstall(UninstallerProxy up) throws InstallException
    {
    	
	}
}
