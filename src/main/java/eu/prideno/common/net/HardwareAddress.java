/*
 * Finds the hardware address of the first network interface that is up, physical, not loopback or
 * point-to-point and not named as virtual, and turns it into a dash-separated hex identifier.
 * getHardwareAddressBasedGuid calls getHardwareAddress and returns null whenever it does.
 */
package eu.prideno.common.net;

import eu.prideno.common.logging.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class HardwareAddress {
public static byte[] getHardwareAddress(){
		
		try{
			InetAddress ip;

			ip = InetAddress.getLocalHost();
			Log.info("Current IP address : " + ip.getHostAddress());
			Log.info("Current host name: " + ip.getHostName());

			// Interfaces are tried in enumeration order, and the first one that passes every
			// filter and has a hardware address wins, so the result depends on that order.
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			NetworkInterface ni;
			nextInterface:
			while(nis.hasMoreElements()){
				ni = nis.nextElement();
				if(ni.isVirtual())
					continue nextInterface;
				if(ni.isLoopback())
					continue nextInterface;
				if(ni.isPointToPoint())
					continue nextInterface;
				if(!ni.isUp())
					continue nextInterface;
				if(ni.getDisplayName() == null)
					continue nextInterface;
				if(ni.getDisplayName().contains("null"))
					continue nextInterface;
				if(ni.getDisplayName().contains("Virtual"))
					continue nextInterface;
				byte[] bb = ni.getHardwareAddress();
				if(bb == null)
					continue nextInterface;
				// Each call to the buffer's get yields the next byte, so limiting to the array
				// length renders the whole address as uppercase hex pairs for the log, e.g. bytes
				// 00 1A 2B as "001A2B".
				String sb = IntStream.generate(ByteBuffer.wrap(bb)::get)
			              .limit(bb.length)
			      		  .mapToObj(value -> String.format("%02X", (byte) value))
			      		  .collect(Collectors.joining()); 
				Log.info("Selected mac: " + sb);
				return bb;
			}
		}catch (Exception ex){
			// Any failure, including a failing local host lookup, is logged and gives null, just
			// as finding no matching interface does.
			Log.error(ex);
			return null;
		}
		
		return null;
	}

	public static String getHardwareAddressBasedGuid() {
		byte[] mac = getHardwareAddress();
		if(mac==null){
			return null;
		}
		//we need to create 16 bytes from the mac address. for now we will fill it up with 0
		byte[] mac2 = new byte[16];
		for(int i=0;i<mac2.length;i++){
			if(i<mac.length)
				mac2[i]=mac[i];
			else
				mac2[i]=0;
		}
		//and now set last 3 differently
		mac2[13] = '4';
		mac2[14] = '"';
		mac2[15] = '\023';
		// Dashes after bytes 5, 7, 9 and 11 give groups of 12-4-4-4-8 hex digits, so a six-byte
		// address fills exactly the first group.
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<mac2.length;i++) {
			sb.append(String.format("%02X", mac2[i]));
			if(i==5 || i==7 || i==9 || i==11) {
				sb.append("-");
			}
		}
		return sb.toString();
	}
}
