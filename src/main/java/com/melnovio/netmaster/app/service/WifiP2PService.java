/*
 * Advertises this device on the local network over DNS-SD and discovers other devices advertising
 * the same "_http._tcp." type. onCreate registers the device's own service and starts discovery.
 * Found services are resolved to a host address one at a time; any resolve that cannot start is
 * queued in pendingResolves and picked up after a running resolve finishes. A bound client gets a
 * WifiP2PBinder to set the PeerListener, which receives addPeer on each resolve and removePeer
 * when a service is lost.
 */
package com.melnovio.netmaster.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.util.Logger;

import java.net.InetAddress;
import java.util.ArrayList;

public class WifiP2PService extends Service {

    private Context context;
    private NsdManager nsdManager;
    private String serviceName;
    /**
     * Found services waiting to be resolved, in discovery order. Entries leave the queue when
     * resolved, lost, or when discovery stops.
     */
    private ArrayList<NsdServiceInfo> pendingResolves = new ArrayList<>();
    /**
     * Set only through the binder and cleared in onDestroy; while null, resolved and lost services
     * are not reported.
     */
    private PeerListener peerListener;

    public class WifiP2PBinder extends Binder {
        public void setPeerListener(PeerListener listener) {
            peerListener = listener;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WifiP2PBinder();
    }

    /**
     * A single listener is shared by all resolves, so at most one runs at a time and each callback
     * starts the next queued service.
     */
    private NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // Called when the resolve fails; the next pending service is resolved as after a success.
            if (pendingResolves.size() > 0) {
                nsdManager.resolveService(pendingResolves.remove(0), resolveListener);
            }
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            if (peerListener != null) {
                Logger.logDebugWithTag("morgan", "P2P found:" + serviceInfo.getServiceName());
                peerListener.addPeer(serviceInfo.getServiceName(), serviceInfo.getHost().getHostAddress());
            }
            // Resolve the next service that could not be resolved while another resolve was running
            if (pendingResolves.size() > 0) {
                nsdManager.resolveService(pendingResolves.get(0), resolveListener);
                pendingResolves.remove(0);
            }
        }
    };

    private NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

        }

        @Override
        public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
            // Keeps the name the system actually registered, which can differ from the requested
            // one when that name is already taken on the network.
            serviceName = nsdServiceInfo.getServiceName();
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {

        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo,
                                           int errorCode) {

        }
    };

    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String regType) {
        }

        @Override
        public void onServiceFound(final NsdServiceInfo service) {
            final String SERVICE_TYPE = "_http._tcp.";
            if (service.getServiceType().equals(SERVICE_TYPE)) {
                try {
                    // NsdManager throws IllegalArgumentException when resolveListener is reused
                    // while a resolve is still running. The service is then queued and resolved
                    // after the current one completes.
                    nsdManager.resolveService(service, resolveListener);
                } catch (IllegalArgumentException e) {
                    pendingResolves.add(service);
                }
            }
        }

        @Override
        public void onServiceLost(final NsdServiceInfo service) {
            final String SERVICE_TYPE = "_http._tcp.";
            if (service.getServiceType().equals(SERVICE_TYPE)) {
                // A lost service is dropped from the queue so it is not resolved later, and is
                // reported as removed by name.
                pendingResolves.remove(service);
                if(peerListener != null) {
                    peerListener.removePeer(service.getServiceName());
                }
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            // Stopping discovery discards all queued resolves.
            pendingResolves.clear();
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            nsdManager.stopServiceDiscovery(this);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            nsdManager.stopServiceDiscovery(this);
        }
    };

    public interface PeerListener {
        void addPeer(String deviceName, String ip);

        void removePeer(String deviceName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        nsdManager = (NsdManager) getApplicationContext().
                getSystemService(Context.NSD_SERVICE);

        if (nsdManager != null) {
            NsdServiceInfo nsdService = new NsdServiceInfo();
            String googleAccount = CommonUtils.getGoogleAccountName(context);
            if (googleAccount != null) {
                nsdService.setServiceName(googleAccount + "(" + Build.BRAND + " " + Build.MODEL + ")");
            } else {
                nsdService.setServiceName(Build.BRAND + " " + Build.MODEL);
            }
            nsdService.setServiceType("_http._tcp.");
            nsdService.setPort(777);
            try {
                // If the local host lookup fails, the host is left unset and registration still
                // proceeds.
                nsdService.setHost(InetAddress.getLocalHost());
            } catch (Exception e) {
            }
            nsdManager.registerService(nsdService, NsdManager.PROTOCOL_DNS_SD,
                    registrationListener);

            nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD,
                    discoveryListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so callbacks arriving during teardown no longer reach a client.
        peerListener = null;
        if (nsdManager != null) {
            nsdManager.unregisterService(registrationListener);
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
