/*
 * String keys for the provider partition parameter and the trace value.
 */
package com.telnonor.framework.dubbo.utils;

public class DubboConstants {
	public static final String PARTITION_KEY = "partition";
	public static final String TRACE_KEY = "trace";
}
