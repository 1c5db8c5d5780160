// A plain stand-in for the Baidu search SDK's MKSuggestionResult, named only as a listener parameter type.
// The stand-in search never makes one.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
