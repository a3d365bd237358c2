package com.bribeno.esec;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command-line tool's main class in a child JVM, as the README does, and keeps its exit
 * status and output. Each run gets its own JVM because the tools keep state in static fields.
 */
public class ToolRun
{
    public int status;
    public String out;
    public String err;

    /** jvmOptions holds -D settings; the tool's arguments follow the class name. */
    public static ToolRun run(List<String> jvmOptions, String mainClass, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("--add-exports");
        cmd.add("java.base/com.sun.crypto.provider=ALL-UNNAMED");
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        File outFile = File.createTempFile("tool", ".out");
        File errFile = File.createTempFile("tool", ".err");
        Process p = new ProcessBuilder(cmd).redirectOutput(outFile).redirectError(errFile).start();
        ToolRun r = new ToolRun();
        r.status = p.waitFor();
        r.out = new String(Files.readAllBytes(outFile.toPath()), "UTF-8");
        r.err = new String(Files.readAllBytes(errFile.toPath()), "UTF-8");
        outFile.delete();
        errFile.delete();
        return r;
    }

    public static ToolRun run(String mainClass, String... args) throws Exception
    {
        // as the README runs the tools: log lines at INFO and above go to standard error
        return run(Arrays.asList("-Dlog4j.configuration=file:sample.properties"), mainClass, args);
    }
}
