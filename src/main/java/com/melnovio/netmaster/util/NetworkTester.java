/*
 * Runs network checks that report their outcome both to the analytics manager and to small
 * callback interfaces. checkDns classifies the first DNS server handed out by DHCP,
 * isCurrentApAllowed screens the current access point, and listenConnectivity relays every result
 * of a new connection watcher. testDownloadSpeed hands a timed download to ThreadUtil, which runs
 * it inline when already off the main thread, so speed callbacks arrive on that background thread.
 * All speeds are in bytes per second.
 */
package com.melnovio.netmaster.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;
import com.melnovio.speedwifilibrary.connection.ConnectionWatcher;
import com.melnovio.speedwifilibrary.connection.ConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkTester {

	public interface SpeedTestCallback
	{
		public void onSpeedTestProgress(long bytesPerSecond);
		public void onSpeedTestFinished(long bytesPerSecond);
	}

	public interface ConnectionCallback
	{
		public void onConnectionChanged(boolean isConnected, int connectType);
	}

	public interface NetworkCheckCallback
	{
		public void onNetworkOk(boolean netOk);
        public void onNetworkBad(boolean netOk);
		public void onDnsChecked(boolean dnsChecked);
	}

	/**
	 * Both report helpers always pass true; which callback method is called is what carries the
	 * result.
	 */
	public static void reportNetworkOk(NetworkCheckCallback callback)
	{
		callback.onNetworkOk(true);
	}

    public static void reportNetworkBad(NetworkCheckCallback callback)
    {
        callback.onNetworkBad(true);
    }

	public static void checkDns(final NetworkCheckCallback callback,Context context)
	{
		boolean publicDns = false;
		WifiManager manager = (WifiManager) context.getSystemService(Context
				.WIFI_SERVICE);
		DhcpInfo dhcpInfo =  manager.getDhcpInfo();
		if (dhcpInfo != null)
		{
			// A gateway that differs from the DHCP server address is only logged as an exception
			// and does not change the result.
			if (dhcpInfo.gateway != dhcpInfo.serverAddress)
			{
				AnalyticsManager.getInstance().reportException("NetworkCheck_1",
				                                               dhcpInfo.toString());
			}
			// Only the low byte of dns1 is tested: 192 or 10 counts as local DNS, 0 is logged as
			// unexpected, anything else counts as public. The callback below always runs and
			// receives false for local, zero or missing DHCP data.
			if ((dhcpInfo.dns1 & 0xFF) == 192 || (dhcpInfo.dns1 & 255) == 10)
			{
				publicDns = false;
				AnalyticsManager.getInstance().reportNetworkCheck("DNS", "LocalDNS");
			}
			else if ((dhcpInfo.dns1 & 255) == 0)
			{
				AnalyticsManager.getInstance().reportException("NetworkCheck_2",
				                                               dhcpInfo.toString());
			}
			else
			{
				publicDns = true;
				AnalyticsManager.getInstance().reportNetworkCheck("DNS", "PublicDNS");
			}
		}
		else
		{
			AnalyticsManager.getInstance().reportException("NetWorkCheck_3", "null DHCPInfo");
		}
		callback.onDnsChecked(publicDns);
	}

    /**
     * Returns true on a mobile connection or when no current access point is known. It returns
     * false only when SpeedWiFiManager.isInsecure accepts the current access point's getCapabilities()
     * value.
     */
    public static boolean isCurrentApAllowed() {
        if (SpeedWiFiManager.isMobileConnected())
        {
            return true;
        }

        AccessPointInfo apInfo = SpeedWiFiAccessPointManager.getInstance().getCurrent();
        if (apInfo != null)
        {
            if (SpeedWiFiManager.isInsecure(apInfo.getCapabilities()))
            {
                return false;
            }
        }
        else
        {
            AnalyticsManager.getInstance().reportNetworkCheck("exception", "getCurrentConnectAP " +
                "null");
        }

        return true;
    }

    /**
     * Each call starts a separate watcher; every result is logged to analytics before it reaches
     * the callback.
     */
    public static void listenConnectivity(final ConnectionCallback callback, Context context) {
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onResult(boolean connected, int type) {
                AnalyticsManager.getInstance().reportNetworkCheck("networkConnected",
                                                                  connected+"");
                callback.onConnectionChanged(connected,type);
            }
        };
        new ConnectionWatcher(listener,context).start();
    }

	public static void testDownloadSpeed(final SpeedTestCallback callback)
	{
		ThreadUtil.runInBackground(new Runnable(){
			@Override
			public void run()
			{
                // The download target can be overridden through the netmaster.speedtest.url system
                // property.
                String url = System.getProperty("netmaster.speedtest.url", "https://download.microsoft.com/download/7/1/7/7179A150-F2D2-4502-9D70-4B59EA148EAA/IE11-Windows6.1-x64-en-us.exe");
				measureDownload(url, callback);
			}
		});
	}

	/**
	 * Opens the URL with 10-second connect and read timeouts, reads it in 256-byte chunks, and
	 * stops at end of stream or once more than 5 seconds have passed since the stream opened.
	 * Timing starts after the connection is made, so connect time is excluded from the speed and
	 * reported separately in whole seconds.
	 */
	private static void measureDownload(String url, SpeedTestCallback callback)
	{
		long speed = 0;
		try
		{
			HttpURLConnection conn;
            long start = System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10*1000);
			conn.setReadTimeout(10*1000);
			InputStream inStream = conn.getInputStream();
            long connectTime = System.currentTimeMillis();
            AnalyticsManager.getInstance().reportNetworkCheck("connectCost_2",
                                                              "connect cost: " + (connectTime -
                                                              start)/1000);

			long count = 0;
            int readDelta = 256;
            long lastTime = System.currentTimeMillis();
			byte[] temp = new byte[readDelta];
			int len = 0;
			while(true)
			{
				len = inStream.read(temp);
				if (len == -1)
				{
					break;
				}
				else
				{
					count += len;
				}
				long curTime = System.currentTimeMillis();
				long delta = curTime - connectTime;
				if (delta == 0)
				{
					delta = 1;//防止被除0
				}
                // This is a running average since the stream opened: 512 000 bytes after 2 000 ms
                // gives 256 000 B/s. Progress is reported only when more than a second has passed
                // since the last report.
                speed = 1000 * count / delta;
                if ((curTime - lastTime) > 1000)
                {
                    callback.onSpeedTestProgress(speed);
                    lastTime = curTime;
                }
				if(delta > 5000)//测试前段时间
				{
					break;
				}
			}
			inStream.close();

            long finished = System.currentTimeMillis();
            long elapsed = finished - connectTime;
            if (elapsed == 0)
            {
                elapsed = 1;//防止被除0
            }
            // Recomputed over the whole read time, so the final value includes the last chunk
            // read.
            speed = count * 1000L / elapsed;
            
            // Buckets the final speed for analytics, checked from largest down with strict
            // greater-than: 300 000 B/s lies above 262 144 but not above 524 288, so it is
            // reported as ">256Kb"; 1 024 B/s or less stays "<1K".
            String keyString = "<1K";
            if (speed > 1024*1024)
            {
                keyString = ">1M";
            }
            else if(speed > 1024*512)
            {
                keyString = ">0.5M";
            }
            else if(speed > 1024*256)
            {
                keyString = ">256Kb";
            }
            else if(speed > 1024*128)
            {
                keyString = ">128Kb";
            }
            else if(speed > 1024)
            {
                keyString = ">1K";
            }

            AnalyticsManager.getInstance().reportNetworkCheck("downloadSpeed", keyString);

		}
		catch (IOException ex)
		{
			AnalyticsManager.getInstance().reportNetworkCheck("exception", "speedTest " + ex
				.toString());
			Logger.logError(ex.toString());
		}

		// Always called, even after an IOException. speed is then the last running value, or 0
		// if nothing was read.
		callback.onSpeedTestFinished(speed);
	}
}
