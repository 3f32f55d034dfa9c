// Stand-in for the SQL library's comment (com.adventnet.swissqlapi.sql.statement.CommentClass): a comment
// kept with a table or column, written as a block comment.
package com.adventnet.swissqlapi.sql.statement;

public class CommentClass {
    private String comment;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "/* " + comment + " */";
    }
}
