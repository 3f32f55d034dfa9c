/*
 * Validates a resource section's question layout after the base entity checks pass. Each entry in
 * question_associations must carry a question and a 1-based row and column position. validate
 * marks each placed cell in a boolean grid with one row per entry and one or two columns,
 * depending on is_expandable. checkOrder tests each new position against the cells already marked,
 * so entries must arrive in row order. When an existing section's question list changes,
 * findDiffinQuestionAssociations yields the newly added question ids, and these are checked for
 * conflicts in the templates the section belongs to.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceSectionValidator extends DefaultEntityValidator {

    public ResourceSectionValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String,FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
        // Layout checks run only when the base validation passed; otherwise false is returned
        // without them.
        boolean validInput =super.validate(diff,currentBean, apiRequest);
        boolean is_expandable = currentBean.getBoolean("is_expandable");
        // Expandable sections allow two columns per row, others one; a column 2 in a one-column
        // section indexes past the grid and ends as the position error caught below.
        int column_size = is_expandable?2:1;
        try {
            if (validInput) {

                JSONArray question_associations = currentBean.optJSONArray("question_associations");
                if (question_associations != null) {
                    // The grid has as many rows as there are entries, so a row number greater than
                    // the entry count is out of range.
                    boolean[][] grid = new boolean[question_associations.length()][column_size];
                    for (int i = 0; i < question_associations.length(); i++) {
                        JSONObject question_asscn = question_associations.getJSONObject(i);
                        if (question_asscn.optJSONObject("question") == null) {
                            throw new SDPAPIException(4001, "question");
                        }
                        if (question_asscn.optJSONObject("position") == null) {
                            throw new SDPAPIException(4001, "position");
                        }
                        JSONObject position = question_asscn.getJSONObject("position");
                        // optString yields an empty string for a missing key, so this rejects an
                        // absent row or column before getInt reads them.
                        if (position.optString("row").equals("") || position.optString("column").equals("")) {
                            throw new SDPAPIException(4001, "position");
                        }
                        // Positions are 1-based in the input; a row or column of 0 becomes -1,
                        // skips checkOrder, and then fails the grid assignment below with an index
                        // error that maps to the position error.
                        int row = position.getInt("row") - 1;
                        int column = position.getInt("column") - 1;
                        JSONObject questionObj =question_asscn.getJSONObject("question");
                        Long qnId = questionObj.getLong("id");
                        if (row != -1 && column != -1) {
                            checkOrder(grid, qnId,row, column);
                        }
                        // Marked only after checkOrder, so each entry is compared only against the
                        // entries before it.
                        grid[row][column] = true;
                    }
                    // A section being added (no id yet) is in no template.
                    if( diff != null && !diff.isEmpty() && diff.containsKey("question_associations") && currentBean.getId() != null){
                        FieldDiff qnsDiff = diff.get("question_associations");
                        Long resSectionId=currentBean.getLong("id");
                        // Only question ids added by this change are checked; ids kept from the
                        // old list are left out.
                        ArrayList<Long> resQns= findDiffinQuestionAssociations((JSONArray) qnsDiff.getOldValue(), (JSONArray) qnsDiff.getNewValue());
                        if(resQns.size() >0) {
                            ArrayList<Long> associatedTemplates= ResourceQuestionUtil.getInstance().getAssociatedTemplates(resSectionId);
                            // An empty message means no conflict; any other text is reported as
                            // the error with code 4004.
                            String errorMsg = ResourceQuestionUtil.getInstance().checkQuestionConflictInAssociatedTemplates(resQns, resSectionId,associatedTemplates,false);
                            if(!errorMsg.equals("")){
                                throw new SDPAPIException(errorMsg, 4004);
                            }
                        }
                    }

                }

            }
        }
        catch (IndexOutOfBoundsException e){
            throw new SDPAPIException(4001, "position");
        }
        return  validInput;
    }

    /**
     * Returns the ids of the new list that are absent from the old one, in the new list's order.
     * removeAll drops every occurrence of an old id, so an id present in both lists is never
     * returned; for example old [5, 7] and new [7, 9, 9] give [9, 9].
     */
    public ArrayList<Long> findDiffinQuestionAssociations(JSONArray old_qn_associations, JSONArray new_qn_associations) throws Exception{
        ArrayList<Long> qnsInOldResSection= new ArrayList<Long>();
        ArrayList<Long> qnsInNewResSection= new ArrayList<Long>();
        for(int i=0;i<old_qn_associations.length();i++){
            JSONObject qn_association = old_qn_associations.getJSONObject(i);
            JSONObject qnObj = qn_association.getJSONObject("question");
            qnsInOldResSection.add(qnObj.getLong("id"));
        }
        for(int j=0;j<new_qn_associations.length();j++){
            JSONObject qn_association = new_qn_associations.getJSONObject(j);
            JSONObject qnObj = qn_association.getJSONObject("question");
            qnsInNewResSection.add(qnObj.getLong("id"));
        }

        qnsInNewResSection.removeAll(qnsInOldResSection);
        return qnsInNewResSection;
    }

    // Rejects a position that is already taken, a row left empty above it, or a filled row below it.
    private Boolean checkOrder(boolean[][] grid, Long questionId,int row,int col) throws  Exception
    {
        ArrayList<Object> paramList = new ArrayList<Object>();
        int gridLength = grid.length;
        int gridWidth = grid[0].length;
        if (grid[row][col]) {
            paramList.add ("" + (row + 1));
            paramList.add(""+(col+1));
            paramList.add("question Id:"+ questionId.toString());
            throw new SDPAPIException("Two.fields.cannot.be.placed.in.same.position", (paramList.toArray()), 4001, "position");
        }
        // Every row above the target must hold at least one marked cell and every row below must
        // hold none, which forces entries into nondecreasing row order. With two columns, entries
        // at (1,1), (2,1), (1,2) fail on the third, since row 2 below row 1 is already filled; a
        // first entry at (2,1) fails because row 1 is empty.
        for(int i=0;i< gridLength;i++){
            boolean rowEmpty=true;
            for(int j=0;j<gridWidth;j++){
                // The target row itself is not scanned, so columns within a row may come in any
                // order.
                if(i == row)
                {
                    rowEmpty = false;
                    break;
                }
                else {
                    if(i < row)
                    {
                        if (grid[i][j])
                        {
                            rowEmpty =false;
                            break;
                        }
                    }
                    else
                    {
                        if (grid[i][j])
                        {
                            paramList.add("" + (row + 1));
                            paramList.add(""+(col+1));
                            throw new SDPAPIException("sdp.api.template.index.invalidorder.higherordercomesafterlowerorder", paramList,4001, "position");
                        }
                        // Rows below the target are reported only when filled, never as missing.
                        rowEmpty = false;
                    }
                }
            }
            if(rowEmpty)
            {
                // paramList is still empty on this path, so the message carries only the 1-based
                // number of the empty row.
                paramList.add("" + (i + 1));
                throw new SDPAPIException("sdp.api.template.index.invalidorder.missingrow", paramList,4001, "position");
            }
        }
        return true;
    }

}
