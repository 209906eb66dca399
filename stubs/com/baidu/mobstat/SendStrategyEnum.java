// Stand-in for Baidu statistics' SendStrategyEnum: the log sending strategy MainActivity names.
package com.baidu.mobstat;

public enum SendStrategyEnum {
	SET_TIME_INTERVAL
}
