package com.talbetro.socketman;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import biz.velnovia.wa_lib.AppHost;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySocketManagerTest {

	@Test
	public void connectsAnnouncesAndSendsAPacket() throws Exception {
		System.setProperty("socketman.host", "127.0.0.1");
		try (ServerSocket server = new ServerSocket(25000, 1, InetAddress.getByName("127.0.0.1"))) {
			AtomicBoolean connected = new AtomicBoolean();
			AppHost.app().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					connected.set(true);
				}
			}, new IntentFilter(MySocketManager.SOCKMAN_CONNECTED));
			MySocketManager man = new MySocketManager(AppHost.app());
			man.startThread();
			try (Socket peer = server.accept()) {
				AppHost.idleUntil(connected::get);
				man.sendPacket();
				String expected = "<pkt><pkt><!-- EOP -->\n";
				byte[] got = new byte[expected.length()];
				InputStream in = peer.getInputStream();
				for (int n = 0; n < got.length; )
					n += in.read(got, n, got.length - n);
				assertEquals(expected, new String(got, StandardCharsets.US_ASCII));
				// data that the server sends later is read too
				peer.getOutputStream().write(got);
				AppHost.idleUntil(() -> man.mInputBuffer.length == got.length);
			}
		}
	}
}
