/*
 * Resets log4j, then sends com.torrotix.vfs messages to the console at INFO as bare message lines,
 * and silences httpclient.wire.content.
 */
package com.torrotix.vfs.client;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Logging {
    public Logging() {
    }
    
    public void configureConsoleLogging() {
        BasicConfigurator.resetConfiguration();
        Logger vfsLog = Logger.getLogger("com.torrotix.vfs");
        Logger.getLogger("httpclient.wire.content").setLevel(Level.OFF);
        
        PatternLayout layout = new PatternLayout("%m%n");
        ConsoleAppender appender = new ConsoleAppender(layout);
        // Removing existing appenders keeps repeated calls from duplicating console output.
        vfsLog.removeAllAppenders();
        vfsLog.addAppender(appender);
        vfsLog.setLevel(Level.INFO);
    }
}
