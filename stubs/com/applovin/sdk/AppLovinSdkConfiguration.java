/*
 * Stand-in for AppLovin MAX's configuration handed to the initialisation listener; nothing reads it.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
