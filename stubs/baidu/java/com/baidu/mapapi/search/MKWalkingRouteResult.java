// A plain stand-in for the Baidu search SDK's MKWalkingRouteResult, named only as a listener parameter type.
// The stand-in search never makes one.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
