/*
 * Writes every debugger message to standard output, prefixed with the time from Debugger.getTime()
 * and a colon; all six callbacks share that one format, so the level does not appear in the
 * output. For exceptions, the message line is followed by the stack trace, rendered to a string
 * and printed again through e() under an EXCEPTION prefix.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.jcommon.Debugger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DebuggerObserver implements Debugger.Observer {

    @Override
    public void i(String s) {
        System.out.println(Debugger.getTime() + ": " + s);
    }

    @Override
    public void s(String s) {
        System.out.println(Debugger.getTime() + ": " + s);
    }

    @Override
    public void w(String s) {
        System.out.println(Debugger.getTime() + ": " + s);
    }

    @Override
    public void e(String s) {
        System.out.println(Debugger.getTime() + ": " + s);
    }

    @Override
    public void exception(String s, Throwable t) {
        System.out.println(Debugger.getTime() + ": " + s);
        printStackTrace(16, s, t);
    }

    @Override
    public void event(String s) {
        System.out.println(Debugger.getTime() + ": " + s);
    }

    /**
     * Does nothing when the throwable is null, so exception() then prints only the message line.
     */
    private synchronized void printStackTrace(int level, String s, Throwable e) {
        if (e != null) {
            synchronized (this) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String st = sw.toString();
                e("EXCEPTION" + st);
            }
        }
    }

}
