// Stand-in of the statistics SDK's SendStrategyEnum in package com.baidu.mobstat (not the real thing).
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START, ONCE_A_DAY, SET_TIME_INTERVAL
}
