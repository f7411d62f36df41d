// Stand-in of Baidu mobile statistics' SendStrategyEnum (not the real thing).
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START, ONCE_A_DAY, SET_TIME_INTERVAL
}
