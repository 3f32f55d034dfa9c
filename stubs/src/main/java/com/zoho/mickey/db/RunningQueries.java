// Stand-in for the framework's running query tracker (com.zoho.mickey.db.RunningQueries): the code logs the
// running queries under its name.
package com.zoho.mickey.db;

public class RunningQueries {
}
