/*
 * Keeps one byte array per named private file, stored as a Properties entry under key "0".
 * decodeToString turns the bytes into an ISO-8859-1 string before storing, and encodeString turns
 * them back after loading. Each operation is synchronized, shares the static Properties and stream
 * fields, and ends in closeStreams, which drops the cached Properties so the next call starts from
 * an empty one.
 */
package app.lorreZo;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public final class BillingStorage {
	private static final byte obfuscationKey[] = {0, 0, 0, 0};
	private static Properties properties = null;
	private static FileInputStream inputStream = null;
	private static FileOutputStream outputStream = null;

	// Swaps each byte pair and shifts every byte by +63 before reading as ISO-8859-1
	private static String decodeToString(byte[] src) {
		String enc = null;
		int range=0;
		// Example: {1,2,3} becomes {65,64,66}: each pair is swapped with +63, and an odd last byte
		// is only shifted. Values wrap modulo 256 through the & 0xFF and the byte cast. The
		// caller's array is changed in place.
		if(src.length%2==0){
			range = src.length;
		}else{
			range = src.length - 1;
			src[range] = (byte) ((src[range]+63)&0xFF);
		}
		for(int n=0;n<range;n+=2){
			byte oldByte = src[n];
			src[n] = (byte) ((src[n+1]+63)&0xFF);
			src[n+1] = (byte) ((oldByte+63)&0xFF);
		}
		try{
		   enc = new String(src, "iso-8859-1");
		} catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return enc;
	}
	/**
	 * Returns the cached Properties or makes a new one; because closeStreams clears the cache
	 * after each operation, a load never merges with entries from an earlier file.
	 */
	private static Properties getProperties() {
		Properties ret = null;
		if (properties == null) {
			try{
				ret = new Properties();
				properties = ret;
			}catch(Exception e){
				closeStreams();
				e.printStackTrace();
				ret = null;
			}
		}else{
			ret = properties;
		}
		return ret;
	}

	/**
	 * True only when the file opens, parses and holds key "0"; a missing file throws and yields
	 * false.
	 */
	protected static synchronized boolean hasRecord(Context activity, String name) {
		boolean ret = false;
		System.out.println("checkRecordIdHas start");
		Properties props = getProperties();
		try{
			inputStream =activity.openFileInput(name);
			props.load(inputStream);
			boolean isContained = props.containsKey(String.valueOf("0"));
			if (isContained) {
				System.out.println(new StringBuilder().append("有这个ID").append(" id= ").append(0).toString());
				ret = true;
			}else{
				System.out.println(new StringBuilder().append("没有这个ID").append(" id= ").append(0).toString());
			}
		}catch(Exception e){
			ret = false;
		}finally{
			closeStreams();
		}
		return ret;
	}

	// Reverses decodeToString: shifts every byte by -63 and swaps each byte pair
	private static byte[] encodeString(String source) {
		byte enc[] = null;
		try{
			enc = source.getBytes("iso-8859-1");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		int range=0;
		// Example: {65,64,66} gives back {1,2,3}; ISO-8859-1 maps each char to one byte, so the
		// round trip keeps the length.
		if(enc.length%2==0){
			range = enc.length;
		}else{
			range = enc.length - 1;
			enc[range] = (byte) ((enc[range]-63)&0xFF);
		}
		for(int n=0;n<range;n+=2){
			byte oldByte = enc[n];
			enc[n] = (byte) ((enc[n+1]-63)&0xFF);
			enc[n+1] = (byte) ((oldByte-63)&0xFF);
		}
		return enc;
	}
	
	/**
	 * Closes whichever stream is set, flushing output first.
	 */
	private static synchronized void closeStreams() {
		System.out.println("closeRecordStore()");
		properties = null;
		if(inputStream!= null){
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		if(outputStream!=null){
			try{
				outputStream.flush();
				outputStream.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes data as the file's single "0" entry, replacing earlier content; exceptions are
	 * printed and swallowed.
	 */
	protected static synchronized void createRecord(Context activity, String name, byte[] data) {
		System.out.println("createRecord start");
		Properties prop = getProperties();
		try{
			prop.put(String.valueOf(0), decodeToString(data));
			outputStream = activity.openFileOutput(name, Context.MODE_PRIVATE);
			prop.store(outputStream, "");
		} catch (Exception e){		
			e.printStackTrace();
		}finally{
			closeStreams();
		}
	}
	
	/**
	 * Same steps as createRecord: data replaces the file's content as its single "0" entry.
	 */
	protected static synchronized void saveRecord(Context activity, String name, byte[] data) {
		System.out.println("saveRecord start");
		Properties prop = getProperties();
		try{
			prop.put(String.valueOf(0), decodeToString(data));
			outputStream = activity.openFileOutput(name, Context.MODE_PRIVATE);
			prop.store(outputStream, "");
		} catch (Exception e){		
			e.printStackTrace();
		}finally {
			closeStreams();
		}
	}

	/**
	 * Returns null when the file is missing or has no "0" entry, since the resulting exception,
	 * including a null toString, is caught.
	 */
	protected static synchronized byte[] loadRecord(Context activity, String name) {
		System.out.println("loadRecord start");
		byte[] ret = null;
		Properties props = getProperties();
		try{
			inputStream =activity.openFileInput(name);
			props.load(inputStream);
			Object obj = props.get(String.valueOf("0"));
			ret = encodeString(obj.toString());
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeStreams();
		}
		return ret;
	}
}
