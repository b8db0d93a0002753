package com.ibm.fluidquery.googlebigqueryphoenix.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;

/**
 * Job 8: PerfRunner runs a JSON test plan against the stand-in and writes its report and CSV.
 */
public class PerfRunnerTest
{
    @Test
    public void runsATestPlan() throws Exception
    {
        ObjectMapper json = new ObjectMapper();
        ObjectNode plan = json.createObjectNode();
        plan.put("connectionString", StandInServer.url(""));
        ArrayNode tests = plan.putArray("tests");
        ObjectNode count = tests.addObject();
        count.put("name", "count");
        count.put("sql", "SELECT COUNT(*) FROM `test-project.shop.numbers`");
        count.put("iterations", 2);
        count.put("showData", true);
        ObjectNode join = tests.addObject();
        join.put("name", "join");
        join.put("sql", "SELECT c.name, o.amount FROM customers c JOIN orders o ON o.customer_id = c.id");
        join.put("options", "WSFetchSize=2");
        Path planFile = StandInServer.file("plan.json");
        json.writeValue(planFile.toFile(), plan);
        Path report = StandInServer.file("perf-report");

        PerfRunner.main(new String[] { planFile.toString(), "-o=" + report });

        List<String> csv = Files.readAllLines(Paths.get(report + ".csv"), StandardCharsets.UTF_8);
        assertEquals(csv.toString(), 3, csv.size());
        String text = new String(Files.readAllBytes(report), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("500"));
    }
}
