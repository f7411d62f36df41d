/*
 * Immutable record of device traffic counters at one moment: network type and state, total and
 * mobile bytes received and sent, boot time, and the time it was taken. TrafficBroadCastReceiver
 * builds one from TrafficStats on connectivity changes. TrafficDatabase writes it as a row and
 * rebuilds it on read, and toString prints both times as dates.
 */
package com.melnovio.netmaster.app.traffic;

import java.util.Date;

public class TrafficSnapshot {
    private int netType;
    /**
     * The name of a NetworkInfo.State value, as the receiver passes in getState().name().
     */
    private String netState;
    /**
     * These counters come from TrafficStats and count since boot, so they restart at each reboot;
     * bootTime tells which boot a value belongs to.
     */
    private long totalRxBytes;
    private long totalTxBytes;
    // 蜂窝流量
    private long mobileRxBytes;
    private long mobileTxBytes;

    /**
     * Both times are epoch milliseconds.
     */
    private long bootTime;
    private long timeStamp;

    public TrafficSnapshot(int netType, String netState, long totalRxBytes, long totalTxBytes, long mobileRxBytes,
                           long mobileTxBytes, long bootTime, long timeStamp) {
        this.netType = netType;
        this.netState = netState;
        this.totalRxBytes = totalRxBytes;
        this.totalTxBytes = totalTxBytes;
        this.mobileRxBytes = mobileRxBytes;
        this.mobileTxBytes = mobileTxBytes;
        this.bootTime = bootTime;
        this.timeStamp = timeStamp;
    }

    public int getNetType() {
        return netType;
    }

    public String getNetState() {
        return netState;
    }

    public long getTotalTxBytes() {
        return totalTxBytes;
    }

    public long getTotalRxBytes() {
        return totalRxBytes;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    public long getMobileRxBytes() {
        return mobileRxBytes;
    }

    public long getBootTime() {
        return bootTime;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("netType: ").append(netType)
                .append(", netState: ").append(netState)
                .append(", totalRxBytes: ").append(totalRxBytes)
                .append(", totalTxBytes: ").append(totalTxBytes)
                .append(", mobileRxBytes: ").append(mobileRxBytes)
                .append(", mobileTxBytes: ").append(mobileTxBytes)
                .append(", bootTime: ").append(new Date(bootTime))
                .append(", timeStamp: ").append(new Date(timeStamp));
        return builder.toString();
    }
}
