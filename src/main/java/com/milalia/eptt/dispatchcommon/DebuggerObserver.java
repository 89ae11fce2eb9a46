/*
 * Implements Debugger.Observer by writing each callback's text to one PrintStream, prefixed with
 * Debugger.getTime() and ": ", and formats every level the same way. exception writes the message
 * line, then passes the stack trace through e() as a second timestamped line beginning
 * "EXCEPTION".
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.jcommon.Debugger;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class is responsible for creating a Debugger.Observer and implementing callbacks.
 */
public class DebuggerObserver implements Debugger.Observer {
    private final PrintStream ps;

    public DebuggerObserver(PrintStream ps) {
        this.ps = ps;
    }

    /**
     * Prints to standard output.
     */
    public DebuggerObserver() {
        this(System.out);
    }

    @Override
    public void i(String s) {
        ps.println(Debugger.getTime() + ": " + s);
    }

    @Override
    public void s(String s) {
        ps.println(Debugger.getTime() + ": " + s);
    }

    @Override
    public void w(String s) {
        ps.println(Debugger.getTime() + ": " + s);
    }

    @Override
    public void e(String s) {
        ps.println(Debugger.getTime() + ": " + s);
    }

    @Override
    public void exception(String s, Throwable e) {
        ps.println(Debugger.getTime() + ": " + s);
        printStackTrace(16, s, e);
    }

    @Override
    public void event(String s) {
        ps.println(Debugger.getTime() + ": " + s);
    }

    /**
     * Does nothing for a null throwable. Otherwise it renders the whole trace into one string, so
     * a single println prints it.
     */
    private synchronized void printStackTrace(int level, String message, Throwable e) {
        if (e != null) {
            synchronized (this) {
                StringWriter s = new StringWriter();
                e.printStackTrace(new PrintWriter(s));
                this.e("EXCEPTION" + s.toString());
            }
        }
    }
}
