/*
 * Command-line tool for inspecting a collection's index, opened with the first two arguments. When
 * a command follows them, it opens the index, runs that one command and exits. Otherwise it opens
 * the index and reads commands from standard input until "exit" or end of input. Each command is
 * found by reflection as a public static no-argument method on Commands that returns a
 * Commands.Command, whose execute and printUsage do the work. runCommands runs the single-command
 * path without System.exit and returns success as a boolean.
 */
package com.ibm.es.nuvo.dumpindex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DumpIndex {

    private boolean isTestMode = false;

    public DumpIndex() {

    }

    public void setTestMode(boolean isTestMode) {
        this.isTestMode = isTestMode;
    }

    /**
     * Usage goes to stdout for return code 0 and to stderr otherwise, and the JVM is always
     * terminated.
     */
    static void exit(boolean printUsage, int returnCode) {
        if (printUsage) {
            if (returnCode == 0) {
                printUsage(System.out);
            } else {
                printUsage(System.err);
            }
        }
        System.exit(returnCode);
    }

    private static void printUsage(PrintStream out) {
        out.println("Usage: java " + DumpIndex.class.getName() + " <collection name> [<command> <command_arguments>*]\n");
        out.println("<collection name> name of collection to debug");
        out.println("<command>         optional: command to execute.");
        out.println("                  If no command is specified, the tool will open the index and prompt to enter commands.");
    }

    private static void printCommandUsage(PrintStream out) {
        printCommandUsage(out, null);
    }

    private static void printCommandUsage(PrintStream out, String cmd) {
        out.println("\nCommands:\n");
        // Lists every declared method that returns Commands.Command by invoking it statically; a
        // non-null cmd narrows the list to that name, and a failing factory is printed without
        // stopping the rest.
        Method[] commands = Commands.class.getDeclaredMethods();
        for (int i = 0; i < commands.length; i++) {
            if ((cmd == null || commands[i].getName().equals(cmd))
                && commands[i].getReturnType().equals(Commands.Command.class)) {
                try {
                    ((Commands.Command) commands[i].invoke(null)).printUsage(out);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        }
        out.println("\nType '<command> help' for extended information about a command.");
    }

    private static void executeCommand(String command, String[] args, DumpIndexTool indexTool, InputStream in, PrintStream out, PrintStream err) throws Exception {
        // commands are looked up by name as static factory methods of Commands
        try {
            // getMethod finds only public methods with no parameters, so any other name reports
            // "not available" on System.err rather than on err and returns normally. An
            // IllegalArgumentException from the call shows usage for that command.
            java.lang.reflect.Method m = Commands.class.getMethod(command);
            ((Commands.Command) m.invoke(null)).execute(args, indexTool, in, out, err);
        } catch (NoSuchMethodException e) {
            System.err.println("Command '" + command + "' not available");
        } catch (IllegalArgumentException e) {
            printCommandUsage(err, command);
        }
    }

    private static boolean processSingleCommand(String[] args) {
        DumpIndexTool index = new DumpIndexTool();
        try {
            String[] cmdArgs;
            String command;
            // With "-i", args[3] is compared with "text" and only then is the index opened; the
            // command is args[4] and its arguments start at args[5], e.g. [coll, x, -i, text,
            // stats, a] runs "stats" with ["a"]. Missing arguments throw an index error that the
            // catch below prints before returning false.
            if (args.length > 2 && args[2].equalsIgnoreCase("-i")) {
                if (args[3].equalsIgnoreCase("text")) {
                    index.openIndex(args[0], args[1]);
                }
                // skip the '-i <index name>' arguments and the command
                command = args[4];
                cmdArgs = new String[args.length - 5];
                if (cmdArgs.length > 0) {
                    System.arraycopy(args, 5, cmdArgs, 0, cmdArgs.length);
                }
            } else {
                index.openIndex(args[0], args[1]);
                command = args[2];
                cmdArgs = new String[args.length - 3];
                if (cmdArgs.length > 0) {
                    System.arraycopy(args, 3, cmdArgs, 0, cmdArgs.length);
                }
            }
            executeCommand(command, cmdArgs, index, System.in, System.out, System.err);
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        } finally {
            // The index is closed even when the command fails, and close errors are ignored.
            try {
                index.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Runs a single command, or opens the index and prompts for commands.
     */
    public static void main(String[] args) {

        // "help" alone exits 0 with usage on stdout, and fewer than two arguments exit 1 with
        // usage on stderr.
        if (args.length == 1 && args[0].equals("help")) {
            exit(true, 0);
        }

        if (args.length < 2) {
            exit(true, 1);
        }

        DumpIndexTool index = new DumpIndexTool();
        // Three or more arguments without "-i" run one command and exit; with "-i" the tool falls
        // through to the interactive prompt after a warning, ignoring the remaining arguments.
        if (args.length > 2 && !args[2].equalsIgnoreCase("-i")) {
            exit(false, processSingleCommand(args) ? 0 : 1);
        }
        try {
            if (args.length > 2 && args[2].equalsIgnoreCase("-i")) {
                System.out.println("Warning - '-i <index name>' parameters are deprecated.\n");
            }
            index.openIndex(args[0], args[1]);

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));

            while (true) {
                System.out.println("\nType 'help' for a list of available commands.");
                System.out.println("Append '> fileName' to redirect output to a file.");
                System.out.print("> ");

                String cmd = in.readLine();
                // the end of the input ends the prompt as "exit" does
                if (cmd == null) {
                    cmd = "exit";
                }
                // Blank lines just show the prompt again.
                if (cmd.trim().equals("")) {
                    continue;
                } else if (cmd.equals("?") || cmd.equals("help")) {
                    printCommandUsage(System.out);
                    continue;
                } else if (cmd.equals("exit")) {
                    // The index is closed before System.exit, which never returns.
                    index.close();
                    System.out.println("Index closed. Exiting...");
                    exit(false, 0);
                }

                // Tokens are split on spaces, and the first token is taken as the command name.
                StringTokenizer tokenizer = new StringTokenizer(cmd, " ");
                String command = tokenizer.nextToken();
                ArrayList<String> vars = new ArrayList<String>();
                while (tokenizer.hasMoreTokens()) {
                    vars.add(tokenizer.nextToken());
                }

                PrintStream out = null;
                // Redirection applies only when ">" is the second-to-last token, e.g. "dump a >
                // out.txt" writes to out.txt with arguments ["a"], while "dump >out.txt" passes
                // ">out.txt" as an argument.
                if (vars.size() >= 2 && vars.get(vars.size() - 2).equals(">")) {
                    // redirected output is written as UTF-8
                    out = new PrintStream(new FileOutputStream(new File(vars.get(vars.size() - 1))), false, "UTF-8");
                    vars.remove(vars.size() - 1);
                    vars.remove(vars.size() - 1);
                }

                if (out == null) {
                    executeCommand(command, vars.toArray(new String[vars.size()]), index, System.in, System.out, System.err);
                } else {
                    // The file stream is closed even if the command throws.
                    try {
                        executeCommand(command, vars.toArray(new String[vars.size()]), index, System.in, out, System.err);
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from opening, reading or a command ends the session with exit code 1.
            e.printStackTrace(System.err);
            exit(false, 1);
        }
    }

    /**
     * Applies the same argument checks as main but returns false instead of exiting; exactly two
     * arguments pass the checks and then fail inside processSingleCommand, which also returns
     * false.
     */
    public boolean runCommands(String[] args) {
        if (args.length == 1 && args[0].equals("help")) {
            return false;
        }

        if (args.length < 2) {
            return false;
        }
        return processSingleCommand(args);
    }
}
