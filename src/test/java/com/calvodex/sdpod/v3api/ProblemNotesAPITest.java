package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A problem's notes through /api/v3/problems/{id}/notes (ProblemNotesHandler): listed under their
 * problem, and edited or deleted only by the user who added them. A problem of its own (9915401).
 */
class ProblemNotesAPITest extends APIServletTestBase {

    private static final Long PROBLEM = 9915401L;

    @BeforeEach
    void problem() throws Exception {
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        Row problem = new Row("Problem");
        problem.set("PROBLEMID", PROBLEM);
        problem.set("TITLE", "Notes test problem");
        rows.addRow(problem);
        DataAccess.add(rows);
    }

    @AfterEach
    void cleanUp() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement notes = connection.prepareStatement("DELETE FROM ProblemNotes WHERE NOTESID IN (SELECT NOTESID FROM ProblemToNotes WHERE PROBLEMID = ?)");
             PreparedStatement history = connection.prepareStatement("DELETE FROM ProblemHistory WHERE PROBLEMID = ?")) {
            notes.setLong(1, PROBLEM);
            notes.executeUpdate();
            history.setLong(1, PROBLEM);
            history.executeUpdate();
        }
        DataAccess.delete("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), PROBLEM, QueryConstants.EQUAL));
    }

    private static long noteOfAnotherUser() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement note = connection.prepareStatement("INSERT INTO ProblemNotes (DESCRIPTION, USERID) VALUES ('Not yours', ?) RETURNING NOTESID");
             PreparedStatement link = connection.prepareStatement("INSERT INTO ProblemToNotes (PROBLEMID, NOTESID) VALUES (?, ?)")) {
            note.setLong(1, administrator + 1);
            long id;
            try (ResultSet rs = note.executeQuery()) {
                rs.next();
                id = rs.getLong(1);
            }
            link.setLong(1, PROBLEM);
            link.setLong(2, id);
            link.executeUpdate();
            return id;
        }
    }

    @Test
    void aNoteIsListedUnderItsProblemAndOnlyItsAuthorChangesIt() throws Exception {
        Response added = call("POST", "/problems/" + PROBLEM + "/notes", "{\"problem_note\":{\"description\":\"Rebooted the switch\"}}");
        assertEquals(201, added.code, added.body);
        String mine = added.json().getJSONObject("problem_note").getString("id");
        long others = noteOfAnotherUser();

        Response list = call("GET", "/problems/" + PROBLEM + "/notes", null);
        assertEquals(200, list.code, list.body);
        assertEquals(2, list.json().getJSONArray("problem_notes").length(), list.body);

        Response edited = call("PUT", "/problems/" + PROBLEM + "/notes/" + mine, "{\"problem_note\":{\"description\":\"Replaced the switch\"}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals("Replaced the switch", DataAccess.get("ProblemNotes", new Criteria(Column.getColumn("ProblemNotes", "NOTESID"), Long.valueOf(mine), QueryConstants.EQUAL))
                .getFirstValue("ProblemNotes", "DESCRIPTION"));

        assertEquals(403, call("PUT", "/problems/" + PROBLEM + "/notes/" + others, "{\"problem_note\":{\"description\":\"Mine now\"}}").code);
        assertEquals(403, call("DELETE", "/problems/" + PROBLEM + "/notes/" + others, null).code);

        assertEquals(200, call("DELETE", "/problems/" + PROBLEM + "/notes/" + mine, null).code);
        assertEquals(1, call("GET", "/problems/" + PROBLEM + "/notes", null).json().getJSONArray("problem_notes").length());
    }
}
