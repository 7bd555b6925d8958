/*
 * Stand-in for the CICS server (the host) behind the ECI resource adapter stand-in: a region
 * started in this JVM under a server name, running programs defined by name (Java functions from
 * the commarea to the reply) and, where users are added, checking their sign-on. It is not CICS.
 */
package cics.region;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;

import javax.resource.ResourceException;

public class Region {
    public static final String COMMITTED = "committed";
    public static final String BACKED_OUT = "backed out";

    private static final Map<String, Region> started = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, UnaryOperator<byte[]>> programs = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<String> unitsOfWork = new CopyOnWriteArrayList<>();

    private Region(String name) {
        this.name = name;
    }

    /** Starts a region under the server name, in place of any started before under it. */
    public static Region start(String name) {
        Region region = new Region(name);
        started.put(name, region);
        return region;
    }

    /** The region started under the server name, or null. */
    public static Region named(String name) {
        return name == null ? null : started.get(name);
    }

    public void stop() {
        started.remove(name, this);
    }

    public void define(String program, UnaryOperator<byte[]> code) {
        programs.put(program, code);
    }

    public void addUser(String user, String password) {
        users.put(user, password);
    }

    /** The units of work that ended, in order, each COMMITTED or BACKED_OUT. */
    public List<String> unitsOfWork() {
        return unitsOfWork;
    }

    public void endUnitOfWork(boolean commit) {
        unitsOfWork.add(commit ? COMMITTED : BACKED_OUT);
    }

    /** Runs the program on the commarea and returns its reply; a timeout above 0 is in milliseconds. */
    public byte[] run(String program, byte[] commarea, String user, String password, int timeout) throws ResourceException {
        if (!users.isEmpty() && (user == null || password == null || !password.equals(users.get(user)))) {
            throw error("user " + user + " not signed on", "-27");
        }
        UnaryOperator<byte[]> code = programs.get(program);
        if (code == null) {
            throw error("program " + program + " not found", "-7");
        }
        FutureTask<byte[]> task = new FutureTask<>(() -> code.apply(commarea));
        Thread thread = new Thread(task, name + " " + program);
        thread.setDaemon(true);
        thread.start();
        try {
            return timeout > 0 ? task.get(timeout, TimeUnit.MILLISECONDS) : task.get();
        } catch (TimeoutException e) {
            throw error("program " + program + " timed out after " + timeout + " ms", "-6");
        } catch (ExecutionException | InterruptedException e) {
            throw error("program " + program + " abended: " + (e.getCause() != null ? e.getCause() : e), "-7");
        }
    }

    private ResourceException error(String message, String code) {
        return new ResourceException("CICS " + name + ": " + message, code);
    }
}
