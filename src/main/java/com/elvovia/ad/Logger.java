package com.elvovia.ad;

/**
 * The SDK's logger handle. The movie players only keep it and null-check it.
 */
public class Logger {
}
