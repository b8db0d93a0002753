package com.ibm.fluidquery.googlebigqueryphoenix.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;

/**
 * PerfRunner runs a JSON test plan against the stand-in. Its statements go
 * through a plain JDBC connection, which the driver's licence check keeps locked: each test
 * connects and its statement is refused, so the report holds no timings.
 */
public class PerfRunnerTest
{
    @Test
    public void runsATestPlan() throws Exception
    {
        ObjectMapper json = new ObjectMapper();
        ObjectNode plan = json.createObjectNode();
        // A connection string with no options; the report has to name it.
        plan.put("connectionString", StandInServer.url(""));
        plan.putArray("tests").addObject().put("sql", "SELECT name FROM `test-project.shop.customers`");
        Path planFile = StandInServer.file("plan.json");
        json.writeValue(planFile.toFile(), plan);
        Path report = StandInServer.file("perf-report");

        // -o= names the report; the CSV is written beside it with ".csv" appended.
        PerfRunner.main(new String[] { planFile.toString(), "-o=" + report });

        String text = new String(Files.readAllBytes(report), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Connection String: " + StandInServer.url("")));
        // The refused statement yields no timings, so the CSV holds its header alone.
        assertEquals(Collections.singletonList(QueryStats.csvHeader()), Files.readAllLines(Paths.get(report + ".csv")));
    }
}
