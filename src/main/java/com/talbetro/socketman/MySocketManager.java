/*
 * Runs one TCP client connection on a background thread. run resolves the host from the
 * socketman.host system property, connects on port 25000, stores the socket streams in mIn and
 * mOut, and broadcasts SOCKMAN_CONNECTED. It then polls for incoming bytes and appends them to
 * mInputBuffer. mOut is assigned only inside run, just before that broadcast, so sendPacket, which
 * writes from the caller's thread, needs the connection to be up first.
 */
package com.talbetro.socketman;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class MySocketManager implements Runnable
{
	private String mLogCat="MySocketManager";
	Context			mContext=null;
	Thread			mThread=null;
	InputStream 	mIn		=null;
	OutputStream 	mOut	=null;
	/**
	 * Starts empty and grows by each chunk read in run; nothing in this class ever shortens it.
	 */
	byte			mInputBuffer[]=new byte[0];
	public static final String SOCKMAN_CONNECTED = "com.talbetro.socketman.CONNECTED";
	
	public  MySocketManager(Context ctx)
	{
		mContext=ctx;
	}
	
	public void startThread()
	{
		// mThread is never reset, so further calls do nothing and each manager connects at most
		// once.
		if(mThread==null)
		{
			mThread = new Thread(this);		
			mThread.start();
		}
	}
	
	private void handleReadEvent()
	{
	}
	
	public void sendPacket()
	{
		String message="<pkt><pkt><!-- EOP -->\n";
		try 
		{
			mOut.write(message.getBytes());
		} catch (IOException e) 
		{
			Log.d(mLogCat,"MySocketManager.sendPacket: "+e.getMessage());
		}
	}
	
	
	@Override
	public void run() 
	{
		String ip=System.getProperty("socketman.host", "10.0.2.2");
		int port=25000;
		Socket socket=null;
		
		boolean isrunning=true;
		boolean connected=true;
		try 
		{
			InetAddress serverAddr = InetAddress.getByName(ip);
			socket = new Socket(serverAddr, port);
		} 
		catch (UnknownHostException e1) 
		{
			Log.d(mLogCat,"MySocketManager.run: "+e1.getMessage());
		} 
		catch (IOException e1) 
		{
			Log.d(mLogCat,"MySocketManager.run: "+e1.getMessage());
		}
		// A null socket means the lookup or the connect failed; run then returns without
		// broadcasting or looping.
		if(socket!=null)
		{
			/*get stream*/
			try 
			{
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
			} catch (IOException e) 
			{
				Log.d(mLogCat,"MySocketManager.run: "+e.getMessage());
			}
			Log.d(mLogCat,"MySocketManager.run: Connected");
			mContext.sendBroadcast (new Intent() .setAction(SOCKMAN_CONNECTED));
			/*loop until connection alive and run flag set*/
			while(isrunning && connected)
			{
				/*wait for receive data*/
				try 
				{
					// available() keeps read from blocking; with no data the thread waits 100 ms
					// on this, and an interrupt during that wait ends the loop.
					int numbytes=mIn.available();
					if(numbytes==0)
					{
						synchronized(this)
						{
							/*nothing notifies: look again for data in a while*/
							this.wait(100);
						}
					}
					else
					{
						byte inbuffer[]=new byte[numbytes];
						int readbytes=mIn.read(inbuffer);
						if(readbytes>0)
						{
							// Example: 5 buffered bytes plus 3 new bytes give an 8-byte array, old
							// bytes first, before handleReadEvent is called.
							byte newbuffer[]=new byte [mInputBuffer.length+readbytes];
							System.arraycopy(mInputBuffer, 0, newbuffer, 0, mInputBuffer.length);
							System.arraycopy(inbuffer, 0, newbuffer, mInputBuffer.length, readbytes);
							mInputBuffer=newbuffer;
							handleReadEvent();
						}
					}
				}
				catch (IOException e) 
				{
					// An I/O error is treated as a lost connection, while an interrupt is treated
					// as a stop request; either one ends the loop and closes the socket.
					connected=false;
					Log.d(mLogCat,"MySocketManager.run: "+e.getMessage());
				}
				catch (InterruptedException e) 
				{
					isrunning=false;
					Log.d(mLogCat,"MySocketManager.run: "+e.getMessage());
				}
			}
			/*the loop is over: release the connection*/
			try 
			{
				socket.close();
			} catch (IOException e) 
			{
				Log.d(mLogCat,"MySocketManager.run: "+e.getMessage());
			}
		}
	}

}
