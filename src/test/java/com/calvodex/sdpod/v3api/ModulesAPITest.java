package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModulesAPITest extends APIServletTestBase {

    @Test
    void probe() throws Exception {
        long n = System.nanoTime();
        for (String[] c : new String[][] {{"/problems", "problem", "title"}, {"/changes", "change", "title"}, {"/tasks", "task", "title"}, {"/solutions", "solution", "title"}, {"/projects", "project", "title"}}) {
            Response r = call("POST", c[0], "{\"" + c[1] + "\":{\"" + c[2] + "\":\"Probe " + n + "\",\"description\":\"d\"}}");
            System.out.println("PROBE " + c[0] + " " + r.code + " " + r.body);
        }
    }
}
