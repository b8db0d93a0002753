package com.ibm.es.nuvo;

/**
 * The options that {@link Startup} takes after the configuration folder (besides
 * <code>-locale=&lt;language&gt;</code>). Names are matched without regard to case.
 */
public final class StartupArgument
{
    /** print the start-up steps on standard output ("StatusNumSteps_n", "Status_k text") */
    public static final StartupArgument STATUS = new StartupArgument("-status");
    /** start the thread that logs the queue sizes */
    public static final StartupArgument MONITOR_QUEUES = new StartupArgument("-monitorQueues");

    /** the options the Launcher passes on as they are; -status and -monitorQueues are its own */
    private static final StartupArgument[] ARGUMENTS = {};

    private final String name;

    private StartupArgument(String name)
    {
        this.name = name;
    }

    public static StartupArgument[] getArguments()
    {
        // A copy, so callers cannot change the array this class holds.
        return ARGUMENTS.clone();
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return whether the command-line argument names this option
     */
    public boolean matches(String argument)
    {
        // Only the whole argument matches: "-STATUS" does, "-status=1" doesn't.
        return name.equalsIgnoreCase(argument);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
