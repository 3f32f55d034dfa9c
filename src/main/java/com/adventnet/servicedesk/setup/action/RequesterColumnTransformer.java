package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * The cell transformer of the requester lists and of the pickers that list people and departments:
 * a cell as the help desk's default renders it (dates in the user's format); the pickers' own
 * transformers add the link that picks the row.
 */
public class RequesterColumnTransformer extends SDDefaultTransformer
{
}
