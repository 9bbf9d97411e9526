// Stand-in for the Twilio Voice log levels.
package com.twilio.voice;

public enum LogLevel {
    DEBUG
}
